/*
 * Models one trigger for a task's handlers, tagged by a one-character type: 'S' keyboard item, 'T'
 * timer seconds, 'E' and 'P' expressions, 'F' named function, 'U' a reference to a task's user
 * event, 'I' internal code, plus 'D' and 'O'. fillData reads the attributes of an event element
 * from an XmlTokenizer into the fields, builds the argument list from params, attr, val and nulls,
 * then reads an optional taskDefinitionId child into executor and links any user event. A user
 * event whose task is not loaded yet keeps its task id and index, and resolveUserEvent looks it up
 * later when matches needs it. matches decides whether two events trigger the same handler, and
 * describe, getInternalName and getTimerText turn an event into display text.
 */
package com.torrazo.richclient.events;

import android.util.Xml;

import com.prirara.java.elemnts.Ref;
import com.prirara.java.elemnts.TextUtils;
import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.argument.ArgumentList;
import com.torrazo.richclient.expression.Expression;
import com.torrazo.richclient.monitor.Base64Codec;
import com.torrazo.richclient.runtime.MGDataManager;
import com.torrazo.richclient.runtime.Task;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.gui.KeyboardItem;
import com.torrazo.unipaas.gui.Menu2.MenuItemType;
import com.torrazo.unipaas.management.data.PackedDecimal;
import com.torrazo.unipaas.management.data.RecordFieldCodec;
import com.torrazo.unipaas.management.expression.ExpressionEvaluator.ExpValue;
import com.torrazo.unipaas.management.gui.EventItem;
import com.torrazo.unipaas.management.gui.ExecuteItem;
import com.torrazo.unipaas.management.gui.FieldFormatter;
import com.torrazo.unipaas.management.task.TaskDefinitionParser;
import com.torrazo.unipaas.management.task.TaskId;
import com.torrazo.util.DataTypes;
import com.torrazo.util.GeneralUtils;
import com.torrazo.util.Logger;
import com.torrazo.util.StringUtils2;
import com.torrazo.xml.XmlTokenizer;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;

public class Event  {
	
	
	/**
	 * Only meaningful for type 'I'; the no-arg constructor starts it at Integer.MIN_VALUE, and
	 * getInternalCode hides it for any other type.
	 */
	protected int internalCode;
	/**
	 * Keyboard item for type 'S'; initElements builds it from keycode and modifier only when
	 * eventtype is 'S'.
	 */
	protected KeyboardItem systemEvent;   
	/**
	 * Timer period in seconds for type 'T'; getTimerText formats it as hh:mm:ss.
	 */
	protected int seconds;      
	/**
	 * Shared by types 'E' and 'P'; matches compares it by reference, so two events match only when
	 * they hold the same Expression object.
	 */
	protected Expression expression;
	/**
	 * Task id half of a user event reference, kept with userEventIndex so resolveUserEvent can
	 * look the event up once its task is loaded.
	 */
	protected String taskId;
	/**
	 * Links the referenced user event directly; taskId and userEventIndex are left unchanged.
	 */
	public void setUserEvent(Event userEvent) {
		this.userEvent = userEvent;
	}
	protected int userEventIndex;
	/**
	 * Text from the desc attribute; for a linked user event, getDescription and describe show the
	 * target's description instead.
	 */
	private String description;
	protected String text;
	/**
	 * One-character event type; '\0' means not yet set, and most methods switch on it.
	 */
	protected char type; 
	/**
	 * Number of event parameters; it must be parsed before val, since the val branch sizes values
	 * by it.
	 */
	protected int paramCount; 
	/**
	 * One field-type code character per parameter, read at index i by parseValues and
	 * buildArguments.
	 */
	protected String attribute;
	/**
	 * Raw parameter values parallel to attribute, filled by parseValues.
	 */
	protected String[] values;
	/**
	 * Null flag string parallel to attribute; a shorter string leaves the remaining parameters
	 * non-null.
	 */
	protected String nulls;
	// the parameters the event passes to its handlers, built from params, attr, val and nulls
	public ArgumentList arguments;
	/**
	 * Sequence number from assignId, set only for events built through the no-arg constructor.
	 */
	protected long eventId;
	
	/**
	 * The event a 'U' event refers to; it may stay null until resolveUserEvent finds it.
	 */
	protected Event                 userEvent;
	/**
	 * Name compared by matches for public ('P') events; set from public_name or by loadPublicName.
	 */
	protected String                publicName;
	/**
	 * Every constructor starts this at NONE; the copy constructor then takes the other event's
	 * value.
	 */
	protected EventHandler.ForceExit forceExit;
	
	/**
	 * Counter shared by all events, read and incremented by assignId.
	 */
	static private long sequence;
	
	private String                  name;
	/**
	 * Hash of the upper-cased name from setName; lets 'F' matching reject on a cheap comparison
	 * before the case-insensitive name compare.
	 */
	private long                    nameHash;
	
	/**
	 * Parsed from the returnexp attribute and exposed only through getReturnExp.
	 */
	private int returnExp;
	/**
	 * label, visible and guiState are set only by the ExecuteItem constructor.
	 */
	private String label;
	private boolean visible;
	private GuiEnums.WindowShowState guiState;
	
	
	public EventHandler.ForceExit getForceExit() {
		return forceExit;
	}
	
