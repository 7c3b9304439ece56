/*
 * Builds the menu bars of a menu description from start and end element callbacks. pushElement
 * creates each bar at a Menu tag and each item at its MenuType tag, then routes later property
 * tags to the current bar or item. A stack of insertion points (bars and items) tracks nesting,
 * and popElement unwinds it at each Menu or MenuEntry end tag. The inEvent, inArgument and
 * inAccessKey flags, together with the shared key and modifier fields, collect values across child
 * tags and are committed or reset at the matching end tag. An entry's MenuType tag must come
 * before its other property tags, because that tag is what makes the item current.
 */
package com.torrazo.unipaas.management.gui;

import com.prirara.java.elemnts.NamedValuesList;
import com.torrazo.richclient.monitor.XmlDocumentReader;
import com.torrazo.unipaas.Log;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.gui.KeyboardItem;
import com.torrazo.unipaas.gui.Menu2;
import com.torrazo.xml.XmlTokenizer;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Parser for the menu description.
 * 
 */
public class MenuParseHandler extends XmlDocumentReader {
  // XML nodes
  private final static String TAG_EVENT = "Event";
  private final static String TAG_KEY = "Key";
  private final static String TAG_MODIFIER = "Modifier";
  private final static String TAG_PUBLIC_NAME = "PublicName";
  private final static String TAG_INTERNAL_ID = "InternalEventID";
  private final static String TAG_ITEM_TYPE = "EventType";
  private final static String TAG_ARGUMENTS = "Arguments";
  private final static String TAG_ARGUMENT = "Argument";
  private final static String TAG_VARIABLE = "Variable";
  private final static String TAG_SKIP = "Skip";
  private final static String TAG_EVENT_PARENT = "Parent";
  private static final String TAG_ICON = "Icon";
  private static final String TAG_GROUP = "ToolGroup";
  private static final String TAG_ORDER = "ToolNumber";
  private static final String TAG_HINT = "Tooltip_U";
  private static final String TAG_DESCRIPTION = "Description_U";
  private static final String TAG_CHECKED = "Checked";
  private static final String TAG_VISIBLE = "VISIBLE";
  private static final String TAG_PUBLIC_OBJECT = "PublicObject";
  private static final String TAG_PROGRAM = "Program";
  private static final String TAG_MENU_UID = "MenuUid";
  private static final String TAG_EXT = "Ext";
  private static final String TAG_WAIT = "Wait";
  private static final String TAG_SHOW = "Show";
  private static final String TAG_HELP = "Help";
  private static final String TAG_PROMPT = "Prompt";
  private static final String TAG_DESTINATION_CONTEXT = "DestinationContext";
  private static final String TAG_ACCESS_KEY = "AccessKey";
  
  private static final String TAG_ENABLE = "Enabled";
  private static final String TAG_MAGIC_IMG_STYLE = "ImageFor";
  private static final String TAG_SOURCE_CONTEXT = "SourceContext";
  
  private static final String TAG_FIELD_ID = "FieldID";
  private static final String TAG_COPY_GLOBAL_PARAMS = "COPY_GLOBAL_PARAMS";
  private static final String TAG_MENU_NAME = "Name";
  private static final String TAG_MENU_TYPE = "MenuType";
  private static final String TAG_PRG_DESCRIPTION = "PrgDescription";
  private static final String TAG_PRG_FLOW = "PrgFlow";
  
  /**
   * Decides whether Name, MenuUid and Description_U go to the bar or to the item; only pushMenu,
   * pushItem and a MenuEntry start tag change it.
   */
  private ParseState state; // current parsing state
  private ArrayList<MgMenu> menus; // result: the menu bars
  private MgMenu currentMenu; // bar being read
  private MenuItem2 currentItem; // menu item being read 
  /**
   * Holds MgMenu and MenuItem2 objects; its top is the parent that receives the next created item.
   */
  private Stack stack; // stack of insertion points
  private boolean inEvent; // if in the Event definition
  private boolean inArgument; // if in an argument
  private boolean inAccessKey; // if in access key definition
  /**
   * Shared by Event and AccessKey parsing; the end tag that consumes it sets it back to
   * MODIFIER_NONE.
   */
  private GuiEnums.KeyModifier modifier; // the modifier for the current item
  private int key; // the key for the current item
  private int depth;
  private boolean inGroup;

