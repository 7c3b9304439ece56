/*
 * Mutable carrier whose public fields are written and read by both threads.
 */
package com.torrazo.unipaas.gui;

/**
 * Values handed between the client thread and the UI thread: the path of a picture taken or picked
 * (camera, crop, gallery), the answer to a permission request, and the URL and bounds of a browser
 * command.
 */
public class GuiValueHolder {
    public String path = "";
    public boolean permissionGranted;
    public String url;
    public Rect2 bounds = new Rect2();

    public GuiValueHolder() {
    }

    /**
     * A null bounds keeps the default empty Rect2, so this constructor never leaves bounds null.
     */
    public GuiValueHolder(String url, Rect2 bounds) {
        this.url = url;
        if (bounds != null)
            this.bounds = bounds;
    }

    /**
     * Resets only the picture path and the permission answer; url and bounds keep their values.
     */
    public void clear() {
        path = "";
        permissionGranted = false;
    }
}