	public TaskId getExecutor() {
		return executor;
	}
	
	
	/**
	 * Expects the tokenizer to sit at an event start tag: it finds the closing '>', skips past the
	 * 'event' keyword, splits the rest on double quotes into name/value tokens and hands them to
	 * initElements. The argument list is built only after all attributes are read. Then the
	 * position moves past '>' so readTaskDefinitionId sees the next tag, and the user reference is
	 * linked last, passing this event to the task's id resolver.
	 */
	public void fillData(XmlTokenizer tokenizer, Task task) throws Exception {
	
		int startTagLength = 0;
		ArrayList<String> tokensArr = null;
		int endPosition= 0;
		
		endPosition = tokenizer.getXml().indexOf(">", tokenizer.getPosition());
		
		// When no '>' follows, nothing is read and only an error is logged, so the event keeps its
		// constructor defaults.
		if ((endPosition != -1) && (endPosition < tokenizer.getXml().length())) {
			String eventString = tokenizer.readChars(endPosition);
			
			String eventKeyWord = "event";
			// startTagLength counts up to the end of the first 'event' in the read text, so
			// advancing by it leaves only the attributes for the second read.
			startTagLength = eventString.indexOf(eventKeyWord) + eventKeyWord.length(); // start tag length.
			tokenizer.advance(startTagLength);
			
			eventString = tokenizer.readChars(endPosition);
			tokensArr = XmlTokenizer.getTokens(eventString, "\"");
			// Holds the user attribute if present; initElements resets it to null first, so null
			// means the element had no user reference.
			Ref<String> userId = new Ref<String>("");
			initElements(tokensArr, task, userId);
			arguments = buildArguments();
			
			// Moves just past '>' so the next tag name can be checked for a taskDefinitionId
			// child.
			tokenizer.setPosition(endPosition + ">".length());
			readTaskDefinitionId(tokenizer);
			
			if (userId.value != null) {
				parseUserEvent(task, userId.value);
			}
											
		} else {
			Logger.getInstance().writeErrorToLog("in Event.FillData() out of string bounds");
		}
	}
	
	/**
	 * Only a taskDefinitionId tag is consumed; any other tag, or none, leaves the tokenizer just
	 * after the event start tag. After parsing, the position jumps past the next 'event>', the
	 * closing tag, so the caller continues after the whole event element.
	 */
	private void readTaskDefinitionId(XmlTokenizer tokenizer) throws UnsupportedEncodingException{
		String tagName = tokenizer.getTagName();
		if (tagName == null) return;
		if (tagName.equals("taskDefinitionId")){
			String taskDefinitionElement = tokenizer.readEmptyElement();
			
			// parse task definition element
			parseTaskDefinition(taskDefinitionElement);
			
			String endTagName = "event>";
			int endTagPos = tokenizer.getXml().indexOf(endTagName, tokenizer.getPosition());
			tokenizer.setPosition(endTagPos + endTagName.length()); 
			
		}
	}
	
	
	/**
	 * Walks the tokens as name/value pairs, so the list must hold an even count; each known name
	 * sets a field and unknown names are logged. Order matters for val: it sizes values from
	 * paramCount and parseValues reads attribute, so params and attr must come earlier in the
	 * element. keycode and modifier are kept in locals and become systemEvent after the loop when
	 * the type is 'S', so they may appear before or after eventtype.
	 */
	private void initElements(ArrayList<String> tokensArr, Task task, Ref<String> userId ) {
		
		String currTok = "";
		String nextTok = "";
		int mnemonicCode = -1;
		GuiEnums.KeyModifier modifier = GuiEnums.KeyModifier.MODIFIER_NONE;
		String str;
		userId.value = null;
		
		for (int i = 0; i < tokensArr.size(); i+=2) {
			
			currTok = tokensArr.get(i);
			nextTok = tokensArr.get(i + 1);
			
			if (currTok.equals("eventtype")) {
				// Only the first character of the value is used as the type.
				this.type = nextTok.charAt(0);
				
			} else if (currTok.equals("modifier")) {
				modifier = GuiEnums.KeyModifier.fromValue(nextTok.charAt(0));
					
			} else if (currTok.equals("internalevent")) {
				this.internalCode = XmlTokenizer.parseIntValue(nextTok);
					
			} else if (currTok.equals("keycode")) {
				mnemonicCode = XmlTokenizer.parseIntValue(nextTok);
				
			} else if (currTok.equals("seconds")) {
				seconds = XmlTokenizer.parseIntValue(nextTok);
				
			} else if (currTok.equals("exp")) {
				int expId = XmlTokenizer.parseIntValue(nextTok);
				// The expression is looked up in the given task by its numeric id, so task must be
				// non-null when exp is present.
				this.expression = task.getExpById(expId);
				
			} else if (currTok.equals("force_exit")) {
				forceExit = EventHandler.ForceExit.fromChar(nextTok.charAt(0)); 
				
			} else if (currTok.equals("desc")) {
				
				str = XmlTokenizer.unescape(nextTok);
				description = str;
					
			} else if (currTok.equals("public_name")) {
			
				str = XmlTokenizer.unescape(nextTok);
				this.publicName = str;
				
			} else if (currTok.equals("params")) {
				paramCount = XmlTokenizer.parseIntValue(nextTok);
					
			} else if (currTok.equals("attr")) {
				attribute = nextTok;
					
			} else if (currTok.equals("val")) {
			
				str = XmlTokenizer.unescape(nextTok);
				values = new String[paramCount];
				// parseValues fills values[0..paramCount-1] from the unescaped text; the count of
				// characters it returns is not used here.
				parseValues(str);
			
				
			} else if (currTok.equals("nulls")) {
				nulls = nextTok;
				
			} else if (currTok.equals("user")) {
				userId.value = nextTok;
				
			} else if (currTok.equals("name")) {
				setName(nextTok);
			}
			
			else if (currTok.equals("returnexp")) {
				returnExp = XmlTokenizer.parseIntValue(nextTok);
			}
			
			else if (currTok.equals("returnexpattr")) {
				// attribute is ignored
			}
			else {
				Logger.getInstance().writeErrorToLog(String.format("There is no such tag in Event class. Insert case to Event.initElements for {%s}", currTok));
			}
		}
		
		if (this.type == 'S'){
			systemEvent = new KeyboardItem(mnemonicCode,modifier);
		}
	}
	
	
	
