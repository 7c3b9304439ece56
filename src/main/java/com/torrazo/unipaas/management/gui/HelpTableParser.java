/*
 * Reads a help table from the XML parser shared through Manager into a list of typed help entries
 * that callers fetch by index. parseAll calls parseTag once per tag, and each call moves the
 * shared parser's position past the tag it handled, so the next call sees the following tag. A
 * null tag, the closing helptable tag, an unknown tag or a helpitem without "/>" ends the loop.
 * For each helpitem the attribute text is tokenized on double quotes, and parseItem turns the
 * second token, a one-letter type code, into one of five inner item classes and fills it from the
 * remaining name/value pairs.
 */
package com.torrazo.unipaas.management.gui;

import android.util.SparseArray;

import com.torrazo.unipaas.Log;
import com.torrazo.unipaas.Manager;
import com.torrazo.xml.XmlTokenizer;

import java.util.ArrayList;

public class HelpTableParser {
	/**
	 * Entries in the order their helpitem tags are parsed, so getItem(0) is the first one read.
	 */
	private ArrayList<HelpItem> items;

	public HelpTableParser() {
		items = new ArrayList<HelpItem>();
	}

	/**
	 * Stops as soon as parseTag returns false; items parsed before an early stop stay in the list.
	 */
	public void parseAll() {
		while (parseTag(Manager.getParser().getTagName()))
			;
	}

	private boolean parseTag(String tag) {
		if (tag == null) { // XML ended
			return false;
		}

		// Any attributes on the opening tag are passed over without being read.
		if (tag.equals("helptable")) {
			int i = Manager.getParser().getXml().indexOf(">", Manager.getParser().getPosition()); // the
																		// real
																		// end
																		// of
																		// the
																		// tag,
																		// we
																		// do
																		// not
																		// want
																		// to
																		// handle
																		// the
																		// other
																		// cases
																		// of
																		// \">\"
			Manager.getParser().setPosition(i + 1);
		} else if (tag.equals("helpitem")) {
			int end = Manager.getParser().getXml().indexOf("/>", Manager.getParser().getPosition()); // we
																			// use
																			// the
																			// real
																			// end
																			// of
																			// the
																			// "helpitem"
																			// tag
			if (end == -1 || end >= Manager.getParser().getXml().length()) {
				// When no "/>" is found, false is returned and parseAll stops.
				return false;
			}

			String strItemWithoutEnd = Manager.getParser().readChars(end);

			// start is the offset just past the word helpitem within the text read so far; the
			// parser is advanced by that amount before the attribute text up to end is read again.
			int j = strItemWithoutEnd.indexOf("helpitem");
			int start = j + "helpitem".length();
			Manager.getParser().advance(start);

			strItemWithoutEnd = Manager.getParser().readChars(end);

			ArrayList<String> helpValues = XmlTokenizer.getTokens(strItemWithoutEnd, "\"");
			parseItem(helpValues);
			// end is an index into the whole XML string, so the position is set outright rather
			// than advanced, landing just after "/>" for the next getTagName call.
			Manager.getParser().setPosition(end + "/>".length());
		} else if (tag.equals("/helptable")) {
			// Closing tag: consume it and end the loop.
			Manager.getParser().skipTag();
			return false;
		} else {
			// Any other tag ends parsing after logging; items already collected are kept.
			Log.error("in Command.FillData() out of string bounds");
			return false;
		}

		return true;
	}

