/*
 * Keeps an ordered list of forms in an ArrayList. Callers add forms, look them up by position or
 * by identity, and take them out one at a time or all at once.
 */
package com.torrazo.unipaas.management.gui;

import java.util.ArrayList;

/**
 * The forms that got their window but are not shown yet: they wait until their task (or the form
 * that hosts them) is ready, and leave the list when they are opened.
 */
public class FormList {
    private final ArrayList<GuiForm> forms = new ArrayList<GuiForm>();

    public FormList() {
    }

    public int getSize() {
        return forms.size();
    }

    public GuiForm getForm(int index) {
        // An index outside 0..size-1 gives null instead of throwing.
        return index >= 0 && index < forms.size() ? forms.get(index) : null;
    }

    public void add(GuiForm form) {
        // Duplicates are not checked here, and remove takes out only the first equal entry.
        forms.add(form);
    }

    public int indexOf(GuiForm form) {
        return forms.indexOf(form);
    }

    public boolean remove(GuiForm form) {
        return forms.remove(form);
    }

    public void clear() {
        forms.clear();
    }
}