	/**
	 * The reference has the form 'taskId,index'; without a comma nothing is linked. For example
	 * '12,3' gives id '12', which the task's id resolver may rewrite, and index 3. When that task
	 * is loaded the user event must exist or an exception is thrown; when it is not, the id and
	 * index are kept and userEvent stays null for resolveUserEvent to fill later.
	 */
	private void parseUserEvent(Task task, String userId) throws Exception {
	
		int idOffset = 0;
		int commaIndex = userId.indexOf(",");
		
		if (commaIndex > -1) {
			String id = userId.substring(idOffset,commaIndex );
				
			if (task != null) 
				id = task.getTaskIdResolver().resolveTaskId(task, id, this);
				
			Task foundTask = MGDataManager.getInstance().getTaskById(id);
			int index = XmlTokenizer.parseIntValue(userId.substring(commaIndex + 1));
			if (foundTask != null) {
				userEvent = foundTask.getUserEvent(index);
				if (userEvent == null) {
					throw new Exception("in Event.fillData(): user event not found. task id = " + id + ", user event index = " + index);
				}
				taskId = id;
				userEventIndex = index;
				
			} else {
				taskId = id;
				userEventIndex = index;
				userEvent = null;
			}
		}
	}
	
	/**
	 * Feeds the element as UTF-8 bytes to a TaskDefinitionParser whose listener stores each
	 * reported TaskId through setExecutor, so the last one reported wins.
	 */
	void parseTaskDefinition(String element) throws UnsupportedEncodingException {
		TaskDefinitionParser.TaskIdListener listener = new TaskDefinitionParser.TaskIdListener() {
			@Override
			public void onTaskId(TaskId tagId) {
				setExecutor(tagId);
			}
		};
		
		TaskDefinitionParser parser = new TaskDefinitionParser(listener);
	
		parser.parseXml(element.getBytes(Xml.Encoding.UTF_8.toString()));	
		
	}
	
	void setExecutor(TaskId executor){
		this.executor = executor;
	}
	

	/**
	 * Sets the sentinels (Integer.MIN_VALUE for seconds, userEventIndex and internalCode, '\0' for
	 * type) and is the only constructor here that calls assignId; the EventItem and ExecuteItem
	 * constructors reach it through this().
	 */
	protected Event() {	

		userEvent = null;
		taskId = null;
		publicName = null;
		forceExit = EventHandler.ForceExit.NONE;
		seconds = Integer.MIN_VALUE;
		type = '\0';
		nameHash = 0;
		description = "";
		userEventIndex = Integer.MIN_VALUE;
		internalCode = Integer.MIN_VALUE;
		
		assignId();
	}
	
	/**
	 * Sets only the type and a few defaults and does not call assignId, so eventId stays 0.
	 */
	protected Event(char eventType) {
		forceExit = EventHandler.ForceExit.NONE;
		seconds = Integer.MIN_VALUE;
		description = "";
		userEventIndex = Integer.MIN_VALUE;
		this.setType(eventType);
	}


