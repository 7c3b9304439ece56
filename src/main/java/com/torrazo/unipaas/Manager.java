/*
 * Static entry point through which the runtime reaches the GUI side. Every method forwards to
 * ClientManager, so Manager keeps no state of its own. The waiting form prefers the MDI frame and
 * falls back to the current form, and a system event requests form focus before it flushes the
 * queued GUI commands.
 */
package com.torrazo.unipaas;

import com.torrazo.unipaas.gui.EditKeyHandler;
import com.torrazo.unipaas.management.gui.ControlBase;
import com.torrazo.unipaas.management.gui.GuiForm;
import com.torrazo.xml.XmlTokenizer;

/**
 * The GUI manager as the runtime sees it: the response parser, the text mask editor, the menus,
 * focus and the form that waits for a menu program.
 */
public final class Manager {
    /** Edits the text of a control under its picture (keys and editing actions). */
    public static final EditKeyHandler textMaskEditor = ClientManager.stateManager;

    /**
     * Static-only class; the private constructor prevents instances.
     */
    private Manager() {
    }

    public static XmlTokenizer getParser() {
        return ClientManager.getParser();
    }

    public static MenuManager getMenuManager() {
        return ClientManager.getMenuBuilder();
    }

    public static void setFocus(ControlBase control) {
        // The second argument passed to ClientManager.setFocus is always -1 from this entry point.
        ClientManager.setFocus(control, -1);
    }

    /**
     * @return the form whose menu started a program: the frame of the main program when there is
     *         one, otherwise the current form
     */
    public static GuiForm getWaitingForm() {
        GuiForm frame = ClientManager.getMdiFrame();
        // The current form is consulted only when getMdiFrame returns null.
        return frame != null ? frame : ClientManager.getCurrentForm();
    }

    /**
     * A system event (the app came back to the front): the current form asks for the focus again
     * and the GUI gets what the runtime queued.
     */
    public static void onSystemEvent() {
        ClientManager.requestFormFocus();
        GuiCommands.flush();
    }
}
