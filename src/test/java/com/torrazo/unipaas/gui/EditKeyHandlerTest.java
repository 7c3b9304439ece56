/*
 * Types characters one at a time through EditKeyHandler into a text box bound to a control of the
 * sample form, then checks the resulting text against the control's picture. shown loads the form,
 * binds a fresh text box to the named control with the caret after its text, and binds a window to
 * the root form. type feeds each character as a separate key and reads the view back.
 */
package com.torrazo.unipaas.gui;

import static org.junit.Assert.*;

import com.torrazo.controls.MgTextBox;
import com.torrazo.controls.MyForm;

import com.torrazo.richclient.runtime.Task;
import com.torrazo.unipaas.gui.low.ControlDataStore;
import com.torrazo.unipaas.gui.low.ViewTag;
import com.torrazo.unipaas.management.gui.ControlBase;
import com.torrazo.unipaas.management.gui.FormXml;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EditKeyHandlerTest {
	private ControlBase control;
	private MgTextBox view;

	private void shown(String name, String text) {
		Task task = FormXml.load();
		control = FormXml.control(task, name);
		view = new MgTextBox(RuntimeEnvironment.getApplication());
		view.setTag(new ViewTag());
		view.setText(text);
		// The caret starts after the initial text, so typing appends unless a test moves it.
		view.setSelection(view.getText().length());
		ControlDataStore.getInstance().setFirstValue(control, view);
		// the form's window is shown: commands on its controls are no longer held for it
		MyForm window = new MyForm(RuntimeEnvironment.getApplication(), false);
		window.setTag(new ViewTag());
		ControlDataStore.getInstance().setFirstValue(control.getForm().getRootForm(), window);
	}

	private String type(String chars) {
		EditKeyHandler keys = new EditKeyHandler();
		for (char ch : chars.toCharArray())
			keys.handleKey(control, 1, String.valueOf(ch), null);
		return view.getText().toString();
	}

	/** keys typed into an alpha picture take the case of its cells */
	@Test
	public void typedKeysTakeThePicture() {
		shown("txtCode", "");
		// txtCode's picture is UUXX, so the first two letters are upper-cased and the last two
		// stay as typed.
		assertEquals("ABcd", type("abcd"));
	}

	/** the caret steps over the literal cells of a date picture */
	@Test
	public void typedDigitsSkipTheLiterals() {
		shown("txtBorn", "  /  /    ");
		view.setSelection(0);
		// Starting at position 0 of the blank date text, the eight digits fill the day, month and
		// year cells, and both slashes stay where they are.
		assertEquals("02/03/2020", type("02032020"));
	}

	/** a numeric cell refuses a letter */
	@Test
	public void numericCellRefusesALetter() {
		shown("txtQty", "");
		// txtQty has the numeric picture 3.2: the x is refused, so the 2 lands right after the 1.
		assertEquals("12", type("1x2"));
	}
}