  /**
   * Parser's data
   * 
   * @param result the list receiving the menu bars
   */
  public MenuParseHandler(ArrayList<MgMenu> result) {
    // The caller's list is filled in place and is never cleared, so bars are appended in document
    // order.
    menus = result;
    stack = new Stack();
    inEvent = false;
    inAccessKey = false;
    modifier = GuiEnums.KeyModifier.MODIFIER_NONE;
    // -1 is the value popElement tests for to decide whether a key was read.
    key = -1; // default: no key
    depth = 0;
    inGroup = false;
  }

  /**
   * Parser event
   */
  @Override
  public void pushElement(String name, NamedValuesList list) {
    // Trap for the start of a menu.
    if (name.equals("Menu")) {
      // The new bar becomes current, goes onto the stack and switches the scope to MENU.
      currentMenu = new MgMenu();
      pushMenu(currentMenu);
      menus.add(currentMenu);
      depth++;
    }

    // Trap for the start of an entry.
    if (name.equals("MenuEntry")) {
      // Only the scope changes here; the entry is pushed when its MenuType arrives, so until then
      // currentItem still refers to the enclosing item, if there is one.
      state = ParseState.ENTRY;
      depth++;
    }

    // Bar name.
    if (name.equals(TAG_MENU_NAME)) {
      if (isMenuScope())
        currentMenu.setName(list.getJoinedValues("val"));
      else
        currentItem.setName2(list.getJoinedValues("val"));
    }

    // Item type: create the matching item and attach it to its parent.
    else if (name.equals(TAG_MENU_TYPE)) {
      // MenuType is ignored in bar scope, where no item is being defined.
      if (!isMenuScope()) {
        // Load the data for the MenuType tag.
        int value = readIntVal(list);

        MenuItem2 item = null;
        boolean skipItem = false;
        // Type codes 1 to 5 select the item class; any other code skips the item, so it is not
        // attached and its parent is pushed again to balance the entry's end tag.
        switch (value) {

        // Menu.
        case 1:
          item = new SubMenu(currentMenu);
          break;

        // Program.
        case 2:
          item = new ProgramItem(currentMenu);
          break;

        // Event.
        case 3:
          item = new EventItem(currentMenu);
          break;

        // Execute.
        case 4:
          item = new ExecuteItem(currentMenu);
          break;

        // Separator.
        case 5:
          item = new MenuItem2(Menu2.MenuItemType.SEPARATOR, currentMenu);
          item.updateState(true, true, false, null);
          break;

        default:
          skipItem = true;
          // Example: with the stack [bar, submenu], an unknown code gives [bar, submenu, submenu],
          // and the entry's end tag pops back to [bar, submenu], so the submenu stays current.
          stack.push(stack.peek());
          break;
        }

        if (!skipItem) {
          // A bar on top means a first-level entry. Otherwise the top is the enclosing item, which
          // the cast requires to be a SubMenu.
          if (stack.peek() instanceof MgMenu)
            ((MgMenu) currentMenu).addItem(item);
          else
            ((SubMenu) currentItem).addChild(item);
          // Making the item current sends its property tags to it and makes it the parent of any
          // entries nested inside.
          pushItem(item);
        }
      }
    }

    // Unique ID.
    else if (name.equals(TAG_MENU_UID)) {
      if (isMenuScope())
        currentMenu.setIndex(readIntVal(list));
      else
        currentItem.setIndex(readIntVal(list));
    }

    else if (name.equals(TAG_CHECKED)) {
      // Only the exact value "Y" checks the item; any other value unchecks it.
      boolean visible = readBool(list);
      currentItem.setChecked(visible, true);
    }

    else if (name.equals(TAG_VISIBLE)) {
      boolean visible = readBool(list);
      currentItem.updateState(visible, true, false, null);
    }

    else if (name.equals(TAG_ENABLE)) {
      boolean stat = readBool(list);
      currentItem.updateEnabled(stat, false, false);
    }

    else if (name.equals(TAG_MAGIC_IMG_STYLE)) {
      String style = list.getJoinedValues("val");
      // "B" shows the image in both places and "M" in the menu only; any other value, including an
      // empty one, falls back to the toolbar.
      if (style.equals("B"))
        currentItem.setImageStyle(Menu2.MenuImageStyle.MENU_IMAGE_BOTH);
      else if (style.equals("M"))
        currentItem.setImageStyle(Menu2.MenuImageStyle.MENU_IMAGE_MENU);
      else
      // default image visible in toolbar
      {
        currentItem.setImageStyle(Menu2.MenuImageStyle.MENU_IMAGE_TOOLBAR);
      }
    }

    // Icon.
    else if (name.equals(TAG_ICON)) {
			String str = list.getJoinedValues("val");
			String iconPath2 = Log.resolveIconPath(str);     
			currentItem.setHint(iconPath2);
    }

    // Item order.
    else if (name.equals(TAG_ORDER))
      currentItem.setOrder(readIntVal(list));

    // Group order.
    else if (name.equals(TAG_GROUP))
      currentItem.setWeight(readIntVal(list));

    // Tooltip.
    else if (name.equals(TAG_HINT))
      currentItem.setRawText(list.getJoinedValues("val"));

    // Bar description.
    else if (name.equals(TAG_DESCRIPTION)) {
			// In bar scope the text becomes the bar's label; otherwise it becomes the current
			// item's text.
			if (isMenuScope())
					currentMenu.setLabel(list.getJoinedValues("val"));
			else
					currentItem.setText(list.getJoinedValues("val"), true);
    }
    
		// context help
		else if (name.equals(TAG_HELP)) {
			// readIntAttr yields 0 when "obj" is missing or empty. Only event, execute and program
			// items store the id; other item kinds ignore the tag.
			int helpId = readIntAttr(list, "obj");

			if (currentItem instanceof EventItem) {
				((EventItem) currentItem).helpId = helpId;
			}
			else if (currentItem instanceof ExecuteItem) {
				((ExecuteItem) currentItem).helpId = helpId;
			}
			else if (currentItem instanceof ProgramItem) {
				((ProgramItem) currentItem).helpId = helpId;
			}
            }
		
		else if (name.equals(TAG_PROMPT)) {
			String prompt = list.getJoinedValues("val");

			if (currentItem instanceof EventItem) {
				((EventItem) currentItem).prompt = prompt;
			}
			else if (currentItem instanceof ExecuteItem) {
				((ExecuteItem) currentItem).prompt = prompt;
			}
			else if (currentItem instanceof ProgramItem) {
				((ProgramItem) currentItem).prompt = prompt;
			}
		}

		else if (name.equals(TAG_DESTINATION_CONTEXT)) {
			// Only event items keep a destination context; the value is dropped for other kinds.
			String destinationContext = list.getJoinedValues("val");

			if (currentItem instanceof EventItem) {
				((EventItem) currentItem).destinationContext = destinationContext;
			}
		}
		
		else if (name.equals(TAG_SOURCE_CONTEXT)) {
			// The integer value is narrowed to a char. The current item must be a ProgramItem, or
			// the cast fails with ClassCastException.
			String sourceContext = list.getJoinedValues("val");

				((ProgramItem) currentItem).sourceContext = (char)XmlTokenizer.parseIntValue(sourceContext);
			}
		
		
		//--------- Program Item (Menu Editor Related) ----------------------//   
        else if (name.equals(TAG_FIELD_ID)) {
	        // Same char narrowing and ProgramItem requirement as SourceContext.
	        String fieldId = list.getJoinedValues("val");
	                
	        ((ProgramItem) currentItem).fieldId = (char)XmlTokenizer.parseIntValue(fieldId);
	    }
        
        else if (name.equals(TAG_PROGRAM)) {
        	((ProgramItem) currentItem).objId = readIntAttr(list, "obj");
        	((ProgramItem) currentItem).prgIndex = ((ProgramItem) currentItem).objId;
        	((ProgramItem) currentItem).compId = readIntAttr(list, "comp");
        	((ProgramItem) currentItem).objIsn = readIntAttr(list, "ObjIsn");
        	((ProgramItem) currentItem).ctlIndex = readIntAttr(list, "CtlIndex");
        			
        	// The refresh runs after all program attributes are assigned, so the item key it uses
        	// reflects the new object ids.
        	currentItem.refreshItem(currentItem.getItemKey(), true, false);
        	
        }
        
        else if (name.equals(TAG_PUBLIC_NAME)) {
        	((ProgramItem) currentItem).publicName = list.getJoinedValues("val");
        }
        
        else if (name.equals(TAG_COPY_GLOBAL_PARAMS)) {
        	 String str = list.getJoinedValues("val");
        	 // Only an exact "Y" enables copying of global parameters.
        	 boolean bool = str.equals("Y") ? true : false;
        	((ProgramItem) currentItem).copyGlobalParams = bool;
        }
        
        else if (name.equals(TAG_ARGUMENTS)) {
        	// A fresh list is created for each item. Variable and Skip tags append to it, so
        	// Arguments must come before them.
        	if(currentItem instanceof ProgramItem)
        		((ProgramItem) currentItem).argNames = new ArrayList<String>();
        	else if(currentItem instanceof EventItem)
        		((EventItem) currentItem).arguments = new ArrayList<String>();
        }
        
        else if (name.equals(TAG_ARGUMENT)) {
        	// Cleared when an element whose name ends in Argument closes, so a Variable outside an
        	// Argument is ignored.
        	inArgument = true;
        }
        
        else if (name.equals(TAG_VARIABLE)) {
        	// The else binds to the inner if, so event items are reached only while inArgument is
        	// set.
        	if(inArgument)
        	 if(currentItem instanceof ProgramItem)
        		((ProgramItem) currentItem).argNames.add(list.getJoinedValues("val"));
        	 else if(currentItem instanceof EventItem)
        		((EventItem) currentItem).arguments.add(list.getJoinedValues("val"));
        }
        
        else if (name.equals(TAG_SKIP)) {
        	// A skipped argument adds the placeholder "Skip" to keep positions aligned. For
        	// example, Variable A, Skip Y, Variable B gives ["A", "Skip", "B"].
        	if (inArgument) {
        	  String str = list.getJoinedValues("val");
        	  if(str.equals("Y")) {
	             if(currentItem instanceof ProgramItem)
	            	 ((ProgramItem) currentItem).argNames.add("Skip");
	        	 else if(currentItem instanceof EventItem)
	        		((EventItem) currentItem).arguments.add("Skip");
              }
			}
        }
        
      //--------- Execute Item (Menu Editor Related) ----------------------//   
        else if (name.equals(TAG_EXT)) {
	        ((ExecuteItem) currentItem).extension = list.getJoinedValues("val");
	    }
        
        else if (name.equals(TAG_WAIT)) {
        	((ExecuteItem) currentItem).wait = readBool(list);
        }
        
        else if (name.equals(TAG_SHOW)) {
        	// The value is parsed as an integer and mapped to a window show state through
        	// fromValue.
        	String str = list.getJoinedValues("val");
			((ExecuteItem) currentItem).guiState = GuiEnums.WindowShowState.fromValue(XmlTokenizer.parseIntValue(str));
		}

     //--------- Event Item (Menu Editor Related) ----------------------//
        else if (name.equals(TAG_ITEM_TYPE)) {
			String str = list.getJoinedValues("val");
			// "U", "I" and "S" set user, internal or system event types; any other value leaves
			// the type as it was.
			if (str.equals("U"))
				currentItem.setItemType(Menu2.MenuItemType.USER_EVENT);
			else if (str.equals("I"))
				currentItem.setItemType(Menu2.MenuItemType.INTERNAL_EVENT);
			else if (str.equals("S"))
				currentItem.setItemType(Menu2.MenuItemType.SYSTEM_EVENT);
        }

        // Event connector.
        else if (name.equals(TAG_EVENT))
        	inEvent = true;

        // Parent tag.
		else if (name.equals(TAG_EVENT_PARENT)) {
			// Parent is read only inside an Event element, where the current item is cast to
			// EventItem.
			if (inEvent) {
				((EventItem) currentItem).parentName = list.getJoinedValues("val");
			}
		}

        // Public navigator object Id (MenuItemType = USER_EVENT).
        else if (name.equals(TAG_PUBLIC_OBJECT)) {
        	// The item type is tested here, so the EventType tag must come before the Event
        	// element for the object and component ids to be kept.
        	if (inEvent && currentItem.getItemType() == Menu2.MenuItemType.USER_EVENT) {
        		((EventItem) currentItem).userEventNumber = readIntAttr(list, "obj");
        		((EventItem) currentItem).publicComp = readIntAttr(list, "comp");
        	}
        }

        // Key modifier (MenuItemType = SYSTEM_EVENT or access key).
        else if (name.equals(TAG_MODIFIER)) {
			// Only the first character of the value is mapped. The result waits in the shared
			// field until Event or AccessKey closes; an empty value throws
			// StringIndexOutOfBoundsException.
			if ((inEvent && currentItem.getItemType() == Menu2.MenuItemType.SYSTEM_EVENT)
				|| inAccessKey)
				modifier = GuiEnums.KeyModifier.fromValue(list.getJoinedValues("val").charAt(0));
        }

        // Key (MenuItemType = SYSTEM_EVENT or access key).
        else if (name.equals(TAG_KEY)) {
			// Stored in the shared field; for example, a value of 65 stays in key until the
			// enclosing Event or AccessKey end tag turns it into a KeyboardItem.
			if ((inEvent && currentItem.getItemType() == Menu2.MenuItemType.SYSTEM_EVENT)
				|| inAccessKey)
				key = readIntVal(list);
        }

        // Internal event id (MenuItemType = INTERNAL_EVENT).
        else if (name.equals(TAG_INTERNAL_ID)) {
			// Only internal events take this id, and the item is refreshed at once so its key
			// reflects it.
			if (inEvent && currentItem.getItemType() == Menu2.MenuItemType.INTERNAL_EVENT) {
				((EventItem) currentItem).setInternalEventId(readIntVal(list));
				currentItem.refreshItem(currentItem.getItemKey(), true, false);
			}
        }

        // Start of the access key definition.
        else if (name.equals(TAG_ACCESS_KEY))
        	inAccessKey = true;
        
        else if (name.equals(TAG_PRG_DESCRIPTION)) {
	        ((ProgramItem)currentItem).description = list.getJoinedValues("val");
	    }
        else if (name.equals(TAG_PRG_FLOW)) {
	        // Only the first character is kept as the flow code; an empty value throws
	        // StringIndexOutOfBoundsException.
	        String str = list.getJoinedValues("val");
	        ((ProgramItem)currentItem).flow = str.charAt(0);
	    }
    }

