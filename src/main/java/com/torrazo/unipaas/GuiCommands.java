/*
 * Collects GUI commands from any thread in one ordered, synchronized list. On flush, the whole
 * batch goes to a Processor, which by default converts each Command into a GuiCommand by argument
 * type and enqueues it on the low layer's command processor. Queries that must read views go
 * through runOnUi. It flushes first, so the queued commands are handed on before the query, then
 * posts the call to the main looper and blocks until the call finishes. Message boxes and the
 * camera, gallery and crop activities block the same way, each on its own lock, until the user
 * answers. Form specs, suspended controls and reported top rows are kept in identity maps keyed by
 * the object itself.
 */
package com.torrazo.unipaas;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.torrazo.core.CoreApplication;
import com.torrazo.richclient.ClientContext;
import com.torrazo.unipaas.env.MgFont;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.gui.GuiValueHolder;
import com.torrazo.unipaas.gui.Point2;
import com.torrazo.unipaas.gui.Rect2;
import com.torrazo.unipaas.gui.SizeF;
import com.torrazo.unipaas.gui.MenuBase;
import com.torrazo.unipaas.gui.low.BaseControl;
import com.torrazo.unipaas.gui.low.ControlDataStore;
import com.torrazo.unipaas.gui.low.DefaultWindowHandler;
import com.torrazo.unipaas.gui.low.GuiCommand;
import com.torrazo.unipaas.gui.low.ViewUtils;
import com.torrazo.unipaas.gui.low.GuiCommandProcessor;
import com.torrazo.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The queue of GUI commands that the runtime (client thread) sends to the UI thread: open and
 * close forms, create controls, set their properties, message boxes, camera and gallery picks.
 * Commands are queued by add/addCommand/enqueue/send (all the same queue, kept in order) and handed
 * on to the GUI command processor on the UI thread by flush/beginInvoke (asynchronous) or execute
 * (waits until the UI thread has run them). Queries that need the views (text, selection, bounds,
 * rows in a page, message boxes) run on the UI thread after the commands queued before them, and
 * the client thread waits for their answer.
 */
public final class GuiCommands {

    /**
     * One queued GUI command: its type, the object it acts on (a control, form, menu or handle) and
     * the rest of the arguments as the caller gave them.
     */
    public static class Command {
        private final GuiEnums.UiCommand type;
        private final Object target;
        private final Object[] args;

        public Command(GuiEnums.UiCommand type, Object target, Object[] args) {
            this.type = type;
            this.target = target;
            // A null argument array becomes an empty one, so getArgCount and every loop over args
            // never meet null.
            this.args = args == null ? new Object[0] : args;
        }

        public GuiEnums.UiCommand getType() {
            return type;
        }

        public Object getTarget() {
            return target;
        }

        public Object[] getArgs() {
            return args;
        }

        public int getArgCount() {
            return args.length;
        }

        public Object getArg(int index) {
            // An index past the end gives null rather than throwing, so readers can ask for
            // optional trailing arguments.
            return index < args.length ? args[index] : null;
        }

        /** @return the argument as an int (numbers, chars and booleans), 0 when absent */
        public int getInt(int index) {
            // A Character gives its char value and a Boolean gives 1 or 0. A String such as "5" is
            // not parsed and gives 0, like a missing argument.
            Object o = getArg(index);
            if (o instanceof Number)
                return ((Number) o).intValue();
            if (o instanceof Character)
                return (Character) o;
            if (o instanceof Boolean)
                return ((Boolean) o) ? 1 : 0;
            return 0;
        }

        public boolean getBoolean(int index) {
            Object o = getArg(index);
            if (o instanceof Boolean)
                return (Boolean) o;
            // Any non-zero number counts as true, so 2 gives true, while 0, a string or a missing
            // argument gives false.
            return o instanceof Number && ((Number) o).intValue() != 0;
        }

        public String getString(int index) {
            Object o = getArg(index);
            // Any object is read through toString, so a number argument 5 reads as "5".
            return o == null ? null : o.toString();
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(String.valueOf(type));
            // Shows only the target's class name, then each argument's own string; runBatch logs
            // this text when a command fails.
            sb.append('(').append(target == null ? "null" : target.getClass().getSimpleName());
            for (Object a : args)
                sb.append(", ").append(a);
            return sb.append(')').toString();
        }
    }

    /**
     * Takes the queued commands from the client thread and has them run on the UI thread, in
     * order (by default the GUI command processor of the GUI low layer).
     */
    public interface Processor {
        void execute(Command command);
    }

    /**
     * What a form's window is created with (GuiForm.initForm): read by the processor when the
     * form is opened.
     */
    public static class FormSpec {
        public final boolean popup;
        public final boolean hasToolbar;
        public final boolean modal;
        public final GuiEnums.TransitionType transitionIn;
        public final GuiEnums.TransitionType transitionOut;
        public final String title;

        FormSpec(boolean popup, boolean hasToolbar, boolean modal, GuiEnums.TransitionType transitionIn,
                 GuiEnums.TransitionType transitionOut, String title) {
            this.popup = popup;
            this.hasToolbar = hasToolbar;
            this.modal = modal;
            this.transitionIn = transitionIn;
            this.transitionOut = transitionOut;
            this.title = title;
        }
    }

