/*
 * Checks that the control properties in the sample reply reach the controls on task 1's form. It
 * takes controls by their index in the form and reads back their name, edit style, button style
 * and check box style.
 */
package com.torrazo.richclient.control;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.torrazo.richclient.Sample;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.management.gui.ControlBase;
import com.torrazo.unipaas.management.gui.GuiForm;
import com.torrazo.util.DataTypes;

@RunWith(RobolectricTestRunner.class)
public class PropertyTest {

	@Test
	public void appliesTheControlPropertiesOfTheReply() throws Exception {
		GuiForm form = Sample.open().getTaskById("1").getForm();
		// Indexes 0, 1, 3 and 5 are the controls checked. The controls in between are not read.
		ControlBase text = form.getCtrl(0);
		ControlBase button = form.getCtrl(1);
		ControlBase check = form.getCtrl(3);
		ControlBase link = form.getCtrl(5);

		// 46 the name, 83 the data type, 96 the button style
		assertEquals("txtName", text.getName());
		assertEquals(DataTypes.FieldType.ALPHA, text.getEditStyle());
		assertEquals(DataTypes.FieldType.BOOLEAN, check.getEditStyle());
		// The expected styles are built from the numbers 1 and 3 with fromValue, so the test
		// compares enum values rather than raw numbers.
		assertEquals(GuiEnums.ButtonStyle.fromValue(1), button.getButtonStyle());
		assertEquals(GuiEnums.ButtonStyle.fromValue(3), link.getButtonStyle());
		// no 391: a check box is shown as a box
		assertEquals(GuiEnums.CheckBoxStyle.CHECKBOX_MAIN_STYLE_BOX, check.getCheckBoxMainStyle());
	}
}
