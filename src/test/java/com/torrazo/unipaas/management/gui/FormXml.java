/*
 * Builds a Task with a form, three text controls, a button and a menu from a fixed MGDATA reply,
 * for tests that need real controls. load installs the environment, an action manager and the data
 * manager on ClientManager, then puts the XML into the shared parser and reads it into a new
 * MGData. control then finds a control on the task's form by its name.
 */
package com.torrazo.unipaas.management.gui;

import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.runtime.MGData;
import com.torrazo.richclient.runtime.MGDataManager;
import com.torrazo.richclient.runtime.Task;
import com.torrazo.unipaas.ClientManager;
import com.torrazo.unipaas.management.events.ActionManager;

/** Reads a small task with its form, controls and menu as the server's MGDATA reply gives it. */
public final class FormXml {
	/**
	 * The env tag sets a comma for thousands, a dot for decimals and / for dates, which the
	 * DD/MM/YYYY picture uses. Each text control names its data field and carries its name in prop
	 * 46, its type in prop 83 and its picture in prop 82.
	 */
	public static final String XML = "<xml id=\"MGDATA\">\n"
		+ "<env thousands=\",\" decimalseparator=\".\" date=\"/\" time=\":\" significant_num_size=\"10\" datemode=\"E\" century=\"1920\" language=\"E\" component=\"0\"/>\n"
		+ "<task taskid=\"1\" ctl_idx=\"0,1\" mainprg=\"0\" interactive=\"1\" OpenWin=\"1\" isPrg=\"1\">\n"
		+ "  <dvheader rmpos=\"0,1\" compute_by=\"S\" has_main_tbl=\"1\" chunk_size=\"5\">\n"
		+ "    <fldh id=\"0\" type=\"A\" size=\"4\" var_name=\"Code\" picture=\"UUXX\"/>\n"
		+ "    <fldh id=\"1\" type=\"N\" size=\"5\" var_name=\"Qty\" picture=\"3.2\"/>\n"
		+ "    <fldh id=\"2\" type=\"D\" size=\"8\" var_name=\"Born\" picture=\"DD/MM/YYYY\"/>\n"
		+ "  </dvheader>\n"
		+ "  <form name=\"Order\" isFrameSet=\"0\" isLegalRcForm=\"1\">\n"
		+ "    <prop id=\"311\" val=\"Order\"/>\n"
		+ "    <control type=\"T\" id=\"1\" data=\"Code\"><prop id=\"46\" val=\"txtCode\"/><prop id=\"83\" val=\"A\"/><prop id=\"82\" val=\"UUXX\"/></control>\n"
		+ "    <control type=\"T\" id=\"2\" data=\"Qty\"><prop id=\"46\" val=\"txtQty\"/><prop id=\"83\" val=\"N\"/><prop id=\"82\" val=\"3.2\"/></control>\n"
		+ "    <control type=\"T\" id=\"3\" data=\"Born\"><prop id=\"46\" val=\"txtBorn\"/><prop id=\"83\" val=\"D\"/><prop id=\"82\" val=\"DD/MM/YYYY\"/></control>\n"
		+ "    <control type=\"B\" id=\"4\"><prop id=\"46\" val=\"btnSave\"/><prop id=\"45\" val=\"Save\"/></control>\n"
		+ "  </form>\n"
		+ "  <MenusContent><Menus>\n"
		+ "    <Menu><Name val=\"OrderMenu\"/><MenuUid val=\"1\"/>\n"
		+ "      <MenuEntry><MenuType val=\"2\"/><MenuUid val=\"11\"/><Name val=\"Details\"/>"
		+ "<Description_U val=\"Order details\"/><Program obj=\"2\" comp=\"0\" ObjIsn=\"2\" CtlIndex=\"0\"/>"
		+ "<Enabled val=\"N\"/><VISIBLE val=\"Y\"/></MenuEntry>\n"
		+ "    </Menu>\n"
		+ "  </Menus></MenusContent>\n"
		+ "</task>\n</xml>";

	private FormXml() {
	}

	/** sets the client up as the application does, then parses the reply; the task is not started */
	public static Task load() {
		ClientManager.setEventManager(ClientContext.getInstance().getEnvironment());
		ClientManager.setActionManager(new ActionManager());
		ClientManager.setDataSource(MGDataManager.getInstance());
		// The shared parser is reset to this reply before fillData reads from it, so each call
		// starts from the top of the XML.
		ClientContext.getParser().resetXml(XML);
		MGData data = new MGData(0, null, false);
		data.fillData();
		// The reply holds a single task, and that task is the one returned.
		return data.getFirstTask();
	}

	/**
	 * The form is cast to GuiForm, and getByName matches the name held in prop 46, such as
	 * txtCode.
	 */
	public static ControlBase control(Task task, String name) {
		return ((GuiForm) task.getForm()).getControls().getByName(name);
	}
}
