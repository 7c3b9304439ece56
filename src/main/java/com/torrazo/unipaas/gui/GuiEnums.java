/*
 * Defines the coded constants the GUI layer uses for orientation, controls, windows, tables,
 * menus, styles and UI commands, each as a nested enum with no state shared between enums. Most
 * enums carry an int code and register each constant in their own lazily created SparseArray from
 * the constructor. Those that define fromValue use that map to turn a code back into a constant
 * and return null when no constant has the code. Two enums instead parse a constant name
 * case-insensitively and fall back to NOVALUE. TransitionType and GradientStyle also translate a
 * constant into an animation resource id or a GradientDrawable orientation.
 */
package com.torrazo.unipaas.gui;

import android.graphics.drawable.GradientDrawable;
import android.util.SparseArray;

import com.torrazo.core.R;

/**
 * Declares no fields or methods of its own; every member is a nested enum, referenced as
 * GuiEnums.Name.
 */
public class GuiEnums {
    /**
     * NOVALUE is a real constant used as the parse fallback, so parse never hands back null.
     */
    public enum ScreenOrientation
    {
        PORTRAIT,
        LANDSCAPE,
        NOVALUE;

        /**
         * Upper-cases the input and looks it up by constant name, so "landscape" or "Landscape"
         * yields LANDSCAPE. Every exception is caught: a null string fails in toUpperCase and an
         * unknown name such as "square" fails in valueOf, and both return NOVALUE. The text
         * "novalue" also parses to NOVALUE.
         */
        public static ScreenOrientation parse(String str){
            try
            {
                return ScreenOrientation.valueOf(str.toUpperCase());
            }
            catch(Exception e)
            {
                return NOVALUE;
            }
        }
    };

    public enum ScrollDirection {
        SCROLL_FORWARD,
        SCROLL_BACKWARD;
    };

    public enum ShapeAttribute {
        BACKGROUND_COLOR,
        BORDER_COLOR,
        CORNER_RADIUS,
        BORDER_WIDTH,
        BORDER_FOCUS_WIDTH,
        BORDER_VISIBLE,
        BORDER_FOCUS_COLOR,
        GRADIENT_STYLE,
        GRADIENT_COLOR
    }

    /**
     * Codes start at 1, so fromValue(0) returns null, as does any code other than 1 or 2.
     */
    public enum TableRowMode {
        None(1),
        RowHeight(2);

        /**
         * Has no initializer. Enum constants are constructed before the class's other static
         * fields are initialized, so an initializer here would run after the constructors and
         * replace the filled map with an empty one.
         */
        private static SparseArray<TableRowMode> valueMap;

        /**
         * Runs first inside the first constant's constructor and creates the map there; later
         * calls reuse it. The second null check inside the lock stops a caller that waited on the
         * lock from replacing a map another caller just created.
         */
        private static SparseArray<TableRowMode> getValueMap() {
            if (valueMap == null) {
                synchronized (TableRowMode.class) {
                    if (valueMap == null) {
                        valueMap = new SparseArray<TableRowMode>();
                    }
                }
            }
            return valueMap;
        }

        private int value;

        TableRowMode(int val) {
            this.value = val;
            // Registers the constant under its code as it is built, so once the class is
            // initialized the map holds None under 1 and RowHeight under 2.
            getValueMap().put(val, this);
        }

        /**
         * SparseArray.get returns null for a missing key, so a code outside 1..2 gives null, not
         * an exception.
         */
        public static TableRowMode fromValue(int val) { return getValueMap().get(val); }
    }

    /**
     * Codes run 1 to 5 in declaration order; fromValue(4) returns PIXELS and fromValue(6) returns
     * null.
     */
    public enum MeasureUnit {
        DIALOG_UNITS(1),
        MILLIMETERS(2),
        INCHES(3),
        PIXELS(4),
        PHYSICAL(5);

        /**
         * This map belongs to MeasureUnit alone; every enum in this file keeps its own map, so
         * equal codes in different enums never collide.
         */
        private static SparseArray<MeasureUnit> valueMap;

        private static SparseArray<MeasureUnit> getValueMap() {
            if (valueMap == null) {
                synchronized (MeasureUnit.class) {
                    if (valueMap == null) {
                        valueMap = new SparseArray<MeasureUnit>();
                    }
                }
            }
            return valueMap;
        }

        private int value;

        MeasureUnit(int val) {
            this.value = val;
            getValueMap().put(val, this);
        }

        /**
         * Lookup only, never creation: an unregistered code such as 0 returns null.
         */
        public static MeasureUnit fromValue(int val) { return getValueMap().get(val); }
    }

    /**
     * Constants are matched by name through parse rather than by a numeric code, so renaming one
     * changes which input strings it accepts.
     */
    public enum ControlProperty {
        CORRECTION, ORIENTATION, BORDERCOLOR, CORNERRADIUS, BORDERWIDTH, BORDERFOCUSWIDTH, BORDERFOCUSCOLOR, PICKER,
        POPUP,
        DEFAULTALIGNMENT, EDITDIALOG, ENTERANIMATION, EXITANIMATION, NAVIGATIONDRAWER, HINT, NOVALUE, KEYBOARD, RETURNKEY, KEYBOARDAUTOCORRECTION, KEYBOARDAUTOCOMPLETE;
        /**
         * Works like ScreenOrientation.parse: "hint" yields HINT, while null or a string that
         * names no constant, such as "color", is caught and mapped to NOVALUE.
         */
        public static ControlProperty parse(String str){
            try
            {
                return ControlProperty.valueOf(str.toUpperCase());
            }
            catch(Exception e)
            {
                return NOVALUE;
            }
        }
    }

    /**
     * Codes 1 to 8 follow declaration order, so fromValue(7) gives FADE and fromValue(9) gives
     * null.
     */
    public enum TransitionType {
        DEFAULT(1),
        LEFT(2),
        RIGHT(3),
        TOP(4),
        BOTTOM(5),
        FLIP(6),
        FADE(7),
        NONE(8);

        private static SparseArray<TransitionType> valueMap;

        private static SparseArray<TransitionType> getValueMap() {
            if (valueMap == null) {
                synchronized (TransitionType.class) {
                    if (valueMap == null) {
                        valueMap = new SparseArray<TransitionType>();
                    }
                }
            }
            return valueMap;
        }

        private int value;

        TransitionType(int val) {
            this.value = val;
            getValueMap().put(val, this);
        }