	private void parseItem(ArrayList<String> values) {
		String name = values.get(0);
		String type = XmlTokenizer.unescape(values.get(1));
		if (type.equals("T")) {
			TooltipHelpItem helpItem = new TooltipHelpItem();
			for (int i = 2; i < values.size(); i += 2) {
				String n = values.get(i);
				String v = values.get(i + 1);
				if (n.equals("val")) {
					helpItem.tooltip = v;
				} else {
					Log.error(String
							.format("There is no such tag in <helptable><helpitem ..>.Insert case to HelpTable.FillHelpItem for {0}",
									n));
				}
			}
			items.add(helpItem);
		} else if (type.equals("P")) {
			PromptHelpItem helpItem = new PromptHelpItem();
			for (int i = 2; i < values.size(); i += 2) {
				String n = values.get(i);
				String v = values.get(i + 1);
				if (n.equals("val")) {
					helpItem.prompt = v;
				} else {
					Log.error(String
							.format("There is no such tag in <helptable><helpitem ..>.Insert case to HelpTable.FillHelpItem for {0}",
									n));
				}
			}
			items.add(helpItem);
		} else if (type.equals("U")) {
			// Attribute names other than val are ignored here without logging, unlike the other
			// types.
			UrlHelpItem helpItem = new UrlHelpItem();
			for (int i = 2; i < values.size(); i += 2) {
				String n = values.get(i);
				String v = values.get(i + 1);
				if (n.equals("val")) {
					helpItem.url = v;
				}
			}
			items.add(helpItem);
		} else if (type.equals("I")) {
			// Each numeric attribute is unescaped and then passed to Integer.parseInt, so a
			// non-numeric value throws NumberFormatException out of parseAll; fields with no
			// matching attribute keep 0 or null.
			InternalHelpItem helpItem = new InternalHelpItem();
			for (int i = 2; i < values.size(); i += 2) {
				String n = values.get(i);
				String v = values.get(i + 1);
				if (n.equals("val")) {
					helpItem.value = XmlTokenizer.unescape(v);
				} else if (n.equals("name")) {
					helpItem.name = XmlTokenizer.unescape(v);
				} else if (n.equals("framex")) {
					helpItem.frameX = Integer.parseInt(XmlTokenizer.unescape(v));
				} else if (n.equals("framey")) {
					helpItem.frameY = Integer.parseInt(XmlTokenizer.unescape(v));
				} else if (n.equals("famedx")) {
					helpItem.frameDx = Integer.parseInt(XmlTokenizer.unescape(v));
				} else if (n.equals("framedy")) {
					helpItem.frameDy = Integer.parseInt(XmlTokenizer.unescape(v));
				} else if (n.equals("sizedx")) {
					helpItem.sizeX = Integer.parseInt(XmlTokenizer.unescape(v));
				} else if (n.equals("sizedy")) {
					helpItem.sizeY = Integer.parseInt(XmlTokenizer.unescape(v));
				} else if (n.equals("factorx")) {
					helpItem.factorX = Integer.parseInt(XmlTokenizer.unescape(v));
				} else if (n.equals("factory")) {
					helpItem.factorY = Integer.parseInt(XmlTokenizer.unescape(v));
				} else if (n.equals("borderstyle")) {
					helpItem.borderStyle = Integer.parseInt(XmlTokenizer.unescape(v));
				} else if (n.equals("titlebar")) {
					helpItem.titleBar = Integer.parseInt(XmlTokenizer.unescape(v));
				} else if (n.equals("sysmenu")) {
					helpItem.sysMenu = Integer.parseInt(XmlTokenizer.unescape(v));
				} else if (n.equals("fonttableindex")) {
					helpItem.fontTableIndex = Integer.parseInt(XmlTokenizer.unescape(v));
				} else {
					Log.error(String
							.format("There is no such tag in <helptable><helpitem ..>.Insert case to HelpTable.FillHelpItem for {0}",
									n));
				}
			}
			items.add(helpItem);
		} else if (type.equals("W")) {
			WindowHelpItem helpItem = new WindowHelpItem();
			for (int i = 2; i < values.size(); i += 2) {
				String n = values.get(i);
				String v = values.get(i + 1);
				if (n.equals("file")) {
					helpItem.file = v;
				} else if (n.equals("command")) {
					// fromCode gives null for a number outside 1 to 9, since SparseArray.get
					// yields null for a missing key; a non-numeric value throws
					// NumberFormatException.
					helpItem.command = HelpCommand.fromCode(Integer.parseInt(v));
				} else if (n.equals("key")) {
					helpItem.key = XmlTokenizer.unescape(v);
				} else {
					Log.error(String
							.format("There is no such tag in <helptable><helpitem ..>.Insert case to HelpTable.FillHelpItem for {0}",
									n));
				}
			}
			items.add(helpItem);
		}
	}