	/**
	 * Copies type, the trigger data of each kind, the user event link with its task id and index,
	 * and forceExit; name, nameHash, publicName, description, arguments and eventId keep their
	 * defaults.
	 */
	protected Event(Event other) {
		userEvent = null;
		publicName = null;
		forceExit = EventHandler.ForceExit.NONE;
		seconds = Integer.MIN_VALUE;
		type = '\0';
		nameHash = 0;
		description = "";
		userEventIndex = Integer.MIN_VALUE;

		this.type = other.type;
		this.systemEvent = other.systemEvent;
		this.internalCode = other.internalCode;
		this.seconds = other.seconds;
		this.expression = other.expression;
		this.forceExit = other.forceExit;
		this.userEvent = other.userEvent;
		this.taskId = other.taskId;
		this.userEventIndex = other.userEventIndex;
	}
	
	
	/**
	 * Acts only on a 'U' event that is not linked yet: it looks up taskId among loaded tasks and
	 * takes the event at userEventIndex. If the task or the event is missing it throws, and
	 * rethrow lets that checked Exception leave without a throws clause. Other types and
	 * already-linked events return at once.
	 */
	protected final void resolveUserEvent() {
		try {
			if (type == 'U' && userEvent == null) {	
				Task foundTask = MGDataManager.getInstance().getTaskById(taskId);
				if (foundTask != null) {
					 userEvent = foundTask.getUserEvent(userEventIndex);
				}
				if (userEvent == null) {
					throw new Exception(String.format("in Event.findUserEvent(): user event not found. task id = %s doesn't exist",taskId));
				}
			}
			
		} catch (Throwable undeclared) {
			throw rethrow(undeclared);
		}
	}
	
	
	/**
	 * Checks whether this event matches the other event.
	 */
	protected boolean matches(Event other) {
		try {
			boolean matches;
			
			// A null other is an error rather than a non-match.
			if(other == null)
				throw new Exception("Trying to compare an event with a null event"); 
			// if both events are actually the same object
			if (this == other) 
				matches = true;
			else if (this.type == other.type) {
				// Same-type events compare only the data of their type; 'S' uses
				// KeyboardItem.matches and 'F' checks the name hash first, then the name ignoring
				// case. Types without a case, such as 'D' and 'O', match only as the same object.
				switch (this.type) {
					case 'S':  	matches = this.systemEvent.matches(other.systemEvent);
								break;
					case 'T':   matches = this.seconds == other.seconds;
								break;
					case 'P':
					case 'E':   matches = this.expression == other.expression;
								break;
					case 'F':   matches = (this.nameHash == other.getNameHash() && other.getName().equalsIgnoreCase(name));
					            break;
					case 'U':   matches = this.userEvent == other.userEvent;
								break;
					case 'I':	
						matches = (this.internalCode == other.internalCode);
						break;
					default:
						matches = false;
				}
	 		} else {
				matches = false;
			}
			
			// if either event is a public event, compare the public names
			if ((this.type == 'P') || (other.type == 'P' )) {
				// The result so far is replaced here: a 'P' against anything other than 'P' or 'U'
				// leaves both names null and so gives false, as does any missing name.
				String myEventName = null, otherEventName = null;
				// Example: this 'U' and other 'P' named 'Pay': this is resolved, and it matches
				// when its target's publicName is also 'Pay'.
				if ((this.type == 'U') || (other.type == 'U')) {   
					if (this.type == 'P') {
						myEventName = this.publicName;
						// The user event is resolved first in case its task was not loaded at
						// parse time.
						other.resolveUserEvent();
						otherEventName = other.getUserEvent().publicName;
					} else {
						myEventName = other.publicName;
						this.resolveUserEvent();
						otherEventName = this.getUserEvent().publicName;
					}
				} else if ((this.type == 'P') && (other.type == 'P')) {
					myEventName = this.publicName;
					otherEventName = other.publicName;
				}
				matches = ((myEventName != null && otherEventName != null) ? myEventName.equals(otherEventName) : false);
			} 
			/* an internal event matches a system event whose keyboard mapping
			 * yields the same internal code
			 */
			else if (((this.type == 'I') && (other.type == 'S'))) {
				// Checked only in this direction (this 'I', other 'S'): the key is mapped through
				// the keyboard mapping of the last focused task, and with no focused task the
				// earlier result stands.
				if ((ClientContext.getInstance().getLastFocusedTask() != null) && (ClientContext.getInstance().getKeyboardMapping().getActionId(ClientContext.getInstance().getLastFocusedTask(), other.getSystemEventIfSystem(), false) == this.getInternalCode()))
					
						matches = true;
			} 
			/* if one event is a user event and the other one is not, resolve the user event
			 * and match it against the other event
			 */
			else if ((this.type == 'U') && (other.type != 'U')) {
				// A 'U' against a non-'U' delegates to its target; resolveUserEvent throws rather
				// than leave userEvent null here.
				resolveUserEvent();
				matches = userEvent.matches(other);
			}
		
			
			return matches;
		} catch (Throwable undeclared) {
			throw rethrow(undeclared);
		}
	}
	
	/**
	 * For a 'P' event with an expression, replaces publicName with the expression's current value
	 * minus trailing spaces, so matches compares against the value at the time of this call; other
	 * events keep their parsed public_name.
	 */
	public void loadPublicName() {
		if (type == 'P' && expression != null) {
			publicName = expression.evaluate(255).value;
			if (publicName != null) {
				publicName = StringUtils2.trimTrailingSpaces(publicName);
			}
		}
	}

	/**
	 * Also switches the type to 'I'.
	 */
	public void setInternalCode(int code) {
		type = 'I';
		internalCode = code;
		
		// window hit or control hit
		if (code == 245 || code == 242)
			ClientContext.getInstance().setLastHitTime(GeneralUtils.getElapsedTime());
	}

	/**
	 * Turns this into an 'E' event; the expression's boolean value later decides
	 * isEnabledForExpression.
	 */
	public void setExpression(Expression exp) {
		type = 'E';
		expression = exp;
	}

	protected Expression getExpression() {
		return expression;
	}
	
	
	/*
	 * return the event description. In case of user event returns its description
	 */
	/**
	 * The description of the event; see describe.
	 */
	public String getDescription(boolean verbose) {
		return describe(verbose);
	}

	/**
	 * For a linked user event the target's description wins, even if this event has its own.
	 */
	public String getDescription(){
		return (this.userEvent != null) ? userEvent.description : description;
	}
	

	
	protected void setTimer(int seconds) {
		type = 'T';
		this.seconds = seconds;
	}
	
	
	/**
	 * Switches the type to 'S'; setSystemEventData below stores the item without changing the
	 * type.
	 */
	public void setSystemEvent(KeyboardItem systemEvent) {
		type = 'S';
		this.systemEvent = systemEvent;
	}

	public void setSystemEventData(KeyboardItem systemEvent) {
		this.systemEvent = systemEvent;
	}
	
	/**
	 * Get this event's type
	 * 
	 * @return Event Type character
	 */
	public char getType() {
		return type;
	}
	
	public void setType(char type){
		this.type = type;
	}
	
	
	/**
	 * Returns Integer.MIN_VALUE for any type but 'I', so a code left over from an earlier type is
	 * not reported.
	 */
	public int getInternalCode(){
		if (type == 'I')
			return internalCode;
		else 
			return Integer.MIN_VALUE;
	}
	
	/**
	 * Returns null for any type but 'S', which getSystemName turns into an empty string.
	 */
	public KeyboardItem getSystemEventIfSystem() {
		if (type == 'S')
			return systemEvent;
		else 
			return null;	
	}
	
	public KeyboardItem getSystemEvent() {
		return systemEvent;
	}
	
	
	/**
	 * Evaluates the expression as a boolean for 'E' events, and for 'U' events whose target is 'E'
	 * it uses the target's expression; every other event counts as enabled. An unlinked 'U' gets
	 * 'X' from getUserEventType and so counts as enabled.
	 */
	protected boolean isEnabledForExpression() {
		if (type == 'E' || (type == 'U' && getUserEventType()=='E')){
			if (type != 'U')
				return FieldFormatter.isTrue(expression.evaluateString(DataTypes.FieldType.BOOLEAN,0)); 
			else 
				return FieldFormatter.isTrue(userEvent.getExpression().evaluateString(DataTypes.FieldType.BOOLEAN,0));
		}
		return true;
	}