        public static TransitionType fromValue(int val) { return getValueMap().get(val); }

        /**
         * Chooses the enter animation when in is true and the exit animation otherwise. LEFT,
         * RIGHT, TOP, BOTTOM and FADE return a resource id, NONE returns 0, and DEFAULT and FLIP
         * return -1, so there are three kinds of result. A null transitionType throws
         * NullPointerException at the switch, because switching on a null enum does.
         */
        public static int getAnimationResource(TransitionType transitionType, final boolean in) {
            if (in) {
                switch (transitionType) {
                    case LEFT:
                        return R.anim.left_enter;
                    case RIGHT:
                        return R.anim.right_enter;
                    case TOP:
                        return R.anim.top_enter;
                    case BOTTOM:
                        return R.anim.bottom_enter;
                    case FADE:
                        return R.anim.abc_fade_in;
                    case NONE:
                        return 0;
                    // DEFAULT and FLIP have no resource of their own here and fall through to the
                    // same -1 as the default branch. Any constant added later without its own case
                    // also reaches that branch.
                    case DEFAULT:
                    case FLIP:
                    default:
                        return -1;
                }
            } else {
                // Mirrors the enter switch case for case, using exit resources and the fade-out
                // resource for FADE. A new constant needs a case in both switches to animate in
                // both directions.
                switch (transitionType) {
                    case LEFT:
                        return R.anim.left_exit;
                    case RIGHT:
                        return R.anim.right_exit;
                    case TOP:
                        return R.anim.top_exit;
                    case BOTTOM:
                        return R.anim.bottom_exit;
                    case FADE:
                        return R.anim.abc_fade_out;
                    case NONE:
                        return 0;
                    case DEFAULT:
                    case FLIP:
                    default:
                        return -1;
                }
            }
        }
    }

    /**
     * Has no numeric code. Its ordinal() runs from 0 for NONE to 5 for TOP and changes if the
     * constants are reordered.
     */
    public enum DockMode {NONE, BOTTOM, FILL, LEFT, RIGHT, TOP}

    ;

    /**
     * Its single constant uses the code -1, which SparseArray accepts as a key like any other int;
     * getValue returns that -1.
     */
    public enum SearchResult {
        NOT_FOUND(-1);

        private static SparseArray<SearchResult> valueMap;

        private static SparseArray<SearchResult> getValueMap() {
            if (valueMap == null) {
                synchronized (SearchResult.class) {
                    if (valueMap == null) {
                        valueMap = new SparseArray<SearchResult>();
                    }
                }
            }
            return valueMap;
        }

        private int value;

        /**
         * Filling the map happens only here, so the map is complete as soon as the enum class has
         * been initialized.
         */
        private SearchResult(int value) {
            this.value = value;
            getValueMap().put(value, this);
        }

        public int getValue() {
            return value;
        }
    } // End SearchResult

    /**
     * fromValue(1) gives SHOW_HIDE and fromValue(0) gives null, since the codes start at 1.
     */
    public enum WindowShowState {
        SHOW_HIDE(1),
        SHOW_NORMAL(2),
        SHOW_MAXIMIZE(3),
        SHOW_MINIMIZE(4);

        private static SparseArray<WindowShowState> valueMap;

        private static SparseArray<WindowShowState> getValueMap() {
            if (valueMap == null) {
                synchronized (WindowShowState.class) {
                    if (valueMap == null) {
                        valueMap = new SparseArray<WindowShowState>();
                    }
                }
            }
            return valueMap;
        }

        private int value;

        private WindowShowState(int value) {
            this.value = value;
            getValueMap().put(value, this);
        }

        public static WindowShowState fromValue(int value) {
            return getValueMap().get(value);
        }
    } // End WindowShowState

    /**
     * Defines where a table's data is taken from.
     */
    public enum TableSource {
        APPL_TBL(1),
        RT_INT_TBL(2),
        STUDIO_TBL(3); // Table of Studio

        private static SparseArray<TableSource> valueMap;

        private static SparseArray<TableSource> getValueMap() {
            if (valueMap == null) {
                synchronized (TableSource.class) {
                    if (valueMap == null) {
                        valueMap = new SparseArray<TableSource>();
                    }
                }
            }
            return valueMap;
        }

        private int value;

        private TableSource(int value) {
            this.value = value;
            getValueMap().put(value, this);
        }

        /**
         * Returns the code given to the constructor, for example 3 for STUDIO_TBL.
         */
        public int getValue() {
            return value;
        }
    } // End TableSource

    /**
     * Codes 1 to 3; fromValue returns null for any other value, 0 included.
     */
    public enum AutoFitMode {
        AUTO_FIT_NONE(1),
        AUTO_FIT_AS_CONTROL(2),
        AUTO_FIT_AS_CALLED_FORM(3);

        private static SparseArray<AutoFitMode> valueMap;

        private static SparseArray<AutoFitMode> getValueMap() {
            if (valueMap == null) {
                synchronized (AutoFitMode.class) {
                    if (valueMap == null) {
                        valueMap = new SparseArray<AutoFitMode>();
                    }
                }
            }
            return valueMap;
        }

        private int value;

        AutoFitMode(int val) {
            this.value = val;
            getValueMap().put(val, this);
        }

        public static AutoFitMode fromValue(int val) { return getValueMap().get(val); }
    }

    /**
     * BORDER_TYPE_NONE has code 3, not 0, so a code of 0 maps to null through fromValue rather
     * than to the no-border type.
     */
    public enum BorderType {
        BORDER_TYPE_THIN(1),
        BORDER_TYPE_THICK(2),
        BORDER_TYPE_NONE(3);

        private static SparseArray<BorderType> valueMap;

        private static SparseArray<BorderType> getValueMap() {
            if (valueMap == null) {
                synchronized (BorderType.class) {
                    if (valueMap == null) {
                        valueMap = new SparseArray<BorderType>();
                    }
                }
            }
            return valueMap;
        }

        private int value;

        BorderType(int val) {
            this.value = val;
            getValueMap().put(val, this);
        }

        public static BorderType fromValue(int val) { return getValueMap().get(val); }
    }

    /**
     * Unlike most enums here its codes start at 0, so fromValue(0) returns FRAMESET_STYLE_NONE and
     * fromValue(3) returns null.
     */
    public enum FramesetStyle {
        FRAMESET_STYLE_NONE(0),
        FRAMESET_STYLE_VERTICAL(1),
        FRAMESET_STYLE_HORIZONTAL(2);