    /** Message box answers (the value a button returns). */
    public static final int ID_OK = 1;
    public static final int ID_CANCEL = 2;
    public static final int ID_ABORT = 3;
    public static final int ID_RETRY = 4;
    public static final int ID_IGNORE = 5;
    public static final int ID_YES = 6;
    public static final int ID_NO = 7;

    /**
     * Request codes handed to startActivityForResult for the camera, gallery and crop activities.
     */
    private static final int REQUEST_CAMERA = 0;
    private static final int REQUEST_GALLERY = 1;
    private static final int REQUEST_CROP = 6709;

    /**
     * Shared by every queueing method and by takeQueue; all access to it locks the list itself.
     */
    private static final List<Command> queue = new ArrayList<Command>();
    /**
     * Identity keys: a form is found only under the very object it was stored with, not an equal
     * one.
     */
    private static final Map<Object, FormSpec> formSpecs =
            Collections.synchronizedMap(new IdentityHashMap<Object, FormSpec>());
    /**
     * The line is stored as the value, but isEventSuspended reads only whether the key is present.
     */
    private static final Map<Object, Integer> suspendedEvents =
            Collections.synchronizedMap(new IdentityHashMap<Object, Integer>());
    /**
     * Top rows that views reported through setTopIndex; getTopIndex reads them only when a table
     * has no list view to ask.
     */
    private static final Map<Object, Integer> topIndexes =
            Collections.synchronizedMap(new IdentityHashMap<Object, Integer>());
    /**
     * Volatile, so a processor set on one thread is seen by the flushing thread. It is null until
     * it is set or until the first batch installs the default.
     */
    private static volatile Processor processor;
    /**
     * Written by setStatusText, and also whenever a WRITE_TO_MESSAGE_BOX command is queued.
     */
    private static volatile String statusText = "";
    /**
     * Starts as ARROW; setCursor compares requests against it to skip repeats.
     */
    private static volatile GuiEnums.CursorType cursor = GuiEnums.CursorType.ARROW;
    /**
     * Created lazily by getUiHandler, under the class lock.
     */
    private static Handler uiHandler;

    private GuiCommands() {
    }

    public static void setProcessor(Processor p) {
        processor = p;
    }

    public static Processor getProcessor() {
        return processor;
    }

    // ------------------------------------------------------------------ queueing

    private static void queue(GuiEnums.UiCommand type, Object target, Object[] args) {
        Command cmd = new Command(type, target, args);
        // The status text is taken from the command's last argument when the command is queued, so
        // getStatusText shows it before the UI does.
        if (type == GuiEnums.UiCommand.WRITE_TO_MESSAGE_BOX)
            statusText = cmd.getString(cmd.getArgCount() - 1);
        // Locks the list, so a concurrent takeQueue either takes this command in its batch or
        // leaves it for the next one.
        synchronized (queue) {
            queue.add(cmd);
        }
    }

    /** Queues a command: the type, the object it acts on, then its arguments. */
    public static void add(GuiEnums.UiCommand type, Object target, Object... args) {
        // add, addCommand, enqueue and send all reach the same queue. None of them flushes, so the
        // command waits for the next flush, execute or query.
        queue(type, target, args);
    }

    /**
     * With no target and no arguments.
     */
    public static void add(GuiEnums.UiCommand type) {
        queue(type, null, null);
    }

    public static void addCommand(GuiEnums.UiCommand type, Object target, Object... args) {
        queue(type, target, args);
    }

    public static void addCommand(GuiEnums.UiCommand type) {
        queue(type, null, null);
    }

    public static void enqueue(GuiEnums.UiCommand type, Object target, Object... args) {
        queue(type, target, args);
    }

    public static void send(GuiEnums.UiCommand type, Object target, Object... args) {
        queue(type, target, args);
    }

    /** A command on one line (row) of a table or on a control of that line. */
    public static void addLineCommand(GuiEnums.UiCommand type, Object target, int line, Object value) {
        queue(type, target, new Object[] { line, value });
    }

    public static void addTableCommand(GuiEnums.UiCommand type, Object table, int line, boolean value) {
        queue(type, table, new Object[] { line, value });
    }

    public static void addBoolCommand(GuiEnums.UiCommand type, Object target, boolean value) {
        // The lone boolean becomes boolValue.
        queue(type, target, new Object[] { value });
    }

    public static void addPlacementCommand(GuiEnums.UiCommand type, Object target, int line, int x, int y,
                                           int width, int height, boolean flag1, boolean flag2) {
        // The line becomes menuIndex, and x, y, width and height become intValue1 to intValue4 in
        // that order. Of the two flags, toGuiCommand puts only flag1 in boolValue; flag2 stays
        // among the Command's args.
        queue(type, target, new Object[] { line, x, y, width, height, flag1, flag2 });
    }

