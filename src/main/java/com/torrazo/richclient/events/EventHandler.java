package com.torrazo.richclient.events;

import android.util.SparseArray;

import com.prirara.java.elemnts.TextUtils;
import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.argument.Argument;
import com.torrazo.richclient.argument.ArgumentList;
import com.torrazo.richclient.argument.Operation;
import com.torrazo.richclient.argument.OperationChain;
import com.torrazo.richclient.cache2.DataView;
import com.torrazo.richclient.cache2.Field;
import com.torrazo.richclient.control.FormControl;
import com.torrazo.richclient.control.GridForm;
import com.torrazo.richclient.errors.ClientException;
import com.torrazo.richclient.session.RowAbortException;
import com.torrazo.richclient.expression.ConditionFlag;
import com.torrazo.richclient.monitor.FlowMonitorQueue;
import com.torrazo.richclient.runtime.MGData;
import com.torrazo.richclient.runtime.MGDataManager;
import com.torrazo.richclient.runtime.RowNavigation;
import com.torrazo.richclient.runtime.Task;
import com.torrazo.unipaas.ClientManager;
import com.torrazo.unipaas.management.expression.ExpressionEvaluator.ExpValue;
import com.torrazo.util.DataTypes;
import com.torrazo.util.Logger;
import com.torrazo.xml.XmlTokenizer;

import java.util.ArrayList;

/**
 * Encapsulates a client event handler.
 */
public class EventHandler {
  
    // Types of handler scopes
    private enum Scope {
        TASK ('T'), GLOBAL ('G');

        private int code;
        
        /**
         * The map has no initializer on purpose: enum constants are built before other static
         * initializers run, so an initializer here would replace the map after the constructors
         * had filled it. It is created lazily on first use instead.
         */
        private static SparseArray<Scope> scopeByCode; 
        
        private static SparseArray<Scope> getScopeMap() {
            if (scopeByCode == null) {
                synchronized (Scope.class) {
                    if (scopeByCode == null) {
                        scopeByCode = new SparseArray<EventHandler.Scope>();
                    }
                }
            }
            return scopeByCode;
        }

        private Scope(int code) {
            this.code = code;
            // Each constant registers itself by its character code, so fromCode('T') returns TASK
            // and fromCode('G') returns GLOBAL.
            getScopeMap().put(code, this);
        }
        
        /**
         * Returns null for any code other than 'T' or 'G'.
         */
        public static Scope fromCode(int code) {
            return getScopeMap().get(code);
        }
    }
    
    /**
     * What the runtime forces before the handler runs: nothing, leaving the control, leaving the
     * editing of the control, or leaving the record (its pre-record-update).
     */
    public enum ForceExit {
        NONE('N'), CONTROL('C'), EDITING('E'), PRE_RECORD_UPDATE('R'), IGNORE('I');

        private final char code;

        ForceExit(char code) {
            this.code = code;
        }

        public char getCode() {
            return code;
        }

        /**
         * Returns NONE for a code that is not known.
         */
        public static ForceExit fromChar(char code) {
            for (ForceExit value : values()) {
                if (value.code == Character.toUpperCase(code)) {
                    return value;
                }
            }
            return NONE;
        }
    }

    // The actual event, including source object or variable
    private Event                             event;

    // Name and reference of the object on which the eventing object sits
    private String                            objectName;
    private FormControl                       handlerObject;

    // Pointers to the variable if an event on the masking control is handled
    private Field                             variable;

    // GUI ID of the event handler
    private int                               handlerId;

    // Whether the handler will be found on the client or not
    private boolean                           handledByClient;

    // Level attribute of the handler
    private char                              level;

    // Handlers can be global, that is, for the entire application, or for the
    // task only; the scope indicates which it is
    private Scope                             scope = Scope.values()[0];

    // Condition encapsulation for use in enabling/disabling the handler
    private final ConditionFlag               enabledCondition     = new ConditionFlag(true);

    // Condition encapsulation for deciding whether the event should continue to
    // propagate
    private final ConditionFlag               propagateCondition   = new ConditionFlag(true);

    // This is for handlers for fields in view: the first 'count' fields of the
    // DV starting at 'start' are the ones
    // corresponding to the variables passed to the handler for this event
    private int                               dvStart, dvCount;

    // Whether the data view reported changed fields in the handler's range;
    // when set, only modified fields take part in passing parameters
    private boolean                           allInRange   ;

    // Which handler variables took an argument slot in the last assignValues call
    private boolean[]                         assignedVars;

    // Code chain
    private OperationChain                    chain                = new OperationChain();

    // Whether the handler also handles events that have no control
    private boolean                           handlerOnForm;

    // Task to run against
    private Task                              task                 ;
    
    // MGData index of the task, -1 until a task is attached
    private int                               initialIndex         = -1;

    /**
     * Attaches the handler to the given task and parses its definition.
     * 
     * @param newTask
     */
    public final void attachTask(Task newTask) {

        XmlTokenizer tokenizer = ClientContext.getInstance().getParser();
        boolean parsing = true;

        // Initialize object references, and others with minor side effects
        if (task == null) {
            task = newTask;
            initialIndex = task.getMgdIndex();
            task.getMGData().prepareHandlers();
        }

        // Each call consumes one tag. Parsing stops at "/handler", at the end of input (null tag),
        // or at any tag processTag does not accept.
        while (parsing == true)
            parsing = processTag(tokenizer, tokenizer.getTagName());

        // This must run after parsing, because dvStart and dvCount are only known once the "dvpos"
        // attribute has been read.
        allInRange = ((DataView) task.getDataView()).hasChangedFields(dvStart, dvCount);
    }