        private static SparseArray<FramesetStyle> valueMap;

        private static SparseArray<FramesetStyle> getValueMap() {
            if (valueMap == null) {
                synchronized (FramesetStyle.class) {
                    if (valueMap == null) {
                        valueMap = new SparseArray<FramesetStyle>();
                    }
                }
            }
            return valueMap;
        }

        private int value;

        FramesetStyle(int val) {
            this.value = val;
            getValueMap().put(val, this);
        }

        public static FramesetStyle fromValue(int val) { return getValueMap().get(val); }
    }

    /**
     * CTRL_SUBFORM_NONE takes the last code, 4, so fromValue(0) is null rather than the none type.
     */
    public enum SubformType {
        CTRL_SUBFORM_PROGRAM(1),
        CTRL_SUBFORM_SUBTASK(2),
        CTRL_SUBFORM_FORM(3),
        CTRL_SUBFORM_NONE(4);

        private static SparseArray<SubformType> valueMap;

        private static SparseArray<SubformType> getValueMap() {
            if (valueMap == null) {
                synchronized (SubformType.class) {
                    if (valueMap == null) {
                        valueMap = new SparseArray<SubformType>();
                    }
                }
            }
            return valueMap;
        }

        private int value;

        SubformType(int val) {
            this.value = val;
            getValueMap().put(val, this);
        }

        public static SubformType fromValue(int val) { return getValueMap().get(val); }
    }

    /**
     * These codes are separate from WindowShowState's: here 2 means MAXIMIZE, while there 3 means
     * SHOW_MAXIMIZE. A code must therefore be decoded with the enum it came from.
     */
    public enum WindowState {
        DEFAULT(1),
        MAXIMIZE(2),
        MINIMIZE(3);

        private static SparseArray<WindowState> valueMap;

        private static SparseArray<WindowState> getValueMap() {
            if (valueMap == null) {
                synchronized (WindowState.class) {
                    if (valueMap == null) {
                        valueMap = new SparseArray<WindowState>();
                    }
                }
            }
            return valueMap;
        }

        private int value;

        WindowState(int val) {
            this.value = val;
            getValueMap().put(val, this);
        }

        public static WindowState fromValue(int val) { return getValueMap().get(val); }
    }

    public enum MenuStyle {
        MENU_STYLE_PULLDOWN(1),
        MENU_STYLE_CONTEXT(2),
        MENU_STYLE_TOOLBAR(3),
        MENU_STYLE_NAVIGATION_DRAWER(4),
        MENU_STYLE_ACTION_BAR(5);

        private static SparseArray<MenuStyle> valueMap;

        private static SparseArray<MenuStyle> getValueMap() {
            if (valueMap == null) {
                synchronized (MenuStyle.class) {
                    if (valueMap == null) {
                        valueMap = new SparseArray<MenuStyle>();
                    }
                }
            }
            return valueMap;
        }

        private int value;

        private MenuStyle(int value) {
            this.value = value;
            getValueMap().put(value, this);
        }
    }

    /**
     * Offers both getValue and fromValue, so a code makes a round trip:
     * fromValue(MULTIPLE.getValue()) returns MULTIPLE.
     */
    public enum SelectionMode {
        SINGLE(1),
        MULTIPLE(2);

        private static SparseArray<SelectionMode> valueMap;

        /**
         * Same lazy creation as the other enums. It must go through this getter because a
         * constructor cannot read a static field of its own enum directly.
         */
        private static SparseArray<SelectionMode> getValueMap() {
            if (valueMap == null) {
                synchronized (SelectionMode.class) {
                    if (valueMap == null) {
                        valueMap = new SparseArray<SelectionMode>();
                    }
                }
            }

            return valueMap;
        }

        private int value;

        private SelectionMode(int value) {
            this.value = value;
            getValueMap().put(value, this);
        }

        public int getValue() {
            return value;
        }

        public static SelectionMode fromValue(int value) {
            return getValueMap().get(value);
        }
    }

    /**
     * Carries no numeric code; each command is known by its identity, name and ordinal().
     * Inserting a constant anywhere but the end shifts the ordinal of every constant after it.
     */
    public enum UiCommand {
        OPEN_FORM,
        CREATE_PLACEMENT_LAYOUT,
        EXECUTE_LAYOUT,
        SUSPEND_LAYOUT,
        TRIGGER_PLACEMENT_LAYOUT,
        CREATE_LABEL,
        CREATE_EDIT,
        CREATE_DATE_PICKER,
        CREATE_BUTTON,
        CREATE_COMBO_BOX,
        CREATE_LIST_BOX,
        CREATE_RADIO_CONTAINER,
        CREATE_RADIO_BUTTON,
        CREATE_IMAGE,
        CREATE_CHECK_BOX,
        CREATE_TAB,
        CREATE_TABLE,
        CREATE_COLUMN,
        CREATE_SUB_FORM,
        CREATE_BROWSER,
        CREATE_GROUP,
        CREATE_RICH_EDIT,
        CREATE_RICH_TEXT,
        CREATE_LINE,
        CREATE_DOTNET,
        DISPOSE_OBJECT,
        CREATE_FRAME_FORM,
        CREATE_CONTAINER,