	public int getSeconds() {
		return seconds;
	}


	protected String getDisplayName() {
		return describe(false);
	}
	
	
	/**
	 * Builds a display string from a prefix and the type's data: verbose gives readable prefixes,
	 * otherwise short codes. Example: an 'I' event with code 245 gives 'HI_Window Hit' short and
	 * 'Internal: Window Hit' verbose, while code 1005 gives just 'CP_' because getInternalName has
	 * no entry for it. Types without a case, such as 'P' and 'O', give an empty string.
	 */
	protected String describe(boolean verbose) {
		String text = "";
		 
	 switch (type)
	 {
	 case 'D':  text = (verbose ? "Dotnet: " : "HD_") + getBlankText();
	 break;
	 case 'F':  text = (verbose ? "User Defined Function:" : "UF_") + name;
	 break;
	 case 'I': {
		 String prefix;
		 switch (internalCode)
		 {
		 case 1001: prefix = verbose ? "Task Prefix " : "TP";
		 break;
		 case 1002: prefix = verbose ? "Task Suffix " : "TS";
		 break;
		 case 1003: prefix = verbose ? "Record Prefix " : "RP";
		 break;
		 case 1004: prefix = verbose ? "Record Suffix " : "RS";
		 break;
		 case 1005: prefix = verbose ? "Control Prefix " : "CP_";
		 break;
		 case 1006: prefix = verbose ? "Control Suffix " : "CS_";
		 break;
		 case 1007: prefix = verbose ? "Control Verification " : "CV_";
		 break;
		 case 1008: prefix = verbose ? "Variable Change " : "VC_";
		 break;
		 default:   prefix = verbose ? "Internal: " : "HI_";
		 break;
		 }
		 text = prefix + getInternalName();
	 }
	 break;	
	 case 'E':  text = (verbose ? "Expression: " : "HE_") + expression.getId();
	 break;
	 // Example: seconds 3725 shows as 'HT_01:02:05'.
	 case 'T':  text = (verbose ? "Timer: " + getTimerText(): "HT_" + getTimerText());
	 break;
	 case 'S':  text = (verbose ? "System: " : "HS_") + getSystemName();
	 break;
	 // A user event shows its target's description when linked, otherwise its own parsed one.
	 case 'U':  text = (verbose ? "User: " : "HU_") + (userEvent != null ?  userEvent.description : description);
	 break;
	 default: break;
	 }
	 return text;
	}
	