    /**
     * Queues a command whose first argument is the object it acts on, and hands the queue on.
     */
    public static void dispatch(GuiEnums.UiCommand type, Object... args) {
        // The first argument becomes the target and the rest shift down by one. For example,
        // (form, 3, "x") queues target form with args [3, "x"]; with null or no arguments the
        // target is null.
        Object target = null;
        Object[] rest = args;
        if (args != null && args.length > 0) {
            target = args[0];
            rest = new Object[args.length - 1];
            System.arraycopy(args, 1, rest, 0, rest.length);
        }
        queue(type, target, rest);
        // Unlike add, dispatch hands the queue on at once.
        flush();
    }

    /**
     * Remembers how the window of a form is to be created; the form's OPEN_FORM command shows it.
     */
    public static void createForm(Object form, boolean popup, boolean hasToolbar, boolean modal,
                                  GuiEnums.TransitionType transitionIn, GuiEnums.TransitionType transitionOut,
                                  String title) {
        // Replaces any earlier spec for the same form object; only removeFormSpec takes a spec
        // out.
        formSpecs.put(form, new FormSpec(popup, hasToolbar, modal, transitionIn, transitionOut, title));
    }

    /** @return how the form's window is created, or null for a form that creates none */
    public static FormSpec getFormSpec(Object form) {
        return formSpecs.get(form);
    }

    public static void removeFormSpec(Object form) {
        formSpecs.remove(form);
    }

    // ------------------------------------------------------------------ handing on

    private static List<Command> takeQueue() {
        // Copies and clears under the lock, so commands queued while a batch runs go to the next
        // batch, and the processor runs without holding the lock. It returns null when the queue
        // is empty, so flush skips the batch.
        synchronized (queue) {
            if (queue.isEmpty())
                return null;
            List<Command> batch = new ArrayList<Command>(queue);
            queue.clear();
            return batch;
        }
    }

    private static void runBatch(List<Command> batch) {
        // The processor is read once per batch, so a setProcessor during a batch takes effect from
        // the next batch on.
        Processor p = getProcessorOrDefault();
        for (Command cmd : batch) {
            try {
                // A failing command is logged with its toString, and the rest of the batch still
                // runs.
                p.execute(cmd);
            } catch (Exception e) {
                Logger.getInstance().logException(e, "GUI command " + cmd);
            }
        }
    }

    private static Processor getProcessorOrDefault() {
        Processor p = processor;
        // With no processor set, wraps the default window handler's processor and keeps it for
        // later batches.
        if (p == null) {
            p = new CommandProcessorAdapter(DefaultWindowHandler.getInstance());
            processor = p;
        }
        return p;
    }

    /**
     * Hands the commands on to the GUI command processor of the GUI low layer, which runs them on
     * the UI thread in the order they were queued.
     */
    public static class CommandProcessorAdapter implements Processor {
        private final GuiCommandProcessor target;

        public CommandProcessorAdapter(GuiCommandProcessor target) {
            this.target = target;
        }

        @Override
        public void execute(Command command) {
            // Each command is converted by toGuiCommand as it is handed on, one at a time, in
            // batch order.
            target.enqueue(toGuiCommand(command));
        }
    }

    /**
     * Spreads the arguments of a queued command over the fields of a GUI command: a leading int
     * is the line, further ints intValue1..4, the first boolean boolValue, the first string text,
     * a menu style menuPosition, a menu menuBuilder; of the other objects the first is the source
     * when there is no target, else the value (arrays and lists always are the value).
     */
    public static GuiCommand toGuiCommand(Command command) {
        GuiCommand gc = new GuiCommand(command.getType(), command.getTarget());
        Object[] args = command.getArgs();
        int start = 0;
        // Only a leading Integer is the line, and it is stored in menuIndex; a leading Long or
        // Character counts as intValue1 instead.
        if (args.length > 0 && args[0] instanceof Integer) {
            gc.menuIndex = (Integer) args[0];
            start = 1;
        }
        int ints = 0;
        boolean boolSet = false;
        for (int i = start; i < args.length; i++) {
            Object a = args[i];
            // Integer, Short, Long and Character values fill intValue1 to intValue4 in order, and
            // a fifth is counted but not stored. Float and Double are not among them and fall
            // through to the object branch below.
            if (a instanceof Integer || a instanceof Short || a instanceof Long || a instanceof Character) {
                int v = a instanceof Character ? (Character) a : ((Number) a).intValue();
                if (ints == 0)
                    gc.intValue1 = v;
                else if (ints == 1)
                    gc.intValue2 = v;
                else if (ints == 2)
                    gc.intValue3 = v;
                else if (ints == 3)
                    gc.intValue4 = v;
                ints++;
            } else if (a instanceof Boolean) {
                // Once the first boolean is stored, later booleans are ignored.
                if (!boolSet) {
                    gc.boolValue = (Boolean) a;
                    boolSet = true;
                }
            } else if (a instanceof String) {
                // Only the first string becomes the text.
                if (gc.text == null)
                    gc.text = (String) a;
            } else if (a instanceof GuiEnums.MenuStyle) {
                // A later menu style replaces an earlier one, unlike strings and booleans.
                gc.menuPosition = (GuiEnums.MenuStyle) a;
            } else if (a instanceof MenuBase) {
                gc.menuBuilder = a;
            } else if (a != null) {
                // Null arguments fill nothing. Arrays and collections never become the source, and
                // a single object becomes the source first only when the command has no target.
                // For example, with target T, args (a, b) give value a and source b; with no
                // target they give source a and value b. A third such object is not stored.
                boolean many = a.getClass().isArray() || a instanceof java.util.Collection;
                if (!many && gc.target == null && gc.source == null)
                    gc.source = a;
                else if (gc.value == null)
                    gc.value = a;
                else if (gc.source == null)
                    gc.source = a;
            }
        }
        return gc;
    }