	public abstract class HelpItem {
		public abstract HelpType getType();
	}

	public class TooltipHelpItem extends HelpItem {
		public String tooltip;

		@Override
		public HelpType getType() {
			return HelpType.HLP_TYP_TOOLTIP;
		}
	}

	public class PromptHelpItem extends HelpItem {
		public String prompt;

		@Override
		public HelpType getType() {
			return HelpType.HLP_TYP_PROMPT;
		}
	}

	public class UrlHelpItem extends HelpItem {
		public String url;

		@Override
		public HelpType getType() {
			return HelpType.HLP_TYP_URL;
		}
	}

	public class InternalHelpItem extends HelpItem {
		public String value;
		public String name;
		public int frameX;
		public int frameY;
		public int frameDx;
		public int frameDy;
		public int sizeX;
		public int sizeY;
		public int factorX;
		public int factorY;
		public int borderStyle;
		public int titleBar;
		public int sysMenu;
		public int fontTableIndex;

		@Override
		public HelpType getType() {
			return HelpType.HLP_TYP_INTERNAL;
		}
	}

	public class WindowHelpItem extends HelpItem {
		public String file;
		public HelpCommand command;
		public String key;

		@Override
		public HelpType getType() {
			return HelpType.HLP_TYP_WINDOWS;
		}
	}

	/**
	 * Each constant's char type code, widened to int, is its key in codeMap; these are the same
	 * letters parseItem checks.
	 */
	public enum HelpType {
		HLP_TYP_TOOLTIP('T'), HLP_TYP_PROMPT('P'), HLP_TYP_URL('U'), HLP_TYP_INTERNAL('I'), HLP_TYP_WINDOWS('W');

		private int code;
		private static SparseArray<HelpType> codeMap;

		/**
		 * Enum constants are built before the enum's other statics, and a constructor cannot name
		 * the enum's static fields directly, so the map is created here on the first constructor's
		 * call.
		 */
		private static SparseArray<HelpType> lookupMap() {
			if (codeMap == null) {
				synchronized (HelpType.class) {
					if (codeMap == null) {
						codeMap = new SparseArray<HelpTableParser.HelpType>();
					}
				}
			}
			return codeMap;
		}

		HelpType(int code) {
			this.code = code;
			lookupMap().put(code, this);
		}
	}

	/**
	 * Codes 1 to 9 map to constants through the same lazily built SparseArray as HelpType;
	 * fromCode turns a W item's command attribute into one of them.
	 */
	public enum HelpCommand {
		HLP_COMMAND_CONTEXT(1), HLP_COMMAND_CONTENTS(2), HLP_COMMAND_SETCONTENTS(3), HLP_COMMAND_CONTEXTPOPUP(
				4), HLP_COMMAND_KEY(5), HLP_COMMAND_COMMAND(6), HLP_COMMAND_FORCEFILE(7), HLP_COMMAND_HELPONHELP(
				8), HLP_COMMAND_QUIT(9);

		private int code;
		private static SparseArray<HelpCommand> codeMap;

		private static SparseArray<HelpCommand> lookupMap() {
			if (codeMap == null) {
				synchronized (HelpCommand.class) {
					if (codeMap == null) {
						codeMap = new SparseArray<HelpTableParser.HelpCommand>();
					}
				}
			}
			return codeMap;
		}

		HelpCommand(int code) {
			this.code = code;
			lookupMap().put(code, this);
		}

		public static HelpCommand fromCode(int code) {
			return lookupMap().get(code);
		}
	}

	/**
	 * Negative or too-large indexes, and any index on an empty table, give null instead of
	 * throwing.
	 */
	public HelpItem getItem(int index) {
		if (index >= 0 && index < items.size()) {
			return items.get(index);
		} else {
			return null;
		}
	}
}
