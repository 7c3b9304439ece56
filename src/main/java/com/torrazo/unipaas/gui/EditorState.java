/*
 * Holder whose control and row are fixed at construction, while the text stays writable.
 */
package com.torrazo.unipaas.gui;

import com.torrazo.richclient.control.Control;

/**
 * The text a user is typing into a control of a table row, kept while the rows of the table are
 * refreshed so the typed text can be put back into the editor afterwards.
 */
public class EditorState {
    private final Control control;
    private final int line;
    /**
     * Public and non-final, unlike the other two fields; getText returns whatever was last
     * assigned here.
     */
    public String text;

    public EditorState(Control control, int line, String text) {
        this.control = control;
        this.line = line;
        this.text = text;
    }

    public Control getControl() {
        return control;
    }

    public int getLine() {
        return line;
    }

    public String getText() {
        return text;
    }
}