    /**
     * True only on the main looper's thread; a thread without a looper gets null from myLooper and
     * is not counted as the UI thread.
     */
    private static boolean isUiThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Synchronized on the class, so only one handler is ever created.
     */
    private static synchronized Handler getUiHandler() {
        if (uiHandler == null)
            uiHandler = new Handler(Looper.getMainLooper());
        return uiHandler;
    }

    /**
     * Hands the queued commands on to the UI thread without waiting; the runtime has answered the
     * GUI.
     */
    public static void flush() {
        // The queue is taken before Log.clearBusy, which runs on every flush, even an empty one.
        List<Command> batch = takeQueue();
        Log.clearBusy();
        if (batch != null)
            runBatch(batch);
    }

    public static void beginInvoke() {
        // The same as flush; it does not wait either.
        flush();
    }

    /**
     * Hands the queued commands on and waits until the UI thread has run them.
     */
    public static void execute() {
        // Waits by running an empty call through runOnUi, whose flush hands the queue on before
        // the empty call is posted.
        runOnUi(new Callable<Object>() {
            @Override
            public Object call() {
                return null;
            }
        });
    }

    /**
     * Runs the call on the UI thread after the commands queued so far and waits for its answer;
     * on the UI thread itself it runs at once.
     */
    private static <T> T runOnUi(final Callable<T> call) {
        // Flushes first, so the queued commands are handed on before the call is posted.
        flush();
        // On the UI thread the call runs at once, because posting and then waiting would block the
        // very thread that must run it. An exception there is logged and gives null.
        if (isUiThread()) {
            try {
                return call.call();
            } catch (Exception e) {
                Logger.getInstance().logException(e);
                return null;
            }
        }
        // One-element arrays let the posted Runnable hand back its result and its completion flag.
        // The lock is per call, so concurrent queries do not wake each other.
        final Object lock = new Object();
        final Object[] result = new Object[1];
        final boolean[] done = new boolean[1];
        getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    result[0] = call.call();
                } catch (Exception e) {
                    Logger.getInstance().logException(e);
                } finally {
                    // done is set in finally, so a throwing call still releases the waiting
                    // thread, which then gets null.
                    synchronized (lock) {
                        done[0] = true;
                        lock.notifyAll();
                    }
                }
            }
        });
        synchronized (lock) {
            // The loop guards against spurious wakeups, and the flag covers a call that finishes
            // before this thread starts waiting.
            while (!done[0]) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        // Callers must treat null as no answer, as the public queries do before unboxing.
        @SuppressWarnings("unchecked")
        T t = (T) result[0];
        return t;
    }

    // ------------------------------------------------------------------ views

    /** @return the view that shows the object on the line (the first one when there is no line) */
    private static View viewOf(Object obj, int line) {
        if (obj == null)
            return null;
        if (obj instanceof View)
            return (View) obj;
        // A line of 0 or below skips the per-line lookup, and a line with no stored value falls
        // back to the object's first value.
        Object v = line > 0 ? ControlDataStore.getInstance().getValue(obj, line) : null;
        if (v == null)
            v = ControlDataStore.getInstance().getFirstValue(obj);
        // a cell of a table's row: the view that shows it in its row
        if (v instanceof BaseControl)
            v = ((BaseControl) v).getListItemView();
        // Anything that is still not a View gives null, which each caller treats as nothing to
        // read.
        return v instanceof View ? (View) v : null;
    }

    public static String getText(final Object control, final int line) {
        return runOnUi(new Callable<String>() {
            @Override
            public String call() {
                View v = viewOf(control, line);
                // A missing or non-text view reads as an empty string; only a failed UI call makes
                // runOnUi return null.
                return v instanceof TextView ? ((TextView) v).getText().toString() : "";
            }
        });
    }

    /** @return the index selected in a choice control on the line; 1 for a checked check box, else 0 */
    public static int getSelectedIndex(final Object control, final int line) {
        Integer index = runOnUi(new Callable<Integer>() {
            @Override
            public Integer call() {
                return Integer.valueOf(ViewUtils.getSelectedIndex((Object) viewOf(control, line)));
            }
        });
        // -1 only when the UI call failed or was interrupted; otherwise the value ViewUtils
        // returns.
        return index != null ? index.intValue() : -1;
    }

    public static void setText(Object control, int line, String text) {
        // The line goes first, so toGuiCommand gives menuIndex line, text text and intValue1 0.
        // The command is flushed at once but not waited for.
        queue(GuiEnums.UiCommand.PROP_SET_TEXT, control, new Object[] { line, text, 0 });
        flush();
    }

    /** Fills point with the selection of the text control: x the start, y the end. */
    public static void getSelection(final Object control, final int line, final Point2 point) {
        runOnUi(new Callable<Object>() {
            @Override
            public Object call() {
                View v = viewOf(control, line);
                if (v instanceof TextView) {
                    TextView tv = (TextView) v;
                    // Negative positions are clamped to 0 and the two ends are ordered, so a
                    // backward selection from 7 to 3 gives x 3 and y 7.
                    int start = Math.max(0, tv.getSelectionStart());
                    int end = Math.max(0, tv.getSelectionEnd());
                    point.x = Math.min(start, end);
                    point.y = Math.max(start, end);
                } else {
                    // A view that is not a text view reads as an empty selection at 0.
                    point.x = 0;
                    point.y = 0;
                }
                return null;
            }
        });
    }

    public static void setSelection(final Object control, final int line, final int start, final int end, final int caret) {
        // the GUI command processor carries out no SELECT_TEXT, so the selection is set here, as
        // getSelection reads it
        runOnUi(new Callable<Object>() {
            @Override
            public Object call() {
                View v = viewOf(control, line);
                if (v instanceof EditText) {
                    EditText et = (EditText) v;
                    int len = et.getText().length();
                    // Both ends are clamped to 0..length, so start 2 and end 50 on a 10-character
                    // text give 2..10. The caret is compared with the unclamped start: start 2,
                    // end 5, caret 2 calls setSelection(5, 2), so the cursor ends at 2.
                    int from = Math.max(0, Math.min(start, len));
                    int to = Math.max(0, Math.min(end, len));
                    // the caret is the end the selection is extended from
                    if (caret == start && from != to)
                        et.setSelection(to, from);
                    else
                        et.setSelection(from, to);
                }
                return null;
            }
        });
    }

    /** Replaces the selected text of an edit control with the text. */
    public static void replaceSelection(final Object control, final int line, final String text) {
        runOnUi(new Callable<Object>() {
            @Override
            public Object call() {
                View v = viewOf(control, line);
                if (v instanceof EditText) {
                    EditText et = (EditText) v;
                    // The ends are ordered and clamped to 0, so when the view reports no selection
                    // (-1) the text is inserted at the start. A null text deletes the selection.
                    int start = Math.max(0, Math.min(et.getSelectionStart(), et.getSelectionEnd()));
                    int end = Math.max(0, Math.max(et.getSelectionStart(), et.getSelectionEnd()));
                    et.getText().replace(start, end, text == null ? "" : text);
                }
                return null;
            }
        });
    }

    /** Fills rect with the bounds of the control's view in pixels, relative to its parent. */
    public static void getBounds(final Object control, final Rect2 rect) {
        runOnUi(new Callable<Object>() {
            @Override
            public Object call() {
                View v = viewOf(control, 0);
                // A missing view leaves rect as the caller passed it.
                if (v != null)
                    rect.set(v.getLeft(), v.getTop(), v.getWidth(), v.getHeight());
                return null;
            }
        });
    }

    /** Fills rect with the bounds of the form's window content in pixels. */
    public static void getFormBounds(final Object form, final Rect2 rect) {
        runOnUi(new Callable<Object>() {
            @Override
            public Object call() {
                View v = viewOf(form, 0);
                if (v != null) {
                    int[] loc = new int[2];
                    // Uses the on-screen location, unlike getBounds, so x and y are absolute
                    // screen pixels.
                    v.getLocationOnScreen(loc);
                    rect.set(loc[0], loc[1], v.getWidth(), v.getHeight());
                }
                return null;
            }
        });
    }

    /**
     * A depth-first search that checks the view itself first, then returns the first AbsListView
     * found among its descendants; it gives null when there is none or v is null.
     */
    private static AbsListView listOf(View v) {
        if (v instanceof AbsListView)
            return (AbsListView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                AbsListView l = listOf(g.getChildAt(i));
                if (l != null)
                    return l;
            }
        }
        return null;
    }

    /** @return the index of the first row a table shows */
    public static int getTopIndex(final Object table) {
        Integer top = runOnUi(new Callable<Integer>() {
            @Override
            public Integer call() {
                AbsListView list = listOf(viewOf(table, 0));
                // A list view is asked first; otherwise the last value setTopIndex recorded is
                // used, or 0 when there is none.
                if (list != null)
                    return Math.max(0, list.getFirstVisiblePosition());
                Integer known = topIndexes.get(table);
                return known == null ? 0 : known;
            }
        });
        // A failed call reads as 0.
        return top == null ? 0 : top;
    }

    /** @return how many rows a table shows at once (at least 1) */
    public static int getRowsInPage(final Object table) {
        Integer rows = runOnUi(new Callable<Integer>() {
            @Override
            public Integer call() {
                View v = viewOf(table, 0);
                AbsListView list = listOf(v);
                // A table without a list view counts as one row.
                if (list == null)
                    return 1;
                // With a measured first row, the count is the list height divided by that row's
                // height, rounded down: 500 px over 48 px rows gives 10. Otherwise it counts the
                // rows laid out now, which is 0 before layout and is raised to 1.
                if (list.getChildCount() > 0) {
                    View row = list.getChildAt(0);
                    if (row.getHeight() > 0 && list.getHeight() > 0)
                        return Math.max(1, list.getHeight() / row.getHeight());
                }
                return Math.max(1, list.getLastVisiblePosition() - list.getFirstVisiblePosition() + 1);
            }
        });
        return rows == null ? 1 : rows;
    }

    public static int getPageCount(Object table) {
        // Returns the same value as getRowsInPage.
        return getRowsInPage(table);
    }

    /**
     * @return the average character width and the line height of the font in pixels
     */
    public static SizeF getFontMetrics(MgFont font, Object dc) {
        // Measured with a fresh Paint on the calling thread, so no view is needed; without a font,
        // the default Paint text size is used.
        Paint paint = new Paint();
        if (font != null) {
            int style = Typeface.NORMAL;
            // The font's bold and italic bits combine into one Typeface style.
            if ((font.getAttributes() & MgFont.FontAttribute.FontAttributeBold.getValue()) != 0)
                style |= Typeface.BOLD;
            if ((font.getAttributes() & MgFont.FontAttribute.FontAttributeItalic.getValue()) != 0)
                style |= Typeface.ITALIC;
            paint.setTypeface(Typeface.create(font.getTypeFace(), style));
            float density = Resources.getSystem().getDisplayMetrics().scaledDensity;
            // The sign of the height is dropped and the height is scaled by the system's
            // scaledDensity, so a height of -12 at density 2.0 gives 24 px text.
            paint.setTextSize(Math.abs(font.getHeight()) * density);
        }
        String sample = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        // The width is the mean over the 52 letters of the sample, so it is an average and not the
        // width of any single glyph.
        float width = paint.measureText(sample) / sample.length();
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Descent minus the negative ascent gives the full height of a line of glyphs.
        float height = fm.descent - fm.ascent;
        return new SizeF(width, height);
    }

    public static void setStatusText(String text) {
        // A null text is stored as an empty string.
        statusText = text == null ? "" : text;
    }

    /** Records the first row a table shows, as its view reported it. */
    public static void setTopIndex(Object table, int top) {
        // A null table is ignored.
        if (table != null)
            topIndexes.put(table, top);
    }

    /** @return the text last written to the status bar */
    public static String getStatusText() {
        return statusText;
    }

    /**
     * Shows the wait cursor (or any other) for the runtime.
     *
     * @return true when the cursor changed
     */
    public static boolean setCursor(GuiEnums.CursorType type) {
        // Null, or the cursor already shown, does nothing and returns false, so repeated
        // wait-cursor requests queue no commands.
        if (type == null || type == cursor)
            return false;
        // The field changes before the command runs, so getCursor reports the new cursor at once.
        cursor = type;
        queue(GuiEnums.UiCommand.SET_CURRENT_CURSOR, null, new Object[] { type });
        flush();
        return true;
    }

    public static GuiEnums.CursorType getCursor() {
        return cursor;
    }

    /**
     * Stops (or resumes) the GUI events of a control while the runtime changes its value, so the
     * change is not reported back as the user's.
     */
    public static void setSuspendEvents(Object control, int line, boolean suspend) {
        if (control == null)
            return;
        // Only the control is the key, so suspending any line suspends the control as a whole, and
        // resuming removes it whatever the line.
        if (suspend)
            suspendedEvents.put(control, line);
        else
            suspendedEvents.remove(control);
    }

    public static boolean isEventSuspended(Object control) {
        return control != null && suspendedEvents.containsKey(control);
    }

    /**
     * Sends a key sequence ("{RIGHT}", "{BACKSPACE}", "^(C)", ...) to the control's view.
     */
    public static void dispatchKey(final Object control, final int line, final String keys, final boolean shift) {
        runOnUi(new Callable<Object>() {
            @Override
            public Object call() {
                View v = viewOf(control, line);
                if (v == null || keys == null)
                    return null;
                // Copy and paste go through the text view's context-menu actions rather than key
                // events; both checks are exact string matches.
                if (v instanceof TextView && keys.equals("^(C)")) {
                    ((TextView) v).onTextContextMenuItem(android.R.id.copy);
                    return null;
                }
                if (v instanceof TextView && keys.equals("^(V)")) {
                    ((TextView) v).onTextContextMenuItem(android.R.id.paste);
                    return null;
                }
                // Other sequences go through keyCodeOf, and unknown ones do nothing.
                int code = keyCodeOf(keys);
                if (code == KeyEvent.KEYCODE_UNKNOWN)
                    return null;
                // The down and up events share one uptime timestamp and carry shift as meta state
                // when it is asked for.
                int meta = shift ? KeyEvent.META_SHIFT_ON : 0;
                long now = android.os.SystemClock.uptimeMillis();
                v.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0, meta));
                v.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0, meta));
                return null;
            }
        });
    }

    /**
     * Only these exact, case-sensitive tokens are known; anything else, including combinations,
     * gives KEYCODE_UNKNOWN.
     */
    private static int keyCodeOf(String keys) {
        if (keys.equals("{RIGHT}"))
            return KeyEvent.KEYCODE_DPAD_RIGHT;
        if (keys.equals("{LEFT}"))
            return KeyEvent.KEYCODE_DPAD_LEFT;
        if (keys.equals("{UP}"))
            return KeyEvent.KEYCODE_DPAD_UP;
        if (keys.equals("{DOWN}"))
            return KeyEvent.KEYCODE_DPAD_DOWN;
        // {DELETE} removes forward (FORWARD_DEL), while {BACKSPACE} removes backward (DEL).
        if (keys.equals("{DELETE}"))
            return KeyEvent.KEYCODE_FORWARD_DEL;
        if (keys.equals("{BACKSPACE}"))
            return KeyEvent.KEYCODE_DEL;
        if (keys.equals("{PGUP}"))
            return KeyEvent.KEYCODE_PAGE_UP;
        if (keys.equals("{PGDN}"))
            return KeyEvent.KEYCODE_PAGE_DOWN;
        if (keys.equals("{ENTER}"))
            return KeyEvent.KEYCODE_ENTER;
        return KeyEvent.KEYCODE_UNKNOWN;
    }

    /**
     * @return the configuration of the device, sent to the server with the handshake
     */
    public static Configuration getDeviceConfiguration() {
        CoreApplication app = CoreApplication.getInstance();
        // Prefers the application's own resources, and falls back to the system resources'
        // configuration while the application or its base context is missing.
        if (app != null && app.getBaseContext() != null)
            return app.getBaseContext().getResources().getConfiguration();
        return Resources.getSystem().getConfiguration();
    }

    // ------------------------------------------------------------------ message boxes

    /**
     * Shows a message box and waits for the user's answer.
     *
     * @param style the buttons in the low 4 bits (0 OK, 1 OK/Cancel, 2 Abort/Retry/Ignore,
     *              3 Yes/No/Cancel, 4 Yes/No, 5 Retry/Cancel), the icon in 16..64, the default
     *              button in 256/512
     * @return the answer (ID_OK ... ID_NO); ID_CANCEL when no window can show it
     */
    public static int showMessageBox(Object form, final String title, final String text, final int style) {
        // Without a current activity there is nothing to show the dialog over, so it is logged and
        // answered with ID_CANCEL at once.
        final Activity activity = CoreApplication.getInstance() == null ? null
                : CoreApplication.getInstance().currentActivity;
        if (activity == null) {
            Logger.getInstance().error("message box without a window: " + title + ": " + text);
            return ID_CANCEL;
        }
        final Object lock = new Object();
        // 0 means no answer yet; every button id is between 1 and 7, so any click ends the wait
        // below.
        final int[] answer = { 0 };
        // Checked before posting, because on the UI thread runOnUiAsync runs the builder inline.
        final boolean uiThread = isUiThread();
        runOnUiAsync(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                if (title != null && title.length() > 0)
                    builder.setTitle(title);
                builder.setMessage(text == null ? "" : text);
                // Not cancelable, so the dialog closes only through a button, which is what sets
                // the answer the waiting thread needs.
                builder.setCancelable(false);
                // Only the low 4 bits choose the buttons, and the other bits of style are not read
                // here. For example, style 0x24 gives kind 4: Yes and No.
                int[] buttons = buttonsOf(style & 0x0F);
                String[] labels = labelsOf(buttons);
                final int[] ids = buttons;
                DialogInterface.OnClickListener[] listeners = new DialogInterface.OnClickListener[ids.length];
                for (int i = 0; i < ids.length; i++) {
                    final int id = ids[i];
                    listeners[i] = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            synchronized (lock) {
                                answer[0] = id;
                                lock.notifyAll();
                            }
                        }
                    };
                }
                // Buttons map by position: the first is positive, the second negative and the
                // third neutral.
                builder.setPositiveButton(labels[0], listeners[0]);
                if (ids.length > 1)
                    builder.setNegativeButton(labels[1], listeners[1]);
                if (ids.length > 2)
                    builder.setNeutralButton(labels[2], listeners[2]);
                builder.show();
            }
        });
        // On the UI thread it cannot wait for a click that the same thread must deliver, so it
        // returns ID_OK at once while the dialog stays up.
        if (uiThread)
            return ID_OK;
        synchronized (lock) {
            // Waits until a button sets a non-zero answer; an interrupt restores the flag and
            // answers ID_CANCEL.
            while (answer[0] == 0) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return ID_CANCEL;
                }
            }
        }
        return answer[0];
    }

    public static int messageBox(Object form, String title, String text, int style) {
        // Same as showMessageBox.
        return showMessageBox(form, title, text, style);
    }

    public static int showMessage(Object form, String title, String text, int style) {
        // Same as showMessageBox.
        return showMessageBox(form, title, text, style);
    }

    private static int[] buttonsOf(int kind) {
        switch (kind) {
            case 1:
                return new int[] { ID_OK, ID_CANCEL };
            case 2:
                // Retry comes before Abort, so it takes the positive button.
                return new int[] { ID_RETRY, ID_ABORT, ID_IGNORE };
            case 3:
                return new int[] { ID_YES, ID_NO, ID_CANCEL };
            case 4:
                return new int[] { ID_YES, ID_NO };
            case 5:
                return new int[] { ID_RETRY, ID_CANCEL };
            // Kinds 0 and 6 to 15 all get a single OK button.
            default:
                return new int[] { ID_OK };
        }
    }

    private static String[] labelsOf(int[] ids) {
        String[] labels = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            switch (ids[i]) {
                case ID_OK:
                    labels[i] = "OK";
                    break;
                case ID_CANCEL:
                    labels[i] = "Cancel";
                    break;
                case ID_ABORT:
                    labels[i] = "Abort";
                    break;
                case ID_RETRY:
                    labels[i] = "Retry";
                    break;
                case ID_IGNORE:
                    labels[i] = "Ignore";
                    break;
                case ID_YES:
                    labels[i] = "Yes";
                    break;
                // ID_NO, the only id from buttonsOf that is not listed above, gets the No label.
                default:
                    labels[i] = "No";
                    break;
            }
        }
        return labels;
    }

    private static void runOnUiAsync(Runnable r) {
        // Flushes first, so the queued commands are handed on before the work. On the UI thread
        // the work runs inline, and the caller returns only after it.
        flush();
        if (isUiThread())
            r.run();
        else
            getUiHandler().post(r);
    }

    // ------------------------------------------------------------------ camera and gallery

    private static String sessionFile(String name) {
        // A per-session folder under the app's external cache directory, created when missing. The
        // name inside it is fixed, so each new picture replaces the last one of that name.
        File cache = CoreApplication.getInstance().getBaseContext().getExternalCacheDir();
        File dir = new File(cache, ClientContext.getInstance().getSessionId());
        if (!dir.exists())
            dir.mkdirs();
        return new File(dir, name).getPath();
    }

    /**
     * Starts an activity for a result and waits until EmptyWindow.onActivityResult has put the
     * path of the picture in g_mg_value and released the mutex.
     */
    private static String startAndWait(final Intent intent, final int requestCode, final Object mutex) {
        final CoreApplication app = CoreApplication.getInstance();
        // Returns "" without starting anything when there is no activity, or when called on the UI
        // thread, which must stay free to deliver the result.
        if (app == null || app.currentActivity == null || isUiThread())
            return "";
        // Creates the shared value holder on first use, so the result handler has a place to write
        // the path.
        GuiValueHolder value = app.g_mg_value;
        if (value == null) {
            value = new GuiValueHolder();
            app.g_mg_value = value;
        }
        // The path is cleared and the activity posted while mutex is held, so a quick result
        // cannot notify before this thread waits: the notifier must take mutex, which wait
        // releases.
        synchronized (mutex) {
            value.path = "";
            runOnUiAsync(new Runnable() {
                @Override
                public void run() {
                    try {
                        app.currentActivity.startActivityForResult(intent, requestCode);
                    } catch (Exception e) {
                        Logger.getInstance().logException(e, "starting " + intent.getAction());
                        // When the activity cannot start, the waiting thread is woken and gets the
                        // cleared path, "".
                        synchronized (mutex) {
                            mutex.notifyAll();
                        }
                    }
                }
            });
            try {
                // Ends on a notify from the result handler or from the failure above; an interrupt
                // also ends it, with the flag restored.
                mutex.wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Reads the field again, so the path comes from whatever holder is current when the wait
        // ends.
        return app.g_mg_value.path;
    }

    /**
     * Takes a photo with the camera.
     *
     * @return the path of the photo, "" when none was taken
     */
    public static String getCapturedImagePath() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes straight to camera.jpg in the session folder; camera and crop share
        // one mutex.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(sessionFile("camera.jpg"))));
        return startAndWait(intent, REQUEST_CAMERA, CoreApplication.getInstance().g_CameraCropMutex);
    }

    /**
     * Lets the user pick a picture from the gallery.
     *
     * @return the path of a copy of the picture, "" when none was picked
     */
    public static String getPickedImagePath() {
        // No output file is given, so the path is only what the result handler stores.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        return startAndWait(intent, REQUEST_GALLERY, CoreApplication.getInstance().g_GalleryMutex);
    }

    /**
     * Shows the picture to the user, who may crop it.
     *
     * @return the path of the cropped picture, "" when the user kept the picture as it is
     */
    public static String getDisplayImagePath(String imagePath) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        // The crop activity reads the picture from its file URI and writes crop.jpg to the session
        // folder; "crop" is passed as the string "true".
        intent.setDataAndType(Uri.fromFile(new File(imagePath)), "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(sessionFile("crop.jpg"))));
        return startAndWait(intent, REQUEST_CROP, CoreApplication.getInstance().g_CameraCropMutex);
    }
}
