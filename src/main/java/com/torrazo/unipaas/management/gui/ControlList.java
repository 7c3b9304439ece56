package com.torrazo.unipaas.management.gui;

import com.prirara.java.elemnts.TextUtils;
import com.torrazo.ObjectStack;
import com.torrazo.unipaas.ClientManager;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.util.Filter;

import java.util.ArrayList;

public class ControlList {
	private ObjectStack controls;
	private GuiForm owner;

	public ControlList() {
		controls = new ObjectStack();
	}

	public void load(GuiForm aOwner) {
		owner = aOwner;
		// Reads tokens until readControl returns false, which happens on the end tag, a null token
		// or any unknown token.
		while (readControl(ClientManager.getResourceProvider().readToken())) {
			/* Stay here until consumes the whole source */
		}
	}

	private boolean readControl(String controlPropertiesString) {
		if (controlPropertiesString == null)
			return false;

		/* - data controller type */
		else if (controlPropertiesString.equals("control")) {
			ControlBase ctrl = owner.createRootControl();
			// The control's position is its index in the list, counted before it is added.
			ctrl.fillData(owner, controls.size()); // bring data

			/* Save controller */
			controls.add(ctrl);
			/* Done with this one */
			return true;
		}

		else if (controlPropertiesString.equals("/control")) {
			// Done reading
			ClientManager.getResourceProvider().skipEndTag();
			return false;
		}
		return false;
	}

	public int size() {
		return controls.size();
	}

	public ArrayList<ControlBase> filter(Filter<ControlBase> p) {
		ArrayList<ControlBase> result = new ArrayList<ControlBase>();

		for (ControlBase lCtrl : (Iterable<ControlBase>) controls) {
			if (p.accept(lCtrl))
				result.add(lCtrl);
		}

		return result;
	}

	public ControlBase get(int index) {
		// Negative indexes are not checked here and reach controls.get.
		if (index < size())
			return (ControlBase) controls.get(index);
		else
			return null;
	}

	/**
	 * Find control by name <br>
	 * 
	 * <BR>
	 * <B>REQUIRES:</B> nothing<BR>
	 * <B>EFFECTS: </B> return control or NULL <BR>
	 * <BR>
	 */
	public ControlBase findByName(String name) {
		if (!TextUtils.isEmpty(name)) {
			for (int i = 0; i < controls.size(); i++) {
				ControlBase ctrl = (ControlBase) controls.get(i);
				// Matching ignores case and returns the first control in list order.
				if (name.equalsIgnoreCase(ctrl.getControlName()) || name.equalsIgnoreCase(ctrl.getControlName()))
					return ctrl;
			}
		}
		return null;
	}

	/**
	 * Find control by type and name <br>
	 * 
	 * <BR>
	 * <B>REQUIRES:</B> nothing<BR>
	 * <B>EFFECTS: </B> return control or NULL <BR>
	 * <BR>
	 */
	public ControlBase findByNameAndType(String Name, GuiEnums.ControlType cType) {
		if (!TextUtils.isEmpty(Name)) {
			for (int i = 0; i < controls.size(); i++) {
				ControlBase ctrl = (ControlBase) controls.get(i);
				if (ctrl.getControlType() == cType) {
					if (Name.equalsIgnoreCase(ctrl.getControlName()) || Name.equalsIgnoreCase(ctrl.getControlName()))
						return ctrl;
				}
			}
		}
		return null;
	}

	/**
	 * Return whether a controller exists <br>
	 * 
	 * <BR>
	 * <B>REQUIRES:</B> nothing<BR>
	 * <B>EFFECTS: </B> return true if it exists<BR>
	 * <BR>
	 */
	public boolean contains(ControlBase ctrl) {
		return ctrl == null ? false : controls.contains(ctrl);
	}

	public void add(ControlBase ctrl) {
		controls.add(ctrl);
	}

	public void setAt(ControlBase ctrl, int index) {
		if (controls.size() <= index) {
			// The list grows so that the index exists; the gap is filled by setSize.
			controls.setSize(index + 1);
		}
		controls.set(index, ctrl);
	}

	public void clearAt(int index) {
		setAt(null, index);
	}

	public boolean remove(ControlBase ctrl) {
		// Returns true when the control was in the list; only its first occurrence is removed.
		return controls.remove(ctrl);
	}

	public int indexOf(ControlBase ctrl, boolean countHidden) {
		// Without countHidden, hidden controls before the target are not counted, so the target's
		// index comes out lower.
		int result = 0;
		for (int i = 0; i < controls.size(); i++) {
			ControlBase cur = (ControlBase) controls.get(i);
			if (ctrl == cur)
				return result;
			if (countHidden || !cur.isHidden())
				result++;
		}
		// Also returned when ctrl is not in the list.
		return -1;
	}

	public static boolean canHide(ControlBase control) {
		return control.isDataCtrl();
	}

	public void fillData(GuiForm aOwner) {
		load(aOwner);
	}

	public ControlBase getByName(String name) {
		return findByName(name);
	}

	public ControlBase getByNameAndType(String name, GuiEnums.ControlType type) {
		return findByNameAndType(name, type);
	}

	public ControlBase findControl(String name) {
		return findByName(name);
	}

	/**
	 * @return the control at the index of the form's control list, or null
	 */
	public ControlBase findControl(int index) {
		return index >= 0 ? get(index) : null;
	}
}
