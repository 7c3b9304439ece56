/*
 * Builds one readable log line for a GUI command and hands it back through the Ref argument rather
 * than as a return value.
 */
package com.torrazo.unipaas.util;

import com.prirara.java.elemnts.Ref;

/**
 * Writes GUI commands to the logs in a readable form.
 */
public final class GuiLog {
    private GuiLog() {
    }

    /**
     * Describes a GUI command (object, command, arguments) in one line.
     *
     * @param head receives the line; null when there is no command
     */
    public static void writeCommandHead(Object guiObject, Object guiCommand, Object guiArgs, Ref<String> head) {
        if (guiCommand == null) {
            // A null command sets the holder to null so the caller can tell no line was made; head
            // itself must not be null.
            head.value = null;
            return;
        }
        StringBuilder sb = new StringBuilder("GUI command ");
        sb.append(guiCommand);
        sb.append(" on ");
        sb.append(guiObject == null ? "(none)" : guiObject.getClass().getSimpleName());
        // An Object[] argument is spread item by item, so {1, "a"} gives ' args: 1 a'; any other
        // non-null value is appended whole.
        if (guiArgs instanceof Object[]) {
            sb.append(" args:");
            for (Object a : (Object[]) guiArgs)
                sb.append(' ').append(a);
        } else if (guiArgs != null) {
            sb.append(" args: ").append(guiArgs);
        }
        head.value = sb.toString();
    }
}