	/**
	 * Maps internal codes to fixed names; unlisted codes, and several listed ones, yield an empty
	 * string.
	 */
	private String getInternalName() {
		switch (internalCode)
		 {
		 case 3:   return "OLE2";
		 case 4:   return "Mark Previous Char";
		 case 5:   return "Mark Next Char";
		 case 6:   return "Mark To Beginning";
		 case 7:   return "Mark To End";
		 case 8:   return "Menu Bar";
		 case 9:   return "Begin Field";
		 case 10:  return "End Field";
		 case 11:  return "Cut";
		 case 13:  return "Close";
		 case 14:  return "Exit";
		 case 15:  return "Display Refresh";
		 case 16:  return "Restore Defaults";
		 case 18:  return "Button Press";
		 case 19:  return "Jump to Row";
		 case 22:  return "Communications";
		 case 23:  return "Open Application";
		 case 24:  return "Close Application";
		 case 25:  return "Toolkit/Runtime";
		 case 26:  return "Keyboard Mapping";
		 case 27:  return "Shell to OS";
		 case 28:  return "Exit System";
		 case 30:  return "Modify Records";
		 case 31:  return "Create Records";
		 case 32:  return "Query Records";
		 case 33:  return "Cancel";
		 case 34:  return "Zoom";
		 case 35:  return "Wide";
		 case 36:  return "Delete Line";
		 case 37:  return "Create Line";
		 case 39:  return "Repeat Entry";
		 case 40:  return "Move Entry";
		 case 41:  return "Overwrite Entry";
		 case 42:  return "Select";
		 case 43:  return "Previous Char";
		 case 44:  return "Next Char";
		 case 45:  return "Previous Tab";
		 case 46:  return "Next Tab";
		 case 47:  return "Previous Word";
		 case 48:  return "Next Word";
		 case 49:  return "Previous Line";
		 case 50:  return "Next Line";
		 case 51:  return "Previous Page";
		 case 52:  return "Next Page";
		 case 53:  return "Begin Line";
		 case 54:  return "End Line";
		 case 55:  return "Begin Page";
		 case 56:  return "End Page";
		 case 57:  return "Begin Form";
		 case 58:  return "End Form";
		 case 59:  return "Current Char";
		 case 60:  return "Previous Char";
		 case 61:  return "Begin Next Line";
		 case 62:  return "Previous Field";
		 case 63:  return "Next Field";
		 case 64:  return "Previous Row";
		 case 65:  return "Next Row";
		 case 66:  return "Previous Screen";
		 case 67:  return "Next Screen";
		 case 68:  return "Begin Row";
		 case 69:  return "End Row";
		 case 70:  return "Begin Screen";
		 case 71:  return "End Screen";
		 case 72:  return "Begin table";
		 case 73:  return "End Table";
		 case 77:  return "Ditto";
		 case 78:  return "Environment";
		 case 79:  return "Colors";
		 case 80:  return "";
		 case 81:  return "Databases";
		 case 82:  return "";
		 case 83:  return "Printers";
		 case 85:  return "";
		 case 86:  return "";
		 case 87:  return "";
		 case 88:  return "";
		 case 89:  return "Programs";
		 case 90:  return "Help Screens";
		 case 91:  return "User IDs";
		 case 93:  return "Export/Import";
		 case 95:  return "";
		 case 96:  return "Repeat Subtree";
		 case 97:  return "Move Subtree";
		 case 98:  return "Overwrite Subtree";
		 case 99:  return "Create Parent";
		 case 100: return "Create Subtask";
		 case 101: return "Delete Subtree";
		 case 103: return "Expand Tree";
		 case 104: return "";
		 case 105: return "Authorize";
		 case 106: return "Properties";
		 case 107: return "Variables";
		 case 108: return "Expression rules";
		 case 109: return "Forms";
		 case 110: return "";
		 case 111: return "Tables";
		 case 112: return "Sort";
		 case 113: return "Mark Previous Line MLE";
		 case 114: return "";
		 case 115: return "Check Syntax";
		 case 116: return "Execute Program";
		 case 117: return "Cross Reference";
		 case 118: return "Generate Program";
		 case 119: return "Generate Form";
		 case 120: return "Edit Main Form";
		 case 121: return "Mark Next Line MLE";
		 case 122: return "Locate a Record";
		 case 123: return "Range of Records";
		 case 124: return "View by Key";
		 case 125: return "Sort Records";
		 case 126: return "Redirect Files";
		 case 127: return "";
		 case 128: return "Clear Template";
		 case 129: return "Clear Value";
		 case 130: return "Define Expression";
		 case 131: return "From Value";
		 case 132: return "To Value";
		 case 134: return "";
		 case 135: return "Default Layout";
		 case 136: return "Copy Layout";
		 case 137: return "";
		 case 139: return "Right";
		 case 140: return "Top";
		 case 141: return "Bottom";
		 case 142: return "";
		 case 143: return "Center of Form";
		 case 144: return "Horiz. Center";
		 case 145: return "Vertical Center";
		 case 146: return "Attach to Table";
		 case 147: return "Maximum Width";
		 case 148: return "External Editor";
		 case 153: return "Maximum Height";
		 case 154: return "Minimum Width";
		 case 155: return "Help Topics";
		 case 156: return "Help";
		 case 157: return "About Magic";
		 case 160: return "Print Data";
		 case 161: return "";
		 case 162: return "Printer Setup";
		 case 165: return "Locate Next";
		 case 166: return "Show Expression";
		 case 167: return "Action List";
		 case 168: return "Keyboard List";
		 case 173: return "Applications";
		 case 174: return "";
		 case 176: return "Minimum Height";
		 case 180: return "Undo Editing";
		 case 181: return "";
		 case 182: return "Go to Top";
		 case 183: return "Function List";
		 case 185: return "Logon";
		 case 188: return "Execute Report";
		 case 189: return "OK";
		 case 191: return "Applications List";
		 case 192: return "Secret Names";
		 case 193: return "Rights List";
		 case 194: return "Check to End";
		 case 195: return "SQL Command";
		 case 196: return "";
		 case 197: return "Table Locate";
		 case 198: return "Table Locate Next";
		 case 199: return "DBMS";
		 case 201: return "SQL Keywords";
		 case 202: return "SQL Operators";
		 case 203: return "SQL Tables";
		 case 204: return "SQL Columns";
		 case 205: return "SQL Flip Desc.";
		 case 206: return "SQL Assist";
		 case 207: return "PPD";
		 case 208: return "NULL Settings";
		 case 209: return "Set to NULL";
		 case 211: return "Print Attributes";
		 case 212: return "Normal";
		 case 213: return "Change Font";
		 case 214: return "";
		 case 215: return "Indent";
		 case 216: return "Bullet";
		 case 219: case 220: case 221: case 222: case 223:
		 case 224: case 225: case 226: case 227: case 228:
		 case 229: case 230: case 231: case 232: case 233:
		 case 234: case 235: case 236: case 237: case 238:
		 // Codes 219 to 238 are numbered from 1: 219 gives 'User Action 1' and 238 gives 'User
		 // Action 20'.
		 return "User Action " + (internalCode - 219 + 1);
		 case 239: return "Copy";
		 case 240: return "Paste";
		 case 241: return "";
		 case 242: return "Control Hit";
		 case 243: return "Page Header";
		 case 244: return "Page Footer";
		 case 245: return "Window Hit";
		 case 246: return "Insert Object";
		 case 247: return "Paste Link";
		 case 248: return "Control Name List";
		 case 249: return "Window Resize";
		 case 250: return "Window Reposition";
		 case 251: return "languages";
		 case 252: return "DDF Make";
		 case 253: return "";
		 case 254: return "HTML Styles";
		 case 255: return "Unindent";
		 case 256: return "Left";
		 case 257: return "Right";
		 case 258: return "Center";
		 case 259: return "";
		 case 260: return "Delete Hyperlink";
		 case 265: return "Check Object List";
		 case 269: return "Users List";
		 case 270: return "";
		 case 271: return "Copy Subtree";
		 case 272: return "Paste Subtree";
		 case 273: return "Visual Connection";
		 case 274: return "";
		 case 276: return "Locking Abort";
		 case 277: return "Locking Retry";
		 case 278: return "Locking Details";
		 case 286: return "Select All";
		 case 287: return "Monitor/Debugger";
		 case 293: return "Record Flush";
		 case 294: return "Screen Refresh";
		 case 295: return "View Refresh";
		 case 297: return "Components";
		 case 299: return "Models";
		 case 301: return "DblClick";
		 case 302: return "Click";
		 case 303: return "Mouse Out";
		 case 304: return "Mouse Over";
		 case 340: return "Esc";
		 case 377: return "External Event";
		 case 378: return "Tree Expand";
		 case 379: return "Tree Collapse";
		 case 380: return "Create Child";
		 case 382: return "Edit Node";
		 case 383: return "Move To Parent";
		 case 384: return "To First Child";
		 case 385: return "To Prev Sibling";
		 case 386: return "To next sibling";
		 case 387: return "Rollback";
		 case 393: return "Quit";
		 case 521: return "Empty Dataview";
		 case 544: return "Control Modify";
		 case 568: return "Switch To Offline";
		 case 569: return "Unavailable Server";
		 }
		return "";
	}