  /**
   * Parser event
   */
  @Override
  public void popElement(String name, String data) {
    // Matching is by suffix, so both Menu and MenuEntry end tags pop exactly one stack level. That
    // level is the bar, the item pushed at MenuType, or the duplicate pushed for a skipped type.
    if (name.endsWith("Menu") || name.endsWith("MenuEntry"))
      // Trap for the end of a menu or its entries.
      popState();
    else if (name.equals(TAG_EVENT)) {
      // Trap for the end of an event.
      if (key != -1 || modifier != GuiEnums.KeyModifier.MODIFIER_NONE) {
        ((EventItem) currentItem).keyboardItem = new KeyboardItem(key, modifier);
        // Resetting here keeps the key from leaking into the next event or access key.
        key = -1;
        modifier = GuiEnums.KeyModifier.MODIFIER_NONE;
      }
      // The refresh runs even when no key was given, so every event item is refreshed once its
      // definition closes.
      currentItem.refreshItem(currentItem.getItemKey(), true, false);
      
      // Clearing the flag stops later Key, Modifier, Parent and PublicObject tags from being read
      // as event data.
      inEvent = false;
    } 
    // Trap for the end of an argument.
    else if (name.endsWith(TAG_ARGUMENT))
      inArgument = false;
    
    // Trap for the end of an access key.
    else if (name.equals(TAG_ACCESS_KEY)) {
      // Unlike the event case, any item kind gets the shortcut. The same reset keeps the shared
      // fields clean for the next definition.
      if (key != -1 || modifier != GuiEnums.KeyModifier.MODIFIER_NONE) {
        currentItem.shortcut = new KeyboardItem(key, modifier);
        key = -1;
        modifier = GuiEnums.KeyModifier.MODIFIER_NONE;
      }
      inAccessKey = false;
    }
  }

