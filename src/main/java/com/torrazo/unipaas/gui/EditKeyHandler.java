/*
 * Applies editing key codes to a control's text, caret and selection, guided by the control's
 * Picture, whose visible positions are skipped as literals and whose other positions take typed
 * characters. handleKey reads the selection into a fresh EditState and dispatches on the code.
 * Text-changing paths load the control text into state.text once, change it with insertChar or
 * replaceChars, write it back through applyText, then move the caret with moveToNextEditable or
 * moveToPrevEditable. Some keys on rich edit controls or controls whose getPropFlag is true are
 * forwarded as key-sequence strings instead. The index helpers convert positions between texts
 * only when multi-width text is on for alpha or date pictures.
 */
package com.torrazo.unipaas.gui;

import com.prirara.java.elemnts.TextUtils;
import com.torrazo.unipaas.ClientManager;
import com.torrazo.unipaas.GuiCommands;
import com.torrazo.unipaas.management.data.FieldDef;
import com.torrazo.unipaas.management.data.TaskField;
import com.torrazo.unipaas.management.gui.ControlBase;
import com.torrazo.unipaas.management.gui.FieldFormatter;
import com.torrazo.unipaas.management.gui.Picture;
import com.torrazo.unipaas.management.gui.ValidationDetails;
import com.torrazo.unipaas.management.task.AbstractTask;
import com.torrazo.util.ActionParams;
import com.torrazo.util.DataTypes;
import com.torrazo.util.DeviceInfo;
import com.torrazo.util.EntityDecoder;
import com.torrazo.util.ErrorCodes;
import com.torrazo.util.StringUtils2;
import com.torrazo.util.TextWidthUtils;
import com.torrazo.util.enums.Priority;

import java.util.Hashtable;

public class EditKeyHandler {
    /**
     * Maps key codes (autoboxed to Integer) to the strings sendKeySequence forwards. It is filled
     * once by the constructor and only read afterwards.
     */
    private Hashtable keySequences;    

    public EditKeyHandler() {
        keySequences = new Hashtable();
        // Must run before any key is handled, since sendKeySequence only forwards codes found in
        // this table.
        initKeySequences();
    }

    private void addKeySequence(int keyCode, String str) {
        // A second call with the same code would replace the earlier string.
        keySequences.put(keyCode, str);
    }

    private String getKeySequence(int keyCode) {
        return (String) keySequences.get(keyCode);
    }

    private void initKeySequences() {
        // Only these eleven codes can be forwarded. The first nine match navigation and editing
        // cases in handleKey, and the last two are used by handleCopy and pasteText.
        addKeySequence(44, "{RIGHT}");
        addKeySequence(43, "{LEFT}");
        addKeySequence(49, "{UP}");
        addKeySequence(50, "{DOWN}");
        addKeySequence(59, "{DELETE}");
        addKeySequence(60, "{BACKSPACE}");
        addKeySequence(51, "{PGUP}");
        addKeySequence(52, "{PGDN}");
        addKeySequence(61, "{ENTER}");
        addKeySequence(239, "^(C)");
        addKeySequence(240, "^(V)");
    }

    /**
     * Carries out an editing action (a key or an editing command) on the control; the mark, when
     * given, is the text selected for the action.
     */
    public EditResult processAction(ControlBase control, int actionCode, String value, String mark) {
        // Passes null action params, so a character code here always takes the insertText branch
        // rather than handleEvent.
        return handleKey(control, actionCode, value, null);
    }

    public EditResult handleKey(ControlBase control, int keyCode,
            String value, ActionParams ap) {
        
        // Every case returns EDIT_CONTINUE except character input, whose insertText call can
        // return the autoskip or restart result from checkAutoSkip.
        EditResult res;
        EditState state;
        Point2 selRange;

        res = EditResult.EDIT_CONTINUE;
        if (control != null) {
            // The selection's x becomes the cursor and its y the anchor. Later helpers treat the
            // range from cursor to anchor as the selected text.
            selRange = ClientManager.getControlSelection(control);
            state = new EditState(selRange.x, selRange.y, keyCode);
            // This runs before the switch, so every code reaching here with a control, including
            // codes the switch ignores, shows the text and fires the control's action.
            ClientManager.showCurrentText(control.getDocument());
            control.fireAction();
        } else {
            state = new EditState(0, 0, keyCode);
        }

        switch (keyCode) {
        case 1: // character input
            // In this branch res stays EDIT_CONTINUE and insertText is not called.
            if (TextWidthUtils.isTextWidthEnabled() && ap != null) {
                handleEvent(control, state, ap);
            } else {
                res = insertText(control, state, value);
            }
            break;
        case 286:
            res = handleSelectToStart(control);
            break;
        case 410:
            res = handleClearText(control, state);
            break;
        case 4:
            // With a selection of cursor 3 and anchor 5, the new selection is passed as 3 and 4,
            // moving only the second end.
            res = setCaret(control, state.cursor, state.anchor - 1);
            break;
        case 5:
            res = setCaret(control, state.cursor, state.anchor + 1);
            break;
        case 6:
            // Passes 0 as the first selection end and the current cursor as the second.
            res = setCaret(control, 0, state.cursor);
            break;
        case 7:
            res = setCaret(control, state.cursor, -1);
            break;
        case 9:
        case 57:
            res = handleHome(control);
            break;
        case 10:
        case 58:
            res = handleEnd(control);
            break;
        case 11:
            res = handleCut(control, state);
            break;
        case 43: // left
            // When the flag is set, the key is forwarded as "{LEFT}" and no caret is moved here.
            // The right, delete and backspace cases below follow the same split.
            if (control.getPropFlag()) {
                res = sendKeySequence(control, keyCode);
            } else {
                res = moveLeft(control, state);
            }
            break;
        case 44: // right
            if (control.getPropFlag()) {
                res = sendKeySequence(control, keyCode);
            } else {
                res = moveRight(control, state);
            }
            break;
        case 49: // up
        case 50: // down
            res = sendKeySequence(control, keyCode);
            break;
        case 51: // page up
        case 52: // page down
            // Without the flag these two keys do nothing.
            if (control.getPropFlag()) {
                res = sendKeySequence(control, keyCode);
            }
            break;
        case 59: // delete
            if (control.getPropFlag()) {
                res = sendKeySequence(control, keyCode);
            } else {
                res = deleteChar(control, state, true);
            }
            break;
        case 60: // backspace
            if (control.getPropFlag()) {
                res = sendKeySequence(control, keyCode);
            } else {
                res = deleteChar(control, state, false);
            }
            break;
        case 61: // enter
            // Enter always goes to insertSeparator, which forwards the key itself for rich edit
            // controls.
            res = insertSeparator(control, state);
            break;
        case 239: // copy
            res = handleCopy(control);
            break;
        case 240: // paste
            res = handlePaste(control, state);
            break;
        default:
            break;
        }

        return res;
    }