        PROP_SET_TEXT,
        PROP_SET_READ_ONLY,
        PROP_SET_TEXT_SIZE_LIMIT,
        PROP_SET_ITEMS_LIST,
        PROP_SET_IMAGE_FILE_NAME,
        PROP_SET_IMAGE_DATA,
        PROP_SET_IMAGE_LIST,
        PROP_SET_DEFAULT_BUTTON,
        PROP_SET_FONT,
        PROP_SET_BACKGOUND_COLOR,
        PROP_SET_FOREGROUND_COLOR,
        PROP_SET_ALTENATING_COLOR,
        PROP_SET_COLOR_BY,
        PROP_SET_TOOLTIP,
        PROP_SET_VISIBLE,
        PROP_SET_ENABLE,
        PROP_SET_MENU_ENABLE,
        PROP_SET_VISIBLE_LINES,
        PROP_SET_WALLPAPER,
        PROP_SET_PLACEMENT,
        PROP_SET_BOUNDS,
        PROP_SET_MIN_WIDTH,
        PROP_SET_MIN_HEIGHT,
        PROP_SET_RIGHT_TO_LEFT,
        PROP_SET_CHECKED,
        PROP_SET_SELECTION,
        PROP_SET_LAYOUT_NUM_COLUMN,
        PROP_SET_LINE_VISIBLE,
        PROP_SET_RESIZABLE,
        PROP_SET_ROW_HEIGHT,
        PROP_SET_TITLE_HEIGHT,
        PROP_SET_BOTTOM_POSITION_INTERVAL,
        PROP_SET_ALLOW_REORDER,
        PROP_SET_SORTABLE_COLUMN,
        PROP_SET_COLUMN_PLACMENT,
        PROP_SET_ICON_FILE_NAME,
        SET_WINDOW_STATE,
        SET_COLUMN_ORG_WIDTH,
        SET_COLUMN_START_POS,
        SET_TABLE_ITEMS_COUNT,
        SET_TABLE_VIRTUAL_ITEMS_COUNT,
        SET_TABLE_VSCROLL_THUMB_POS,
        SET_TABLE_INCLUDES_FIRST,
        SET_TABLE_INCLUDES_LAST,
        SET_TABLE_TOP_INDEX,
        SET_SELECTION_INDEX,
        INVALIDATE_TABLE,
        REFRESH_TABLE,
        REFRESH_TMP_EDITOR,
        UPDATE_TMP_EDITOR_INDEX,
        CREATE_TABLE_ROW,
        UNDO_CREATE_TABLE_ROW,
        SET_TABLE_ROW_VISIBILITY,
        VALIDATE_TABLE_ROW,
        INSERT_ROWS,
        REMOVE_ROWS,
        CLEAR_TABLE_COLUMNS_SORT_MARK,
        PROP_SET_URL,
        PROP_SET_ROW_HIGHLIGHT_BGCOLOR,
        PROP_SET_ROW_HIGHLIGHT_FGCOLOR,
        PROP_SET_GRADIENT_COLOR,
        PROP_SET_GRADIENT_STYLE,
        SELECT_TEXT,
        MOVE_ABOVE,
        SET_FOCUS,
        WRITE_TO_MESSAGE_BOX,
        CLOSE_FORM,
        REMOVE_SUBFORM_CONTROLS,
        START_TIMER,
        STOP_TIMER,
        BEEP,

        PROP_SET_MENU,
        PROP_RESET_MENU,
        CREATE_MENU,
        REFRESH_MENU_ACTIONS,
        CREATE_MENU_ITEM,
        DELETE_MENU_ITEM,
        DELETE_MENU,
        CREATE_TOOLBAR,
        DELETE_TOOLBAR,
        CREATE_TOOLBAR_ITEM,
        DELETE_TOOLBAR_ITEM,
        CREATE_STATUS_BAR,
        PROP_SET_SB_PANE_WIDTH,
        CREATE_SB_LABEL,
        CREATE_SB_IMAGE,
        PROP_SET_AUTO_WIDE,
        CREATE_TREE,
        CREATE_TREE_NODE,
        MOVE_TREE_NODE,
        SET_EXPANDED,
        SET_CHILDREN_RETRIEVED,
        DELETE_TREE_NODE,
        CREATE_FRAME_SET,
        PROP_HORIZONTAL_PLACEMENT,
        PROP_VERTICAL_PLACEMENT,
        SHOW_TMP_EDITOR,
        PROP_SET_TRANSLATOR,
        PROP_SET_HORIZANTAL_ALIGNMENT,
        PROP_SET_VERTICAL_ALIGNMENT,
        PROP_SET_MULTILINE_WORDWRAP_SCROLL,
        PROP_SET_MULTILINE_VERTICAL_SCROLL,
        PROP_SET_MULTILINE_ALLOW_CR,
        PROP_SET_MULTILINE,
        PROP_SET_PASSWORD_EDIT,
        PROP_SET_STYLE_3D,
        PROP_SET_CHECKBOX_MAIN_STYLE,
        PROP_SET_BORDER,
        PROP_SET_MINBOX,
        PROP_SET_MAXBOX,
        PROP_SET_SYSTEM_MENU,
        PROP_SET_FORM_BORDER_STYLE,
        ORDER_MG_SPLITTER_CONTAINER_CHILDREN,
        PROP_SHOW_FULL_ROW,
        PROP_HOT_TRACK,
        PROP_SHOW_BUTTONS,
        PROP_LINES_AT_ROOT,
        PROP_SHOW_LINES,
        PROP_SHOW_SCROLLBAR,
        PROP_COLUMN_DIVIDER,
        PROP_LINE_DIVIDER,

        PROP_ROW_HIGHLITING_STYLE,
        PROP_SET_LINE_STYLE,
        PROP_SET_LINE_WIDTH,
        PROP_SET_LINE_DIRECTION,
        SET_ENV_ACCESS_TEST,
        PROP_TAB_CONTROL_SIDE,
        PROP_SET_STARTUP_POSITION,
        PROP_SET_RADIO_BUTTON_APPEARANCE,
        PROP_SET_THREE_STATE,
        PROP_SET_CHECK_BOX_CHECKED,