	/**
	 * Get the user event's type
	 * 
	 * @return event type if user event or 'X' if not a user event.
	 */
	public char getUserEventType() {
		
		if (userEvent == null)
			return 'X';
		else 
			return userEvent.getType();
	}

	/**
	 * Dereferences userEvent directly, so call it only on a linked user event.
	 */
	public int getUserEventSeconds() {
		return userEvent.getSeconds();
	}

	public Event getUserEvent() {
		return userEvent;
	}
	
	/**
	 * Empty for non-'S' events, otherwise the keyboard item's own text.
	 */
	private String getSystemName(){
		KeyboardItem sys = getSystemEventIfSystem();
		if (sys == null)
			return "";
		else 
			return sys.toString();
	}
	
	/**
	 * Splits seconds into hours, minutes and seconds and pads each to two digits, joined by ':'.
	 * Example: 3725 gives hours 1, minutes (3725 - 3600) / 60 = 2 and seconds 5, so '01:02:05'.
	 * Hours of 100 or more print all their digits.
	 */
	private String getTimerText(){
		int[] time = {0,0,0};
		String timeString = "";
		int index;
		time[0] = seconds / 3600;
		time[1] = (seconds - time[0] * 3600) / 60;
		time[2] = seconds % 60;

		for (index = 0; index < time.length; ++index)
		{
			if (time[index] == 0)
				timeString += "00";
			else if (time[index] < 10)
				timeString += "0" + time[index];
			else
				timeString += time[index];
			if (index < time.length - 1)
				timeString += ":";
		}
		return timeString;

	}
	