    /**
     * Always returns EDIT_CONTINUE. A code with no table entry is dropped without any dispatch.
     */
    private EditResult sendKeySequence(ControlBase control, int keyCode) {
        String str;
        EditResult res;

        res = EditResult.EDIT_CONTINUE;
        str = getKeySequence(keyCode);
        if (str != null) {
            GuiCommands.dispatchKey(control, control.getValueIndex(true), str, false);
        }

        return res;
    }

    /**
     * Every path that changes text ends here. Because the control is marked changed,
     * prepareAutoComplete and isAutoCompleteActive stop treating its text as a pending query
     * afterwards.
     */
    private void applyText(ControlBase control, String text) {
        ClientManager.setControlText(control, text);
        control.setChanged(true);
        control.setLocked(true);
        control.setModifiedFlag(false);
    }

    /**
     * Places a collapsed caret on the first editable slot at or after charNum. Blob pictures have
     * no literals, so charNum is used as is.
     */
    private void moveToNextEditable(ControlBase control, Picture disp, int charNum) {
        int maxLen;       
        int i;
        
        if (disp.isBlob()) {
            ClientManager.setSelection(control, charNum, charNum, charNum);
        } else {
            i = toDisplayIndex(control, charNum);
            maxLen = disp.getCurrentLength();
            // Example: if display positions 3 and 4 are literals and charNum maps to 3, i stops at
            // 5. If only literals remain, i stops at the current length.
            while (i < maxLen && disp.isVisible(i))
                i++;

            charNum = toControlIndex(control, i);
            ClientManager.setSelection(control, charNum, charNum, charNum);
        }
    }

    /**
     * Looks for the nearest editable slot at or before charNum. If there is none, it falls back to
     * the next one forward, so the caret never rests before the first editable slot.
     */
    private void moveToPrevEditable(ControlBase control, Picture disp, int charNum) {
        int i;

        if (disp.isBlob()) {
            ClientManager.setSelection(control, charNum, charNum, charNum);
        } else {
            i = toDisplayIndex(control, charNum);
            while (i >= 0 && disp.isVisible(i))
                i--;

            // Example: with literals at 0 and 1 and charNum 1, i reaches -1 and the caret goes
            // forward to 2.
            if (i < 0) {
                moveToNextEditable(control, disp, charNum);
            } else {
                charNum = toControlIndex(control, i);
                ClientManager.setSelection(control, charNum, charNum, charNum);
            }
        }
    }

    private EditResult moveRight(ControlBase control, EditState state) {
        // Starts one past the anchor, so the caret moves by at least one position and then skips
        // any literals.
        moveToNextEditable(control, control.getDisplayTokens(), state.anchor + 1);
        return EditResult.EDIT_CONTINUE;
    }

    private EditResult moveLeft(ControlBase control, EditState state) {
        // Clamped at 0, so pressing left at the start keeps the caret on the first editable slot.
        moveToPrevEditable(control, control.getDisplayTokens(), Math.max(0, state.anchor - 1));
        return EditResult.EDIT_CONTINUE;
    }

    /**
     * Places only the first character of text. If the cursor lies past the picture's current
     * length in a non-blob picture, nothing is typed.
     */
    private EditResult insertText(ControlBase control, EditState state, String text) {
        Picture pictured;
        EditResult res;

        pictured = control.getDisplayTokens();
        res = EditResult.EDIT_CONTINUE;

        if (text == null) return res;
        if (!control.isEditable()) return res;
        // A false result means the control still shows an autocomplete query that is not fully
        // selected, so the key is dropped.
        if (!prepareAutoComplete(state, control)) return res;

        // Rich edit controls are only marked changed; their characters are not placed through
        // the picture here.
        if (control.isRichEdit()) {
            control.setChanged(true);
            return res;
        }

        // Beyond the current length there is no slot to fill, so typing is ignored there except in
        // blob pictures.
        if (toDisplayIndex(control, state.cursor) < pictured.getCurrentLength() || pictured.isBlob()) {
            if (state.text == null) {
                state.text = new StringBuilder(getControlText(control));
            }

            // an empty text keeps no selection beyond its start
            if (state.text.length() == 0 && (state.cursor > 0 || state.anchor > 0)) {
                state.cursor = 0;
                state.anchor = 0;
            }

            // A collapsed caret is widened by one character, so typing overwrites the character
            // under the caret rather than inserting. Example: in "ab\ncd" with the caret at 1 and
            // the flag set, the anchor moves to 2 and then past the newline to 3.
            if (state.cursor == state.anchor && !ClientManager.isActive()) {
                if (state.anchor < state.text.length()) {
                    state.anchor++;
                }
                if (control.getPropFlag() && state.anchor < state.text.length() && (state.text.charAt(state.anchor) == '\n')) {
                    state.anchor++;
                }
            }

            // A real selection is first cleared by replaceChars, which also rejects a character
            // the picture refuses at the first slot. Only then is the character inserted at the
            // resulting cursor.
            if ((state.cursor == state.anchor)
                    || replaceChars(text.charAt(0), control, state, true)) {
                if (insertChar(text.charAt(0), control, state)) {
                    moveToNextEditable(control, pictured, state.cursor);
                }
            }
            
            // Autofill pictures may report that the field is full, so the caller can move on to
            // the next control.
            if (pictured.isAutoFill()) {
                res = checkAutoSkip(state, control);
            }
        }
        
        return res;
    }

