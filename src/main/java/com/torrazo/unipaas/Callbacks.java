/*
 * Keeps static hooks assigned from outside: empty listener and handler interfaces, and a clock
 * that getTime reads, falling back to the system time.
 */
package com.torrazo.unipaas;

/**
 * Hooks the events manager registers for the GUI layer: a listener and a handler of its own, and
 * the clock the GUI reads event times from.
 */
public final class Callbacks {
    public interface Listener {
    }

    public interface Handler {
    }

    public interface TimeProvider {
        long getTime();
    }

    public static Listener listener;
    public static Handler handler;
    public static TimeProvider timeProvider;

    private Callbacks() {
    }

    /**
     * @return the events manager's time, or the system time while none is registered
     */
    public static long getTime() {
        // The field is read once, so a clock cleared between the check and the call cannot be
        // called as null.
        TimeProvider p = timeProvider;
        return p != null ? p.getTime() : System.currentTimeMillis();
    }
}