        PROP_SET_HOVERING_COLOR,
        PROP_SET_VISITED_COLOR,
        PROP_SET_EXPANDED_IMAGEIDX,
        PROP_SET_COLLAPSED_IMAGEIDX,
        PROP_SET_PARKED_IMAGEIDX,
        PROP_SET_PARKED_COLLAPSED_IMAGEIDX,
        PROP_SET_IMAGE_LIST_INDEXES,
        PROP_SET_TAB_SIZE_MODE,
        COMBO_DROP_DOWN,
        SET_ACTIVETE_KEYBOARD_LAYOUT,
        SET_TAG_DATA_LINK_VISITED,
        UPDATE_MENU_VISIBILITY,
        ALLOW_UPDATE,
        SET_ALIGNMENT,
        BULLET,
        INDENT,
        UNINDENT,
        CHANGE_COLOR,
        CHANGE_FONT,
        CHANGE_COLUMN_SORT_MARK,
        SET_CURRENT_CURSOR,
        SET_FRAMES_WIDTH,
        SET_FRAMES_HEIGHT,
        SET_WINDOWSTATE,
        REORDER_COLUMNS,
        RESTORE_COLUMNS,
        PROP_SET_ALLOW_DRAG,
        PROP_SET_ALLOW_DROP,
        SETDATA_FOR_DRAG,
        PERFORM_DRAGDROP,
        SET_FORMSTATE_APPLIED,
        ACTIVATE_FORM,
        SUSPEND_PAINT,
        RESUME_PAINT,
        PROP_SET_SELECTION_MODE,
        LOCK_WINDOW_UPDATE,
        BRING_PRINT_PREVIEW_FORM_TO_FRONT,
        PROCESS_PRESS_EVENT,
        PROP_SET_ORIENTATION,
        FORM_REQUEST_FOCUS,
        PROP_SET_TITLE_BAR_COLOR_BACKGROUND,
        PROP_SET_TITLE_BAR_COLOR_FOREGROUND,
        PROP_SET_BORDER_COLOR,
        PROP_SET_CORNER_RADIUS,
        PROP_SET_BORDER_WIDTH,
        PROP_SET_BORDER_FOCUS_WIDTH,
        PROP_SET_BORDER_FOCUS_COLOR,
        PROP_USE_PICKER,
        PROP_USE_EDITDIALOG,
        PROP_HINT,
        PROP_SET_HINT_COLOR,
        PROP_SET_ROW_PLACEMENT,
        SET_TABLE_ORG_ROW_HEIGHT,
        SET_FORM_VISIBLE,
        DATE_PICKER_OPEN,
        EDIT_DIALOG_OPEN,
        SET_GUI_TAB_ORDER,
        SET_TAB_LAYER_LIST,
        PROP_SET_KEYBOARD,
        PROP_SET_RETURN_KEY,
        PROP_SET_KEYBOARD_ALLOW_SUGGESTIONS,
        PROP_SET_MOBILE_IMAGE_LIST_FILE_NAME,
        PROP_SET_TITLE_COLOR_BGCOLOR,
        PROP_SET_TITLE_COLOR_FGCOLOR,
        VIEW_REFRESH_DONE,
        PROP_SWIPE_REFRESH,
        RECALCULATE_TABLE_COLORS, RECALCULATE_TABLE_FONTS,
        PROP_ACCESSIBILITY_TEXT,
        SWIPE_REFRESH_START;
    } // End UiCommand

    /**
     * The numbers overlap CheckState's codes but not their meaning: 1 is CHECKED here and
     * UNCHECKED in CheckState.
     */
    public enum ButtonState {
        CHECKED(1),
        DISABLED(2),
        NORMAL(3);

        private static SparseArray<ButtonState> valueMap;

        private static SparseArray<ButtonState> getValueMap() {
            if (valueMap == null) {
                synchronized (CheckState.class) {
                    if (valueMap == null) {
                        valueMap = new SparseArray<ButtonState>();
                    }
                }
            }
            return valueMap;
        }

        private int value;

        private ButtonState(int value) {
            this.value = value;
            getValueMap().put(value, this);
        }
    } // End ButtonState

    /**
     * Three states, with INDETERMINATE as code 3; fromValue(2) returns CHECKED and fromValue(0)
     * returns null.
     */
    public enum CheckState {
        UNCHECKED(1),
        CHECKED(2),
        INDETERMINATE(3);

        private static SparseArray<CheckState> valueMap;

        private static SparseArray<CheckState> getValueMap() {
            if (valueMap == null) {
                synchronized (CheckState.class) {
                    if (valueMap == null) {
                        valueMap = new SparseArray<CheckState>();
                    }
                }
            }
            return valueMap;
        }

        private int value;

        private CheckState(int value) {
            this.value = value;
            getValueMap().put(value, this);
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns null for any int that is not 1, 2 or 3, so callers decoding external codes must
         * handle null.
         */
        public static CheckState fromValue(int value) {
            return getValueMap().get(value);
        }
    } // End CheckState

    /**
     * The codes are not consecutive, and SparseArray keeps only those keys. fromValue returns null
     * for any int that is not one of the seven codes, such as 1.
     */
    public enum KeyModifier {
        MODIFIER_ALT(65),
        MODIFIER_CTRL(67),
        MODIFIER_SHIFT(83),
        MODIFIER_NONE(32),
        MODIFIER_SHIFT_CTRL(88),
        MODIFIER_ALT_CTRL(89),
        MODIFIER_ALT_SHIFT(90);

        private static SparseArray<KeyModifier> valueMap;

        private static SparseArray<KeyModifier> getValueMap() {
            if (valueMap == null) {
                synchronized (KeyModifier.class) {
                    if (valueMap == null) {
                        valueMap = new SparseArray<KeyModifier>();
                    }
                }
            }
            return valueMap;
        }

        private int value;

        private KeyModifier(int value) {
            this.value = value;
            getValueMap().put(value, this);
        }

        public int getValue() {
            return value;
        }

        public static KeyModifier fromValue(int value) {
            return getValueMap().get(value);
        }
    } // End KeyModifier

    /**
     * Each code is the character value of the letter or digit in its trailing comment, so a char
     * can be passed straight to fromValue. fromValue('T') widens 'T' to 84 and returns
     * CTRL_TYPE_TEXT; fromValue('Z') returns null.
     */
    public enum ControlType {
        CTRL_TYPE_BUTTON(66), // B
        CTRL_TYPE_CHECKBOX(67), // C
        CTRL_TYPE_RADIO(82), // R
        CTRL_TYPE_COMBO(68), // D
        CTRL_TYPE_LIST(69), // E
        CTRL_TYPE_TEXT(84), // T
        CTRL_TYPE_GROUP(71), // G
        CTRL_TYPE_TAB(74), // J
        CTRL_TYPE_TABLE(65), // A
        CTRL_TYPE_COLUMN(75), // K
        CTRL_TYPE_LABEL(76), // L
        CTRL_TYPE_IMAGE(73), // I
        CTRL_TYPE_SUBFORM(70), // F
        CTRL_TYPE_BROWSER(87), // W
        CTRL_TYPE_STATUS_BAR(49), // 1
        CTRL_TYPE_SB_LABEL(50), // 2
        CTRL_TYPE_SB_IMAGE(51), // 3
        CTRL_TYPE_TREE(78), // N
        CTRL_TYPE_FRAME_SET(80), // P
        CTRL_TYPE_CONTAINER(81), // Q
        CTRL_TYPE_FRAME_FORM(85), // U
        CTRL_TYPE_RICH_EDIT(83), // S
        CTRL_TYPE_RICH_TEXT(86), // V
        CTRL_TYPE_LINE(88), // X
        CTRL_TYPE_DOTNET(89);//Y