	/**
	 * Consumes attr from the left, one field per parameter, using attribute's type codes to decide
	 * how many characters each value takes, stores the text in values[i] and returns the total
	 * characters consumed. attribute must hold at least paramCount characters and attr must be
	 * long enough, or substring throws.
	 */
	private int parseValues(String attr) {

		StringBuilder sb = new StringBuilder();
		DataTypes.FieldType type;
		int len = 0;
		String str = null;
		int nextIndxVal = 0;
		for (int i = 0; i < paramCount; i++) {
			type = DataTypes.FieldType.fromCode(attribute.charAt(i));
			switch (type) {
				case ALPHA : // get the length of this string
				case BLOB_VECTOR :
				case BLOB :
				case MEMO : 
				case UNICODE :
	
					// The first four characters of a string-like field give its length through
					// TextUtils.polyHash with 16; bit 0x8000 of that length flags a value spread
					// over several records.
					len = TextUtils.polyHash(attr.substring(nextIndxVal, nextIndxVal + 4), 16);
					nextIndxVal += 4;
					// binary fields are base64 encoded unless the debug level is above 1
					if (ClientContext.getInstance().getEnvironment().getDebugLevel() <= 1
							&& type != DataTypes.FieldType.ALPHA && type != DataTypes.FieldType.UNICODE && type != DataTypes.FieldType.MEMO)
					{
						// if string spread over few records - handle it
						if ((len & 0x8000) > 0) {
							// Spanned binary: the low 15 bits become a base64 character count,
							// e.g. 0x800A gives 10, then (10 + 2) / 3 * 4 = 16.
							len = ((len & 0x7fff) + 2) / 3 * 4;
							sb = new StringBuilder();
							nextIndxVal += RecordFieldCodec.readSpannedField(attr, len, nextIndxVal, type, sb, false);
							str = sb.toString();
						}
						else {
							// Example: a length of 10 becomes 12 / 3 * 4 = 16 characters, which
							// are read and passed to Base64Codec.encodeDefault.
							len += 2;
							len = (len / 3) * 4;
							nextIndxVal += len;
							try {
								str = Base64Codec.encodeDefault(attr.substring(nextIndxVal - len, nextIndxVal));
							}
							catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					// if string spread over few records - handle it
					else if ((len & 0x8000) > 0) {
						sb = new StringBuilder();
						len = (len & 0x7fff) * 2;
						nextIndxVal += RecordFieldCodec.readSpannedField(attr, len, nextIndxVal, type, sb, true);
						str = sb.toString();
					}
					else {
						nextIndxVal += len;
						str = attr.substring(nextIndxVal - len, nextIndxVal);
					}
					break;
					case DATE :
					case TIME :
					case NUMERIC : // get the length of this value
						// Above debug level 1 a numeric value takes twice the significant size in
						// characters; otherwise the size becomes a base64 character count, e.g.
						// size 10 gives (10 + 2) / 3 * 4 = 16.
						if(ClientContext.getInstance().getEnvironment().getDebugLevel() > 1)
						{
							len = (ClientContext.getInstance().getEnvironment().getSignificantNumSize() * 2);
							str = attr.substring(nextIndxVal, nextIndxVal + len);
							nextIndxVal += len;
						}
						else
						{
							len = ClientContext.getInstance().getEnvironment().getSignificantNumSize();
							len += 2;
							len = (len / 3) * 4;
							try {
								str = Base64Codec.encodeText(attr.substring(nextIndxVal, nextIndxVal + len));
							}
							catch (Exception e) {
								e.printStackTrace();
							}
							nextIndxVal += len;
						}
						break;
					// A boolean always takes exactly one character.
					case BOOLEAN :
						len = 1;
						str = attr.substring(nextIndxVal, nextIndxVal + len);
						nextIndxVal += len;
						break;
					// SKIP consumes nothing and stores an empty value.
					case SKIP :
						len = 0;
						str = "";
						break;
					default :
						break;
			}

				values[i] = str;

		}
		return nextIndxVal;
	}

	/**
	 * Appends a short identifying text for 'F', 'S', 'U' and 'I'; every other type, including 'T'
	 * and 'E', appends the fixed 'unknown event type ' text.
	 */
	public void appendTo(StringBuilder buff){
		switch (this.type){
			case 'F':
				buff.append(name);
				break;
			case 'S':
				buff.append(getSystemName());
				break;
			case 'U':
				buff.append(this.getDescription());
				break;
			case 'I':
				buff.append(this.getInternalName());
				break;
			default:
				buff.append("unknown event type ");
		}
	}
	
	/**
	 * The hash is computed over the upper-cased name in the platform's default charset, so names
	 * that differ only in case hash alike, in line with the equalsIgnoreCase check in matches. If
	 * the charset name is rejected the hash keeps its previous value, and a null name throws.
	 */
	public void setName(String name){
		this.name = name;
		String tableName = this.name.toUpperCase();
		try
		{
			nameHash = PackedDecimal.tableHash(tableName.getBytes(Charset.defaultCharset().displayName()));
		}
		catch(UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
	}
	
	protected String getName() {
		return name;
	}
	

	protected long getNameHash() {
		return nameHash;
	}

	public int getReturnExp() {
		return returnExp;
	}


public String getLabel() {
		return label;
	}
	
	public void setLabel(String label){
		this.label= label;
	}
	

	public boolean isVisible() {
		return visible;
	}


	private void setVisible(boolean visible) {
		this.visible = visible;
	}


	public GuiEnums.WindowShowState getGuiState() {
		return guiState;
	}


	private void setGuiState(GuiEnums.WindowShowState guiState) {
		this.guiState = guiState;
	}

	

	/**
	 * Builds an event from a menu item. For a user event the lookup uses the index taken from the
	 * item's user event number.
	 */
	public Event(EventItem item, int parentTaskdId) {
		this();

		// construct the event according to the kind of the menu item
		if (item.getMenuItemType() == MenuItemType.INTERNAL_EVENT) {
			setType('I');
			setInternalCode(item.getInternalEventCode());
		} else if (item.getMenuItemType() == MenuItemType.SYSTEM_EVENT) {
			setType('S');
			// Unlike setSystemEvent, this only stores the item; the type was set just before.
			setSystemEventData(item.keyboardItem);
		} else {
			Task parent = MGDataManager.getInstance().findTask(parentTaskdId);
			// userEventNumber is one-based while getUserEvent takes a zero-based index, so number
			// 3 reads index 2. The parent task must exist, since findTask's result is used
			// directly.
			userEventIndex = item.userEventNumber - 1;
			userEvent = parent.getUserEvent(userEventIndex);
			setType('U');
			taskId = parent.getTaskId();
		}
	}

	
	/**
	 * Makes an 'O' event carrying only the item's label, visibility and window show state; it has
	 * no trigger data, so matches accepts it only as the same object and describe gives an empty
	 * string.
	 */
	public Event(ExecuteItem item) {
		this();

		setType('O');
		setLabel(item.getLabel());
		setVisible(item.visible);
		setGuiState(item.guiState);
	}

	

	/**
	 * Reads the event from its "event" element; see fillData.
	 */
	public void parse(XmlTokenizer tokenizer, Task task) throws Exception {
		fillData(tokenizer, task);
	}

	/**
	 * The parsed parameter values as an argument list; null when the event has no parameters.
	 * A '1' at a parameter's place in nulls marks it as null.
	 */
	private ArgumentList buildArguments() {
		// Returns null when any of the three inputs is missing. Example: nulls '01' with two
		// parameters marks only the second one null, and parameters past the end of nulls stay
		// non-null.
		if (paramCount <= 0 || values == null || attribute == null) {
			return null;
		}
		ExpValue[] expValues = new ExpValue[paramCount];
		for (int i = 0; i < paramCount; i++) {
			boolean isNull = nulls != null && i < nulls.length() && nulls.charAt(i) == '1';
			expValues[i] = new ExpValue(DataTypes.FieldType.fromCode(attribute.charAt(i)), isNull, values[i]);
		}
		return new ArgumentList(expValues);
	}

	/**
	 * The text the task shows as the source of the running handler: the event's short description.
	 */
	public String getSourceText() {
		return describe(false);
	}

	/**
	 * Whether a handler of this event can run on the client. Dotnet events ('D') need the server's
	 * runtime.
	 */
	public boolean isAllowedOnClient() {
		// A user event takes its answer from its target, so a 'U' pointing at a 'D' event is
		// refused, while an unlinked 'U' is allowed.
		if (type == 'U' && userEvent != null) {
			return userEvent.isAllowedOnClient();
		}
		return type != 'D';
	}

	/**
	 * Takes the next value of the static sequence; the first event gets 0.
	 */
	protected void assignId(){
		eventId=sequence++;
		
	}

	/**
	 * Wraps the short description, e.g. '{{Event: HT_01:02:05}}' for a 3725-second timer.
	 */
	@Override
	public String toString() {
		return String.format("{{Event: %1$s}}", getDisplayName());
	}

	private String getBlankText() {
		return "";
	}

	// throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
	/**
	 * TaskId reported by the taskDefinitionId child through parseTaskDefinition; it stays null
	 * when the element has none.
	 */
	TaskId executor;

}
