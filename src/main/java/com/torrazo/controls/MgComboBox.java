package com.torrazo.controls;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import com.prirara.java.elemnts.Font;
import com.torrazo.unipaas.gui.low.ComboBoxHandler;

/**
 * A combo box: shows the selected item and opens the list of items (a drop down) when touched.
 * It can show no item at all (selected index -1). Selections the user makes are passed to the
 * combo box handler; selections the program makes can be kept from it.
 */
public class MgComboBox extends AppCompatSpinner implements IMagicControl {

	private static final int NO_POSITION = -1;

	/** the items the combo box shows */
	public String[] items = new String[0];
	/** a touch went down on the combo box and was not taken by a long press */
	public boolean touchDown;

	private Font font;
	/** the combo box shows no item, whatever the spinner's own position is */
	private boolean noSelection = true;
	/** a position the program selected without telling the handler */
	private int silentPosition = NO_POSITION;

	public MgComboBox(Context context) {
		super(context);
		setItems(items);
		super.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (position == silentPosition) {
					silentPosition = NO_POSITION;
					return;
				}
				// the spinner built the shown item, blank while none was shown, before it told of
				// the pick: it is built again
				boolean wasNone = noSelection;
				noSelection = false;
				if (wasNone)
					refreshSelectedView();
				ComboBoxHandler.getInstance().itemSelectedListener.onItemSelected(parent, view, position, id);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				ComboBoxHandler.getInstance().itemSelectedListener.onNothingSelected(parent);
			}
		});
	}

	/**
	 * Shows the given items; no item is selected until one is chosen.
	 */
	public void setItems(String[] newItems) {
		items = newItems != null ? newItems : new String[0];
		noSelection = true;
		silentPosition = items.length > 0 ? 0 : NO_POSITION;
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				if (view instanceof TextView) {
					applyFont((TextView) view);
					if (noSelection)
						((TextView) view).setText("");
				}
				return view;
			}

			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				View view = super.getDropDownView(position, convertView, parent);
				if (view instanceof TextView)
					applyFont((TextView) view);
				return view;
			}
		};
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		setAdapter(adapter);
	}

	/**
	 * Selects an item.
	 * 
	 * @param position the item, or -1 (or any position out of the items) to show none
	 * @param animate let the change be animated
	 * @param notify tell the combo box handler of the change, as if the user made it
	 */
	public void selectItem(int position, boolean animate, boolean notify) {
		if (position < 0 || position >= items.length) {
			noSelection = true;
			silentPosition = NO_POSITION;
			refreshSelectedView();
			return;
		}
		boolean wasNone = noSelection;
		noSelection = false;
		if (!notify && position != super.getSelectedItemPosition())
			silentPosition = position;
		setSelection(position, animate);
		if (wasNone)
			refreshSelectedView();
	}

	/**
	 * The drop down's pick. While no item is shown, a pick of the spinner's own position is no
	 * change to the spinner, which then tells nobody: it is passed on as a user's selection.
	 */
	@Override
	public void setSelection(int position) {
		if (noSelection && position == super.getSelectedItemPosition())
			getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getItemIdAtPosition(position));
		else
			super.setSelection(position);
	}

	/**
	 * @return the selected item, or -1 when none is shown
	 */
	@Override
	public int getSelectedItemPosition() {
		return noSelection ? NO_POSITION : super.getSelectedItemPosition();
	}

	private void refreshSelectedView() {
		if (getAdapter() instanceof ArrayAdapter)
			((ArrayAdapter<?>) getAdapter()).notifyDataSetChanged();
	}

	public void setFont(Font font) {
		this.font = font;
		refreshSelectedView();
	}

	private void applyFont(TextView view) {
		if (font != null)
			font.applyTo(view);
	}

	@Override
	public void setAccessibilityText(String text) {
		setContentDescription(text);
	}

	@Override
	public String getAccessibilityText() {
		return getContentDescription() != null ? getContentDescription().toString() : null;
	}
}