    /**
     * right is true for delete and false for backspace. It chooses which character a collapsed
     * caret removes and which way the caret moves afterwards.
     */
    private EditResult deleteChar(ControlBase control, EditState state, boolean right) {
        int i;

        if (!control.isEditable()) {
            return EditResult.EDIT_CONTINUE;
        }
        if (!prepareAutoComplete(state, control)) {
            return EditResult.EDIT_CONTINUE;
        }

        if (state.text == null) {
            state.text = new StringBuilder(getControlText(control));
        } else if (state.text.length() == 0) {
            // An empty working text, which prepareAutoComplete can produce, is pushed to the
            // control at once.
            applyText(control, new String(state.text.toString().toCharArray()));
        }

        if (state.cursor == state.anchor) {
            if (right) {
                if (state.cursor < state.text.length()) {
                    // Delete selects the single character after the caret. At the end of the text
                    // the selection stays collapsed and nothing is removed.
                    state.anchor = state.cursor + 1;
                }
            } else {
                if (state.cursor > 0) {
                    i = toDisplayIndex(control, state.cursor - 1);
                    // Walks left past literals to the nearest editable slot; if none exists i
                    // becomes -1 and nothing is deleted.
                    while (i >= 0 && control.getDisplayTokens().isVisible(i))
                        i--;

                    if (i >= 0) {
                        state.cursor = toControlIndex(control, i);
                        state.anchor = state.cursor + 1;
                    }
                }
            }
        }

        // If the selection is still collapsed, there was nothing to remove. Passing '\0' skips the
        // case and mask checks in replaceChars.
        if (state.cursor != state.anchor) {
            replaceChars('\0', control, state, right);
        }

        return EditResult.EDIT_CONTINUE;
    }

    /**
     * Removes the selected editable characters from state.text and applies the result. It returns
     * false when the range holds no editable slot or ch is rejected. The one exception is an empty
     * range ending exactly at the literal length while storage is longer, which returns true
     * without applying anything.
     */
    private boolean replaceChars(char ch, ControlBase control, EditState state, boolean right) {
        Picture picture;
        int start;
        int end;
        int tempStart;
        int tempEnd;
        int textLen;
        int count;
        int i;
        boolean extraSpace;

        picture = control.getDisplayTokens();
        start = state.cursor;
        end = state.anchor;

        if (!picture.isBlob()) {
            tempStart = toTextIndex(control, state, start);
            tempEnd = toTextIndex(control, state, end);

            // Leading literals in the selection are never removed, so the work starts at the first
            // editable slot inside the range.
            while (tempStart < tempEnd && picture.isVisible(tempStart)) {
                tempStart++;
            }

            extraSpace = false;
            if (tempStart >= tempEnd
                    || tempStart > toTextIndex(control, state, state.text.length())) {
                return tempStart == tempEnd
                        && picture.getLiteralLength() == tempEnd
                        && picture.getStorageLength() > picture.getLiteralLength();
            }

            if (ch > '\0') {
                // applyCase returns '\0' for a character the picture does not accept at that slot.
                ch = picture.applyCase(ch, tempStart);
                if (ch == '\0') {
                    ClientManager.showError(control.getDocument(), ErrorCodes.INVALID_CHAR, true);
                    return false;
                } else if ((TextWidthUtils.isWidthSensitive() || TextWidthUtils.isTextWidthEnabled())) {
                    if (!isCharAllowed(control, state, ch, tempStart)) {
                        return false;
                    }
                }
            }

            start = toControlIndexFromText(control, state, tempStart);
            end = toControlIndexFromText(control, state, tempEnd);

            // Works through the selection one run at a time, where a run is the stretch
            // countMatchingRun reports from an editable slot. Fully covered runs are blanked with
            // spaces. The first partly covered run is closed up, after which the loop stops.
            while (start < end) {
                tempStart = toTextIndex(control, state, start);

                if (picture.isVisible(tempStart)) {
                    start++;
                    continue;
                }

                count = picture.countMatchingRun(tempStart, start,
                        state.text.toString());

                start = toControlIndexFromText(control, state, tempStart);
                tempEnd = toControlIndexFromText(control, state, tempStart + count);

                // The selection reaches the end of this run, so every character from start to the
                // run's end becomes a space, and the loop goes on to the next run.
                if (end >= tempEnd) {
                    while (start < tempEnd) {
                        if (TextWidthUtils.isMultiWidth()
                                && picture.isAlphaOrDate()) {
                            extraSpace = !TextWidthUtils.isSingleByte(state.text.charAt(start));
                        }

                        state.text.setCharAt(start, ' ');

                        // add sufficient spaces for multi-byte character unless it is a blank string
                        if (extraSpace) {
                            state.text.insert(start, ' ');
                            start++;
                            end++;
                            tempEnd++;
                        }

                        start++;
                    }

                    continue;
                }

                // A run that reaches the end of the text is simply shortened.
                if (tempEnd >= state.text.length()) {
                    state.text.delete(start, end);
                } else if (tempEnd - end > 0) {
                    if (TextWidthUtils.isMultiWidth()
                            && picture.isAlphaOrDate()) {
                        extraSpace = !TextWidthUtils.isSingleByte(state.text.charAt(start));
                    }

                    while (start < tempEnd) {
                        if (end < tempEnd) {
                            state.text.setCharAt(start, state.text.charAt(end));
                        } else {
                            state.text.setCharAt(start, ' ');

                            // replace a char with subsequent space if the text is multi-byte
                            if (extraSpace) {
                                state.text.insert(start, ' ');
                            }
                        }

                        start++;
                        end++;
                    }
                }
                break;
            }

            textLen = state.text.length();
            // Trailing spaces in editable slots back to the cursor are dropped. The loop stops at
            // the first non-space or literal, so literals at the end stay in place.
            for (i = textLen - 1; i >= state.cursor; i--) {
                if (state.text.charAt(i) != ' ') {
                    break;
                }
                if (picture.isVisible(toTextIndex(control, state, i))) {
                    break;
                }
                state.text.delete(i, i + 1);
            }
        } else {
            // Blob text has no picture slots, so the selection is cut out directly.
            state.text.delete(start, end);
        }

        applyText(control, new String(state.text.toString().toCharArray()));

        // state.anchor is then set equal to state.cursor, so a following insertChar sees no
        // selection. The caret shown by the control is set by the move call.
        if (right) {
            moveToNextEditable(control, control.getDisplayTokens(), state.cursor);
        } else {
            moveToPrevEditable(control, control.getDisplayTokens(), state.cursor);
        }
        state.anchor = state.cursor;

        return true;
    }

