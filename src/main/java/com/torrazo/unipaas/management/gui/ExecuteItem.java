/*
 * Holds the settings of a menu entry that runs an operating-system command, as public fields a
 * caller fills in. It is created with the OSCOMMAND item type.
 */
package com.torrazo.unipaas.management.gui;

import com.torrazo.unipaas.gui.GuiEnums;

/**
 * A menu entry that runs an operating-system command.
 */
public class ExecuteItem extends MenuItem2 {
    public int helpId;
    public String prompt;
    /** the command (or document) to run */
    public String extension;
    /** whether the client waits until the command ends */
    public boolean wait;
    /** how the window of the command is shown */
    public GuiEnums.WindowShowState guiState;

    public ExecuteItem(MgMenu menu) {
        super(MenuItemType.OSCOMMAND, menu);
    }

    /** whether the entry is shown, as its state says (kept for the event built from it) */
    public boolean visible;

    @Override
    public void updateStateInContext(boolean val, boolean cascade, boolean updateUi,
                                     com.torrazo.unipaas.management.task.AbstractTask task, GuiForm context) {
        // The inherited update runs first; visible then copies the value on every call, whatever
        // cascade or updateUi say.
        super.updateStateInContext(val, cascade, updateUi, task, context);
        visible = val;
    }
}