        private static SparseArray<ControlType> valueMap;

        private static SparseArray<ControlType> getValueMap() {
            if (valueMap == null) {
                synchronized (ControlType.class) {
                    if (valueMap == null) {
                        valueMap = new SparseArray<ControlType>();
                    }
                }
            }
            return valueMap;
        }

        private int value;

        private ControlType(int value) {
            this.value = value;
            getValueMap().put(value, this);
        }

        /**
         * Codes are unique across the constants, so each put in the constructor adds a new key and
         * the lookup is one-to-one.
         */
        public static ControlType fromValue(int value) {
            return getValueMap().get(value);
        }
    }

    /**
     * Codes 1 to 11 are consecutive, then jump to 97 and 98. SparseArray stores only the keys
     * present, so fromValue(12) through fromValue(96) return null.
     */
    public enum WindowType {
        DEFAULT(1),
        SDI(2),
        CHILD_WINDOW(3),
        SPLITTER_CHILD_WINDOW(4),
        FLOATING(5),
        MODAL(6),
        APPLICATION_MODAL(7),
        TOOL(8),
        FIT_TO_MDI(9),
        MDI_CHILD(10),
        MDI_FRAME(11),
        LOGON_APPLICATION_WINDOW(97),
        TK_DOCK_CHILD(98);

        private static SparseArray<WindowType> valueMap;

        private static SparseArray<WindowType> getValueMap() {
            if (valueMap == null) {
                synchronized (WindowType.class) {
                    if (valueMap == null) {
                        valueMap = new SparseArray<WindowType>();
                    }
                }
            }

            return valueMap;
        }

        private int value;

        private WindowType(int value) {
            this.value = value;
            getValueMap().put(value, this);
        }

        public int getValue() {
            return value;
        }

        public static WindowType fromValue(int value) {
            return getValueMap().get(value);
        }
    }

    /**
     * Fourteen cursors coded 1 to 14 in declaration order; fromValue(7) gives IBEAM and
     * fromValue(15) gives null.
     */
    public enum CursorType {
        ARROW(1),
        WAITCURSOR(2),
        HAND(3),
        APPSTARTING(4),
        CROSS(5),
        HELP(6),
        IBEAM(7),
        NO(8),
        SIZEALL(9),
        SIZENESW(10),
        SIZENS(11),
        SIZENWSE(12),
        SIZEWE(13),
        UPARROW(14);

        private static SparseArray<CursorType> valueMap;

        private static SparseArray<CursorType> getValueMap() {
            if (valueMap == null) {
                synchronized (CursorType.class) {
                    if (valueMap == null) {
                        valueMap = new SparseArray<CursorType>();
                    }
                }
            }
            return valueMap;
        }

        private int value;

        private CursorType(int value) {
            this.value = value;
            getValueMap().put(value, this);
        }

        public int getValue() {
            return value;
        }

        public static CursorType fromValue(int value) {
            return getValueMap().get(value);
        }
    } // End CursorType

    /**
     * getValue gives 1 for ASC and 2 for DES.
     */
    public enum SortOrder {
        ASC(1),
        DES(2);

        private static SparseArray<SortOrder> valueMap;

        private static SparseArray<SortOrder> getValueMap() {
            if (valueMap == null) {
                synchronized (SortOrder.class) {
                    if (valueMap == null) {
                        valueMap = new SparseArray<SortOrder>();
                    }
                }
            }
            return valueMap;
        }

        private int value;

        private SortOrder(int value) {
            this.value = value;
            getValueMap().put(value, this);
        }

        public int getValue() {
            return value;
        }
    } // End SortOrder

    /**
     * The five styles are coded 1 to 5 in declaration order, so NORMAL is 1 and DASHDOTDOT is 5.
     */
    public enum LineStyle {
        NORMAL(1),
        DASH(2),
        DOT(3),
        DASHDOT(4),
        DASHDOTDOT(5);

        private static SparseArray<LineStyle> valueMap;

        private static SparseArray<LineStyle> getValueMap() {
            if (valueMap == null) {
                synchronized (LineStyle.class) {
                    if (valueMap == null) {
                        valueMap = new SparseArray<LineStyle>();
                    }
                }
            }
            return valueMap;
        }

        private int value;

        private LineStyle(int value) {
            this.value = value;
            getValueMap().put(value, this);
        }
    }

    /**
     * HIGHLIGHT_NONE has code 1; fromValue returns null for 0 and for any code above 4.
     */
    public enum HighlightMode {
        HIGHLIGHT_NONE(1),
        HIGHLIGHT_FRAME(2),
        HIGHLIGHT_BACKGROUND(3),
        HIGHLIGHT_BACKGROUND_CONTROLS(4);

        private static SparseArray<HighlightMode> valueMap;

        private static SparseArray<HighlightMode> getValueMap() {
            if (valueMap == null) {
                synchronized (HighlightMode.class) {
                    if (valueMap == null) {
                        valueMap = new SparseArray<HighlightMode>();
                    }
                }
            }
            return valueMap;
        }

        private int value;

        HighlightMode(int val) {
            this.value = val;
            getValueMap().put(val, this);
        }

        public static HighlightMode fromValue(int val) { return getValueMap().get(val); }
    }

    /**
     * Six positions coded 1 to 6 that round-trip through getValue and fromValue; code 3 gives
     * WIN_POS_CENTERED_TO_PARENT.
     */
    public enum WindowPosition {
        WIN_POS_CUSTOMIZED(1),
        WIN_POS_DEFAULT(2),
        WIN_POS_CENTERED_TO_PARENT(3),
        WIN_POS_CENTERED_TO_MAGIC(4),
        WIN_POS_CENTERED_TO_DESKTOP(5),
        WIN_POS_WINDOWS_DEFAULT_LOCATION(6);

        private static SparseArray<WindowPosition> valueMap;

        private static SparseArray<WindowPosition> getValueMap() {
            if (valueMap == null) {
                synchronized (WindowPosition.class) {
                    if (valueMap == null) {
                        valueMap = new SparseArray<WindowPosition>();
                    }
                }
            }
            return valueMap;
        }

        private int value;

        private WindowPosition(int value) {
            this.value = value;
            getValueMap().put(value, this);
        }

        public int getValue() {
            return value;
        }

        public static WindowPosition fromValue(int value) {
            return getValueMap().get(value);
        }
    } // End WindowPosition