    /**
     * Writes ch at the first editable slot at or after state.cursor, then advances the cursor by
     * one. Existing characters in the slot's run shift right only when the run ends in enough
     * spaces. It returns false, leaving the control text unchanged, when there is no room or the
     * character is rejected.
     */
    private boolean insertChar(char ch, ControlBase control, EditState state) {
        Picture pictured;
        boolean isMultiByte = false;
        int bufferPos;
        int maxLength;
        int singlePos;
        int currentLen;
        boolean endOfString = false;

        pictured = control.getDisplayTokens();

        if (pictured.isBlob()) {
            // Blob text takes the character at the cursor, clamped to the range 0 to the text
            // length.
            bufferPos = state.cursor < 0 ? 0 : state.cursor;
            bufferPos = bufferPos > state.text.length() ? state.text.length() : bufferPos;
            state.text.insert(bufferPos, ch);

        } else {

            // A wide character in an alpha or date picture needs two display positions, so room
            // checks below ask for 2 instead of 1.
            if (pictured.isAlphaOrDate() && !TextWidthUtils.isSingleByte(ch)) {
                isMultiByte = true;
            }

            singlePos = toDisplayIndex(control, state.cursor);
            maxLength = pictured.getCurrentLength();
            // If the literals reach the current length, there is no slot to take the character.
            while (pictured.isVisible(singlePos)) {
                singlePos++;
                if (singlePos >= maxLength) {
                    return false;
                }
            }

            ch = pictured.applyCase(ch, singlePos);
            if (ch == '\0') {
                ClientManager.showError(control.getDocument(), ErrorCodes.INVALID_CHAR, true);
                return false;

            } else if ((TextWidthUtils.isWidthSensitive() || TextWidthUtils.isTextWidthEnabled())) {
                if (!isCharAllowed(control, state, ch, singlePos)) {
                    return false;
                }
            }

            state.cursor = toControlIndex(control, singlePos);

            // Appending at the end needs room in the picture. Example: with a current length of 10
            // and the slot at 9, a wide character needs 9 + 2 = 11 positions and is refused.
            if (state.cursor == state.text.length()) {
                currentLen = isMultiByte ? 2 : 1;
                if (singlePos + currentLen > pictured.getCurrentLength()) {
                    return false;
                } else {
                    state.text.append(ch);
                }

            } else {

                if (TextWidthUtils.isWidthSensitive() && state.cursor > state.text.length()) {
                        return false;
                }

                singlePos = toDisplayIndex(control, state.cursor);
                // count is the length of the run starting at the slot, and newPos is the control
                // index just past it. Insertion is allowed only if the run's last one or two
                // characters are spaces that can be pushed out.
                int count = pictured.countMatchingRun(singlePos, state.cursor,
                        state.text.toString());
                int newPos = toControlIndex(control, singlePos + count);

                if (newPos <= state.text.length()) {
                    if (!isMultiByte) {
                        if (state.text.charAt(newPos - 1) != ' ' || count < 1) {
                            return false;
                        }
                    } else {
                        if (count < 2
                                || state.text.charAt(newPos - 1) != ' '
                                || state.text.charAt(newPos - 2) != ' ') {
                            return false;
                        }
                    }
                } else {
                    // The run reaches past the text, so the check becomes whether the character
                    // fits after the current text, and endOfString is set.
                    singlePos = toDisplayIndex(control, state.text.length());
                    currentLen = !isMultiByte ? 1 : 2;
                    if (singlePos + currentLen > pictured.getCurrentLength()) {
                        return false;
                    } else {
                        endOfString = true;
                    }
                }

                if (!isMultiByte) {
                    // For a run longer than one, the run's last character (a space) is removed and
                    // ch is inserted at the cursor, shifting the run right while keeping its
                    // length.
                    if (count > 1) {
                        if (state.cursor > state.text.length()) {
                            state.cursor = state.text.length();
                        }
                        if (endOfString) {
                            if (state.cursor > state.text.length()) {
                                for (singlePos = 0; singlePos < state.cursor - state.text.length(); singlePos++) {
                                    state.text.append(' ');
                                }
                            }
                            state.text.insert(state.cursor, ch);
                        } else {
                            state.text.delete(newPos - 1, newPos);
                            state.text.insert(state.cursor, ch);
                        }
                    } else {
                        // A one-character run is overwritten in place, with spaces appended first
                        // if the cursor lies past the text.
                        if (state.cursor > state.text.length()) {
                            maxLength = state.cursor - state.text.length() + 1;
                            for (singlePos = 0; singlePos <= maxLength; singlePos++) {
                                state.text.append(' ');
                            }
                        }
                        state.text.setCharAt(state.cursor, ch);
                    }
                } else {
                    // A wide character drops two trailing spaces from a run longer than two before
                    // inserting. For a run of two or fewer, one space is dropped and the slot is
                    // overwritten.
                    if (count > 2) {
                        if (endOfString) {
                            if (state.cursor < state.text.length()) {
                                state.text.insert(state.cursor, ch);
                            } else {
                                state.text.insert(state.text.length(), ch);
                            }
                        } else {
                            state.text.delete(newPos - 1, newPos);
                            state.text.delete(newPos - 2, newPos - 1);
                            state.text.insert(state.cursor, ch);
                        }
                    } else {
                        state.text.delete(newPos - 1, newPos);
                        state.text.setCharAt(state.cursor, ch);
                    }
                }
            }
        }

        // The cursor is left just after the new character with no selection, which typeString
        // relies on when placing the next character.
        applyText(control, new String(state.text.toString().toCharArray()));
        state.cursor++;
        state.anchor = state.cursor;
        return true;
    }

