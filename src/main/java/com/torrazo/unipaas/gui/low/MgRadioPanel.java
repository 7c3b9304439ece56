/*
 * RadioGroup that builds one RadioButton per option text, each with a generated id. It keeps the
 * font, image list and alignment and reapplies them whenever the options are rebuilt. Selection is
 * translated between child index and view id. The segmented flag, fixed at construction, chooses a
 * horizontal row of equal-weight options or a vertical stack.
 */
package com.torrazo.unipaas.gui.low;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.prirara.java.elemnts.ContentAlignmentEnum;
import com.prirara.java.elemnts.Font;
import com.prirara.java.elemnts.ImageList;

/**
 * A radio button control: a group of options (segments) of which one is selected. A segmented
 * panel shows its options side by side, a plain one under each other. The events of the panel
 * go to {@link RadioPanelEventHandler}.
 */
public class MgRadioPanel extends RadioGroup {

	private final boolean segmented;
	private Font font;
	private ImageList imageList;
	private ContentAlignmentEnum.ContentAlignment horizontalContentAlignment = ContentAlignmentEnum.ContentAlignment.MiddleLeft;

	public MgRadioPanel(Context context, Boolean segmented) {
		super(context);
		// A null Boolean counts as not segmented.
		this.segmented = segmented != null && segmented.booleanValue();
		setOrientation(this.segmented ? HORIZONTAL : VERTICAL);
		setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Only a selection that the user made is reported; clearing the check is not.
				if (checkedId != View.NO_ID && group.findViewById(checkedId) != null
						&& group.findViewById(checkedId).isPressed())
					RadioPanelEventHandler.getInstance().handleRadioEvent(ControlEventHandler2.EventType.MOUSE_DOWN, group, null);
			}
		});
	}

	public boolean isSegmented() {
		return segmented;
	}

	/**
	 * Replaces the options of the panel by the given texts; the selection is cleared.
	 */
	public void setItems(String[] items) {
		// The check is cleared before the views are removed, so the group's checked id never
		// refers to a removed button.
		clearCheck();
		removeAllViews();
		if (items == null)
			return;
		for (int i = 0; i < items.length; i++) {
			RadioButton option = new RadioButton(getContext());
			// A generated, unique id lets RadioGroup track the checked button, and the index
			// lookups below compare against it.
			option.setId(View.generateViewId());
			option.setText(items[i]);
			// Segmented options get width 0 and weight 1, so they share the row evenly and four
			// options take a quarter each; stacked options take the full width with no weight.
			addView(option, new RadioGroup.LayoutParams(segmented ? 0 : LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT, segmented ? 1f : 0f));
		}
		// New buttons start without the stored styling, so it is applied again here.
		applyFont();
		applyImages();
		applyAlignment();
	}

	public void setItems(java.util.List<String> items) {
		// A null list becomes a null array, which leaves the panel empty.
		setItems(items != null ? items.toArray(new String[0]) : null);
	}

	/**
	 * Enables or disables every option of the panel.
	 */
	public void setEnableRadioButtons(boolean enabled) {
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).setEnabled(enabled);
	}

	/**
	 * Index of the selected option, or -1 when none is selected.
	 */
	public int getSelectedSegmentIndex() {
		int checked = getCheckedRadioButtonId();
		if (checked == View.NO_ID)
			return -1;
		// Returns the position of the child whose id matches, so a checked third button gives 2;
		// an id that belongs to no child gives -1.
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i).getId() == checked)
				return i;
		}
		return -1;
	}

	/**
	 * Selects the option at index; an index outside the options clears the selection.
	 */
	public void setSelectedSegmentIndex(int index) {
		// With three options, for example, index 3 or -1 clears the selection.
		if (index >= 0 && index < getChildCount())
			check(getChildAt(index).getId());
		else
			clearCheck();
	}

	public void setFont(Font font) {
		this.font = font;
		applyFont();
	}

	public Font getFont() {
		return font;
	}

	/**
	 * Images shown beside the options, one per option in order.
	 */
	public void setImageList(ImageList imageList) {
		this.imageList = imageList;
		applyImages();
	}

	public ContentAlignmentEnum.ContentAlignment getHorizontalContentAlignment() {
		return horizontalContentAlignment;
	}

	public void setHorizontalContentAlignment(ContentAlignmentEnum.ContentAlignment alignment) {
		// A null alignment is ignored and the previous one stays.
		if (alignment != null) {
			horizontalContentAlignment = alignment;
			applyAlignment();
		}
	}

	private void applyFont() {
		// With no font set the buttons keep their default text style, and a later setFont applies
		// it.
		if (font == null)
			return;
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof RadioButton)
				font.applyTo((RadioButton) getChildAt(i));
		}
	}

	private void applyImages() {
		for (int i = 0; i < getChildCount(); i++) {
			if (!(getChildAt(i) instanceof RadioButton))
				continue;
			// Options past the end of the list, or all options when there is no list, get null,
			// which also removes any earlier image.
			Drawable image = imageList != null && i < imageList.size() ? imageList.get(i) : null;
			((RadioButton) getChildAt(i)).setCompoundDrawablesWithIntrinsicBounds(image, null, null, null);
		}
	}

	private void applyAlignment() {
		// Vertical centering is always added to the horizontal gravity of the alignment.
		int gravity = horizontalContentAlignment.getGravity();
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof RadioButton)
				((RadioButton) getChildAt(i)).setGravity(gravity | Gravity.CENTER_VERTICAL);
		}
	}
}
