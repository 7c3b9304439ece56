/*
 * Robolectric tests that build single controls on an EmptyWindow and check what each shows and the
 * state it keeps across setter calls. They cover a text box's trimmed text and kept input type, a
 * label's and an image panel's background and border, an image handed to an image panel, a combo
 * box's no-item state, and a switch's background colors.
 */
package com.torrazo.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrazo.core.CoreApplication;
import com.torrazo.core.EmptyWindow;
import com.torrazo.core.R;
import com.torrazo.unipaas.env.MgColor;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.gui.low.ControlViewUtils;
import com.torrazo.unipaas.gui.low.ImageBackground;
import com.torrazo.unipaas.gui.low.ViewTag;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * What the controls show for a value, and the states they keep. The colors are resolved against
 * the theme of the application's current activity, so the app's own application is used.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlStatesTest {

	private EmptyWindow window;

	/**
	 * Runs before each test, so every test builds its controls on a fresh window that is themed
	 * and registered as the current activity.
	 */
	@Before
	public void setUp() {
		window = Robolectric.buildActivity(EmptyWindow.class).get();
		window.setTheme(R.style.AppTheme);
		CoreApplication.getInstance().currentActivity = window;
	}

	@Test
	public void textBoxShowsItsValueWithoutTrailingSpacesAndKeepsItsInputType() {
		MgTextBox box = (MgTextBox) LayoutInflater.from(window).inflate(R.layout.mgtextbox, null);
		box.setText("ab  ");
		// The two trailing spaces of "ab  " are dropped from what the box shows.
		assertEquals("ab", box.getText().toString());

		box.setInputType(InputType.TYPE_CLASS_NUMBER);
		// locking the control (TYPE_NULL) keeps the type to restore
		box.setInputType(InputType.TYPE_NULL);
		assertEquals(InputType.TYPE_CLASS_NUMBER, box.getStoredInputType());
		box.setReadOnly(true);
		// Read-only on the stored number type adds the no-suggestions flag to it, and turning
		// read-only off gives back the plain stored type.
		assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, box.getInputType());
		box.setReadOnly(false);
		assertEquals(InputType.TYPE_CLASS_NUMBER, box.getInputType());
	}

	@Test
	public void labelPaintsItsColorAndGetsItsThemeBackgroundBackForTheDefaultColor() {
		MgLabel label = new MgLabel(window);
		label.setBackgroundColor(new MgColor(255, 200, 0, 0, MgColor.SystemColor.UNDEFINED, false));
		// An opaque color (alpha 255, red 200) is painted with a CustomBackgroundDrawable.
		assertTrue(label.getBackground() instanceof CustomBackgroundDrawable);

		label.setBackgroundColor(new MgColor(0, 0, 0, 0, MgColor.SystemColor.UNDEFINED, false));
		// A color whose four components are all 0 gives back the very background object the label
		// had before.
		assertSame(label.getOriginalBackground(), label.getBackground());
		// a later border change keeps the default background
		label.setBorderColor(new MgColor(255, 0, 0, 200, MgColor.SystemColor.UNDEFINED, false));
		assertSame(label.getOriginalBackground(), label.getBackground());

		label.setBorderVisible(true);
		label.setBorderWidth(3);
		assertEquals(3, label.BorderWidth());
		// A width set while the border was visible reads as 0 once the border is hidden.
		label.setBorderVisible(false);
		assertEquals(0, label.BorderWidth());
		// shown again with the width it had
		label.setBorderVisible(true);
		assertEquals(3, label.BorderWidth());
	}

	@Test
	public void imagePanelShowsItsBorderWithItsWidthAgainAfterItWasHidden() {
		// Built with null for both arguments, the panel keeps its border state without any view.
		ImageBackground image = new ImageBackground(null, null);
		image.setBorderVisible(true);
		image.setBorderWidth(3);
		image.setBorderVisible(false);
		assertEquals(0, image.BorderWidth());
		image.setBorderVisible(true);
		assertEquals(3, image.BorderWidth());
	}

	@Test
	public void imagePanelShowsTheImageItIsGiven() {
		ImageView view = new ImageView(window);
		view.setTag(new ViewTag());
		view.setLayoutParams(new FrameLayout.LayoutParams(20, 20));
		// A 20 by 20 bitmap, the same size as the view's layout parameters.
		BitmapDrawable picture = new BitmapDrawable(window.getResources(), Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
		ControlViewUtils.setImageAndPath(picture, null, false, new ImageBackground(null, view), GuiEnums.ImageStyle.CTRL_IMAGE_STYLE_DISTORTED);
		// The image ends up on the ImageView held by the ImageBackground.
		assertNotNull(view.getDrawable());
	}

	@Test
	public void comboBoxShowsNoItemUntilOneIsSelected() {
		MgComboBox combo = new MgComboBox(window);
		combo.setItems(new String[] { "red", "green" });
		// setItems leaves the box showing no item, so the position reads -1 even though the
		// spinner itself sits at 0.
		assertEquals(-1, combo.getSelectedItemPosition());
		// While no item is shown, the adapter's getView blanks the text of the selected-item view.
		TextView shown = (TextView) combo.getAdapter().getView(0, null, new FrameLayout(window));
		assertEquals("", shown.getText().toString());

		// With notify false and 1 differing from the spinner's 0, position 1 is marked silent, so
		// the handler is not told when the spinner reports it.
		combo.selectItem(1, false, false);
		assertEquals(1, combo.getSelectedItemPosition());
		assertEquals("green", ((TextView) combo.getAdapter().getView(1, null, new FrameLayout(window))).getText().toString());

		// 5 is past the two items, so the box goes back to showing none.
		combo.selectItem(5, false, false);
		assertEquals(-1, combo.getSelectedItemPosition());
	}

	@Test
	public void switchShowsItsOwnColorThenTheDefaultAndHalvesItWhenDisabled() {
		SwitchControl toggle = new SwitchControl(window);
		Drawable original = toggle.getBackground();
		toggle.setDefaultBackground(new MgColor(255, 0, 0, 255, MgColor.SystemColor.UNDEFINED, false));
		toggle.setMgBackground(new MgColor(200, 255, 0, 0, MgColor.SystemColor.UNDEFINED, false));
		// The switch's own color, alpha 200 red, is shown instead of the blue default.
		assertEquals(Color.argb(200, 255, 0, 0), ((ColorDrawable) toggle.getBackgroundDrawable()).getColor());

		toggle.setDisabled(true);
		// Disabling halves the alpha from 200 to 100 and leaves the color unchanged.
		assertEquals(Color.argb(100, 255, 0, 0), ((ColorDrawable) toggle.getBackgroundDrawable()).getColor());

		toggle.setDisabled(false);
		toggle.restoreDefaultBackground();
		// Once re-enabled, restoring the default shows the opaque blue default color.
		assertEquals(Color.argb(255, 0, 0, 255), ((ColorDrawable) toggle.getBackgroundDrawable()).getColor());
		toggle.setDefaultBackground(null);
		// With no default color, the switch shows the drawable it had when it was built, captured
		// at the start of the test.
		assertSame(original, toggle.getBackgroundDrawable());
	}
}