    /**
     * return if input of char at textIndex corresponding to charToAdd is allowed or not
     */
    private boolean isCharAllowed(ControlBase control, EditState state, char charToAdd,
            int textIndex) {

        // With the mask off, every character passes. Otherwise the picture decides, using the
        // character in the first editable slot of the text as context.
        if (!ClientManager.getEventManager().isMaskEnabled()) {
            return true;
        }
        Picture pictured = control.getDisplayTokens();

        int visibleStartIndex = 0;
        char visibleStartChar = '\0';

        int textLen = state.text.length();
        if (textLen > 0) {
            // Finds the first editable display position, then reads the character at the matching
            // index of the working text. If the text is empty or too short, '\0' is passed.
            while (pictured.isVisible(visibleStartIndex)) {
                visibleStartIndex++;
            }
            visibleStartIndex = toTextIndex(control, state, visibleStartIndex);
            if (textLen > visibleStartIndex) {
                visibleStartChar = state.text.charAt(visibleStartIndex);
            }
        }
        return pictured.allowsInput(charToAdd, visibleStartChar, textIndex);
    }

    private EditResult insertSeparator(ControlBase control, EditState state) {
        Picture pd;

        // The same guards as typing apply, so a read-only control or an unselected autocomplete
        // query ignores Enter.
        if (!control.isEditable()) {
            return EditResult.EDIT_CONTINUE;
        }
        if (!prepareAutoComplete(state, control)) {
            return EditResult.EDIT_CONTINUE;
        }

        if (control.isRichEdit()) {
            // state.keyCode is the code that reached this method, which is Enter when called from
            // handleKey.
            return sendKeySequence(control, state.keyCode);
        }

        if (state.text == null) {
            state.text = new StringBuilder(getControlText(control));
        }

        // A selection is removed first, so the separator replaces it.
        if (state.cursor != state.anchor) {
            replaceChars('\0', control, state, true);
        }

        pd = control.getDisplayTokens();
        // Non-blob fields need room for two more positions. Both this check and the caret step
        // after insertion count the separator as two characters. Example: with storage 10 and text
        // length 9, 9 + 2 = 11 exceeds the storage and Enter is ignored.
        if (control.getFieldType() != DataTypes.FieldType.BLOB
                && pd.getStorageLength() < toTextIndex(control, state, state.text.length()) + 2) {
            return EditResult.EDIT_CONTINUE;
        }

        state.text.insert(state.cursor, DeviceInfo.lineSeparator);
        applyText(control, new String(state.text.toString().toCharArray()));

        moveToNextEditable(control, control.getDisplayTokens(), state.cursor + 2);

        return EditResult.EDIT_CONTINUE;
    }

    private EditResult handleCopy(ControlBase control) {
        EditResult res;

        res = EditResult.EDIT_CONTINUE;
        // Rich edit controls forward "^(C)". Other controls pass their text to
        // ClientManager.notifyControlText with null as the second argument.
        if (control.isRichEdit()) {
            res = sendKeySequence(control, 239);
        } else {
            ClientManager.notifyControlText(control, null);
        }

        return res;
    }

    private EditResult handleCut(ControlBase control, EditState state) {
        // The copy runs before the delete is queued, so it acts on the selection while the text is
        // still present.
        handleCopy(control);
        if (state.cursor != state.anchor) {
            // the selected text is removed by a queued delete key
            ClientManager.getActionManager().enqueueAction(control, 59, Priority.HIGH.getCode());
        }
        return EditResult.EDIT_CONTINUE;
    }

