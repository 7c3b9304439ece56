/*
 * Subclass of EditorState that adds no state or behaviour; it only passes control, row and text to
 * the parent constructor.
 */
package com.torrazo.unipaas.gui;

import com.torrazo.richclient.control.Control;

/**
 * The edited value a table view reports with a request for more rows: the text control being
 * edited, its row and the text shown in it.
 */
public class EditValue extends EditorState {
    public EditValue(Control control, int line, String text) {
        super(control, line, text);
    }
}
