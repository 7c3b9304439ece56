/*
 * Holds one key binding: a key code with a single modifier combination, plus a tag, a flag and a
 * mode. getEventType and getStates return the same values as getTag and getFlag. matches compares
 * only the key code and the modifier, so two bindings that differ in tag, flag or mode still
 * match. toString builds readable text such as "Ctrl+F5" from the modifier prefix and a name for
 * the key code.
 */
package com.torrazo.unipaas.gui;

import com.torrazo.unipaas.Log;

/*
 * hold the various Keyboard items - flags
 */
public class KeyboardItem {
    /**
     * Defaults to MODIFIER_NONE, so an item made with the no-argument constructor gets no prefix
     * from toString.
     */
    private GuiEnums.KeyModifier modifier = GuiEnums.KeyModifier.MODIFIER_NONE;
    private int tag;
    private int flag;
    private int keyCode;

	/*
	 * constructors
	 */
	public KeyboardItem() {
	}

	/**
	 * The modifier must not be null, because toString calls modifier.equals on it.
	 */
	public KeyboardItem(int tag, int keyCode, GuiEnums.KeyModifier modifier, int flag) {
		this.tag = tag;
		this.keyCode = keyCode;
		this.modifier = modifier;
		this.flag = flag;
	}

    /**
     * The tag and the flag stay 0 here.
     */
    public KeyboardItem(int keyCode, GuiEnums.KeyModifier modifier){
	    this();
	    this.keyCode = keyCode;
        this.modifier = modifier;
    }

	/*
	 * properties
	 */
	public final int getKeyCode() {
		return keyCode;
	}

    public final GuiEnums.KeyModifier getModifier() {
		return modifier;
	}

	public final int getFlag() {
		return flag;
	}

	/*
	 * returns true whether 2 keyboard items are equal<br>
	 * each has the same key code and modifier State
	 */
	public final boolean matches(KeyboardItem other) {
		// A null other returns false, and the same instance returns true without checking fields.
		// The modifier is an enum, so == compares it correctly.
		return (this == other) ||
				(other != null) && (keyCode == other.keyCode) && (modifier == other.modifier);
	}

	public final int getTag() {
		return tag;
	}

	public final void setTag(int value) {
		tag = value;
	}

	/*
	 * returns a matching string for the keyboard item
	 */
	@Override
	public String toString() {
        StringBuilder sb = new StringBuilder();
        // modifier holds exactly one value, so at most one prefix is added; combined modifiers
        // have their own constants and strings.
        if (modifier.equals(GuiEnums.KeyModifier.MODIFIER_ALT))
			sb.append("Alt+");
        if (modifier.equals(GuiEnums.KeyModifier.MODIFIER_CTRL))
			sb.append("Ctrl+");
        if (modifier.equals(GuiEnums.KeyModifier.MODIFIER_SHIFT))
			sb.append("Shift+");
        if (modifier.equals(GuiEnums.KeyModifier.MODIFIER_SHIFT_CTRL))
			sb.append("Shift+Ctrl+");
        if (modifier.equals(GuiEnums.KeyModifier.MODIFIER_ALT_SHIFT))
			sb.append("Shift+Alt+");
        if (modifier.equals(GuiEnums.KeyModifier.MODIFIER_ALT_CTRL))
			sb.append("Alt+Ctrl+");
		
		switch (keyCode) {
		case 13:
			sb.append("Ent");
			break;
		
		case 32:
			sb.append("Space");
			break;
			
		case 9:
			sb.append("Tab");
			break;
			
		case 8:
			sb.append("Back");
			break;
			
		case 27:
			sb.append("Esc");
			break;

		case 33:
			sb.append("PgUp");
			break;

		case 34:
			sb.append("PgDn");
			break;

		case 35:
			sb.append("End");
			break;

		case 36:
			sb.append("Home");
			break;

		case 37:
			sb.append("Left");
			break;

		case 38:
			sb.append("Up");
			break;

		case 39:
			sb.append("Rght");
			break;

		case 40:
			sb.append("Down");
			break;

		case 45:
			sb.append("Ins");
			break;

		case 46:
			sb.append("Del");
			break;

		// Example: keyCode 116 gives 116 - 112 + 1 = 5, so "F5", and with MODIFIER_CTRL the result
		// is "Ctrl+F5".
		default:
			// F1-F12
			if (keyCode >= 112 && keyCode <= 123)
				sb.append("F" + (keyCode - 112 + 1));
			else
				// 0-9
				if (keyCode >= 48 && keyCode <= 57)
					sb.append(keyCode - 48);
				else
					// A-Z (65-90)
					if (keyCode >= 65 && keyCode <= 90) {
						// keyCode - 65 + 65 is just keyCode, so 65 is cast to 'A'.
						sb.append((char) (keyCode - 65 + 65));
					} else {
						// An unknown code is only logged, so the result is the bare prefix, such
						// as "Alt+", or an empty string.
						Log.writeErrorToLog(String.
								format("in KeyboardItem.toString() unknown key code: %d",
									keyCode));
					}
		}

		return sb.toString();
	}


	/** 1 when the key is used on a table (grid) control */
	private int mode;

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getMode() {
		return mode;
	}

	/**
	 * @return the event (action) the key raises
	 */
	public int getEventType() {
		return tag;
	}

	/**
	 * @return the key states (modifier bits) the key needs
	 */
	public int getStates() {
		return flag;
	}
}