    private EditResult pasteText(ControlBase control, EditState state, String text) {
        Picture pictured;
        int maxLength;
        int newCursor;

        if (!control.isEditable()) {
            return EditResult.EDIT_CONTINUE;
        }

        // Without the flag, newlines are stripped before any room is measured, so a multi-line
        // paste joins into one line.
        if (!control.getPropFlag()) {
            // do no allow pasting text with \r or/and \n in it
            text = StringUtils2.replaceMultiple(text, new String[] { "\n", "\r" },
                    new String[] { "", "" });
        }
        if (!prepareAutoComplete(state, control)) {
            return EditResult.EDIT_CONTINUE;
        }

        if (control.isRichEdit()) {
            // Rich edit controls forward only the paste key; pastes from other keys are
            // dropped.
            if (state.keyCode == 240) {
                return sendKeySequence(control, 240);
            }
            return EditResult.EDIT_CONTINUE;
        }

        if (state.text == null) {
            state.text = new StringBuilder(getControlText(control));
        }

        pictured = control.getDisplayTokens();

        // Masked non-blob pictures are filled slot by slot through typeString. Blob pictures and
        // fully marked alpha or unicode pictures take a direct splice of the text.
        if (!pictured.isBlob()
                && !((pictured.isAlpha() || pictured.isUnicode()) && pictured
                        .isAllMarked())) {
            typeString(control, state, text);

        } else {
            maxLength = pictured.getCurrentLength();
            int textLen = state.text.length();
            int len;
            if (pictured.isBlob()) {
                // Blob pictures take the whole pasted text with no length limit.
                len = text.length();
            } else if (TextWidthUtils.isMultiWidth() && pictured.isAlpha()) {
                /*
                 * The room left for the pasted text is 'maxLength' minus the width of
                 * the text outside the selection; 'len' is limited to the width of 'text'.
                 */
                String textt = state.text.toString();
                int textWidth = TextWidthUtils.measureWidth(text);
                int selTxtOffset = 0;
                if (state.cursor < state.anchor) {
                    String txtToMes = textt.substring(state.cursor, state.anchor);
                    selTxtOffset = TextWidthUtils.measureWidth(txtToMes);
                }
                int nonSelTxtWidth = TextWidthUtils.measureWidth(textt);
                int remainingWidth = nonSelTxtWidth - selTxtOffset;
                len = maxLength - remainingWidth;
                if (len > textWidth) {
                    len = textWidth;
                }
            } else {
                // Room equals the maximum length minus the text outside the selection. Example:
                // with maxLength 10, text length 6, cursor 2 and anchor 4, room is 10 - (6 - 2) =
                // 6, so "abcdefgh" is cut to "abcdef" and the caret ends at 8.
                len = maxLength - (textLen - (state.anchor - state.cursor));
                if (len > text.length()) {
                    len = text.length();
                }
            }

            // With no room, nothing is pasted and the selection is left unchanged.
            if (len > 0) { // Do we have enough room?
                Character[] trimChars = { ' ' };
                if (TextWidthUtils.isMultiWidth() && pictured.isAlpha()) {
                    // compute length to copy into display token
                    String strToAppend = TextWidthUtils.truncateToWidth(text, len);
                    newCursor = state.cursor + strToAppend.length();
                    String prefix = state.text.substring(0, state.cursor);
                    if (state.anchor < state.text.length()) {
                        // The part after the selection is passed through TextUtils.trim with a
                        // space as the trim character before it is joined back.
                        applyText(control, prefix + strToAppend + TextUtils.trim(state.text.substring(state.anchor), trimChars));
                    } else {
                        applyText(control, prefix + strToAppend);
                    }
                } else {
                    newCursor = state.cursor + len;
                    applyText(control, state.text.substring(0, state.cursor) + text.substring(0, len)
                            + TextUtils.trim(state.text.substring(state.anchor, state.text.length()), trimChars));
                }
                ClientManager.setSelection(control, newCursor, newCursor, newCursor);
            }
        }
        return EditResult.EDIT_CONTINUE;
    }

    private EditResult handlePaste(ControlBase control, EditState state) {
        String text;
        
        // Paste takes its text from ClientManager.getStatusText. A null or empty result leaves the
        // control untouched.
        text = ClientManager.getStatusText();
        if ((text == null) || (text.length() == 0)) {
            return EditResult.EDIT_CONTINUE;
        }

        return pasteText(control, state, text);
    }

    private EditResult handleClearText(ControlBase control, EditState state) {
        EditResult res;
        String text;

        res = EditResult.EDIT_CONTINUE;
        // Returns at once for a missing, disabled or non-editable control.
        if ((control == null) || control.isDisabled() || !control.canEdit(false, false)
                || !control.isEditable()) {
            return res;
        }

        // Only the working selection in state is reset. The control's own selection is not changed
        // here.
        state.cursor = 0;
        state.anchor = 0;
        text = null;

        if (!TextUtils.isEmpty(text)) {
            res = pasteText(control, state, text);
        }

        return res;
    }

    /**
     * Types strValue one character at a time into editable slots through insertChar. It consumes
     * input characters that match literal positions while they keep matching. Once a literal fails
     * to match, later literals are skipped without consuming input. It stops at the storage length
     * or at the first refused character and returns whether the last step succeeded.
     */
    private boolean typeString(ControlBase control, EditState state, String strValue) {
        Picture pd;
        int pos;
        int len;
        boolean ok;
        int storageLen;
        boolean checkForNonVis;
        boolean canInsert;
        int count;
        StringBuilder strBuf;

        pd = control.getDisplayTokens();
        pos = 0;
        strBuf = new StringBuilder(strValue);
        len = strValue.length();
        checkForNonVis = true;

        /*
         * Skip the literal chars of the picture at the cursor that strValue
         * already contains
         */
        int displayPos = toDisplayIndex(control, state.cursor);
        if (pd.isVisible(displayPos)) {
            // Example: if the caret sits on a literal "(" and the value is "(12", the "(" is
            // matched and both the input and the cursor move past it.
            count = countMatchingChars(pd, displayPos, strBuf, pos);
            if (count > 0) {
                pos += count;
                state.cursor += count;
            } else {
                checkForNonVis = false;
            }
        }

        // An empty value, a collapsed selection, or a selection that replaceChars clears first
        // lets typing proceed. A rejected character at the first slot stops the whole operation.
        if (TextUtils.isEmpty(strBuf.toString())
                || state.cursor == state.anchor
                || replaceChars(strBuf.charAt(pos), control, state, true)) {
            ok = true;
        } else {
            ok = false;
        }

        if (ok) {
            storageLen = pd.getStorageLength();

            displayPos = toDisplayIndex(control, state.cursor);
            while ((pos < len) && (displayPos < storageLen)) {

                // control chars are ignored unless the control's flag allows them
                if (!control.getPropFlag()
                        && Character.isISOControl(strBuf.charAt(pos))) {
                    pos++;
                    continue;
                }

                // Literal matching stays on only until the first mismatch, so a value either
                // carries all of the picture's literals or none of them.
                if (checkForNonVis && pd.isVisible(displayPos)) {
                    count = countMatchingChars(pd, displayPos, strBuf, pos);
                    if (count > 0) {
                        pos += count;
                        displayPos += count;
                        continue;
                    }
                    checkForNonVis = false;
                }

                // skip till the next none visible char
                while ((displayPos < storageLen) && pd.isVisible(displayPos)) {
                    displayPos++;
                }

                if (displayPos < storageLen) {
                    // insert the next char of strValue at this position
                    canInsert = true;
                    char charToInsert = strBuf.charAt(pos);
                    pos++;
                    // The cursor is set to the slot so insertChar fills exactly this position. Its
                    // updated cursor then gives the next display position.
                    state.cursor = toControlIndex(control, displayPos);
                    ok = insertChar(charToInsert, control, state);
                    displayPos = toDisplayIndex(control, state.cursor);
                } else {
                    canInsert = false;
                }

                if (ok && canInsert) {
                    continue;
                } else {
                    break;
                }
            }

            // The caret is finally placed on the editable slot after the last position reached.
            state.cursor = toControlIndex(control, displayPos);
            moveToNextEditable(control, pd, state.cursor);
        }

        return ok;
    }

