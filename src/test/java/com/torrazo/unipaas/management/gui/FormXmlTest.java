package com.torrazo.unipaas.management.gui;

import static org.junit.Assert.*;

import com.torrazo.richclient.runtime.Task;
import com.torrazo.unipaas.ClientManager;
import com.torrazo.unipaas.gui.GuiEnums.ControlType;
import com.torrazo.unipaas.gui.GuiEnums.MenuStyle;
import com.torrazo.unipaas.gui.Menu2.MenuItemType;
import com.torrazo.util.DataTypes.FieldType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FormXmlTest {
	private Task task;

	@Before
	public void setUp() {
		task = FormXml.load();
	}

	/** the form's controls come from the XML with their type, name (property 46), data type and picture */
	@Test
	public void controlsAreReadFromXml() {
		ControlList controls = ((GuiForm) task.getForm()).getControls();
		assertEquals(4, controls.size());
		ControlBase qty = controls.get(1);
		assertEquals("txtQty", qty.getName());
		assertEquals(ControlType.CTRL_TYPE_TEXT, qty.getCtrlType());
		assertEquals(FieldType.NUMERIC, qty.getDataType());
		assertEquals("3.2", qty.getDisplayTokens().getPicture());
		assertEquals(3, qty.getDisplayTokens().getIntegerPadding());
		assertEquals(2, qty.getDisplayTokens().getFractionalWidth());
		ControlBase save = controls.get(3);
		assertEquals(ControlType.CTRL_TYPE_BUTTON, save.getCtrlType());
		assertEquals(FieldType.ALPHA, save.getDataType());
	}

	/** removing a control that is in the list once reports success, and a second removal does not */
	@Test
	public void removingAControlReportsWhetherItWasInTheList() {
		ControlList controls = ((GuiForm) task.getForm()).getControls();
		ControlBase qty = controls.get(1);
		assertTrue(controls.remove(qty));
		assertFalse(controls.contains(qty));
		assertFalse(controls.remove(qty));
	}

	/** the MenusContent of the task is parsed into a menu bar with a program entry */
	@Test
	public void menuIsReadFromXml() {
		MenuSet set = ClientManager.getMenuBuilder().getTaskMenus(task);
		MgMenu bar = set.getMenu(1);
		assertEquals("OrderMenu", bar.getName());
		MenuItem2 item = bar.itemIterator().next();
		assertEquals(MenuItemType.PROGRAM, item.getType());
		assertEquals("Order details", item.getName());
		assertFalse(item.isEnabled());
		assertEquals(2, ((ProgramItem) item).objIsn);
	}

	/** the entry after the one chosen last is the next visible one, whether it is checked or not */
	@Test
	public void nextItemIsTheNextVisibleEntry() {
		GuiForm form = (GuiForm) task.getForm();
		MgMenu bar = ClientManager.getMenuBuilder().getTaskMenus(task).getMenu(1);
		form.setMenu(bar, MenuStyle.MENU_STYLE_PULLDOWN);
		MenuItem2 hidden = new MenuItem2(MenuItemType.SEPARATOR, bar);
		hidden.setChecked(true, false);
		MenuItem2 shown = new MenuItem2(MenuItemType.SEPARATOR, bar);
		shown.updateState(true, true, false, null);
		bar.addItem(hidden);
		bar.addItem(shown);
		form.extraCount = 11;
		assertSame(shown, form.getNextItem());
	}

	private ValidationDetails type(String control, String value) {
		ShadowLog.clear();
		return FormXml.control(task, control).getEditorForValue("", value).copy();
	}

	private String shownError() {
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			if (item.msg.contains("message box"))
				return item.msg.substring(item.msg.lastIndexOf(": ") + 2);
		return null;
	}

	/** an alpha picture upper-cases its U cells and cuts the value to its length */
	@Test
	public void alphaValueTakesThePicture() {
		ValidationDetails d = type("txtCode", "abcdef");
		assertEquals("ABcd", d.getValue());
		assertFalse(d.isValid());
		assertNull(shownError());
	}

	/** a numeric value is formatted by its picture; one with too many integer digits is refused */
	@Test
	public void numericValueIsFormattedOrRefused() {
		assertEquals(" 12.50", type("txtQty", "12.5").getValue());
		assertNull(shownError());

		ValidationDetails d = type("txtQty", "1234");
		assertTrue(d.isValid());
		assertEquals("", d.getValue());
		assertEquals("Value is too large", shownError());
	}

	/** a date is completed by its picture; a day the month lacks is refused */
	@Test
	public void dateIsCheckedAgainstTheCalendar() {
		assertEquals("01/02/2020", type("txtBorn", "01/02/2020").getValue());
		ValidationDetails d = type("txtBorn", "31/02/2020");
		assertTrue(d.isValid());
		assertEquals("Invalid date", shownError());
	}

	/** a date outside the control's range is refused with the range's message */
	@Test
	public void dateOutsideTheRangeIsRefused() {
		FormXml.control(task, "txtBorn").setLinkedParent("01/01/2020-31/12/2020");
		assertEquals("01/02/2020", type("txtBorn", "01/02/2020").getValue());
		type("txtBorn", "01/02/2021");
		assertTrue(shownError(), String.valueOf(shownError()).startsWith("Value is out of range"));
	}
}
