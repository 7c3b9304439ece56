/*
 * Maps a key code and modifier pair to the keyboard items bound to it. loadDefaults replaces the
 * table with three built-in bindings. parseKeyMap adds the kbditm entries of a key map XML through
 * KeyMapHandler, appending them to any list already stored under the same key.
 */
package com.torrazo.richclient.env;

import com.torrazo.util.Logger;
import com.torrazo.util.XmlHandler;
import com.torrazo.richclient.monitor.XmlDocumentReader;
import com.torrazo.unipaas.gui.GuiEnums.KeyModifier;
import com.torrazo.unipaas.gui.KeyboardItem;
import com.prirara.java.elemnts.NamedValues;
import com.prirara.java.elemnts.NamedValuesList;

import java.util.ArrayList;
import java.util.Hashtable;

public class KeyMap {
	 
	/**
	 * Keys are the Integers from buildKey, and each value is an ArrayList<KeyboardItem>.
	 */
	private Hashtable items = new Hashtable() ;// May have a few items with the same key

	/**
	 * The key is unique per pair only while modifier values stay between 0 and 999; for example,
	 * key code 9 with modifier value 2 gives 9002.
	 */
	private int buildKey(int keyCode, KeyModifier modifier) {
		// combine the key code and the modifier into a single hash key
		return keyCode * 1000 + modifier.getValue();
	}

	public final ArrayList<KeyboardItem> findItems(int keyCode, KeyModifier modifier) {
		return (ArrayList<KeyboardItem>) items.get(buildKey(keyCode, modifier));
	}

	/**
	 * Discards all earlier bindings, including parsed ones, so it has to run before parseKeyMap if
	 * both sets are wanted.
	 */
	public final void loadDefaults() {
		KeyboardItem item;
		int key;
		ArrayList<KeyboardItem> list = new ArrayList<KeyboardItem>();


		// Add default keys
		items = new Hashtable();

		// The arguments are action id, key code, modifier and states, in the order handleElement
		// uses.
		item = new KeyboardItem(60,8, KeyModifier.MODIFIER_NONE, 0);
		list.add(item);
		key = buildKey(item.getKeyCode(), item.getModifier());
		items.put(key, list);

		item = new KeyboardItem(63,9, KeyModifier.MODIFIER_NONE, 0);
		list = new ArrayList<KeyboardItem>();
		list.add(item);
		key = buildKey(item.getKeyCode(), item.getModifier());
		items.put(key, list);


		item = new KeyboardItem(14,27, KeyModifier.MODIFIER_NONE, 0);
		list = new ArrayList<KeyboardItem>();
		list.add(item);
		key = buildKey(item.getKeyCode(), item.getModifier());
		items.put(key, list);

	}

	/**
	 * Parse key map XML and store the key map in the key map.
	 */
	public final void parseKeyMap(byte[] xml) {
		// Null input is ignored; items added before a RuntimeException stay in the table.
		if (xml != null) {
			try {
				new KeyMapHandler(this, xml);
			} catch (RuntimeException e1) {
				Logger.getInstance().writeExceptionToLog(e1);
			}
		}
	}

	/**
	 * Inner class that parses the Keymap xml and inserts each keymap entry into the keymap list
	 * 
	 */
	public static class KeyMapHandler implements XmlHandler {

		private KeyMap keyMap;

		public KeyMapHandler(KeyMap aKeyMap, byte[] xml) {
			// create the parser
			this.keyMap = aKeyMap;
			XmlDocumentReader xdr = new XmlDocumentReader(this);
			xdr.parse(xml);
		}

		/**
		 * Each kbditm element adds one item, and attributes it lacks stay 0 or MODIFIER_NONE. The
		 * modifier comes from the first character of its value. kbdmap is accepted without effect,
		 * and other tags are logged.
		 */
		@Override
		public final void handleElement(String tag, String data, NamedValuesList attrs) {
			int actionId = 0;
			int keyCode = 0;
			int states = 0;
			KeyModifier modifier = KeyModifier.MODIFIER_NONE;
			if (tag.equals("kbditm")) {
				for (NamedValues namedValue : attrs) {
					String key = namedValue.getName();
					if (key.equals("actionid"))
						actionId = Integer.parseInt(attrs.getJoinedValues(key));
					else if (key.equals("keycode"))
						keyCode = Integer.parseInt(attrs.getJoinedValues(key));
					else if (key.equals("modifier"))
						modifier = KeyModifier.fromValue(attrs.getJoinedValues(key).charAt(0));
					else if (key.equals("states"))
						states = Integer.parseInt(attrs.getJoinedValues(key));
					else
						Logger.getInstance().writeErrorToLog("There is no such tag in KeyboardItem class. Insert case to KeyboardItem.initElements() for: " + key);
				}

				KeyboardItem item = new KeyboardItem(actionId, keyCode, modifier, states);
				int key = keyMap.buildKey(item.getKeyCode(), item.getModifier());
				// The first item for a key creates its list; later items are appended in file
				// order.
				ArrayList<KeyboardItem> list = (ArrayList<KeyboardItem>) keyMap.items.get(key);
				if (list == null) {
					list = new ArrayList<KeyboardItem>();
					keyMap.items.put(key, list);
				}
				list.add(item);
			} else if (tag.equals("kbdmap")) {// end element
			}

			else
				Logger.getInstance().writeErrorToLog("There is no such tag in KeyMap.handleElement(): " + tag);
		}

	}
}