    /**
     * @return count of the consecutive visible chars of the picture, starting at
     *         visibleStartPosInBuf, that strBuf holds from strBufReadStartIndex on,
     *         or 0 if one of them differs
     */
    private int countMatchingChars(Picture pictured, int visibleStartPosInBuf, StringBuilder strBuf,
            int strBufReadStartIndex) {

        int count = 0;
        int storageLen;
        int strBufPos;

        storageLen = pictured.getStorageLength();
        strBufPos = 0;

        // Matching stops at the storage length, at the end of strBuf, or at the first editable
        // slot. Example: a literal "/" at position 2 with input "/5" gives 1.
        while (visibleStartPosInBuf < storageLen
                && (strBufReadStartIndex + strBufPos) < strBuf.length()
                && pictured.isVisible(visibleStartPosInBuf)) {
            if (!pictured.isValueAt(visibleStartPosInBuf, strBuf.charAt(strBufReadStartIndex + strBufPos))) {
                return count;
            }
            strBufPos++;
            visibleStartPosInBuf++;
        }
        count = strBufPos;
        return count;
    }

    private EditResult handleHome(ControlBase control) {

        // Autocomplete and rich edit text ignore the picture, so Home goes straight to index
        // 0.
        if (control.isRichEdit() || isAutoCompleteActive(control)) {
            ClientManager.setSelection(control, 0, 0, 0);
        } else {
            // Otherwise the caret goes to the first editable slot, skipping leading literals.
            moveToNextEditable(control, control.getDisplayTokens(), 0);
        }

        return EditResult.EDIT_CONTINUE;
    }

    private EditResult handleEnd(ControlBase control) {
        int length;

        // Uses the decoded text length, so for rich edit controls End is placed after decoded
        // characters.
        length = getControlText(control).length();
        ClientManager.setSelection(control, length, length, length);
        return EditResult.EDIT_CONTINUE;
    }

    private EditResult handleSelectToStart(ControlBase control) {
        // Passes 0 and -1 to ClientManager.setSelection, so the range is resolved there.
        ClientManager.setSelection(control, 0, -1, -1);
        return EditResult.EDIT_CONTINUE;
    }

    /**
     * EDIT_AUTOSKIP and EDIT_RESTART are produced only by checkAutoSkip and reach callers only
     * through character input.
     */
    public enum EditResult {
        EDIT_CONTINUE, EDIT_AUTOSKIP, EDIT_RESTART
    }

    private EditResult setCaret(ControlBase control, int anchor, int caret) {
        // The first argument becomes the selection's first end and caret the second. The third
        // argument is always -1.
        ClientManager.setSelection(control, anchor, caret, -1);
        return EditResult.EDIT_CONTINUE;
    }

    /**
     * Converts an index in the control text to an index in the picture buffer. This happens only
     * when multi-width text is on for alpha or date pictures; otherwise, and always for 0, the
     * index is returned unchanged.
     */
    private int toDisplayIndex(ControlBase control, int textIndex) {
        int index;
        Picture pictured;

        index = textIndex;
        if ((textIndex > 0) && TextWidthUtils.isMultiWidth()) {
            pictured = control.getDisplayTokens();
            if (pictured.isAlphaOrDate()) {
                index = TextWidthUtils.convertOffset(getControlText(control), pictured.getBufferText(), textIndex, false);
            }
        }
        return index;
    }

    /**
     * Same direction as toDisplayIndex, but measured on the working state.text, so it stays
     * correct while edits have not yet been applied. Without working text the index is unchanged.
     */
    private int toTextIndex(ControlBase control, EditState state, int displayIndex) {
        int index;
        Picture pictured;

        index = displayIndex;
        if ((displayIndex > 0) && TextWidthUtils.isMultiWidth()) {
            pictured = control.getDisplayTokens();
            if (pictured.isAlphaOrDate() && state.text != null) {
                index = TextWidthUtils.convertOffset(new String(
                        state.text.toString().toCharArray()),
                        pictured.getBufferText(), displayIndex, false);
            }
        }
        return index;
    }

    /**
     * Reverse of toDisplayIndex: converts a picture-buffer index back to an index in the control
     * text under the same conditions.
     */
    private int toControlIndex(ControlBase control, int displayIndex) {
        int index;
        Picture pictured;

        index = displayIndex;
        if ((displayIndex > 0) && TextWidthUtils.isMultiWidth()) {
            pictured = control.getDisplayTokens();
            if (pictured.isAlphaOrDate()) {
                index = TextWidthUtils.convertOffset(pictured.getBufferText(),
                        getControlText(control), displayIndex, false);
            }
        }
        return index;
    }

    /**
     * Reverse of toTextIndex: converts a picture-buffer index to an index in the working
     * state.text.
     */
    private int toControlIndexFromText(ControlBase control, EditState state, int textIndex) {
        int index;
        Picture pictured;

        index = textIndex;
        if ((textIndex > 0) && TextWidthUtils.isMultiWidth()) {
            pictured = control.getDisplayTokens();
            if (pictured.isAlphaOrDate() && state.text != null) {
                index = TextWidthUtils.convertOffset(pictured.getBufferText(),
                        new String(state.text.toString().toCharArray()), textIndex,
                        false);
            }
        }
        return index;
    }

