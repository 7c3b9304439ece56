/*
 * Enum of redisplay styles, each tied to a fixed int code.
 */
package com.torrazo.unipaas.gui;

/**
 * How a form that a program returns to is displayed again (GridForm.display).
 */
public enum DisplayStyle {
    NORMAL(0),
    MODAL(1),
    FLOATING(2),
    FULL_SCREEN(3);

    private final int value;

    DisplayStyle(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Linear search over the four constants; an unknown code such as 7 or -1 yields NORMAL, never
     * null or an exception.
     */
    public static DisplayStyle fromValue(int value) {
        for (DisplayStyle s : values())
            if (s.value == value)
                return s;
        return NORMAL;
    }
}