  /**
   * @param value
   */
  private void pushMenu(MgMenu value) {
    // Makes the bar both current and the top insertion point, and switches to bar scope.
    currentMenu = value;
    stack.push(currentMenu);
    state = ParseState.MENU;
  }

  /**
   * @param value
   */
  private void pushItem(MenuItem2 value) {
    // Replaces currentItem without touching currentMenu, so new items stay linked to the bar being
    // read.
    currentItem = value;
    stack.push(currentItem);
    state = ParseState.ENTRY;
  }

  /**
   * Pops one level and then derives currentMenu and currentItem from the new top; state is left
   * unchanged.
   */
  private void popState() {
    stack.pop();

    // An empty stack means the outermost bar has closed, so nothing is current any more.
    if (stack.size() == 0) {
      // We have no more parents. We are either at the root level or no longer
      // in a menu item.
      currentMenu = null;
      currentItem = null;
    } else {
      // Back at bar level no item is current; otherwise the enclosing item becomes current again
      // while currentMenu keeps its bar.
      if (stack.peek() instanceof MgMenu) {
        currentMenu = (MgMenu) stack.peek();
        currentItem = null;
      } else
        currentItem = (MenuItem2) stack.peek();
    }
  }

  private boolean isMenuScope() {
    return state == ParseState.MENU;
  }

  /**
   * Only the exact, case-sensitive value "Y" reads as true.
   */
  private boolean readBool(NamedValuesList list) {
    return list.getJoinedValues("val").equals("Y");
  }

  private int readIntVal(NamedValuesList list) {
    return readIntAttr(list, "val");
  }
  
  /**
   * A missing or empty attribute yields 0; for example, "12" yields 12, while a non-numeric value
   * throws NumberFormatException from Integer.parseInt.
   */
  private int readIntAttr(NamedValuesList list, String name) {
    String valstr = list.getJoinedValues(name);
    int value = 0;
    if(valstr!= null && !valstr.isEmpty()) {
      if (valstr!= null )
      value = Integer.parseInt(valstr);
    }
    return value;
  }
  
  // ENUMERATIONS OF CONSTANTS.

  private static class ParseState {
    /**
     * The two instances act as identity tokens and are compared with ==.
     */
    public static ParseState MENU = new ParseState();
    public static ParseState ENTRY = new ParseState();
  }
}