    // Returns whether to continue parsing
    private boolean processTag(XmlTokenizer tokenizer, String tag) {

        if (tag == null) return false;

        // Handler info
        if (tag.equals("handler")) {
            fillData(tokenizer, task);
        }
        // Assignments
        else if (tag.equals("oper")) {
            chain.parse(task, this);
        }
        // Event data, only one per handler
        else if (tag.equals("event") && event == null) {
            event = new Event();
            try {
				event.parse(tokenizer, task);
			} catch (Exception e) {
				e.printStackTrace();
			}
            // Handlers for 'T' events, whether direct or through a user event of that type, are
            // also registered with the MGData.
            if (event.getType() == 'T' || (event.getType() == 'U' && event.getUserEventType() == 'T')) 
                task.getMGData().addHandler(this);
            // Internal code 34 causes an immediate refresh at parse time. The most specific target
            // is chosen first: the variable, then the object, then the whole task.
            if (((event.getType() == 'I') && (event.getInternalCode() == 34))
                    || ((event.getType() == 'U') && (event.getUserEvent() != null) && (event.getUserEventType() == 'I') && (event.getUserEvent().getInternalCode() == 34))) {
                // Refresh the display of the variable, the object or the task
                if (!task.isRefreshSuppressed()) {
                    if (variable != null) {
                        variable.updateDisplay();
                    }
                    else if (handlerObject != null) {
                        handlerObject.refreshDisplay(true);
                    }
                    else {
                        task.refreshDisplay();
                    }
                }
            }
        }
        // No more interesting information
        else if (tag.equals("/handler")) {
            tokenizer.skipTag();
            return false;
        }
        else {
            Logger.getInstance().writeError("there is no such tag in EventHandler.initInnerObjects() " + tag);
            return false;
        }

        return true;
    }