    private EditResult checkAutoSkip(EditState state, ControlBase control) {
        Picture pictured;
        EditResult rc;
        int pos;
        ValidationDetails ec;

        pictured = control.getDisplayTokens();
        pos = toDisplayIndex(control, state.cursor);

        // A caret at or past the current length means the field is full.
        if (pos >= pictured.getCurrentLength()) {
            return EditResult.EDIT_AUTOSKIP;
        }

        rc = EditResult.EDIT_AUTOSKIP;
        // The scan ends at the first editable slot at or after the caret. Autoskip stands only if
        // the remaining positions are all literals.
        for (pos = toDisplayIndex(control, state.cursor); pos < pictured.getCurrentLength()
                && rc == EditResult.EDIT_AUTOSKIP; pos++) {
            if (!pictured.isVisible(pos)) {
                rc = EditResult.EDIT_CONTINUE;
            }
        }

        if (rc == EditResult.EDIT_AUTOSKIP) {
            // do nothing
        } else if (pictured.isBoolean()) {
            // A boolean picture with an editable slot left is checked through the control's
            // editor. A valid value gives RESTART, and an invalid one gives AUTOSKIP.
            ec = control.getEditor(null, new String(state.text.toString().toCharArray()));
            ec.copy();
            rc = ec.isValid() ? EditResult.EDIT_RESTART : EditResult.EDIT_AUTOSKIP;
        } else if (pictured.isNumeric()) {
            if (pictured.isDecimalPoint()) {
                pos = countSeparatorsBefore(state.text, pictured, state.cursor);
                // Example: with a fractional width of 2 and two counted characters after the
                // separator, the field auto-skips.
                if (pos > 0 && pos >= pictured.getFractionalWidth()) {
                    rc = EditResult.EDIT_AUTOSKIP;
                }
            }
        }

        return rc;
    }

    /**
     * Among positions before the cursor where isFillAt and isWideChar both hold, finds the first
     * one holding the separator character and counts the qualifying positions after it. Example:
     * for "12.34" with cursor 5, if every position qualifies, the separator is at 2 and the result
     * is 2.
     */
    private int countSeparatorsBefore(StringBuilder buf, Picture pd, int cursor) {
        int i, seps, pos;
        char sep;

        seps = 0;
        sep = ClientManager.getEventManager().getSeparatorChar();
        pos = -1;

        for (i = 0; i < cursor; i++) {
            if (pd.isFillAt(i)
                    && TextWidthUtils.isWideChar(buf.charAt(i))) {
                if (pos >= 0) {
                    seps++;
                } else {
                    if (buf.charAt(i) == sep) {
                        pos = i;
                    }
                }
            }
        }

        return seps;
    }

    private void handleEvent(ControlBase control, EditState state, ActionParams ap) {}
    
    /**
     * Applies only to an unchanged control whose linked field matches its task and has a query. It
     * returns false, making the caller drop the key, when the control still shows that query and
     * the selection is not the whole query.
     */
    private boolean prepareAutoComplete(EditState state, ControlBase control) {
        TaskField field;
        String text;

        field = control.getDataField();

        if (!control.getChanged() && field != null && field.isLinked()
                && ((AbstractTask) field.getTask()).matchesField(((FieldDef) field))
                && field.getQuery() != null) {
            text = getControlText(control);

            if (text.equals(control.getDataField().getQuery())) {
                // The whole query is selected, so the working text is replaced by the picture's
                // value formatted from null. The anchor goes to its end and the cursor to its
                // first editable slot, so the keystroke replaces the query entirely.
                if (state.cursor <= 0
                        && state.anchor == control.getDataField().getQuery()
                                .length()) {
                    Picture pd = control.getDisplayTokens();
                    String val = FieldFormatter
                            .getInstance()
                            .formatValueWithFlags(
                                    control.getPictureString(),
                                    null,
                                    pd,
                                    false,
                                    control.getDocument().getTaskIsn(), false);

                    state.text = new StringBuilder(val);
                    state.anchor = state.text.length();
                    state.cursor = 0;

                    while (state.cursor < state.anchor
                            && pd.isVisible(state.cursor)) {
                        state.cursor++;
                    }
                } else {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean isAutoCompleteActive(ControlBase control) {
        TaskField field = control.getDataField();
        // Uses the same conditions as prepareAutoComplete, plus the control text still equalling
        // the query.
        return (!control.getChanged()
                && field != null
                && field.isLinked()
                && ((AbstractTask) field.getTask()).matchesField(((FieldDef) field))
                && field.getQuery() != null
                && getControlText(control).equals(control.getDataField().getQuery()));
    }

    /**
     * Rich edit text is decoded, so all index math runs on the characters the user sees.
     */
    private String getControlText(ControlBase control) {
        String text;
        EntityDecoder decoder;
        StringBuilder decodedText;

        text = ClientManager.getControlText(control);
        if (control.isRichEdit()) {
            // Only rich edit text that needs decoding is rebuilt. All other text is returned
            // exactly as ClientManager supplies it.
            if (EntityDecoder.needsDecoding(text)) {
                decoder = new EntityDecoder();
                decodedText = new StringBuilder("");
                decoder.decode(text, decodedText);
                text = decodedText.toString();
            }
        }
        return text;
    }

    /**
     * Working state for one key. cursor and anchor start from the control selection, and text
     * stays null until a path loads it. keyCode lets insertSeparator and pasteText decide whether
     * to forward a key.
     */
    private class EditState {
        private int cursor;
        private int anchor;
        private int keyCode;
        private StringBuilder text;

        public EditState(int cursor, int anchor, int keyCode) {
            this.cursor = cursor;
            this.anchor = anchor;
            this.keyCode = keyCode;
            this.text = null;
        }
    }

    /**
     * Types a whole string at the current selection. Because the working text is loaded here and
     * typeString does not consult prepareAutoComplete, no autocomplete check is made. The key code
     * is 0.
     */
    public boolean typeText(ControlBase control, String text) {
        Point2 selRange;
        EditState state;

        selRange = ClientManager.getControlSelection(control);
        state = new EditState(selRange.x, selRange.y, 0);
        state.text = new StringBuilder(getControlText(control));

        return typeString(control, state, text);
    }
}
