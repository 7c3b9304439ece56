/*
 * Builds Android radio groups whose buttons are created from item texts. The font, images and
 * enabled state are stored on the panel and applied again whenever the items are rebuilt, so
 * setFont, setImageList and setEnableRadioButtons can be called before or after setItems.
 * Selection is exposed as an index into the button list, mapped to and from the buttons' generated
 * view ids.
 */
package com.torrazo.richclient;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.prirara.java.elemnts.ContentAlignmentEnum.ContentAlignment;
import com.prirara.java.elemnts.Font;
import com.prirara.java.elemnts.ImageList;

import java.util.ArrayList;

/**
 * The views of a radio control: a group of radio buttons, laid out as
 * segments side by side or as a list under each other.
 */
public class SegmentedControl {
	private SegmentedControl() {
	}

	/**
	 * A radio control: one radio button per item, one of them checked. As a
	 * segmented panel the buttons stand in one row.
	 */
	public static class MgRadioPanel extends RadioGroup {
		private final boolean segmented;
		private final ArrayList<RadioButton> buttons = new ArrayList<RadioButton>();
		private Font font;
		private ImageList imageList;
		private boolean buttonsEnabled = true;

		public MgRadioPanel(Context context, Boolean segmented) {
			super(context);
			// A null Boolean means not segmented; segmented panels lay the buttons out in a row,
			// the others in a column.
			this.segmented = segmented != null && segmented.booleanValue();
			setOrientation(this.segmented ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		}

		public boolean isSegmented() {
			return segmented;
		}

		/** replaces the items: one radio button per text; the selection is cleared */
		public void setItems(ArrayList<String> items) {
			// The selection is cleared first, so after a rebuild no button is checked and
			// getSelectedSegmentIndex returns -1.
			clearCheck();
			removeAllViews();
			buttons.clear();
			for (int i = 0; i < items.size(); i++) {
				RadioButton button = new RadioButton(getContext());
				// Each button gets a fresh id, which check() and getSelectedSegmentIndex use to
				// find it.
				button.setId(generateViewId());
				button.setText(items.get(i));
				// New buttons take the last value passed to setEnableRadioButtons, so a disabled
				// state survives a rebuild.
				button.setEnabled(buttonsEnabled);
				if (segmented)
					button.setLayoutParams(new RadioGroup.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
				addView(button);
				buttons.add(button);
			}
			applyFont();
			applyImages();
		}

		public int getItemCount() {
			return buttons.size();
		}

		/** the index of the checked button, -1 when none is checked */
		public int getSelectedSegmentIndex() {
			// The group reports the checked id, or -1 when none is checked; this is matched
			// against the stored buttons because no index is kept.
			int checkedId = getCheckedRadioButtonId();
			for (int i = 0; i < buttons.size(); i++) {
				if (buttons.get(i).getId() == checkedId)
					return i;
			}
			return -1;
		}

		/** checks the button at the index; a negative index clears the selection */
		public void setSelectedSegmentIndex(int index) {
			// Any out-of-range index, too large as well as negative, clears the selection.
			if (index < 0 || index >= buttons.size())
				clearCheck();
			else
				check(buttons.get(index).getId());
		}

		public void setEnableRadioButtons(boolean enabled) {
			buttonsEnabled = enabled;
			for (RadioButton button : buttons)
				button.setEnabled(enabled);
		}

		public void setFont(Font font) {
			this.font = font;
			applyFont();
		}

		private void applyFont() {
			if (font == null)
				return;
			for (RadioButton button : buttons)
				font.applyTo(button);
		}

		/** the images of the items, in item order */
		public void setImageList(ImageList imageList) {
			this.imageList = imageList;
			applyImages();
		}

		private void applyImages() {
			if (imageList == null)
				return;
			// Stops at the shorter of the two lists: with 4 items and 2 images only the first two
			// buttons get an image, and the rest are left unchanged.
			for (int i = 0; i < buttons.size() && i < imageList.size(); i++) {
				Drawable image = imageList.get(i);
				// The image goes on the left of the text, and the other three sides get no
				// drawable.
				buttons.get(i).setCompoundDrawablesWithIntrinsicBounds(image, null, null, null);
			}
		}

		/** the horizontal alignment of the buttons' content, from the panel's gravity */
		public ContentAlignment getHorizontalContentAlignment() {
			// Masking keeps only the horizontal bits; for example, Gravity.CENTER masks to
			// CENTER_HORIZONTAL, matches neither branch below and yields MiddleCenter.
			int horizontal = getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
			if (horizontal == Gravity.LEFT || horizontal == Gravity.START)
				return ContentAlignment.MiddleLeft;
			if (horizontal == Gravity.RIGHT || horizontal == Gravity.END)
				return ContentAlignment.MiddleRight;
			return ContentAlignment.MiddleCenter;
		}
	}
}
