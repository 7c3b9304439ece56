/*
 * A form-wide property bound to one form; it adds nothing to GuiProperty but its own type.
 */
package com.torrazo.unipaas.management.gui;

/**
 * The window property (303) of a form: the controls of the form report to the form's window.
 */
public class WindowProperty extends GuiProperty {
    public WindowProperty(GuiForm form) {
        super(form);
    }
}