    // ***********************************************************************************
    // * Process attributes of the handler tag, starting at offset
    // ***********************************************************************************
    private void fillData(XmlTokenizer tokenizer, Task task) {
        // The attributes run from the current position up to the first '>'. Afterwards the
        // position is set just past that '>', so the next tag is read from there.
        int ind = tokenizer.getXml().indexOf(">", tokenizer.getPosition()) ;
        
        if (ind != -1 && ind < tokenizer.getXml().length()) {
            String value = tokenizer.readChars(ind);
            // Moves the tokenizer past the tag name, so it is not part of the attribute text.
            tokenizer.advance(value.indexOf("handler") + "handler".length()) ;
            
            try {
                // The quote-split tokens are expected to alternate between attribute name and
                // attribute value.
                ArrayList<String> tokens = XmlTokenizer.getTokens(tokenizer.readChars(ind), "\"");
                applyAttributes(tokens, task);
            
                tokenizer.setPosition(ind + 1);
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Logger.getInstance().writeError("in Handler.FillData() out of string bounds");
    }
    
    // ***********************************************************************************
    // * Assign the tokenized attributes to the appropriate fields
    // ***********************************************************************************
    private void applyAttributes(ArrayList<String> tokens, Task task) {
        String value; 
        String tag;

        // Tokens are read in name/value pairs, two at a time.
        for (int i = 0; i < tokens.size(); i += 2) {
            tag = tokens.get(i);
            value = tokens.get(i + 1);
            if (tag.equals("handledby"))
                handledByClient = value.toUpperCase().equals(new String("C").toUpperCase());
            else if (tag.equals("id")) 
                handlerId = XmlTokenizer.parseIntValue(value);
            else if (tag.equals("level")) 
                level = value.charAt(0);
            else if (tag.equals("object")) {
                // The object name is unescaped twice and upper-cased, and resolveObject uses this
                // form for the lookup.
                objectName = XmlTokenizer.unescape(XmlTokenizer.unescape(value)).toUpperCase();
                resolveObject(task);
            }
            else if (tag.equals("variable")) {
                // Indicates the masking variable
                variable = (Field) this.task.getDataView().getField(XmlTokenizer.parseIntValue(value));
                variable.setAsHandlerVariable();
            }
            else if (tag.equals("scope")) {
                // An unknown scope character leaves scope null, and then neither the TASK nor the
                // GLOBAL checks below match.
                scope = Scope.fromCode(value.charAt(0));
            }
            else if (tag.equals("propagate")) {
                propagateCondition.parse(task, value);
            }
            else if (tag.equals("enabled")) {
                enabledCondition.parse(task, value);
            }
            else if (tag.equals("dvpos")) { // For handlers on fields in view, the
                                            // position(s) of the corresponding
                                            // field(s) in the data view
                int ix = value.indexOf(",");
                // Without a comma, dvCount and dvStart stay 0, so the handler takes no field
                // parameters.
                if (ix > -1) { // Otherwise no triggering field was specified, so
                               // ignore
                    dvCount = XmlTokenizer.parseIntValue(value.substring(0, ix));
                    dvStart = XmlTokenizer.parseIntValue(value.substring(ix + 1));
                    for (int i2 = dvStart; i2 < dvStart + dvCount; i2++) {
                        ((Field) this.task.getDataView().getField(i2)).setParameter(true);
                    }
                }
            }
            else if (tag.equals("HandlerOnForm")) {
                handlerOnForm = XmlTokenizer.parseBoolValue(value);
            }
            else 
                Logger.getInstance().writeError("There is no such tag in EventHandler class. Insert case to EventHandler.initElements for " + tag);
        }        
    }
    
    /**
     * If applicable (the handler was created for a specific object rather than
     * masking variable), finds the object it is attached to
     * 
     * @param task
     */
    public void resolveObject(Task task) {
        if (!TextUtils.isNullOrEmpty(objectName)) {
            // The row lookup is only done when the task has a form. Without a form, handlerObject
            // stays null even when a name is given.
            handlerObject = (task.getForm() != null) ? ((GridForm) task.getForm()).getRowByName(objectName) : null;
        }
    }

    /**
     * Whether this handler, which is bound to an object, a variable or the form,
     * handles the specified event. A task scoped handler only matches events of
     * its own task.
     * 
     * @param event
     * @return
     */
    protected final boolean matchesEvent(Event2 event) {
        // Only handlers bound to an object, a variable or the form are matched here. canHandle
        // covers the unbound ones.
        if ((handlerObject == null) && (objectName == null) && (variable == null) && !handlerOnForm) {
            return false;
        }
        else {
            if ((scope == Scope.TASK) && !task.equals(event.getTask())) {
                return false; // Handler is for a task different than that to
                              // which the event pertains and can therefore not
                              // be triggered
            }
            else if (this.event.matches(event)) {
                // For a variable handler, the field is compared by reference. The event must carry
                // that exact Field instance.
                if (variable != null) // This is an event on a field in view
                    return (variable == event.getField()); // Must be on exactly the same
                                                   // field
                else if ((event.getControl() != null) && !handlerOnForm) { 
                    String eventObjectName = event.getControl().getUniqueName();
                    return ((eventObjectName != null) && (objectName.equalsIgnoreCase(eventObjectName)));
                } else if (event.getControl() == null && handlerOnForm) {
                    return true;
                } else {
                    return false;
                }
            }
            else {
                return false;
            }
        }
    }

    /**
     * Whether the handler, which is not bound to an object, a variable or the
     * form, is to handle the given event.
     * 
     * @param event
     * @return
     */
    protected final boolean canHandle(Event2 event) {
        if ((handlerObject == null) && (objectName == null) && (variable == null) && !handlerOnForm) {
            // A task-scoped handler may still take a 'T' event that comes from another task.
            if ((scope == Scope.TASK) && !task.equals(event.getTask()) && (event.getType() != 'T')) {
                return false; // Handler is for a task different than that to
                              // which the event pertains and can therefore not
                              // be triggered
            }
            // A global unbound handler responds here only to events of its own task. Events from
            // other tasks go through matchesGlobal.
            if ((scope == Scope.GLOBAL) && !task.equals(event.getTask())) {
                return false;
            }
            // User events of type 'X' are resolved when matching. A resolve failure is ignored,
            // and matching continues with whatever state the event has.
            if ((this.event.getType() == 'U') && (this.event.getUserEventType() == 'X')) {
                try {
					this.event.resolveUserEvent();
				} catch (Exception e) {
					// ignored
				}
            }
            return this.event.matches(event);
        }
        else {
            return false;
        }

    }
    
    /**
     * Whether the handler is a global handler that is not bound to an object,
     * a variable or the form, and matches the given event
     * 
     * @return
     */
    protected final boolean matchesGlobal(Event2 event) {
        if (scope != Scope.GLOBAL)
            return false;
        // Global handlers that are bound to an object, a variable or the form are excluded here
        // and handled by matchesGlobalOnObject.
        if (handlerObject == null && objectName == null && variable == null &&!handlerOnForm) {
            return (this.event.matches(event)); 
        }
        else
            return false;
    }

    /**
     * Whether the handler is a global handler on a specified object.
     * Note that the matching is done on the object name specified by the handler,
     * since this is what it primarily defines.
     * 
     * @return
     */
    protected final boolean matchesGlobalOnObject(Event2 event) {
        if (scope != Scope.GLOBAL)
            return false;
        if ((handlerObject == null) && (objectName == null) && (variable == null))
            return false;
        // This needs the event to carry a control, since its plain name, not its unique name, is
        // compared with objectName.
        if (this.event.matches(event))
            return (objectName != null) && objectName.equalsIgnoreCase(event.getControl().getName());
        else
            return false;
    }

    /**
     * Whether the handler is bound to an object by name.
     */
    final boolean isOnNamedObject() {
        return objectName != null;
    }

    /**
     * Whether the handler, not bound to an object, a variable or the form, takes the event of its
     * task.
     */
    public final boolean matchesTask(Event2 event) {
        return canHandle(event);
    }

    /**
     * Whether the handler is bound to the control or the variable the event is on.
     */
    public final boolean matchesControl(Event2 event) {
        return !handlerOnForm && matchesEvent(event);
    }

    /**
     * Whether the handler is on the form and the event has no control.
     */
    public final boolean matchesForm(Event2 event) {
        return handlerOnForm && matchesEvent(event);
    }

    /**
     * Whether the handler runs on the client and its enabled condition holds.
     */
    public final boolean isActive() {
        return handledByClient && isEnabled();
    }

    /**
     * Runs the handler on the event; see handle.
     */
    public final HandlerResult execute(Event2 event, boolean checkRange, boolean global) {
        return handle(event, checkRange, global);
    }

    /**
     * Handles the event by running the handler code
     * 
     * @param event
     * @param checkRange
     * @param global
     * @return
     */
    public final HandlerResult handle(Event2 event, boolean checkRange, boolean global) {
        String oldSrc;
        int oldLine;

        // Save current location for later restoration
        oldSrc = task.getSourceName();
        oldLine = task.getSourceLine();
        // For end, 'D', and user events of type 'E' or 'T', the handler's own event text is used
        // as the source. For 'F' events the source is left unchanged.
        if ((event == null) || this.event.getType() == 'E' || this.event.getType() == 'D'
                || (this.event.getType() == 'U' && (this.event.getUserEvent().getType() == 'E' || this.event.getUserEvent().getType() == 'T'))) {
             task.setSource(this.event.getSourceText(), handlerId);
        }
        else {
            if (this.event.getType() != 'F') {
                task.setSource(event.getSourceText(), handlerId);
            }
        }

        boolean keepGoing; // Whether to continue running other outer
                           // handlers or not

        final ArgumentList eventParamsList = event.getArguments();
        
        try {
            FlowMonitorQueue monitor = FlowMonitorQueue.getInstance();

            int startTaskLevel = 0; 
            int range = -1;

            // When a range level is found for the first operation, the handler runs even if its
            // enabled condition is false.
            if (checkRange) {
                range = ClientContext.getInstance().getEventsManager().findRangeLevel(chain.get(0), false); 
            }

            // A disabled handler that is not being run as global returns (restart, done) = (true,
            // false).
            if (range == -1 && !global && !isEnabled()) {
                return new HandlerResult(true, false);
            }

            // Check whether global task handlers are to be called
            if ((scope == Scope.TASK) && (event.getType() == 'T' || event.getType() == 'E')) {
                Task rootTask = ClientContext.getInstance().getRootTask();
                if (task != rootTask)
                    return new HandlerResult(true, true);
            }

            // Handlers not run on the client, and events not allowed on the client, return (false,
            // true) without running any operations.
            if (!handledByClient)
                return new HandlerResult(false, true);
            if (event.getType() != 'U' && !this.event.isAllowedOnClient()) {
                return new HandlerResult(false, true);
            }
            // Internal code 1002 counts as a refresh, which keeps the run mode unchanged while the
            // chain executes.
            boolean itsARefresh = event.getType() == 'I' && event.getInternalCode() == 1002;

            // Monitor for status tracing activation
            if (event.getType() == 'I') {
                switch (event.getInternalCode()) {
                case 1002:
                    monitor.addTaskRecordEvent(1002, 0);
                    break;
                case 1003:
                    monitor.addTaskRecordEvent(1003, 0);
                    break;
                case 1004:
                    monitor.addTaskRecordEvent(1004, 0);
                    break;
                case 1005:
                    // Codes 1005 to 1007 read the control name, so these events must carry a
                    // control. Code 1008 needs a field.
                    monitor.addControlOrVariableEvent(1005, event.getControl().getName(), 0);
                    break;
                case 1006:
                    monitor.addControlOrVariableEvent(1006, event.getControl().getName(), 0);
                    break;
                case 1007:
                    monitor.addControlOrVariableEvent(1007, event.getControl().getName(), 0);
                    break;
                case 1008:
                    monitor.addControlEvent(1008, event.getField().getName(), 0);
                    break;
                default:
                    monitor.addEventHandling(this.event.describe(true), 0);
                }
            }
            else {
                monitor.addEventHandling(this.event.describe(true), 0);
            }

            FormControl md;
            try {
                RowNavigation.FlowDirection originalDirection = task.getOriginalDirection();
                md = (event == null) ? null : event.getControl();
                int currentTop = MGDataManager.getInstance().getCurrentIndex();
                FlagHolder startFlag = new FlagHolder(false);
                
                // A 'T' handler whose event came from another MGData runs with that MGData as
                // current. startFlag records that the index has to be restored afterwards.
                if (this.event.getType() == 'T' && (currentTop != event.getMgdIndex())) {            
                	MGDataManager.getInstance().setCurrentIndex(event.getMgdIndex());
                    startFlag.setFlag(true);
                }                
                
                // Arguments are copied into the handler variables before the level is captured and
                // before any operation runs.
                assignValues(eventParamsList);

                // The task level is recorded here, so the finally block can pop any levels the
                // chain pushes, including when an exception is thrown.
                startTaskLevel = task.getTaskLevel(); // Get current task level

                HandlerResult result = null;
                int chainCount = chain.size();
                if (chainCount > 0)
                    result = handleRange(0, chain.size() - 1, itsARefresh, currentTop, 0, startFlag, false, false, -1);

                task.setJumpIndex(-1); // When range or condition done, reset to 'main block of operations'
                task.setDirection(RowNavigation.FlowDirection.FORE);
                // The original direction is cleared to NONE and then set back to the value saved
                // before the chain ran.
                task.setOriginalDirection(RowNavigation.FlowDirection.NONE);
                task.setOriginalDirection(originalDirection);

                // A non-null result means handleRange left early, for example through a stop
                // operation. That result is returned as is, skipping the run mode reset and the
                // index restore below.
                if (result != null) {
                    return result;
                }

                if (!itsARefresh) {
                    task.setRunMode("I");
                }

                // The previous MGData is made current again only if it still exists and is not
                // aborting.
                if (startFlag.isFlag()) {
                    MGData mgData = MGDataManager.getInstance().getMGData(currentTop);
                    if (mgData != null && !mgData.isAborting()) {
                        MGDataManager.getInstance().setCurrentIndex(currentTop);
                    }
                }
            }
            catch (RowAbortException e) {
                if (Logger.getInstance().getLogLevel() != Logger.LogLevel.BASIC) {
                    Logger.getInstance().writeException(e);
                }
                throw e;
            }
            catch (ClientException e) {
                throw e;
            }
            catch (Exception e) {
                Logger.getInstance().writeException(e);
                return new HandlerResult(false, true);
            }
            finally {
                // The propagate condition is evaluated even when the chain has failed, so
                // keepGoing always reflects it.
                keepGoing = propagateCondition.evaluate();
                // Retreat to the initial task level
                int taskLevel = task.getTaskLevel();
                while (taskLevel > startTaskLevel) {
                    task.popLevel();
                    taskLevel--;
                }
            }

            // Return parameters
            if (eventParamsList != null)
                copyBackValues(eventParamsList);

            if (event.getType() == 'I') {
                switch (event.getInternalCode()) {
                case 1001:
                    monitor.addTaskRecordEvent(1001, 1);
                    break;
                case 1002:
                    monitor.addTaskRecordEvent(1002, 1);
                    break;
                case 1003:
                    monitor.addTaskRecordEvent(1003, 1);
                    break;
                case 1004:
                    monitor.addTaskRecordEvent(1004, 1);
                    break;
                case 1005:
                    monitor.addControlOrVariableEvent(1005, md.getName(), 1);
                    break;
                case 1006:
                    monitor.addControlOrVariableEvent(1006, md.getName(), 1);
                    break;
                case 1007:
                    monitor.addControlOrVariableEvent(1007, md.getName(), 1);
                    break;
                case 1008:
                    monitor.addControlEvent(1008, event.getField().getName(), 1);
                    break;                                                
                default:
                    monitor.addEventHandling(this.event.describe(true), 1);
                }
            }
            else {
                monitor.addEventHandling(this.event.describe(true), 1);
            }

            // The first argument carries the propagate result, which is whether outer handlers
            // should also run.
            return new HandlerResult(keepGoing, true); // End of this context
        } finally {
            // Restore original source values
            task.setSource(oldSrc, oldLine);

        }
    } // handle()

    
    // ***********************************************************************************
    // * Handles the supplied range of operations, including, if specified,
    // * loops and branches
    // ***********************************************************************************
    private HandlerResult handleRange(int from, int to,
    								boolean isRefresh, int currentTop,
    								int level,
    								FlagHolder startFlag, boolean block,
    								boolean resume, int resumeLevel) {
        MGData topData = task.getMGData();
        // When running backwards, the range is walked from 'to' down to 'from'.
        int i = (task.getDirection() == RowNavigation.FlowDirection.BACK ? to : from);
        FlowMonitorQueue monitor = FlowMonitorQueue.getInstance();
        boolean leave;
        Operation operation;
        
        // On a fresh entry, the first operation decides whether a resume level is active. A nested
        // block entered this way starts out ready to leave.
        if (!resume) {
            operation = chain.get(i);
            resumeLevel = ClientContext.getInstance().getEventsManager().findRangeLevel(operation, true); 
            if (resumeLevel > -1) {
                leave = block;
                resume = true;
            } else {
                leave = false;
                resume = false;
            }
        } else {
            leave = false;
        }
        
        // The loop ends at the range edge, on a stop request (unless a jump is pending), when the
        // MGData aborts, or, inside a block, when leave is set and the last operation is below the
        // resume level.
        for (; (task.getDirection() == RowNavigation.FlowDirection.BACK ? i >= from : i <= to)
                && (!ClientContext.getInstance().getEventsManager().isStopRequested() || task.getJumpIndex() > -1)
                && !topData.isAborting()
                && (!block || !leave || chain.get(to).getLevel() >= resumeLevel);
             i += task.getDirection() == RowNavigation.FlowDirection.BACK ? -1 : 1) {
            operation = chain.get(i);
            int code = operation.getCode();

            // While resuming, skip operations below the resume level
            if (resume && (operation.getLevel() < resumeLevel) &&
                    (code != 5 ||
                     chain.get(operation.getBlockEnd()).getLevel() < resumeLevel)) {
                leave = false;
                continue;
            }
                
            if (!isRefresh) {
                task.setRunMode("I");
            }
            
            // startFlag is shared by every recursion level, so a mismatch seen at any depth still
            // triggers the restore in handle().
            if (initialIndex != currentTop ) {
                startFlag.setFlag(true);                
            }
            
            if (task.isMgdSwitchNeeded()) {
            	MGDataManager.getInstance().setCurrentIndex(initialIndex);
            }
            
            switch (code) {
            case 2:
                // Code 2 ends the handler when execute returns true, unless a jump index is
                // pending. Before that, outside "TS" it clears the selection of the handler's
                // control or of the focused control.
                if (operation.execute(resume)) { 
	            	if (!task.getSourceName().equals("TS")) {
	                    ClientContext.getInstance().getEventsManager().setProcessing(true);
	                    FormControl md = null;
	                    if (this.handlerObject != null) {
		                    md = this.handlerObject;
	                    } else {
		                    md = ClientContext.getInstance().getEventsManager().getFocusedControl();
	                    }
	
	                    if (md != null) {
	                    	ClientManager.setSelection(md,0,-1,-1);
	                    }
	                }

                    if (task.isActive()) {
                        // An active task in state 'T' is moved to state 'R'.
                        if (task.getState() == 'T')
                            task.setState('R');
                    }
                    
                    if (task.getJumpIndex() == -1) { 
                        return new HandlerResult(false, true);
                    }
                }
                leave = false;
                break;

            // Code 97 is a loop. Its body, from i + 1 up to the next block, is run again each time
            // execute(false) returns true.
            case 97: {
                task.enterLoop(); 
                task.startLoopIteration();
                task.setNested(true);
                
                monitor.addFlowOperation(operation, RowNavigation.FlowMode.NONE, RowNavigation.FlowDirection.NONE, true);
                
                boolean stay;
                if (!operation.isSingleRun()) {
                    while (operation.execute(false)) {
                        int start = i + 1;
                        HandlerResult result = handleRange(start, operation.getNextBlock() - 1,
                        		isRefresh, currentTop, 
                                level + 1, 
                                startFlag, false, false, -1);
                        if (result != null)
                            return result;
                        // The loop is left when a pending jump targets its own body, when the
                        // MGData aborts, or when a stop is requested with no jump pending.
                        if ((task.getJumpIndex() > -1 && task.getJumpIndex() >= start && task.getJumpIndex() <= operation.getBlockEnd() - 1)
                                || topData.isAborting()
                                || (ClientContext.getInstance().getEventsManager().isStopRequested() && task.getJumpIndex() == -1)) {
                            break;
                        }
                        task.startLoopIteration();
                        task.setNested(true);
                    }
                    stay = false;
                } else if (operation.execute(false)) {
                    stay = true;
                } else {
                    stay = false;
                }
                // Going forward, the index is moved to just before the block end, so the loop
                // increment lands on the end operation. A single-run loop that stays walks its
                // body inline instead.
                if (task.getDirection() == RowNavigation.FlowDirection.FORE && !stay) {
                    i = operation.getBlockEnd() - 1; // Jump to the end of the block
                }
                task.leaveLoop();
                leave = false;
                break;
            }
                
            // Code 5 opens a chain of branches. Only the branch that is chosen is run, and then
            // control jumps to the shared block end.
            case 5: {
                int branch;
                if (operation.isSingleRun() && (!resume || operation.getLevel() >= resumeLevel)) {
                    task.setNested(level > 0);
                    operation.setTask(null);
                    resumeLevel = ClientContext.getInstance().getEventsManager().findRangeLevel(operation, true);
                    if (resumeLevel > -1) {
                        if (resumeLevel < chain.get(operation.getBlockEnd()).getLevel()) {
                            branch = i;
                            // Advance to the branch that contains the resume level
                            for (; chain.get(operation.getNextBlock()).getLevel() < resumeLevel; operation = chain.get(branch)) {
                                branch = operation.getNextBlock();
                            }
                            resume = true;
                        } else {
                            branch = i;
                            resume = true;
                        }
                        leave = block;
                    } else {
                        branch = -1;
                        leave = false;
                        resume = false;
                    }
                } else {
                    task.setNested(true);
                    if (resume && operation.getLevel() < resumeLevel) {
                        branch = findPrevBranch(i, resumeLevel);
                    } else {
                        branch = findLoopStart(i, operation.getBlockEnd());
                    }
                    leave = false;
                }
                if (branch != -1) {
                    operation = chain.get(branch);
                    boolean runBranch;
                    // A branch is not rerun while resuming if its successor is at or below the
                    // resume level. leave is set instead, so the caller moves outward.
                    if (resume && chain.get(operation.getNextBlock()).getLevel() <= resumeLevel) {
                        runBranch = false;
                        leave = true;
                    } else {
                        runBranch = true;
                    }
                    if (runBranch) {
                        HandlerResult result = handleRange(branch + 1, operation.getNextBlock() - 1,
                            		isRefresh, currentTop, 
                            		level + 1, 
                            		startFlag, true, resume, resumeLevel);
                        if (result != null) {
                            // A result without the resume flag is final and goes straight up.
                            // Otherwise its index and flags become the new resume state, and the
                            // walk continues after the block.
                            if (!result.hasResultFlag()) {
                                return result; // The result says this should not be re-executed
                            }
                            resume = result.hasResultFlag();
                            resumeLevel = result.getIndex();
                            leave = result.isKeepGoing();
                            if (task.getDirection() == RowNavigation.FlowDirection.BACK) {
                                continue;
                            }
                            i = operation.getBlockEnd() - 1; // Jump to the end of the block
                            continue;
                        }
                    }
                }
                if (task.getDirection() == RowNavigation.FlowDirection.BACK) {
                    break;
                }
                i = operation.getBlockEnd() - 1; // Jump to the end of the block
                break;
            }

            // Code 6 is a block end. Going backwards, it sends the walk back to just after its
            // opener.
            case 6:
                if (task.getDirection() == RowNavigation.FlowDirection.BACK) {
                    i = findEnclosingLoop(i) + 1;
                    leave = false;
                    break;
                }
                monitor.addFlowOperation(operation, RowNavigation.FlowMode.NONE, RowNavigation.FlowDirection.NONE, true);
                leave = false;
                break;

            default:
                task.setNested(level > 0);
                operation.execute(resume);
                leave = false;
                break;
            }

            // After each operation the resume level is checked again. Inside a block, a match sets
            // leave, so the block returns to its caller.
            if (!leave) {
                resumeLevel = ClientContext.getInstance().getEventsManager().findRangeLevel(operation, true);
                if (resumeLevel > -1) {
                    if (block) {
                        leave = true;
                    }
                    resume = true;
                } else {
                    resume = false;
                }
            }
        }
        
        // Returns null when the range completed normally. Otherwise it returns (index =
        // resumeLevel, hasResult = resume, keepGoing = leave).
        return leave ? new HandlerResult(resumeLevel, resume, leave) : null;
    }
    
    /**
     * Walks the branches starting at the specified operation and returns the
     * first one whose condition holds, or -1.
     * 
     * @param from
     * @return
     */
    private int findLoopStart(int from, int end) {
        Operation oper;
        int code;
                      
        // Branches (codes 5, 98 and 99) are linked by nextBlock. The first one whose condition
        // holds wins. Any other code ends the chain, which returns -1.
        while (from < end) {
            oper = chain.get(from);
            code = oper.getCode();
            if ((code == 5)
            		|| (code == 98) 
            		|| (code == 99)) {
                if (oper.execute(false))
                    return from;
            } else {
                break;
            }
            
            from = oper.getNextBlock();
        }
        
        return -1;
    }
    
    /**
     * Finds the block opening operation whose end is the specified operation
     * 
     * @param from
     * @return
     */
    private int findEnclosingLoop(int from) {
        int result = -1;
        boolean done = false;
        int pos = from - 1;
        // Scans backwards for a code 5 or 97 opener whose blockEnd is 'from'. Returns -1 if there
        // is none.
        while ((pos >= 0) && !done) {
            Operation oper = chain.get(pos);
            int code = oper.getCode();
            if ((code == 5) || (code == 97)) {
                if (oper.getBlockEnd() == from) {
                    result = pos;
                    done = true;
                }
            }
            pos--;
        }

       return result;
    }

    /**
     * Finds the previous opening operation sharing the block end of the
     * supplied one
     * 
     * @param from
     * @return
     */
    private int findPrevOpen(int from) {
        int result = -1;
        boolean done = false;
        int pos = from - 1;
        int endPos = chain.get(from).getBlockEnd();
        while ((pos >= 0) && !done) {
            Operation oper = chain.get(pos);
            // Only code 5 openers are compared, by their shared block end.
            if (oper.getCode() == 5) {
                if (oper.getBlockEnd() == endPos) {
                    result = pos;
                    done = true;
                }
            }
            pos--;
        }

       return result;
    }
    
    /**
     * Finds the previous entry already traversed for the given branch
     * 
     * @param from
     * @return
     */
    private int findPrevBranch(int from,  int startFrom) {
        int result = -1;
        boolean done = false;
        // findByLevel returning -1 gives -2 here. In that case the search starts from the
        // enclosing entry at that level instead.
        int pos = chain.findByLevel(startFrom, from) - 1;
        
        if (pos == -2) {
            pos = chain.findEnclosingByLevel(startFrom, from) - 1;
        }
        
        while ((pos >= 0) && !done) {
            Operation oper = chain.get(pos);
            int code = oper.getCode(); 
            switch (code) 
            {
            case 5:
            	if (pos != from)
            		pos--;
            	else {
            	    result = pos;
                    done = true;
            	}
            	break;
            // For a code 98 entry, the walk jumps to just before the opener that shares its block
            // end. If that opener is 'from', the entry itself is the result.
            case 98:
                int nextFrom = findPrevOpen(pos);
                if (nextFrom != from) {
                    pos = nextFrom - 1;
                }
                else {
                    result = pos;
                    done = true;
                }
                break;
            case 6:
                // A block end jumps the walk to just before its opener.
                pos = findEnclosingLoop(pos) - 1;
                break;
            default:
                pos--;
            }
        }

       return result;
    }

    /**
     * Returns the event of the handler
     * 
     * @return
     */
    public final Event getEvent() {
        return event;
    }

    /**
     * Returns the GUI ID of the handler
     * 
     * @return
     */
    public final int getId() {
        return handlerId;
    }

    /**
     * Returns the object the handler is attached to
     * 
     * @return
     */
    public final FormControl getHandlerObject() {
        return handlerObject;
    }

    /**
     * Whether the handler is enabled or not
     * 
     * @return
     */
    public final boolean isEnabled() {
        return enabledCondition.evaluate();
    }

    /**
     * Assigns the event arguments to the handler variables. Variables without a
     * matching argument are initialized locally.
     * 
     * @param argList
     */
    private void assignValues(ArgumentList argList) {
        Field toHandlerVar;
        // argIndex advances only when an argument is used. For example, with allInRange set and
        // only field 6 modified among fields 5, 6 and 7, argument 0 goes to field 6.
        int argIndex = 0; // index of the actual parameter to assign; may be
                          // different than j due to the "all in range" constraint

        DataView dv = (DataView) task.getDataView();
        assignedVars = new boolean[dvCount];
        try {
            for (int j = dvStart; j < dvStart + dvCount; j++) {
                toHandlerVar = (Field) dv.getField(j);
                boolean toAssign = !allInRange || toHandlerVar.isModified();
                if (argList != null && ((argIndex) < argList.size()) && toAssign) {
                    // A skipped argument still takes up a slot. Its variable is marked updated but
                    // not modified.
                    if (!argList.get(argIndex).isSkipped()) {
                        argList.get(argIndex).assignTo(toHandlerVar);
                        toHandlerVar.setUpdated(true, true);
                    }
                    else {
                        toHandlerVar.setUpdated(true, true);
                        toHandlerVar.setModified(false);
                    }
                    assignedVars[j - dvStart] = true;
                    argIndex++;
                }
                else {
                    toHandlerVar.setUpdated(true, true);
                    toHandlerVar.setModified(false);
                }
                toHandlerVar.applyChange();
            }
        } catch (RuntimeException e) {
            // ignored
        }
    }

    /**
     * Copies back values from local variables to by-ref field parameters.
     * 
     * @param eventParamsList
     */
    private void copyBackValues(ArgumentList eventParamsList) {

        Field toCtx, handlerVar;
        Argument toParam;
        int paramIndex = 0;

        DataView dv = (DataView) task.getDataView();
        // Mirrors assignValues: the variables that took an argument slot there map to the
        // arguments in order, so parameter order stays aligned.
        for (int j = dvStart; j < dvStart + dvCount && paramIndex < eventParamsList.size(); j++) {
            handlerVar = (Field) dv.getField(j);

            boolean toCopy = (assignedVars != null) && assignedVars[j - dvStart];

            if (toCopy) {
                toParam = eventParamsList.get(paramIndex);

                // Only field arguments receive values back. Other argument types still use up
                // their slot.
                if (toParam.getKind() == 'F') { // Field value copy-back
                    toCtx = toParam.getField();
                    if (toCtx.getTask() != null) {

                        Task ctxTask = (Task) toCtx.getTask();
                        // A field whose task is aborted is left unchanged.
                        if (!ctxTask.isAborted()) {
                            toCtx.setValue(
                                    handlerVar.getValue(false), handlerVar.isNull(), handlerVar
                                    .getValueState(), handlerVar.getValueState(), false);
                            toCtx.applyChange();
                        }
                    }
                }
                paramIndex++;
            }
        }

    }

    /**
     * Returns the task of the handler
     * 
     * @return
     */
    public final Task getTask() {
        return task;
    }

    /**
     * Returns true if the type of this handler's input parameters matches the
     * type of the parameters supplied. Only agreement of type is verified; if
     * two string parameters of different sizes are supplied, then true is
     * returned. Strings and blobs are considered compatible.
     * 
     * 
     * @return
     */
    public final boolean matchesTypes(ExpValue[] params) {
        boolean result = true;
        int j = dvStart, k = 0;
        int fieldCount = 0;
        Field field;

        DataView dv = (DataView) task.getDataView();
        for (; j < dvStart + dvCount; j++) {
            field = (Field) dv.getField(j);
           
            // When allInRange is set, only modified fields count as parameters. For example, if
            // two of three fields are modified, exactly two params are needed, checked in order.
            if (!allInRange || field.isModified()) {                
                fieldCount++;
                if (k < params.length) {
                    DataTypes.FieldType fType = field.getFieldType(), pType = params[k].getType();
                    if (!DataTypes.TypeCompat.areCompatible(fType, pType) && !DataTypes.TypeCompat.isStringBlobPair(fType, pType)) {
                        result = false;
                        break;
                    }
                    k++;
                }
            }
        }

        // Verify the numbers of arguments is the same. The loop above only ensures
        // the ones that exist match
        result &= fieldCount == params.length;

        return result;
    }

    
    public final OperationChain getChain() {
        return chain;
    }
    
    @Override
    public String toString() {
        return String.format("(Hanlder for %s on task %s, scope %s)", new Object[] {event, task, scope});
    }
    
    /**
     * A mutable boolean shared through the recursive handleRange calls, so that a change at any
     * depth is seen by handle().
     */
    private class FlagHolder {
        
        private boolean flag;
        
        public FlagHolder(boolean flag) {
            setFlag(flag);
        }

        public final void setFlag(boolean flag) {
            this.flag = flag;
        }

        public final boolean isFlag() {
            return flag;
        }
    
    }
    
    public class HandlerResult {

        private boolean keepGoing;
        private boolean done;
        private int index;
        private boolean restart;
        private boolean hasResult;
        
        public HandlerResult(boolean restart, boolean done) {
            setRestart(restart);
            setDone(done);
            setIndex(0);
            setHasResult(false);
            setKeepGoing(false);
        }
        
        /**
         * Parameters map to fields as follows: restart goes to hasResult, and done goes to
         * keepGoing. Stored restart is always false and stored done is always true.
         */
        public HandlerResult(int index, boolean restart, boolean done) {
            setRestart(false);
            setDone(true);
            setIndex(index);
            setHasResult(restart);
            setKeepGoing(done);
        }
        
        public final boolean isKeepGoing() {
            return keepGoing;
        }

        public final void setKeepGoing(boolean keepGoing) {
            this.keepGoing = keepGoing;
        }

        public final boolean isDone() {
            return done;
        }

        public final void setDone(boolean done) {
            this.done = done;
        }

        public final int getIndex() {
            return index;
        }

        public final void setIndex(int index) {
            this.index = index;
        }

        public final boolean isRestart() {
            return restart;
        }

        public final void setRestart(boolean restart) {
            this.restart = restart;
        }

        public final boolean hasResultFlag() {
            return hasResult;
        }

        public final void setHasResult(boolean result) {
            this.hasResult = result;
        }

        /**
         * Whether the next handlers of the chain are to run (the first value given to the
         * two-value constructor).
         */
        public final boolean shouldProceed() {
            return restart;
        }

        /**
         * Whether the handler ran (the second value given to the two-value constructor).
         */
        public final boolean wasExecuted() {
            return done;
        }
        
                
    }
}
