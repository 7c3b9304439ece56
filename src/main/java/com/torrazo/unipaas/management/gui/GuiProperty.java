/*
 * Base for form-wide property values: each instance is bound to one form when built, and the final
 * field keeps that form for its whole life.
 */
package com.torrazo.unipaas.management.gui;

/**
 * A property value the runtime keeps for a whole form and gives to every control of the form that
 * has the property.
 */
public abstract class GuiProperty implements Owner {
    private final GuiForm form;

    protected GuiProperty(GuiForm form) {
        this.form = form;
    }

    public GuiForm getForm() {
        return form;
    }
}
