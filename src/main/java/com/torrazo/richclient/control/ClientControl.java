package com.torrazo.richclient.control;

/**
 * The window a control belongs to: the base of the forms (GuiForm). The view
 * handlers key their per-window data (menus, controls' keys) by it.
 */
public abstract class ClientControl {
}