    /**
     * FORM_BORDER_STYLE_NONE is code 1 and the sizable tool window is 7; the codes are read back
     * through getValue.
     */
    public enum FormBorderStyle {
        FORM_BORDER_STYLE_NONE(1),
        FORM_BORDER_STYLE_FIXED_SINGLE(2),
        FORM_BORDER_STYLE_FIXED_3D(3),
        FORM_BORDER_STYLE_FIXED_DIALOG(4),
        FORM_BORDER_STYLE_SIZABLE(5),
        FORM_BORDER_STYLE_FIXED_TOOL_WINDOW(6),
        FORM_BORDER_STYLE_SIZABLE_TOOL_WINDOW(7);

        private static SparseArray<FormBorderStyle> valueMap;

        private static SparseArray<FormBorderStyle> getValueMap() {
            if (valueMap == null) {
                synchronized (FormBorderStyle.class) {
                    if (valueMap == null) {
                        valueMap = new SparseArray<FormBorderStyle>();
                    }
                }
            }
            return valueMap;
        }

        private int value;

        FormBorderStyle(int val) {
            this.value = val;
            getValueMap().put(val, this);
        }

        public int getValue() {
            return value;
        }
    } // End FormBorderStyle

    /*
     * Display styles of a checkbox: shown as a box or as a kind of button
     */
    public enum CheckBoxStyle {
        CHECKBOX_MAIN_STYLE_BOX(1),
        CHECKBOX_MAIN_STYLE_BUTTON(2),
        CHECKBOX_MAIN_STYLE_SWITCH(3), // Checkbox can be displayed as a toggle button and NOT a box
        CHECKBOX_MAIN_STYLE_TWO_STATE_BUTTON(4);

        private static SparseArray<CheckBoxStyle> valueMap;

        private static SparseArray<CheckBoxStyle> getValueMap() {
            if (valueMap == null) {
                synchronized (CheckBoxStyle.class) {
                    if (valueMap == null) {
                        valueMap = new SparseArray<CheckBoxStyle>();
                    }
                }
            }
            return valueMap;
        }

        private int value;

        CheckBoxStyle(int val) {
            this.value = val;
            getValueMap().put(val, this);
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns null for codes outside 1..4, such as 0, and CHECKBOX_MAIN_STYLE_SWITCH for 3.
         */
        public static CheckBoxStyle fromValue(int value) {
            return getValueMap().get(value);
        }
    }

    /*
     * Whether a radio option is displayed as a radio button or as a push button
     */
    public enum RadioKind {
        RADIO(1),
        BUTTON(2); // Radio can be displayed as a button and NOT a radio button

        private static SparseArray<RadioKind> valueMap;

        private static SparseArray<RadioKind> getValueMap() {
            if (valueMap == null) {
                synchronized (RadioKind.class) {
                    if (valueMap == null) {
                        valueMap = new SparseArray<RadioKind>();
                    }
                }
            }
            return valueMap;
        }

        private int value;

        RadioKind(int val) {
            this.value = val;
            getValueMap().put(val, this);
        }

        /**
         * fromValue(2) returns BUTTON and fromValue(1) returns RADIO; every other code gives null.
         */
        public static RadioKind fromValue(int val) { return getValueMap().get(val); }
    }

    /**
     * Codes 1 to 4; fromValue(4) gives CTRL_BUTTON_TEXT_ON_IMAGE.
     */
    public enum ButtonStyle {
        CTRL_BUTTON_PUSH(1),
        CTRL_BUTTON_IMAGE(2),
        CTRL_BUTTON_HYPERTEXT(3),
        CTRL_BUTTON_TEXT_ON_IMAGE(4);

        private static SparseArray<ButtonStyle> valueMap;

        private static SparseArray<ButtonStyle> getValueMap() {
            if (valueMap == null) {
                synchronized (ButtonStyle.class) {
                    if (valueMap == null) {
                        valueMap = new SparseArray<ButtonStyle>();
                    }
                }
            }
            return valueMap;
        }

        private int value;

        ButtonStyle(int value) {
            this.value = value;
            getValueMap().put(value, this);
        }

        public static ButtonStyle fromValue(int value) {
            return getValueMap().get(value);
        }
    } // End ButtonStyle

    /**
     * Uses the same numbers as VerticalAlignment, where 1 means TOP instead of LEFT. The same int
     * decodes differently depending on which enum's fromValue is called.
     */
    public enum HorizontalAlignment {
        LEFT(1),
        CENTER(2),
        RIGHT(3);

        private static SparseArray<HorizontalAlignment> valueMap;

        private static SparseArray<HorizontalAlignment> getValueMap() {
            if (valueMap == null) {
                synchronized (HorizontalAlignment.class) {
                    if (valueMap == null) {
                        valueMap = new SparseArray<HorizontalAlignment>();
                    }
                }
            }
            return valueMap;
        }

        private int value;

        HorizontalAlignment(int value) {
            this.value = value;
            getValueMap().put(value, this);
        }

        public int getValue() {
            return value;
        }

        public static HorizontalAlignment fromValue(int value) {
            return getValueMap().get(value);
        }
    } // End HorizontalAlignment

    /**
     * CENTER has code 2 here as in HorizontalAlignment, but the two CENTER constants are distinct
     * values of distinct types.
     */
    public enum VerticalAlignment {
        TOP(1),
        CENTER(2),
        BOTTOM(3);

        private static SparseArray<VerticalAlignment> valueMap;

        private static SparseArray<VerticalAlignment> getValueMap() {
            if (valueMap == null) {
                synchronized (VerticalAlignment.class) {
                    if (valueMap == null) {
                        valueMap = new SparseArray<VerticalAlignment>();
                    }
                }
            }
            return valueMap;
        }

        private int value;

        VerticalAlignment(int value) {
            this.value = value;
            getValueMap().put(value, this);
        }

        public int getValue() {
            return value;
        }

        public static VerticalAlignment fromValue(int value) {
            return getValueMap().get(value);
        }
    } // End VerticalAlignment

    /**
     * COLUMN is 1 and TABLE is 2; fromValue returns null for any other code.
     */
    public enum ScopeType {
        COLUMN(1),
        TABLE(2);
        private static SparseArray<ScopeType> valueMap;

        private static SparseArray<ScopeType> getValueMap() {
            if (valueMap == null) {
                synchronized (ScopeType.class) {
                    if (valueMap == null) {
                        valueMap = new SparseArray<ScopeType>();
                    }
                }
            }
            return valueMap;
        }

