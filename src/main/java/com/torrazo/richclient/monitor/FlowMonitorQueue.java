/*
 * Collects flow-monitor trace entries for task, flow, recompute and task-flow activity in a queue
 * and serialises them as XML. A single lazily created instance is configured by fillData, which
 * reads the flwmtr_config attributes from the shared client parser. Those attributes set the
 * category flags and the master traceOn switch. The add methods build a time-stamped Entry only
 * when traceOn is set; all except the plain information ones also need their category flag.
 * appendXml later drains the queue into a flwmtr_msg element, so entries accumulate between calls
 * and stay queued while the monitor is inactive.
 */
package com.torrazo.richclient.monitor;

import android.text.format.DateFormat;

import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.argument.Operation;
import com.torrazo.richclient.runtime.RowNavigation.FlowDirection;
import com.torrazo.richclient.runtime.RowNavigation.FlowMode;
import com.torrazo.unipaas.TraceSink;
import com.torrazo.util.DateFormatter;
import com.torrazo.util.GeneralUtils;
import com.torrazo.util.Logger;
import com.torrazo.xml.XmlTokenizer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FlowMonitorQueue implements TraceSink {
	private final SyncQueue<Entry> queue;
	/**
	 * Gates appendXml; setMonitoring keeps it equal to traceOn, but setActive can change it on its
	 * own.
	 */
	private boolean active;

	public boolean getActive() {
		return active;
	}

	public void setActive(boolean value) {
		active = value;
	}

	/**
	 * Master switch: when it is false, every add method returns without queuing anything.
	 */
	private boolean traceOn;
	/**
	 * The per-category switches combine with traceOn: taskOn covers task-mode changes and event
	 * markers, taskFlowOn covers record, control and event-handling entries, flowOn covers flow
	 * operations and updates, and recomputeOn covers recomputes.
	 */
	private boolean flowOn;
	private boolean recomputeOn;
	private boolean taskOn;
	private boolean taskFlowOn;
	private DateFormat dateFormat;

	private static FlowMonitorQueue instance;

	/**
	 * After reset, the next getInstance call builds a new instance with an empty queue and all
	 * flags off; entries still queued on the old instance are not carried over.
	 */
	public static void reset() {
		if (instance != null) {
			instance = null;
		}
	}

	/**
	 * Double-checked creation: the lock is taken only while instance is still null, so concurrent
	 * first calls create a single object.
	 */
	public static FlowMonitorQueue getInstance() {
		if (instance == null) {
			synchronized (FlowMonitorQueue.class) {
				if (instance == null) {
					instance = new FlowMonitorQueue();
				}
			}
		}
		return instance;
	}

	@Override
	public final void onTaskModeChange(Long fullTaskId, char taskMode) {
		if (traceOn && taskOn) {
			// Task-mode changes are recorded with type 'T' and id 8; a mode character other than
			// C, E, M or D leaves info null, so the entry carries no info attribute.
			Entry entry = new Entry(this, 'T', 8);
			String info = null;

			switch (taskMode) {
			case 'C':
				info = "Task Mode Change - " + "Create";
				break;
			case 'E':
				info = "Task Mode Change - " + "Query";
				break;
			case 'M':
				info = "Task Mode Change - " + "Modify";
				break;
			case 'D':
				info = "Task Mode Change - " + "Delete";
				break;
			}

			entry.setInfo(info);

			queue.add(entry);
		}
	}

	/**
	 * One trace record: the type letter and numeric id identify the kind of event, text is already
	 * XML-escaped, and time is the clock time at creation.
	 */
	private class Entry {
		private String time;
		private char type;
		private int id;
		private String text;
		private FlowMonitorQueue owner;

		public Entry(FlowMonitorQueue owner, char type, int id) {
			super();
			this.owner = owner;
			this.type = type;
			this.id = id;
			stampTime();
		}

		private void stampTime() {
			Date dNow = new Date();
			time = DateFormatter.format(dNow, "HH:mm:ss:SSS");
		}

		protected final void setInfo(String info) {
			// Escaping here lets writeXml insert the text directly inside a quoted attribute.
			text = (info != null) ? XmlTokenizer.escape(info) : info;
		}

		/**
		 * Writes one self-closing act element; e.g. type 'R', id 31 and text 'Recomputes - x' give
		 * an act with type="R", id="31", info="Recomputes - x" and a time attribute.
		 */
		public final void writeXml(StringBuilder buf) {
			buf.append("\n   <act");
			buf.append(" type=" + "\"" + type + "\"");
			buf.append(" id=" + "\"" + id + "\"");
			if (text != null) {
				buf.append(" info=" + "\"" + text + "\"");
			}
			buf.append(" time=" + "\" " +  time + "\"");
			buf.append("/>");
		}

	}

	private FlowMonitorQueue() {
		super();
		queue = new SyncQueue<Entry>();
		dateFormat = new DateFormat();
	}

	public final void fillData() {
		XmlTokenizer xmlParser = ClientContext.getInstance().getParser();
		// The configuration element is expected to end at the next '/>' after the parser's current
		// position.
		int tagEndIndex = xmlParser.getXml().indexOf("/>", xmlParser.getPosition());
		boolean isFound = true;
		if (tagEndIndex == -1 || tagEndIndex >= xmlParser.getXml().length()) {
			isFound = false;
		} else {
			String rowCtrlXml = xmlParser.readChars(tagEndIndex);
			int startIndex = rowCtrlXml.indexOf("flwmtr_config");
			// Moves the parser past the tag name so that the second read returns only the
			// attribute text.
			xmlParser.advance(startIndex + "flwmtr_config".length());

			try {
				rowCtrlXml = xmlParser.readChars(tagEndIndex);
				// The tokens are expected to alternate between attribute names and values, which
				// initElements consumes in pairs.
				ArrayList<String> tokens = XmlTokenizer.getTokens(rowCtrlXml, "\"");

				Logger.getInstance().writeDebug("in FlowMonitorQueue.FillData: " + GeneralUtils.collectionToString(tokens));
				initElements(tokens);

				// Leaves the parser just after the closing '/>' so the caller can continue with
				// the next tag.
				xmlParser.setPosition(tagEndIndex + "/>".length());
			} catch (Exception exc) {
				isFound = false;
				exc.printStackTrace();
			}
		}

		// A missing '/>' and a parsing exception end up in the same error log.
		if (!isFound) {
			Logger.getInstance().writeError("in  FlowMonitorQueue.FillData() out of string bounds");
		}
	}

	private void initElements(List tokens) {
		// Steps by two because tokens come as name/value pairs; an odd count makes get(tokenIndex
		// + 1) throw IndexOutOfBoundsException.
		for (int tokenIndex = 0; tokenIndex < tokens.size(); tokenIndex += 2) {

			String elementName = (String) tokens.get(tokenIndex);
			String value = (String) tokens.get(tokenIndex + 1);

			Logger.getInstance().writeDebug(elementName + " value: " + value);

			if (elementName.equals("task")) {
				taskOn = XmlTokenizer.parseBoolValue(value);
			} else if (elementName.equals("taskflw")) {
				taskFlowOn = XmlTokenizer.parseBoolValue(value);
			} else if (elementName.equals("recomp")) {
				recomputeOn = XmlTokenizer.parseBoolValue(value);
			} else if (elementName.equals("flwop")) {
				flowOn = XmlTokenizer.parseBoolValue(value);
			} else if (elementName.equals("enabled")) {
				// enabled goes through setMonitoring so that the active flag follows traceOn.
				setMonitoring(XmlTokenizer.parseBoolValue(value));
			} else {
				Logger.getInstance().writeError("in FlowMonitorQueue.initElements(): unknown  attribute: " + elementName);
			}
		}
	}

	public final void appendXml(StringBuilder buf) {
		// Nothing is written when the queue is empty or the monitor is inactive; in the inactive
		// case the entries stay queued for a later call.
		if (!queue.isEmpty() && getActive()) {
			buf.append("\n   <flwmtr_msg>");
			Entry entry;
			// Polls until the queue is empty, so each entry is written once and then removed.
			while (!queue.isEmpty()) {
				entry = (Entry) queue.poll();
				entry.writeXml(buf);
			}
			buf.append("</flwmtr_msg>");
		}
	}

	public final boolean isEmpty() {
		return queue.isEmpty();
	}

	public final boolean setMonitoring(boolean bEnabled) {
		// Returns the previous traceOn value; e.g. turning monitoring on for the first time
		// returns false.
		boolean bWasEnabled = traceOn;
		traceOn = bEnabled;
		setActive(traceOn);
		return bWasEnabled;
	}

	public final void addEventMarker(String info, int stage) {
		if (traceOn && taskOn) {
			Entry entry = new Entry(this, 'T', 7);
			String prefix = null;
			switch (stage) {
			case 0:
				prefix = ">>Starts " + info + " Event";
				break;

			case 1:
				prefix = "<<Ends Event" + info;
				break;
			case 2:
				prefix = "Event was propagated";
				break;
			}

			entry.setInfo(prefix);

			queue.add(entry);

		}
	}

	public final void addTaskRecordEvent(int eventType, int stage) {
		// Suffix events keep id 16 and prefix events use 15; any other eventType becomes the id
		// itself, with no info text.
		int code = 16;

		if (traceOn && taskFlowOn) {
			String prefix = null;

			switch (eventType) {
			case 1001:
				prefix = (stage == 0) ? "Starts Task Prefix" : "Ends Task Prefix";
				code = 15;
				break;

			case 1002:
				prefix = (stage == 0) ? "Starts Task Suffix" : "Ends Task Suffix";
				break;

			case 1003:
				prefix = (stage == 0) ? "Starts Record Prefix" : "Ends Record Prefix";
				code = 15;
				break;

			case 1004:
				prefix = (stage == 0) ? "Starts Record Suffix" : "Ends Record Suffix";
				break;

			default:
				code = eventType;
				break;
			}

			Entry entry = new Entry(this, 'F', code);
			entry.setInfo(prefix);
			queue.add(entry);
		}
	}

	public final void addControlEvent(int eventType, String controlName, int stage) {
		addControlOrVariableEvent(eventType, controlName, stage);
	}

	public final void addControlOrVariableEvent(int eventType, String controlName, int stage) {
		// Control suffix and verification keep id 19, control prefix uses 18 and variable change
		// uses 119; an unknown eventType becomes the id, and because prefix stays null the entry
		// gets no info.
		int code = 19;
		if (traceOn && taskFlowOn) {

			String prefix = null;
			switch (eventType) {
			case 1005:
				prefix = (stage == 0) ? "Starts Control Prefix - " : "Ends Control Prefix - ";
				code = 18;
				break;

			case 1006:
				prefix = (stage == 0) ? "Starts Control Suffix - " : "Ends Control Suffix - ";
				break;

			case 1007:
				prefix = (stage == 0) ? "Starts Control Verification for Control - " : "Ends Control Verification for Control - ";
				break;

			case 1008:
				prefix = (stage == 0) ? "Starts Variable Change - " : "Ends Variable Change - ";
				code = 119;
				break;

			default:
				code = eventType;
				break;
			}

			Entry entry = new Entry(this, 'F', code);
			if (prefix != null) {
				String info = prefix + controlName;

				// Only the start of a variable change gets the reason suffix, e.g. 'Starts
				// Variable Change - X - Reason - Previous value'.
				if ((code == 119) && (stage == 0)) {
					info = info + " - Reason - Previous value";
				}
				entry.setInfo(info);
			}

			queue.add(entry);

		}
	}

	public final void addEventHandling(String eventName, int stage) {
		if (traceOn && taskFlowOn) {
			Entry entry = new Entry(this, 'F', 20);
			String info = null;
			switch (stage) {
			case 0:
				info = String.format("Starts handling event %s", eventName);
				break;

			case 1:
				info = String.format("Ends handling event %s", eventName);
				break;
			}
			// A stage other than 0 or 1 still queues an entry, just without info.
			if (info != null) {
				entry.setInfo(info);
			}
			queue.add(entry);
		}
	}

	public final void addRecompute(String text) {
		if (traceOn && recomputeOn) {
			Entry entry = new Entry(this, 'R', 31);
			entry.setInfo("Recomputes - " + text);
			queue.add(entry);
		}
	}

	public final void addFlowOperation(Operation operation, FlowMode flowMode, FlowDirection flowDirection,
			boolean autoLock) {
		if (traceOn && flowOn) {
			// Flow operations and updates share type 'T' and id 41 with plain information
			// messages.
			Entry entry = new Entry(this, 'T', 41);
			StringBuilder builder = new StringBuilder();
			builder.append("Flow - ");
			operation.describe(builder);
			builder.append(' ');
			switch (flowMode) {
			case STEP:
				if (flowDirection == FlowDirection.FORE) {
					builder.append("(Step Forward)");
				} else if (flowDirection == FlowDirection.BACK) {
					builder.append("(Step Backward)");
				}
				break;
			case FAST:
				if (flowDirection == FlowDirection.FORE) {
					builder.append("(Fast Forward)");
				} else if (flowDirection == FlowDirection.BACK) {
					builder.append("(Fast Backward)");
				}
				break;
			// NONE is reported as a forward step.
			case NONE:
				builder.append("(Step Forward)");
				break;
			// An unhandled mode is logged and the entry already created is dropped, so nothing is
			// queued.
			default:
				Logger.getInstance().writeError("FlowMonitorQueue.addFlowFieldOperation unknown flow mode " + flowMode);
				return;
			}
			// When autoLock is false, the operation text is marked with '[Not Executed]'.
			if (!autoLock) {
				builder.append("[Not Executed]");
			}
			entry.setInfo(builder.toString());
			queue.add(entry);
		}
	}

	public final void addUpdate(int mode) {
		if (traceOn && flowOn) {
			Entry entry = new Entry(this, 'T', 41);
			if (mode == 0) {
				entry.setInfo("Starts Update");
			} else {
				entry.setInfo("Ends Update");
			}
			queue.add(entry);
		}
	}

	/**
	 * addInfo, addInformation and addMessage all produce the same entry through appendInformation.
	 */
	public final void addInfo(String information) {
		appendInformation(information);
	}

	public final void addInformation(String information) {
		appendInformation(information);
	}

	public final void addMessage(String message) {
		appendInformation(message);
	}

	private void appendInformation(String information) {
		// Only the master switch is checked; no category flag applies to plain information.
		if (!traceOn) {
			return;
		}
		Entry entry = new Entry(this, 'T', 41);
		String info = "";
		StringBuilder builder = new StringBuilder();
		builder.append(info);
		// An empty message still queues an entry, with an empty info attribute; otherwise the text
		// reads ' >> INFORMATION >> ' followed by the message.
		if (!information.equals("")) {
			builder.append(" >> INFORMATION >> ");
			builder.append(information);
		}
		info = builder.toString();
		entry.setInfo(info);
		queue.add(entry);
	}
}