        private int value;

        ScopeType(int value) {
            this.value = value;
            getValueMap().put(value, this);
        }

        public static ScopeType fromValue(int value) {
            return getValueMap().get(value);
        }
    } // End ScopeType

    /**
     * Seven styles coded 1 to 7. CTRL_DIM_NO_BORDER takes the last code, 7, so fromValue(0) is
     * null.
     */
    public enum ControlDimension {
        CTRL_DIM_2D(1),
        CTRL_DIM_3D(2),
        CTRL_DIM_3D_SUNKEN(3),
        CTRL_DIM_WINDOWS_3D(4),
        CTRL_DIM_WINDOWS(5),
        CTRL_DIM_EMBOSS(6),
        CTRL_DIM_NO_BORDER(7);

        private static SparseArray<ControlDimension> valueMap;

        private static SparseArray<ControlDimension> getValueMap() {
            if (valueMap == null) {
                synchronized (ControlDimension.class) {
                    if (valueMap == null) {
                        valueMap = new SparseArray<ControlDimension>();
                    }
                }
            }
            return valueMap;
        }

        private int value;

        ControlDimension(int value) {
            this.value = value;
            getValueMap().put(value, this);
        }

        public static ControlDimension fromValue(int value) {
            return getValueMap().get(value);
        }
    } // End ControlDimension

    /**
     * Sixteen styles coded 1 to 16 in declaration order, with NONE as 1 and CENTER as 16.
     */
    public enum GradientStyle {
        NONE(1),
        HORIZONTAL(2),
        HORIZONTAL_SYMMETRIC(3),
        HORIZONTAL_WIDE(4),
        VERTICAL(5),
        VERTICAL_SYMMETRIC(6),
        VERTICAL_WIDE(7),
        DIAGONAL_LEFT(8),
        DIAGONAL_LEFT_SYMMETRIC(9),
        DIAGONAL_RIGHT(10),
        DIAGONAL_RIGHT_SYMMETRIC(11),
        CORNER_TOP_LEFT(12),
        CORNER_TOP_RIGHT(13),
        CORNER_BOTTOM_LEFT(14),
        CORNER_BOTTOM_RIGHT(15),
        CENTER(16);

        private static SparseArray<GradientStyle> valueMap;

        private static SparseArray<GradientStyle> getValueMap() {
            if (valueMap == null) {
                synchronized (GradientStyle.class) {
                    if (valueMap == null) {
                        valueMap = new SparseArray<GradientStyle>();
                    }
                }
            }
            return valueMap;
        }

        private int value;

        GradientStyle(int value) {
            this.value = value;
            getValueMap().put(value, this);
        }

        public static GradientStyle fromValue(int value) {
            return getValueMap().get(value);
        }

        /*
         * this function transform our gradient style to android gradient Orientation
         */
        public static GradientDrawable.Orientation toOrientation(GradientStyle style) {
            // Only HORIZONTAL, VERTICAL, DIAGONAL_LEFT and DIAGONAL_RIGHT get an orientation;
            // every other style, NONE included, leaves the switch and returns null. A null style
            // throws NullPointerException at the switch.
            switch (style) {
                case HORIZONTAL:
                    return GradientDrawable.Orientation.TOP_BOTTOM;
                case VERTICAL:
                    return GradientDrawable.Orientation.LEFT_RIGHT;
                case DIAGONAL_LEFT:
                    return GradientDrawable.Orientation.TL_BR;
                case DIAGONAL_RIGHT:
                    return GradientDrawable.Orientation.TR_BL;
            }
            return null;
        }

    } // End GradientStyle

    /**
     * Codes 1 to 5; fromValue(3) gives CTRL_IMAGE_STYLE_SCALE_FIT.
     */
    public enum ImageStyle {
        CTRL_IMAGE_STYLE_TILED(1),
        CTRL_IMAGE_STYLE_COPIED(2),
        CTRL_IMAGE_STYLE_SCALE_FIT(3),
        CTRL_IMAGE_STYLE_SCALE_FILL(4),
        CTRL_IMAGE_STYLE_DISTORTED(5);

        private static SparseArray<ImageStyle> valueMap;

        private static SparseArray<ImageStyle> getValueMap() {
            if (valueMap == null) {
                synchronized (ImageStyle.class) {
                    if (valueMap == null) {
                        valueMap = new SparseArray<ImageStyle>();
                    }
                }
            }
            return valueMap;
        }

        private int value;

        ImageStyle(int value) {
            this.value = value;
            getValueMap().put(value, this);
        }

        public static ImageStyle fromValue(int value) {
            return getValueMap().get(value);
        }

    } // End ImageStyle

    /**
     * getValue gives 1 to mark all text, 2 to unmark all text and 3 to mark the selection.
     */
    public enum TextAction {
        MARK_ALL_TEXT(1),
        UNMARK_ALL_TEXT(2),
        MARK_SELECTION_TEXT(3);
        private static SparseArray<TextAction> valueMap;

        private static SparseArray<TextAction> getValueMap() {
            if (valueMap == null) {
                synchronized (TextAction.class) {
                    if (valueMap == null) {
                        valueMap = new SparseArray<TextAction>();
                    }
                }
            }
            return valueMap;
        }

        private int value;

        private TextAction(int value) {
            this.value = value;
            getValueMap().put(value, this);
        }

        public int getValue() {
            return value;
        }
    } // End TextAction

    /**
     * Three horizontal scroll bar modes coded 1 to 3, read back through getValue;
     * HORIZONTAL_SCROLL_BAR_WORD_WRAP is 3.
     */
    public enum ScrollBarMode {
        HORIZONTAL_SCROLL_BAR_YES(1),
        HORIZONTAL_SCROLL_BAR_NO(2),
        HORIZONTAL_SCROLL_BAR_WORD_WRAP(3);

        private static SparseArray<ScrollBarMode> valueMap;

        private static SparseArray<ScrollBarMode> getValueMap() {
            if (valueMap == null) {
                synchronized (ScrollBarMode.class) {
                    if (valueMap == null) {
                        valueMap = new SparseArray<ScrollBarMode>();
                    }
                }
            }
            return valueMap;
        }

        private int value;

        private ScrollBarMode(int value) {
            this.value = value;
            getValueMap().put(value, this);
        }

        public int getValue() {
            return value;
        }
    } // End ScrollBarMode
}
