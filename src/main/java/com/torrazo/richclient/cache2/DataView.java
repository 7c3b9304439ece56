package com.torrazo.richclient.cache2;

import com.prirara.java.elemnts.Ref;
import com.torrazo.richclient.ClientBase;
import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.command.CommandFactory;
import com.torrazo.richclient.command.EventCommand;
import com.torrazo.richclient.command.ModeCommand;
import com.torrazo.richclient.command.SelectCommand;
import com.torrazo.richclient.command.ToggleCommand;
import com.torrazo.richclient.control.FormControl;
import com.torrazo.richclient.control.GridForm;
import com.torrazo.richclient.control.Property;
import com.torrazo.richclient.control.RecordTree;
import com.torrazo.richclient.datacache.DcDataView;
import com.torrazo.richclient.runtime.MGDataManager;
import com.torrazo.richclient.runtime.RowNavigation;
import com.torrazo.richclient.runtime.Task;
import com.torrazo.unipaas.management.data.DataRecord;
import com.torrazo.unipaas.management.data.DcValues;
import com.torrazo.unipaas.management.data.FetchException;
import com.torrazo.unipaas.management.data.RecordMode;
import com.torrazo.unipaas.management.data.FieldsContainer;
import com.torrazo.unipaas.management.data.IRecord;
import com.torrazo.unipaas.management.data.Row;
import com.torrazo.unipaas.management.gui.FieldFormatter;
import com.torrazo.unipaas.management.gui.GuiForm;
import com.torrazo.unipaas.management.gui.ItemTree;
import com.torrazo.unipaas.management.task.TaskInfo;
import com.torrazo.util.DataTypes;
import com.torrazo.util.GeneralUtils;
import com.torrazo.util.Logger;
import com.torrazo.util.enums.ExitReason;
import com.torrazo.xml.XmlTokenizer;

import java.util.ArrayList;
import java.util.Objects;

/**
 * This class manages data fetched by select (cached) and methods for data retrieval.
 */
public class DataView extends com.torrazo.unipaas.management.data.DataView {
	private Record					savedRec;
	/** values of the "rmpos" header attribute */
	private int						rmPosY;
	private int						rmPosX;
	// set when an invalidate older than the last one arrives; the dataview content is skipped
	private boolean					skipParsing;
	private int						topRecId;
	private boolean					positionLocked;
	private boolean					transCleared;
	private Record					currRec;
	private int						dbViewSize;
	private char					taskMode;
	public boolean					oneWayKey;
	private long					timestamp;
	private boolean					reloadPending;
	private int						chunkSizeExpr;			// Expression for Chunk Size.
	private char					computeBy;
	private int						currRecId;
	private int						currRecIdx;			    // index of the current record in rec chunk array
	private long					dvPosValue;
	private Task.DvCache			cacheContext;                  // the cache of the task that holds this view
	private boolean					computeByH;
	private boolean					pendingFlag;
	private int						lowId;
	private Record					pendingRec;
	private int						chunkSize		= 30;	// Current chunk size.
	private boolean					initialFetch	= true;
	private boolean					hasMainTable	= true;
	private char					insertAt		= ' ';
	private long					lastInvalidate	= Long.MIN_VALUE;
	private int						locateFirstRec	= -1;
	private int						savedTopRecIdx	= Integer.MIN_VALUE;
	private char					transState		= 'N';
	private char					recoveryMode	= '\0';
	private int						topRecIdx		= Integer.MIN_VALUE;
	// 'M' - not checked yet, 'Y' - there are updatable fields
	private char					updatableFieldsState	= 'M';
	private RecordsTable			recordChunk;			// Array of data records of current chunk.
	private RecordsTable			deletedRecs;			// Deleted records which have not yet been handled
	public boolean					dirty;					// records deleted in the client wait to be sent
	private boolean					navigating;				// the form moves between records
	private boolean					refreshEnabled	= true;	// the current record is shown after changes
	private boolean					forceRefresh;			// the next refresh shows every field
	private boolean					pendingRecords;			// records wait to be sent with the tree
	private boolean					needsRefresh;			// the view must be shown again

	private static final int		MIN_BUFFER_SIZE			= 1;	// Min buffer(screen) size
	private static final int		MAX_BUFFER_SIZE			= 999;	// Max buffer(screen) size
	private static final int		INITIAL_DEF_BUFFER_SIZE	= 30;	// Initial and default chunk size

	/**
	 * Return fields container
	 * 
	 * @return
	 */
	@Override
	public FieldsContainer getFields() {
		return getFieldsTab();
	}
	
	/**
	 * Return dataview's task object
	 * 
	 * @return
	 */
	@Override
	public TaskInfo getTaskInfo() {
		return getTask();
	}
	
	/**
	 * Return current record object by interface
	 * 
	 * @return current DataRecord
	 */
	@Override
	public DataRecord getCurrentRow() {
		return getCurrRecord();
	}
	
	public DataView(Task task) {
		this.task = task;
		fields = new FieldsTable();
		recordChunk = new RecordsTable(true);
		deletedRecs = new RecordsTable(false);		
		resetMembers();
	}
	
	public Resettable getDeletedRecs() {
		return deletedRecs;
	}
	
	public Record getCurrRec() {
		return currRec;
	}
	
	/**
	 * Setter of the current record
	 * 
	 * @param rec
	 */
	public void setCurrRec(Record rec) {
		// Only clearing the current record detaches the old one; replacing it with another record
		// attaches the new one without detaching the old.
		if ((currRec != null) && (rec == null))
			currRec.detach();
		currRec = rec;
		if (currRec != null) {
			currRec.attach();
			// the fields show the values of the record that is current now
			((FieldsTable) fields).refreshAll();
		}
	}
	
	public boolean isComputeByH() {
		return computeByH;
	}
	
	public boolean hasMainTable() {
		return hasMainTable;
	}
	
	public int getDbViewSize() {
		return dbViewSize;
	}
	
	public void setDbViewSize(int dbViewSize) {
		this.dbViewSize = dbViewSize;
	}
	
	public void setTaskMode(char c) {
		taskMode = c;
	}
	
	public int getCurrRecId() {
		return currRecId;
	}
	
	@Override
	public void fillHeaderData() {
		XmlTokenizer dvTokenizer = ClientContext.getInstance().getXmlParser();
		while (handleDvHeaderTag(dvTokenizer, dvTokenizer.getTagName())) {
		}
	}
	
	/*
	 * parse DvHeader
	 */
	private boolean handleDvHeaderTag(XmlTokenizer dvTokenizer, String tagName) {
		
		if (tagName == null)
			return false;
		
		if (tagName.equals("dvheader")) {
			
			Logger.getInstance().writeDebug("dvheader found");
			parseDvHeader(dvTokenizer);
			
			fields.fillData(this);
			((FieldsTable) fields).setRmPos(rmPosX, rmPosY);
			
			return true;
		} else if (tagName.equals("/dvheader")) {
			dvTokenizer.skipTag();
			return false;
		}
		return false;
	}
	
	private void parseDvHeader(XmlTokenizer dvTokenizer) {
		int end = dvTokenizer.getXml().indexOf(">", dvTokenizer.getPosition());
		if (end != -1 && end < dvTokenizer.getXml().length()) {
			String substr = dvTokenizer.readChars(end);
			// Skips past the tag name so that the tokens start at the first attribute; the tokens
			// alternate name and value, split on quotes.
			dvTokenizer.advance(substr.indexOf("dvheader") + "dvheader".length());
			
			ArrayList<String> attributesVals = XmlTokenizer.getTokens(dvTokenizer.readChars(end), "\"");
			
			int pos;
			for (int i = 0; i < attributesVals.size(); i += 2) {
				String attrName = attributesVals.get(i);
				String attrVal = attributesVals.get(i + 1);
				
				if (attrName.equals("rmpos")) {
					pos = attrVal.indexOf(",");
					if (pos > -1) {
						rmPosX = Integer.parseInt(attrVal.substring(0, pos));
						// "rmpos" is read as "X,Y"; a value without a comma leaves both unchanged.
						pos++;
						rmPosY = Integer.parseInt(attrVal.substring(pos));
					}
				} else if (attrName.equals("compute_by")) {
					computeBy = attrVal.charAt(0);
					// Compute mode 'H' is stored as 'S', and computeByH remembers that it was 'H'.
					if (computeBy == 'H') {
						computeBy = 'S';
						computeByH = true;
					} else
						computeByH = false;
				} else if (attrName.equals("has_main_tbl")) {
					hasMainTable = XmlTokenizer.parseBoolValue(attrVal);
				} else if (attrName.equals("chunk_size")) {
					chunkSize = XmlTokenizer.parseIntValue(attrVal);
				} else if (attrName.equals("chunk_size_expression")) {
					chunkSizeExpr = XmlTokenizer.parseIntValue(attrVal);
				} else {
					Logger.getInstance().writeError("Unknown attribute for <dvheader> tag: " + attrName);
				}
			}
			dvTokenizer.setPosition(end + 1);
		} else
			Logger.getInstance().writeError("in DataView.getHeaderAttributes(): out of bounds");
	}
	
	/*
	 * parse the DataView part of the xml
	 */
	public void parseDataView() {
		
		skipParsing = false;
		
		XmlTokenizer dvTokenizer = ClientContext.getInstance().getXmlParser();
		
		while (handleDataViewTag(dvTokenizer, dvTokenizer.getTagName())) {
		}
		clearFirstFetch();
	}
	
	private char getFieldFlagChar() {
		
		char fieldFlagChar = '\0';
		
		Property fieldFlagProperty = task.getProp(207);
		if (fieldFlagProperty != null)
			fieldFlagChar = fieldFlagProperty.getValue().charAt(0);
		
		return fieldFlagChar;
	}
	
	/*
	 * handle the dataview part of the refresh
	 */
	private boolean handleDataViewTag(XmlTokenizer dvTokenizer, String tagName) {
		
		final GridForm form = (GridForm) task.getForm();
		boolean stopExecution = false;
		
		if (tagName == null)
			return false;
		
		if (tagName.equals("dataview")) {
			boolean isInvalidate = parseDataViewAttributes(dvTokenizer);
			
			if (skipParsing) {
				// The skip depends on a closing "</dataview>" existing after the current position;
				// if indexOf returns -1 the position becomes -1 plus the tag length.
				int end = dvTokenizer.getXml().indexOf("</dataview>", dvTokenizer.getPosition());
				dvTokenizer.setPosition(end + "</dataview>".length());
			} else {
				parseExecStack(dvTokenizer);
				parseDcVals(dvTokenizer);
				
				if (isInvalidate) {
					if ((form != null)) {
						// the rows the table shows are filled again from the new records
						form.invalidateTable();
						form.refreshRows(0, true);
					}
				}
				
				char refreshType = recordChunk.fillData(this, insertAt);
				
				if (form != null) {
					if ((insertAt == 'B') && (isInvalidate || recordChunk.getInsertedCount() > 0)) {
						form.refreshRows(0, true);
					}
					form.setSkipRefresh(false);
					if (isInvalidate) {
						if (gui != null) {
							gui.refresh();
						}
					}
				}
				
				if ((getCurrRec() != null) && getCurrRec().hasChanges() && (refreshType == 'N'))
					refreshType = 'C';
				
				if (isInvalidate) {
					refreshType = 'F';
					
					if (task.isSubForm())
						getTask().setSubformRefreshing(true);
				}
				
				task.setPendingRefreshType(refreshType);
				
				adjustSavedIndexes();
				
				int newRecId = recordChunk.getServerCurrRecId();
				// The server's current record is applied only when there is no recovery, or on the
				// first fetch; during recovery the client keeps its own position.
				if (newRecId != Integer.MIN_VALUE && ((recoveryMode == '\0') || initialFetch)) {
					if (initialFetch && recoveryMode == '\0' && (task.getLevel() == '\0' || task.getLevel() == 'T'))
						task.setLevel('T');
					((FieldsTable) fields).invalidate(true, false);
					// Moving to a different record also replicates it as the pending record, so
					// later commits compare against the state the server sent.
					if (newRecId != currRecId) {
						goToRecId(newRecId, !initialFetch);
						pendingRec = getCurrRecord().replicate();
						if (initialFetch)
							refreshFields();
						if (task.getForm() != null)
							((GridForm) task.getForm()).refreshForm('C');
					} else
						refreshFields();
				} else if ((isInvalidate) && (recordChunk.getSize() > 0)) {
					if ((form != null) && (!form.isScreenMode())) {
						((FieldsTable) fields).invalidate(true, false);
						setTopRecIdx(0);
						if (task.getForm() != null)
							((GridForm) task.getForm()).clearTable();
						try {
							if (false) {
								throw (FetchException) null;
							}
							setCurrRecByIdx(0, false, true, true, 0);
							if (task.getForm() != null)
								if (gui == null)
									((GridForm) task.getForm()).refreshForm('F');
							
						} catch (FetchException ex) {
						}
						
						if (task.getLevel() == 'C')
							if (task.getLastParkedControl() != null) {
								if (gui == null)
									task.getLastParkedControl().resetPrevVal();
							}
					} else {
						try {
							if (false) {
								throw (FetchException) null;
							}
							setCurrRecByIdx(0, false, true, false, 0);
						} catch (FetchException ex) {
						}
					}
					syncPendingRec();
					((FieldsTable) fields).invalidate(true, true);
				}
				
				if (initialFetch) {
					saveCurrAsSaved();
				}
				
				if (task.isSubForm() & isInvalidate)
					task.getForm().getSubFormCtrl().setRefreshing(false);
				
				// Outside recovery, a transaction at task level ('T') that is not local is raised
				// to record level ('R').
				if (recoveryMode == '\0') { // recovery mode is not on
					if (getTask().isTransactionOnLevel('T') && !getTask().hasLocalTransaction())
						task.setLevel('R');
				} else {
					char fieldFlagChar = getFieldFlagChar();
					
					switch (recoveryMode) {
						case 'R': // Rollback
							getTask().getTransaction().setRollbackKind(SelectCommand.Kind.ROLLBACK);
							
							// Under rollback with field flag 'P', a started task that is not
							// deleting restores the current record to its saved state and marks
							// transState 'C' for rollbackTrans.
							if (fieldFlagChar == 'P') {
								if (task.getMode() != 'D' && task.isStarted()) {
									getTask().setRecovery('R');
									
									Record waitRec = getCurrRec();
									waitRec.resetMode(getCurrRec().getMode());
									waitRec.restore();
									pendingRec = getCurrRec().replicate();
									transState = 'C';
									stopExecution = true;
								}
							} else {
								if (fieldFlagChar != 'O') {
									task.setLevel('T');
									transState = 'T';
									getTask().setRecovery('R');
								}
								stopExecution = true;
							}
							
							break;
						
						case 'T': // Transaction
							applyTransState(fieldFlagChar);
							stopExecution = true;
							break;
						
						default:
							stopExecution = true;
							break;
					}
					
					if (stopExecution)
						ClientContext.getInstance().getEventsManager().setStopExecution(true);
				}
			}
			return true;
		} else if (tagName.equals("/dataview")) {
			// A closing tag that leaves the view empty with both ends loaded clears every position
			// marker, so no stale current record remains.
			if (includeFirst && includeLast && isEmpty()) {
				currRecId = Integer.MIN_VALUE;
				currRecIdx = Integer.MIN_VALUE;
				setCurrRec(null);
				setTopRecIdx(Integer.MIN_VALUE);
			}
			dvTokenizer.skipTag();
			return false;
		}
		return false;
	}
	
	public void handleTransCommit() {
		if (getTask().isStarted()) {
			char transEvent = getTask().getTransaction().getTransState(true);
			Ref<Character> transEventRef = new Ref<>(transEvent);
			getTask().getTransaction().updateTransState(transEventRef);
			applyTransState(transEventRef.value.charValue());
			ClientContext.getInstance().getEventsManager().setStopExecution(true);
			
			ClientContext.getInstance().executePendingCommands();
			
		} else {
			getTask().checkTransaction();
			// on an error indication the task is terminated
			if (!getTask().isValid()) {
				ClientContext.getInstance().getEventsManager().handleExitEvent(getTask(), 14, ExitReason.EXIT_DUE_TO_ERROR);
			}
		}
	}
	
	private void applyTransState(char transEvent) {
		if (transEvent == 'P') {
			task.setLevel('R');
			getTask().setTransactionOpen(true);
			getTask().setRecovery('T');
			Record waitRec = getCurrRec();
			waitRec.resetMode(getCurrRec().getMode());
			if (!initialFetch) {
				refreshFields();
				transState = 'B';
			}
		} else if (transEvent != 'O') {
			task.setLevel('T');
			transState = 'S';
			getTask().setRecovery('T');
			getTask().setTransactionOpen(true);
		}
	}
	
	/**
	 * Reset the dataview rec chunk with the given record.
	 * 
	 * @param rec
	 */
	public void resetWithRec(Record rec) {
		recordChunk.setInsertedCount(0);
		recordChunk.addRecordAt(insertAt, rec);
		
		adjustSavedIndexes();
	}
	
	/**
	 * Shifts the saved indexes by the number of records inserted before them.
	 */
	private void adjustSavedIndexes() {
		// Records inserted at the beginning ('B') push every loaded record down, so each stored
		// index moves by the inserted count; Integer.MIN_VALUE marks "unset" and is left alone.
		// Example: current index 2 with 5 records inserted before it becomes 7.
		if (insertAt == 'B') {
			int indexAdjustment = recordChunk.getInsertedCount();
			if (currRecIdx != Integer.MIN_VALUE)
				currRecIdx += indexAdjustment;
			
			if (topRecIdx != Integer.MIN_VALUE)
				topRecIdx += indexAdjustment;
			
			if (savedTopRecIdx != Integer.MIN_VALUE)
				savedTopRecIdx += indexAdjustment;
		}
	}
	
	/*
	 * parse attributes of the xml of dataview tag
	 */
	private boolean parseDataViewAttributes(XmlTokenizer dvTokenizer) {
		
		recoveryMode = '\0';
		
		int end = dvTokenizer.getXml().indexOf(">", dvTokenizer.getPosition());
		if (end != -1 && end < dvTokenizer.getXml().length()) {
			String substr = dvTokenizer.readChars(end);
			dvTokenizer.advance(substr.indexOf("dataview") + "dataview".length());
			
			ArrayList<String> attributesVals = XmlTokenizer.getTokens(dvTokenizer.readChars(end), "\"");
			
			boolean pendingInvalidate;
			String attrName;
			String attrVal;
			
			insertAt = ' ';
			
			// Invalidate is checked before the other attributes because it resets the view, and
			// the values parsed after it must not be wiped out.
			pendingInvalidate = checkInvalidate(attributesVals);
			
			if (!getTask().getCommandsTable().isEmpty())
				setEmptyDataview(false);
			
			// locateFirstRec defaults to 0 for each dataview message unless the attribute sets it.
			locateFirstRec = 0;
			
			for (int i = 0; i < attributesVals.size(); i += 2) {
				attrName = attributesVals.get(i);
				attrVal = attributesVals.get(i + 1);
				if (attrName.equals("insert_at")) {
					insertAt = attrVal.charAt(0);
				} else if (attrName.equals("include_first")) {
					setIncludeFirst(XmlTokenizer.parseBoolValue(attrVal));
				} else if (attrName.equals("include_last")) {
					setIncludeLast(XmlTokenizer.parseBoolValue(attrVal));
				} else if (attrName.equals("isonewaykey")) {
					setOneWayKey(XmlTokenizer.parseBoolValue(attrVal));
				} else if (attrName.equals("dbviewsize")) {
					setDbViewSize(XmlTokenizer.parseIntValue(attrVal));
				} else if (attrName.equals("invalidate")) {
					// already handled by checkInvalidate
				} else if (attrName.equals("top_rec_id")) {
					topRecId = Integer.parseInt(attrVal);
				} else if (attrName.equals("taskmode")) {
					// The original task mode is taken from the server only while it is still blank
					// (' '), or when this message also invalidates the view.
					if ((getTask().getOriginalMode() == ' ') || pendingInvalidate) {
						getTask().saveOriginalMode(attrVal.charAt(0));
					}
					
					task.setProperty(197, attrVal);
				} else if (attrName.equals("EmptyDataview")) {
					setEmptyDataview(true);
				} else if (attrName.equals("taskid")) {
				} else if (attrName.equals("low_id")) {
					lowId = Integer.parseInt(attrVal);
				} else if (attrName.equals("trans_stat")) {
					char transStat = attrVal.charAt(0);
					
					switch (transStat) {
						case 'C':
							ToggleCommand transactionCommand = CommandFactory.createToggleCommand(getTask().getTaskTag(), false);
							getTask().getCommandsTable().getTransCommands().add(transactionCommand);
							getTask().setTransactionOpen(false);
							break;
						case 'O':
							transactionCommand = CommandFactory.createToggleCommand(getTask().getTaskTag(), true);
							getTask().getCommandsTable().getTransCommands().add(transactionCommand);
							break;
					}
				} else if (attrName.equals("recovery")) {
					// The transaction owner clears its pending-recovery flag before recovery is
					// prepared.
					if (((Task) task).isTransOwner()) {
						getTask().setRecoveryPending(false);
					}
					getTask().prepareRecovery();
					
					recoveryMode = attrVal.charAt(0);
				} else if (attrName.equals("dvPosValue")) {
					dvPosValue = Long.parseLong(attrVal);
				} else if (attrName.equals("locateFirstRec")) {
					locateFirstRec = Integer.parseInt(attrVal);
				} else if (attrName.equals("offset")) {
					getTask().offset.setValue(Integer.parseInt(attrVal));
				} else if (attrName.equals("userSort")) {
					((GridForm) task.getForm()).setUserSort(XmlTokenizer.parseBoolValue(attrVal));
				} else {
					Logger.getInstance().writeError("Unknown attribute for <dataview> tag: " + attrName);
				}
			}
			
			dvTokenizer.setPosition(end + 1);
			return pendingInvalidate;
		}
		Logger.getInstance().writeError("in DataView.getAttributes(): out of bounds");
		return false;
	}
	
	void setOneWayKey(boolean oneWayKey) {
		this.oneWayKey = oneWayKey;
	}
	
	public void setIncludeLast(boolean includeLast) {
		this.includeLast = includeLast;
	}
	
	public void setIncludeFirst(boolean includeFirst) {
		boolean oldValue = this.includeFirst;
		this.includeFirst = includeFirst;
		if (this.includeFirst != oldValue) {
			GuiForm form = task.getForm();
			if (form != null)
				form.refreshRows(0, true);
		}
	}
	
	/*
	 * parsing the dc values
	 */
	private void parseDcVals(XmlTokenizer dvTokenizer) {
		String tagName = dvTokenizer.getTagName();
		DcValuesBuilder dcValuesBuilder = new DcValuesBuilder();
		while (tagName != null && tagName.equals("dc_vals")) {
			int pos = dvTokenizer.getPosition();
			dcValuesBuilder.parse(dvTokenizer.getCurrentElement());
			
			DcValues dcValues = dcValuesBuilder.build();
			
			if (dcValues != null) {
				addDcValue(dcValues);
			} else {
				Logger.getInstance().writeError("Error while parsing DC values at position " + pos);
			}
			
			tagName = dvTokenizer.getTagName();
		}
	}
	
	public void addDcValue(DcValues dcVal) {
		dcValuesByField.put(dcVal.getId(), dcVal);
	}
	
	/*
	 * function to parse the execution stack in the xml from server
	 */
	private void parseExecStack(XmlTokenizer dvTokenizer) {
		String tagName = dvTokenizer.getTagName();
		boolean found = false;
		while (tagName != null && tagName.equals("execstackentry")) {
			parseExecStackEntry(dvTokenizer);
			tagName = dvTokenizer.getTagName();
			found = true;
			
		}
		
		// Entries are pushed and then reversed only if at least one was read, so a message without
		// execstack entries keeps the current server stack.
		if (found) {
			ClientContext.getInstance().getEventsManager().pushServerExecStack();
			ClientContext.getInstance().getEventsManager().reverseServerExecStack();
		}
	}
	
	/*
	 * function to parse the execution stack entry in the xml from server
	 */
	private void parseExecStackEntry(XmlTokenizer dvTokenizer) {
		int endIdx = dvTokenizer.getXml().indexOf("/>", dvTokenizer.getPosition());
		String taskId = "";
		String handlerId = "";
		
		if (endIdx != -1 && endIdx < dvTokenizer.getXml().length()) {
			String substr = dvTokenizer.readChars(endIdx);
			dvTokenizer.advance(substr.indexOf("execstackentry") + "execstackentry".length());
			
			ArrayList<String> attributesVals = XmlTokenizer.getTokens(dvTokenizer.readChars(endIdx), "\"");
			String attrName;
			String attrVal;
			int operIdx = 0;
			
			for (int i = 0; i < attributesVals.size(); i += 2) {
				attrName = attributesVals.get(i);
				attrVal = attributesVals.get(i + 1);
				if (attrName.equals("taskid"))
					taskId = attrVal;
				else if (attrName.equals("handlerid"))
					handlerId = attrVal;
				else if (attrName.equals("operidx"))
					operIdx = XmlTokenizer.parseIntValue(attrVal);
			}
			
			ClientContext.getInstance().getEventsManager().addServerExecStackEntry(taskId, handlerId, operIdx);
			
			dvTokenizer.setPosition(endIdx + "/>".length());
		} else
			Logger.getInstance().writeError("in DataView.fillInnerExecStack() out of bounds");
	}
	
	/*
	 * check if there is an invalidate attribute and if so read it
	 */
	private boolean checkInvalidate(ArrayList attributesVals) {
		final long time = ((Task) task).getMGData().getTimestamp();
		for (int i = 0; i < attributesVals.size(); i += 2) {
			if (((String) attributesVals.get(i)).equals("invalidate")) {
				boolean isInvalidate = XmlTokenizer.parseBoolValue((String) attributesVals.get(i + 1));
				if (isInvalidate) {
					// Only an invalidate whose MGData timestamp is not older than the last
					// accepted one resets the view; an older one sets skipParsing so its whole
					// dataview element is jumped over instead of overwriting newer data.
					if (time >= lastInvalidate) {
						lastInvalidate = time;
						reset();
						return true;
					}
					skipParsing = true;
				}
				// The first "invalidate" attribute decides the result; a false value or a stale
				// timestamp both return false.
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Gets the field with the given name.
	 * 
	 * @param fldName
	 *            -
	 *            name of the field.
	 * 
	 * @return Returns the field with the given name, or null if there is no fields table.
	 */
	public Field getFieldByName(String fldName) {
		Field fld = null;
		
		if (fields != null)
			fld = (Field) fields.getField(fldName);
		else
			Logger.getInstance().writeError("in DataView.getField(String): There is no fieldsTab object");
		
		return fld;
	}
	
	public void appendXml(StringBuilder sb) {
		String taskId = task.getTaskTag();
		int tskLvl = getTask().getTaskLevel();
		
		String invokerId;
		String originalTaskId;
		
		Task taskOfInvoker = getTask().getInvoker();
		if (taskOfInvoker == null || taskOfInvoker.isMainProg())
			invokerId = "-99999";
		else
			invokerId = taskOfInvoker.getTaskTag();
		
		sb.append("\n      <dataview taskid=\"" + taskId + "\"");
		sb.append(" tasklevel=\"" + tskLvl + "\"");
		
		originalTaskId = "0";
		Task subTask = getTask().getOriginalTask();
		if (subTask != null) {
			if (subTask.isMainProg()) {
				int parentIndx = subTask.getParentMgdIndex();
				originalTaskId = MGDataManager.getInstance().getMainProg(parentIndx).getTaskTag();
			} else
				originalTaskId = subTask.getTaskTag();
		}
		
		if (currRecId > Integer.MIN_VALUE) {
			if (getCurrRec() != null)
				sb.append(" curr_rec=\"" + currRecId + "\"");
			sb.append(" taskmode=\"" + task.getMode() + "\"");
			if (transCleared) {
				sb.append(" trans_cleared=\"1\"");
				// trans_cleared is sent once and then cleared.
				transCleared = false;
			}
			
			sb.append(" invokerid=\"" + invokerId + "," + originalTaskId + "\"");
			
			if (getTask().isCached())
				sb.append(" dvPosValue=\"" + dvPosValue + "\"");
			
			sb.append(" loop_counter=\"" + getTask().getLoopCounter() + "\"");
			
			if (task.isSubForm()) {
				FormControl subformCtrl = (FormControl) task.getForm().getSubFormCtrl();
				if (!subformCtrl.isVisible() && !subformCtrl.checkProp(472, false))
					sb.append(" visible=\"0\"");
			}
			if (!task.isStarted())
				sb.append(" task_counter=\"" + getTask().getCounter() + "\"");
			
			if ((task != null) && task.checkProp(446, false)) {
				// With this property set, the ids of the last and first loaded records are sent;
				// both lookups assume the chunk is not empty.
				sb.append(" lastRecIdx=\"" + recordChunk.getRecByIdx(getRowCount() - 1).getId() + "\"");
				sb.append(" oldFirstRecIdx=\"" + recordChunk.getRecByIdx(0).getId() + "\"");
			}
			if (task.isStarted()) {
				
				final GridForm form = (GridForm) task.getForm();
				if (form != null && form.getRowsInPage() > 1)
					sb.append(" currRecPosInForm=\"" + form.getCurrRecPosInForm() + "\"");
			}
			
			sb.append(">");
			
			if (getTask().getResetRange() || getTask().getUserRanges() != null) {
				sb.append("\n   <ranges");
				if (getTask().getResetRange()) {
					sb.append(" rangeReset=\"1\"");
					getTask().setResetRange(false);
				}
				
				if (getTask().getUserRanges() != null) {
					getTask().buildXmlRangeLocate(sb, getTask().getUserRanges(), false);
					// User ranges, locates and reset flags are consumed as they are serialized, so
					// each is sent exactly once.
					getTask().getUserRanges().clear();
					getTask().setUserRanges((ArrayList) null);
				} else {
					sb.append("/>");
				}
			}
			
			if (getTask().getResetLocate() || getTask().getUserLocates() != null) {
				sb.append("\n   <locates");
				if (getTask().getResetLocate()) {
					sb.append(" locateReset=\"1\"");
					getTask().setResetLocate(false);
				}
				
				if (getTask().getUserLocates() != null) {
					getTask().buildXmlRangeLocate(sb, getTask().getUserLocates(), true);
					getTask().getUserLocates().clear();
					getTask().setUserLocates((ArrayList) null);
				} else {
					sb.append("/>");
				}
			}
			
			if (getTask().getResetSort() || getTask().getUserSorts() != null) {
				sb.append("\n   <sorts");
				if (getTask().getResetSort()) {
					sb.append(" sortReset=\"1\"");
					getTask().setResetSort(false);
				}
				if (getTask().getUserSorts() != null)
					getTask().buildXmlSort(sb);
				else
					sb.append("/>");
			}
			
			if (getTask().isCached()) {
				final String cacheDelIds = getTask().getDvCache().getDeletedList();
				if (!cacheDelIds.equals("")) {
					sb.append("\n   <cacheDelList");
					sb.append(" id=\"" + task.getTaskTag() + "\"");
					sb.append(" remove=\"" + cacheDelIds + "\"");
					sb.append("/>");
					
					// If the cached position is among the deleted entries, a reload is flagged
					// before the list is cleared.
					if (dvPosValue == (int) dvPosValue && getTask().getDvCache().isDeleted((int) dvPosValue)) {
						setReloadPending(true);
					}
					
					getTask().getDvCache().clearDeletedList();
				}
			}
			
			// Build dc_vals command for the unreferenced values
			DcValues[] dcValsArr = new DcValues[dcValuesByField.size()];
			// The values are copied first because unreferenced entries are removed from the map
			// during the second loop.
			for (int i = 0; i < dcValuesByField.size(); i++) {
				dcValsArr[i] = dcValuesByField.valueAt(i);
			}
			
			for (int i = 0; i < dcValsArr.length; i++) {
				DcValues dcValues = dcValsArr[i];
				if (!dcValues.isReferenced()) {
					sb.append("\n   <dc_vals");
					sb.append(" id=\"" + dcValues.getId() + "\"");
					sb.append(" remove=\"1\"");
					sb.append("/>");
					dcValuesByField.remove(dcValues.getId());
				}
			}
			
			boolean currRecInDeleted = false;
			if (getCurrRec() != null) {
				if ((getCurrRec().getMode() == RecordMode.DELETE) && (deletedRecs.getRecordById(getCurrRec().getId()) != null) && getCurrRec().shouldSend())
					currRecInDeleted = true;
			}
			
			boolean transEvent = false;
			if ((getCurrRec() != null) && (deletedRecs.getRecordById(getCurrRec().getId()) != null)) {
				transEvent = ClientContext.getInstance().getEventsManager().checkTransEvent(getTask());
			}
			
			// This dereferences the current record, so a record must exist here even though the
			// checks just above allow null.
			deletedRecs.buildXML((FieldsTable) fields, sb, transEvent, getCurrRec().getId());
			
			if (pendingRec != null) {
				pendingRec.clearFlags();
			}
			
			// The loop runs backwards so removeAt does not shift entries that have not been
			// visited yet; during a transaction event the current record stays queued.
			for (int i = deletedRecs.getSize() - 1; i >= 0; i--) {
				if (transEvent && (deletedRecs.getRecByIdx(i).getId() == getCurrRec().getId()))
					continue;
				else {
					deletedRecs.getRecByIdx(i).release();
					deletedRecs.removeAt(i);
				}
			}
			dirty = deletedRecs.getSize() > 0;
			
			if ((getCurrRec() != null) && (!currRecInDeleted)) {
				boolean checkIfNeedToAddNewXml = false;
				if (getTask().getRefreshMode() == RowNavigation.RefreshMode.FIRST_TIME && ClientContext.getInstance().getCommandCounter() == -1L)
					checkIfNeedToAddNewXml = true;
				getCurrRec().buildXML(sb, true, checkIfNeedToAddNewXml);
			}
		} else {
			if ((gui != null) && (isEmptyDataview())) {
				sb.append(" EmptyDataview=\"1\"");
			}
			sb.append(" invokerid=\"" + invokerId + "," + originalTaskId + "\">");
		}
		sb.append("\n      </dataview>");
	}
	
	/**
	 * Returns Saved Record
	 * 
	 * @return
	 */
	public Record getSavedRec() {
		return savedRec;
	}
	
	/**
	 * Returns the pending record if it has the id of the current record, otherwise the current record.
	 * 
	 * @return
	 */
	public Record getCurrOrPendingRec() {
		// The pending record is used only while it has the current record's id; this dereferences
		// the current record, so it must not be null.
		return ((pendingRec != null && pendingRec.getId() == getCurrRec().getId()) ? pendingRec : getCurrRec());
	}
	
	public boolean goToRecId(int recId, boolean isRefresh) {
		int origRecId = currRecId;
		if (recId > Integer.MIN_VALUE) { // if record id is valid
			int recIdx = recordChunk.getRecIdx(recId);
			if (recIdx != -1) {
				try {
					if (false) {
						throw (FetchException) null;
					}
					// With no current record, the move is forced and no suffix runs, because there
					// is nothing to leave.
					boolean forceRefreshRec = (currRecId == Integer.MIN_VALUE ? true : false);
					setCurrRecByIdx(recIdx, !forceRefreshRec, forceRefreshRec, isRefresh, Integer.MIN_VALUE);
					if (recId != origRecId)
						syncPendingRec();
					
					return true;
				} catch (FetchException err) {
					return false;
				}
			}
			// An id that is valid but not in the chunk drops the pending record while keeping
			// currRecId.
			pendingRec = null;
		} else {
			setCurrRec(null);
			pendingRec = null;
			currRecId = Integer.MIN_VALUE;
		}
		
		return false;
	}
	
	/**
	 * Position on the record with the given index in the chunk.
	 * 
	 * @param idx
	 *            -
	 *            index of the record to select. Integer.MIN_VALUE selects the first record, Integer.MAX_VALUE the last one.
	 * 
	 * @param doSuffix
	 *            -
	 *            true to run the record suffix of the current record first.
	 * 
	 * @param forcedRefresh
	 *            -
	 *            true if forced refresh, ow false
	 * 
	 * @param refreshForm
	 *            -
	 *            true to refresh the view.
	 * 
	 * @param position
	 *            -
	 *            row to set in the form, Integer.MIN_VALUE to let the form decide.
	 */
	@Override
	public void setCurrRecByIdx(int idx, boolean doSuffix, boolean forcedRefresh, boolean refreshForm, int position) {
		try {
			int newIdx = recordChunk.getSize() - 1; // last loaded record
			boolean moveToEdge;
			// Integer.MIN_VALUE selects the first record; when the first record is not loaded, a
			// top chunk is requested and the call repeats without a suffix, since the suffix has
			// already run inside fetchChunkFromServer.
			if (idx == Integer.MIN_VALUE) {
				if (!includeFirst) {
					fetchChunkFromServer('T', doSuffix);
					setCurrRecByIdx(idx, false, forcedRefresh, refreshForm, Integer.MIN_VALUE);
					return;
				}
				
				if ((currRecIdx < 0) && (currRecIdx != Integer.MIN_VALUE))
					throw new FetchException(FetchException.Reason.TOP);
				moveToEdge = true;
				newIdx = 0;
			} else if (idx == Integer.MAX_VALUE) {
				if (!includeLast) {
					fetchChunkFromServer('B', doSuffix);
					if (!includeLast)
						throw new FetchException(FetchException.Reason.BOTTOM);
					GridForm form = (GridForm) task.getForm();
					if (form != null) {
						// After the bottom chunk arrives, previous chunks keep being requested
						// while the page still has room and the first record is not loaded, so
						// that a full page can show the last rows.
						while ((!includeFirst) && (form.getRowsInPage() >= getRowCount())) {
							fetchChunkFromServer('P', false);
						}
					}
					
					setCurrRecByIdx(idx, false, forcedRefresh, refreshForm, Integer.MIN_VALUE);
					
					return;
				}
				if (currRecIdx > newIdx)
					throw new FetchException(FetchException.Reason.BOTTOM);
				moveToEdge = true;
			} else {
				if (idx < 0) { // requested record number lower than number of first loaded record
					
					if (includeFirst)
						throw new FetchException(FetchException.Reason.TOP);
					
					Record firstRec = recordChunk.getRecByIdx(0);
					// When moving above the first loaded record, a previous chunk is requested if
					// there are records, otherwise a top chunk; the old first record is then found
					// again to translate the relative index into the grown chunk.
					if ((recordChunk.getSize() > 0) || hasRecordsAfter())
						fetchChunkFromServer('P', doSuffix);
					else if (recordChunk.getSize() == 0 && hasNoRecords())
						fetchChunkFromServer('T', doSuffix);
					else
						Logger.getInstance().writeError("in DataView.fetchChunkFromServer() wrong option");
					
					int firstNewIdx;
					if (firstRec != null)
						firstNewIdx = recordChunk.getRecIdx(firstRec.getId());
					else
						firstNewIdx = recordChunk.getSize();
					/* If the index didn't change. Running again will cause recursion loop. */
					if (firstNewIdx != 0)
						setCurrRecByIdx(idx + firstNewIdx, false, forcedRefresh, refreshForm, Integer.MIN_VALUE);
					return;
				}
				if (idx > newIdx) { // requested record number greater than number of last loaded record
					if (includeLast)
						throw new FetchException(FetchException.Reason.BOTTOM);
					
					fetchChunkFromServer('N', doSuffix);
					/* A fetch that brought no record: running again would recurse without end. */
					if (recordChunk.getSize() - 1 == newIdx)
						throw new FetchException(FetchException.Reason.BOTTOM);
					setCurrRecByIdx(idx, false, forcedRefresh, refreshForm, position);
					return;
				}
				newIdx = idx;
				moveToEdge = false;
			}
			
			if (moveToEdge || newIdx != currRecIdx || (forcedRefresh && refreshForm)) {
				if ((!forcedRefresh && doSuffix) && (getCurrRec() != null)) {
					// we are moving to another record
					
					final int recordCount = recordChunk.getSize();
					
					final Record targetRecord = recordChunk.getRecByIdx(newIdx);
					
					if (targetRecord.isNewRec() && task.getMode() != 'C' && !task.checkProp(202, true)) {
						ClientContext.getInstance().getEventsManager().setStopExecution(true);
					}
					
					// The record suffix (internal event 1004) runs only if nothing has already
					// stopped execution; with a locked position the saved top index is restored
					// for the handler and then put back.
					if (!ClientContext.getInstance().getEventsManager().getStopExecution()) {
						int topRecIdxBak;
						if (positionLocked) {
							topRecIdxBak = getTopRecIdx();
							restoreSavedPos();
						} else
							topRecIdxBak = 0;
						ClientContext.getInstance().getEventsManager().handleInternalEvent(getTask(), 1004);
						
						if (positionLocked)
							setTopRecIdx(topRecIdxBak);
					}
					
					// A suffix that stopped execution cancels the move, and callers see this as a
					// REC_SUFFIX_FAILED FetchException.
					if (ClientContext.getInstance().getEventsManager().getStopExecution()) {
						throw new FetchException(FetchException.Reason.REC_SUFFIX_FAILED);
					}
					
					if (targetRecord != getCurrRec() && getTask().hasNoMainTable()) {
						task.setLevel('T');
					}
					
					// a record was removed from the chunk before the target record
					if ((recordCount - 1 == recordChunk.getSize()) && (currRecIdx < newIdx)) {
						newIdx--;
					}
					
					// When the target turns out to be the current record itself, only the
					// create-to-modify mode switch is applied; the record is not reattached and
					// the form is not refreshed.
					if (newIdx == currRecIdx) {
						if (task.getMode() == 'C' && !getCurrRec().isNewRec() && !task.getForm().isRowCreating())
							task.setMode('M');
						return;
					}
				}
				
				setCurrRec(recordChunk.getRecByIdx(newIdx));
				if (getCurrRec() == null) // the record was not found in the chunk (past its bounds)
					throw new Exception("in DataView.setCurrRecByIdx() current record not found!");
				
				currRecId = getCurrRec().getId();
				currRecIdx = newIdx;
				if (task.getForm() != null) {
					if (position == Integer.MIN_VALUE) {
						if (gui != null && ((RecordTree) gui).hasNodes()) {
							task.getForm().setCurrentRow(((RecordTree) gui).getNodeIdByRecId(currRecId));
						} else {
							// the form's row follows the record before its controls are drawn in it
							((GridForm) task.getForm()).alignViewToModel();
							((GridForm) task.getForm()).refreshForm('C');
						}
					} else
						task.getForm().setCurrentRow(position);
				}
				
				if (task.getMode() == 'C' && !getCurrRec().isNewRec() && !task.getForm().isRowCreating())
					task.setMode('M');
				
				if (refreshForm)
					refreshView(false);
			}
		} catch (Throwable undeclared) {
			// Wrapping every Throwable lets the body throw checked FetchException and Exception
			// while the method signature declares none; callers catching FetchException still
			// receive it because sneakyThrow rethrows the same object unchanged.
			throw sneakyThrow(undeclared);
		}
	}
	
	/**
	 * Refresh and read fields' values for new current record.
	 * @param doRefresh
	 */
	public void refreshView(boolean doRefresh) {
		((FieldsTable) fields).invalidate(false, true);
		refreshRecords(false, doRefresh);
	}
	
	public void syncPendingRec() {
		if (!getCurrRec().isSynced())
			pendingRec = getCurrRec().replicate();
	}
	
	/**
	 * Fetches the top/bottom/next/previous chunk from the server: the command goes to it at once.
	 */
	void fetchChunkFromServer(char chunkId, boolean doSuffix) throws FetchException {
		// The select is prepared and the form marked as fetching before the suffix runs, which can
		// stop the fetch with REC_SUFFIX_FAILED.
		getTask().getTransactionHandler().prepareForSelect();
		
		((GridForm) task.getForm()).setFetchInProgress(true);
	
		if (doSuffix && getCurrRec() != null) {
			ClientContext.getInstance().getEventsManager().handleInternalEvent(getTask(), 1004);
			
			if (ClientContext.getInstance().getEventsManager().getStopExecution() || task.isAborting())
				throw new FetchException(FetchException.Reason.REC_SUFFIX_FAILED);
			
			((GridForm) task.getForm()).clearRowState();
		}
		
		int id = currRecId;
		int commandId;
		switch (chunkId) {
			case 'B':
				commandId = 1014;
				break;
			case 'N':
				commandId = 1016;
				// Next and previous chunks are anchored on the last or first loaded record id,
				// with 0 when the chunk is empty; top and bottom send the current record id.
				id = (getLastRecOfChunk() == null ? 0 : getLastRecOfChunk().getId());
				break;
			case 'P':
				id = (getFirstRecOfChunk() == null ? 0 : getFirstRecOfChunk().getId());
				commandId = 1015;
				break;
			case 'T':
				commandId = 1013;
				break;
			default:
				Logger.getInstance().writeError("in DataView.fetchChunkFromServer() unknown chunk id: " + chunkId);
				// An unknown chunk id logs an error and adds no command, yet the
				// prepare-for-select step, the fetch-in-progress flag and any record suffix have
				// already taken effect.
				return;
		}
				
		EventCommand command = CommandFactory.createEventCommand(task.getTaskTag(), commandId);
		command.setClientRecId(id);
		getTask().getCommandsTable().addCommand(command);
		getTask().getClient().execute(ClientBase.TaskCommandMode.ONLY_COMMANDS);
	}
				
	/**
	 * Tests if there is a loaded record with the given idx.
	 * 
	 * @param idx
	 *            -
	 *            index of the record to test
	 * 
	 * @return true if the record exists, otherwise false.
	 */
	public boolean isValidIdx(int idx) {
		int lastIdx = recordChunk.getSize() - 1; // last loaded record
		return idx >= 0 && idx <= lastIdx;
	}
	
	/**
	 * Tests if there is a loaded record with the given id.
	 * 
	 * @param recId
	 *            - id of the record to test
	 * 
	 * @return true if the record exists, otherwise false.
	 */
	public boolean hasRecAt(int recId) {
		return (recordChunk.getRecordById(recId) != null);
	}
	
	/**
	 * Returns index of the current fetched record
	 * 
	 * @return current record index
	 */
	@Override
	public int getCurrRecIdx() {
		// An unknown index is looked up again by id; the warning is skipped for tasks with a
		// subform parent, where a miss is tolerated.
		if (currRecIdx == Integer.MIN_VALUE && !goToRecId(currRecId, true) && !getTask().hasSubformParent()) {
			Logger.getInstance().logWarning("DataView.getCurrRecIdx(): _task " + getTask().getName() + ", record " + currRecId + " not found");
		}
		
		return currRecIdx;
	}
	
	/**
	 * Return current record number.
	 * 
	 * @return current record number
	 */
	public int getCurrRecNo() {
		return getCurrRec().getRecNum();
	}
	
	@Override
	public void setTopRecIdx(int topRecIdx) {
		// Every setter call stores the previous top index, which restoreSavedPos can return to.
		savedTopRecIdx = getTopRecIdx();
		this.topRecIdx = topRecIdx;
	}
	
	@Override
	public int getTopRecIdx() {
		return topRecIdx;
	}

	public void setPositionLocked(boolean positionLocked) {
		this.positionLocked = positionLocked;
	}
	
	/** Gets the (maximum) size of a chunk. */
	public int getChunkSize() {
		return chunkSize;
	}
		
	public void restoreSavedPos() {
		topRecIdx = savedTopRecIdx;
	}
	
	/**
	 * Clears the records chunk, the deleted records and resets the members.
	 */
	public void reset() {
		recordChunk.clear();
		pendingRec = null;
		GridForm form = (GridForm) task.getForm();
		if (form != null)
			task.getForm().refreshRows(0, true);
		
		deletedRecs.clear();
		dirty = false;
		
		resetMembers();
	}
	
	/**
	 * Reset all members to the initial values.
	 */
	private void resetMembers() {
		currRecId = Integer.MIN_VALUE;
		currRecIdx = Integer.MIN_VALUE;
		setCurrRec(null);
		savedRec = null;
		
		includeFirst = false;
		includeLast = false;
		oneWayKey = false;
		
		setTopRecIdx(Integer.MIN_VALUE);
		
		((FieldsTable) fields).invalidate(false, true);
	}
	
	public void revalidate() {
		if (getTask().hasCachedRecords(true)) {
			if (!getTask().isRefreshedFromCache(true)) {
				refreshRecords(true, false);
			}
		} else
			refreshRecords(true, false);
	}
	
	private void refreshRecords(boolean registerForFlush, boolean doRefresh) {
		// The server computes the record unless compute mode is 'C'; doRefresh forces 'C'
		// temporarily, and the finally block restores it.
		boolean isComputeByServer = !isComputeByCursor();
		char computeByBak = this.computeBy;
		
		if (doRefresh)
			this.computeBy = 'C';
		try {
			getCurrRec().setComputing(true);
			
			if (!registerForFlush) {
				if (getCurrRec().isNewRec()) {
					if (task.getMode() != 'C' && !isEmptyDataview())
						task.setMode('C');
				} else if (task.getMode() == 'C') {
					task.setMode('M');
				}
			}
			
			boolean fetchFromServer = (isComputeByServer || ((Task) task).isInSwitch());
			
			// Values are loaded locally when the client computes, when the record is already
			// computed, or on refresh; otherwise a mode command sends the work to the server.
			if ((!registerForFlush) && (!fetchFromServer || getCurrRec().isComputed() || doRefresh)) {
				// set values to all appropriate data items
				Record realRec = fetchFromServer ? new Record(getCurrRec().getId(), this, true) : null;
				((FieldsTable) fields).resetFlags(false);
				
				int startPos = ((FieldsTable) fields).getRmIdx();
				int count = ((FieldsTable) fields).getRmSize();
				Field fld;
				for (int i = startPos; i < startPos + count; i++) {
					fld = (Field) fields.getFieldAt(i);
					// Client-computed virtual fields are computed against a freshly built record
					// while the server owns computation; the current record is restored even if
					// compute throws.
					if (fetchFromServer && ((FieldsTable) fields).isRecomputeNeeded() && fld.isVirtual() && !fld.isServerComputed()
							&& !fld.hasDefaultCompute()) {
						// compute the field against a fresh copy of the record
						Record currRecBak = getCurrRec();
						setCurrRec(realRec);
						try {
							fld.compute();
						} finally {
							setCurrRec(currRecBak);
						}
					}
					fld.loadValue(false);
				}
				if (task != null && task.getForm() != null && task.isStarted()) {
					((GridForm) task.getForm()).setRefreshRequired(true);
				}
			} else {
				// go to server
				ModeCommand command = CommandFactory.createModeCommand(task.getTaskTag(), registerForFlush, currRecId);
				((Task) task).getCommandsTable().addCommand(command);
				
			}
		} finally {
			getCurrRec().setComputing(false);
			getCurrRec().setLateCompute(false);
			
			this.computeBy = computeByBak;
		}
	}
	
	/**
	 * Delete current record from recordsTab.
	 */
	public void deleteCurrRec() {
		
		GridForm form = (GridForm) task.getForm();
		boolean deleteRec;
		// An inserted record without a record-level-'P' transaction never reached the server, so
		// it is just dropped from the deleted list; anything else is marked DELETE to be sent.
		if ((getCurrRec().getMode() == RecordMode.INSERT) && (!getTask().hasTransactionOnLevel('P'))) {
			deletedRecs.removeRecord(getCurrRec());
			deleteRec = false;
		} else {
			getCurrRec().clearFlags();
			getCurrRec().setMode(RecordMode.DELETE);
			deleteRec = true;
		}
		
		getCurrRec().setRemoved();
		
		recordChunk.removeAt(currRecIdx);
		
		setReloadPending(true);
		
		if (isEmpty() && !((Task) task).isTransOwner())
		{
			syncInsertFlag();
		}
		
		int newIdx = getDeleteRecIdx(deleteRec);
		if (gui != null) {
			gui.deleteNode(form.getSelectedNode());
			if (newIdx == -1)
				resetToStart();
		}
		try {
			if (false) {
				throw (FetchException) null;
			}
			if (form.isScreenMode())
				setCurrRecByIdx(newIdx, false, true, true, Integer.MIN_VALUE);
			else
				form.moveToRow(newIdx, false, true);
		} catch (FetchException err) {
			if (gui != null && err.isRecSuffixFailed())
			{
				((RecordTree) gui).selectRow(newIdx);
			}
			else
				try {
					if (false) {
						throw (FetchException) null;
					}
					int idx = !isEmptyDataview() ? form.adjustRowIdx(newIdx) : newIdx;
					if (form.isScreenMode())
						setCurrRecByIdx(idx, false, true, true, Integer.MIN_VALUE);
					else
						form.moveToRow(idx, false, true);
				} catch (FetchException err2) {
					resetToStart();
				}
		}
		
	}
	
	public void removeRec(Record rec) {
		int idxOfDeletedRec = recordChunk.getRecIdx(rec.getId());
		
		// Indexes after the removed record shift up by one so they keep pointing at the same
		// records; the lookup has to happen before removeRecord, because afterwards the id is no
		// longer in the chunk.
		if (topRecIdx > idxOfDeletedRec)
			topRecIdx--;
		
		if (savedTopRecIdx > idxOfDeletedRec)
			savedTopRecIdx--;
		
		if (currRecIdx > idxOfDeletedRec)
			currRecIdx--;
		
		// delete the record from the chunk
		recordChunk.removeRecord(rec);
	}
	
	/**
	 * resynchronize the empty dataview flag with the task mode
	 */
	public void syncInsertFlag() {
		// Marks the view empty only when not in create mode and property 463 allows it; entering
		// create mode clears the mark.
		if (!isEmptyDataview() && ((Task) task).getMode() != 'C') {
			if (task.checkProp(463, true))
				setEmptyDataview(true);
		} else if (((Task) task).getMode() == 'C' && isEmptyDataview()) {
			setEmptyDataview(false);
		}
	}
	
	private int getDeleteRecIdx(boolean deleteRec) {
		int newIdx;
		if (gui != null) {
			newIdx = gui.getNewCurrIdx(deleteRec);
		} else {
			// Without a tree, a deleted record keeps the same index, which now holds the following
			// record; a cancelled insert goes back one row, but never below 0.
			newIdx = deleteRec ? currRecIdx : ((currRecIdx > 0) ? (currRecIdx - 1) : currRecIdx);
		}
		return newIdx;
	}
	
	/**
	 * Clears the current record and marks the dataview as including the first and last records.
	 */
	public void resetToStart() {
		currRecId = Integer.MIN_VALUE;
		currRecIdx = Integer.MIN_VALUE;
		setCurrRec(null);
		setTopRecIdx(Integer.MIN_VALUE);
		setIncludeFirst(true);
		setIncludeLast(true);
	}
	
	public boolean commitCurrRec(boolean commit, boolean force) {
		// Any valid task commits, whatever the commit argument says.
		boolean forceCommit = ((Task) task).isValid();
		boolean deleted = true;
		
		if (forceCommit) {
			commit = true;
		}
		
		if (getCurrRec().getMode() == RecordMode.INSERT && getCurrRec().isNewRec()) {
			// A new inserted record is thrown away unless it is the only record in a fully loaded
			// view or the task has no main table.
			if (((!includeFirst) || (!includeLast) || (recordChunk != null && (recordChunk.getSize() != 1))) && hasMainTable()) {
				deleteCurrRec();
				pendingRec = getCurrRec().replicate();
				return deleted;
			}
			if (pendingRec != null) {
				getCurrRec().setSameAs(pendingRec, commit);
			}
		} else {
			if (!getCurrRec().isSynced()) {
				FormControl ctrl = task.getLastParkedControl();
				if (ctrl != null) {
					ctrl.resetPrevVal();
				}
			}
			// With force, a snapshot taken before the pending values are applied shows whether
			// they changed anything, so only real changes are pushed.
			Record saved = force ? getCurrRec().replicate() : null;
			
			if (pendingRec != null) {
				getCurrRec().setSameAs(pendingRec, commit);
			}
			
			if (pendingRec != null && force && !getCurrRec().isSameRecData(saved, false, false)) {
				updateChangedFields(pendingRec);
			}
			
			refreshFields();
			pendingRec = getCurrRec().replicate();
		}
		return false;
	}
	
	/**
	 * Returns true if the dataview includes the first and last records and the record chunk is empty.
	 */
	@Override
	public boolean isEmpty() {
		return includeFirst && includeLast && (recordChunk == null || recordChunk.getSize() == 0);
	}
	
	public void cancelChanges() {
		addToDeleted(true);
	}
	
	/**
	 * Adds the current record to the deleted records
	 * 
	 * @param undoChanges if true - the record is marked as saved
	 */
	public void addToDeleted(boolean undoChanges) {
		deletedRecs.addRecord(getCurrRec());
		dirty = true;
		if (undoChanges) {
			getCurrRec().markSaved();
		}
		
		ToggleCommand command = CommandFactory.createToggleCommand(getTask().getTaskTag(), true);
		getTask().getCommandsTable().getTransCommands().add(command);
	}
	
	/** Returns this dataview's fields table. */
	public FieldsTable getFieldsTab() {
		return (FieldsTable) fields;
	}
	
	/**
	 * Return values of specified field from the previous record.
	 * 
	 * @param fld
	 *            -
	 *            the field
	 * 
	 * @return null flag and value of the field in the previous record.
	 */
	public String[] getAdjacentValues(Field fld) {
		String[] lastRow = new String[2];
		// Returns null for the first row or no row. It moves to the previous record to read the
		// field and then steps forward again, so the form is refreshed twice.
		if (currRecIdx <= 0)
			return null;
		
		try {
			if (false) {
				throw (FetchException) null;
			}
			if (task.getForm() != null) {
				setCurrRecByIdx(currRecIdx - 1, false, false, true, Integer.MIN_VALUE);
				fld.loadValue(false);
				lastRow[0] = (fld.isNull() ? "1" : "0"); // null/not null flag
				
				lastRow[1] = fld.getDispValue(false);
				
				setCurrRecByIdx(currRecIdx + 1, false, false, true, Integer.MIN_VALUE);
			}
			
			return lastRow;
		} catch (FetchException err) {
			return null;
		}
	}
	
	public void refreshFields() {
		((FieldsTable) fields).refreshDisplay();
	}
	
	public boolean matchesSaved(int[] indexes) {
		
		if (getCurrRec() != null && savedRec != null) {
			if (getCurrRec().equals(savedRec)) { // if the two are the same
				return true;
			} else {
				for (int i = 0; i < indexes.length; i++) {
					// Falls through to true when every listed field matches; if either record is
					// null, the branch below matches only when both are null.
					if (!(getCurrRec().isSameFieldValue(savedRec, indexes[i]))) { // if indexed field does not match
						return false;
					}
				}
			}
			
		} else if (!Objects.equals(getCurrRec(), savedRec))
			return false;
		
		return true;
	}
	
	public Task getTask() {
		GeneralUtils.assertTrue(task instanceof Task);
		return (Task) task;
	}
	
	protected GridForm getForm() {
		return (GridForm) task.getForm();
		
	}
	
	/**
	 * Returns deleted records count
	 * 
	 * @return
	 */
	public int getDeletedCount() {
		return deletedRecs.getSize();
	}
	
	@Override
	public int getRowCount() {
		return recordChunk.getSize();
	}
	
	protected boolean isComputeByCursor() {
		return computeBy == 'C';
	}
	
	/**
	 * check if a record with the given id exist in the records array.
	 * 
	 * @param recId
	 *            -
	 *            Id of record to check
	 * @return true if the record exist and false if not
	 */
	public boolean hasLoadedRec(int recId) {
		return (recordChunk.getRecordById(recId) != null);
	}
	
	/**
	 * Indicates whether there are changed fields in the given range
	 * 
	 * @param startOffset
	 *            -
	 *            starting offset of fields to check
	 * @param length
	 *            -
	 *            number of fields in the list
	 * @return true if there are changed fields in the range
	 */
	public boolean hasChangedFields(int startOffset, int length) {
		for (int i = startOffset; i < startOffset + length; i++) {
			if (((Field) getFieldByIdx(i)).isChanged())
				return true;
		}
		
		return false;
	}
	
	/**
	 * @return true if there are changed fields in the "rmpos" range
	 */
	public boolean hasChangedInRange() {
		// Passes Y as the start offset and X as the length.
		return hasChangedFields(rmPosY, rmPosX);
	}
	
	public boolean hasDeletedAt(int recId) {
		return deletedRecs.getRecordById(recId) != null;
	}
	
	/**
	 * Save current record as saved record.
	 */
	public void saveCurrAsSaved() {
		savedRec = getCurrRec();
	}
	
	public void setSavedRec(DataRecord savedRec) {
		this.savedRec = (Record) savedRec;
	}
	
	public boolean isSavedNull() {
		return savedRec == null;
	}
	
	public void setTransCleared(){
		transCleared = true;
	}
	
	public void rollbackTrans() {
		if (!task.isAborting()) {
			char prevTransState = transState;
			boolean stopExecution = ClientContext.getInstance().getEventsManager().getStopExecution();
			transState = 'N';
			
			if (stopExecution)
				ClientContext.getInstance().getEventsManager().setStopExecution(false); 
			boolean topLevel = ((Task) task).isTopLevel();

			if (topLevel)
				((Task) task).setTopLevel(false);
			
			// Execution is stopped temporarily and the top-level flag is cleared while the handler
			// for the previous state runs; both are restored afterwards.
			switch (prevTransState) {
				case 'B':
					((GridForm) task.getForm()).moveInView(null, 'B');
					break;
				case 'C':
					((Record) task.getDataView().getCurrentRow()).undoChanges();
					
					getTask().getDvCache().resetCurrentRec();
					// A single record in create mode is turned back into a fresh insert, and the
					// pending record is made to match it.
					if (getRowCount() == 1 && task.getMode() == 'C') {
						getCurrRec().restore();
						getCurrRec().clearFlags();
						getCurrRec().setMode(RecordMode.INSERT);
						getCurrRec().setNewRec();
						pendingRec.setSameAs(getCurrRec(), false);
					}
					if (task.getLastParkedControl() == null) {
						FormControl ctrl = ((GridForm) task.getForm()).getFirstParkableCtrl(false);
						if (ctrl != null && ctrl.getForm().getTask() == task)
							getTask().setLastParkedControl(((GridForm) task.getForm()).getFirstParkableCtrl(false));
					}
					ClientContext.getInstance().getEventsManager().handleExitEvent(getTask(), 33,
							ExitReason.CANCEL_WITH_NO_ROLLBACK);
					break;
				case 'S':
					getTask().setSuspendEvents(true);
					ClientContext.getInstance().getEventsManager().handleInternalEvent(getTask(), 70);
					getTask().setSuspendEvents(false);
					break;
				case 'T':
					task.getActionManager().enable(72, true);
					ClientContext.getInstance().getEventsManager().handleInternalEvent(getTask(), 72);
					getTask().getDvCache().resetCurrentRec();
					break;
				default:
					ClientContext.getInstance().getEventsManager().setStopExecution(stopExecution);
					break;
			}
			if (topLevel)
				((Task) task).setTopLevel(true);
			
			if (prevTransState != 'N') {	
				ClientContext.getInstance().getEventsManager().stopExecution(true, prevTransState != 'T');
			}
		}
	}
	
	public void copyTo(DataView pendingDv) {
		pendingDv.timestamp = timestamp;
		pendingDv.reloadPending = reloadPending;
		pendingDv.chunkSize = chunkSize;
		pendingDv.computeBy = computeBy;
		pendingDv.currRecId = currRecId;
		pendingDv.currRecIdx = currRecIdx;
		pendingDv.dbViewSize = dbViewSize;
		pendingDv.dvPosValue = dvPosValue;
		pendingDv.computeByH = computeByH;
		pendingDv.hasMainTable = hasMainTable;
		pendingDv.insertAt = insertAt;
		pendingDv.lowId = lowId;
		pendingDv.lastInvalidate = lastInvalidate;
		pendingDv.locateFirstRec = locateFirstRec;
		pendingDv.savedTopRecIdx = savedTopRecIdx;
		pendingDv.transState = transState;
		pendingDv.recoveryMode = recoveryMode;
		pendingDv.rmPosY = rmPosY;
		pendingDv.rmPosX = rmPosX;
		pendingDv.skipParsing = skipParsing;
		pendingDv.topRecId = topRecId;
		pendingDv.topRecIdx = topRecIdx;
		pendingDv.positionLocked = positionLocked;
		pendingDv.transCleared = transCleared;
		pendingDv.updatableFieldsState = updatableFieldsState;
		// This is a shallow copy: tables and records are shared with this view, not duplicated.
		pendingDv.fields = fields;
		pendingDv.gui = gui;
		pendingDv.dcValuesByField = dcValuesByField;
		pendingDv.deletedRecs = deletedRecs;
		pendingDv.pendingRec = pendingRec;
		pendingDv.savedRec = savedRec;
		pendingDv.recordChunk = recordChunk;
		pendingDv.task = task;
		pendingDv.includeFirst = includeFirst;
		pendingDv.includeLast = includeLast;
		pendingDv.initialFetch = initialFetch;
		pendingDv.oneWayKey = oneWayKey;
		pendingDv.taskMode = taskMode;
		pendingDv.setEmptyDataview(isEmptyDataview());
	}
	
	public DataView cloneView() {
		
		DataView pendingDv;
		
		try {
			pendingDv = (DataView) clone();
		} catch (CloneNotSupportedException err) {
			pendingDv = new DataView(getTask());
			copyTo(pendingDv);
		}
		
		// Both construction paths share fields, deletedRecs and other members; only the chunk and
		// the tree are replicated, and the clone starts on the first record, which must exist.
		pendingDv.recordChunk = recordChunk.replicate();	
		pendingDv.currRecId = pendingDv.recordChunk.getRecByIdx(0).getId();
		pendingDv.currRecIdx = 0;
		pendingDv.setCurrRec(pendingDv.recordChunk.getRecByIdx(0));
		pendingDv.savedRec = pendingDv.recordChunk.getRecByIdx(0);
		pendingDv.pendingRec = pendingDv.recordChunk.getRecByIdx(0);
		pendingDv.setTopRecIdx(Integer.MIN_VALUE);

		if (gui != null)
			pendingDv.gui = ((RecordTree) gui).replicate();
		
		return pendingDv;
	}
	
	public long getDvPosValue() {
		return dvPosValue;
	}
	
	/*
	 * this function return whether the initialFetch variable of the dataView is true or not
	 */
	public boolean isFirstFetch() {
		return initialFetch;
	}
	
	public void clearFirstFetch(){
		initialFetch = false;
	}
	
	protected void initTimestamp() {
		timestamp = GeneralUtils.getElapsedTime();
	}
	
	public void copyFrom(DataView pendingDv) {
		rmPosX = pendingDv.rmPosX;
		rmPosY = pendingDv.rmPosY;
		computeBy = pendingDv.computeBy;
		computeByH = pendingDv.computeByH;
		
		currRecId = pendingDv.currRecId;
		currRecIdx = pendingDv.currRecIdx;
		topRecId = pendingDv.topRecId;
		setCurrRec(pendingDv.getCurrRec());
		pendingRec = pendingDv.pendingRec;
		// savedRec is cleared on purpose rather than copied from the pending view.
		savedRec = null;
		
		fields = pendingDv.fields;
		recordChunk = pendingDv.recordChunk;
		deletedRecs = pendingDv.deletedRecs;
		
		includeFirst = pendingDv.includeFirst;
		includeLast = pendingDv.includeLast;
		insertAt = pendingDv.insertAt;
		lowId = pendingDv.lowId;
		task = pendingDv.task;
		
		dcValuesByField = pendingDv.dcValuesByField;
		
		recoveryMode = pendingDv.recoveryMode;
		transState = pendingDv.transState;
		hasMainTable = pendingDv.hasMainTable;
		chunkSize = pendingDv.chunkSize;
		initialFetch = pendingDv.initialFetch;
		lastInvalidate = pendingDv.lastInvalidate;
		skipParsing = pendingDv.skipParsing;
		updatableFieldsState = pendingDv.updatableFieldsState;
		transCleared = pendingDv.transCleared;
		dvPosValue = pendingDv.dvPosValue;
		timestamp = pendingDv.timestamp;
		reloadPending = pendingDv.reloadPending;
		locateFirstRec = pendingDv.locateFirstRec;
		gui = pendingDv.gui;
		setEmptyDataview(pendingDv.isEmptyDataview());
		task.setMode(pendingDv.taskMode);
		
		try {
			if (false) {
				throw (FetchException) null;
			}
			// With a locate, the view positions on locateFirstRec; otherwise on the first record
			// with events suspended. A grid then moves on to its top row.
			if (getTask().hasLocate()) {
				goToRecId(locateFirstRec, true);
				setTopRecIdx(recordChunk.getRecIdx(locateFirstRec));
			} else {
				getTask().setSuspendEvents(true);
				try {
					setCurrRecByIdx(Integer.MIN_VALUE, true, false, true, Integer.MIN_VALUE);
				} finally {
					getTask().setSuspendEvents(false);
				}
				setTopRecIdx(0);
			}
			if (!task.getForm().isScreenMode()) {
				setCurrRecByIdx(topRecIdx, true, false, true, Integer.MIN_VALUE);
			}
			
			if (task.getForm() != null)
				((GridForm) task.getForm()).refreshForm('F');
			
		} catch (FetchException e) {
			Logger.getInstance().writeError("wrong top record idx in DataView.setSameAs" + e.getMessage());
		}
		
	}
	
	public void setReloadPending(boolean reloadPending) {
		this.reloadPending = reloadPending;
	}
	
	public boolean isReloadPending() {
		return reloadPending;
	}
	
	public int getLocateFirstRec() {
		return locateFirstRec;
	}
	
	public void setLocateFirstRec(int locateFirstRec) {
		this.locateFirstRec = locateFirstRec;
	}
	
	@Override
	public DataRecord getRecByIdx(int rowIdx) {		
		return recordChunk.getRecByIdx(rowIdx);
	}
	
	protected Record getCurrentChunkRec() {
		return recordChunk.getCurrentRecord();
	}
	
	protected void clearChunk() {
		recordChunk.resetCursor();
	}
	
	protected boolean isRecoveryRollback() {
		return ((recoveryMode == 'R') && (getTask().isRecoveryAllowed()));
	}
	
	@Override
	public int getRecIdx(int recId) {
		return recordChunk.getRecIdx(recId);
	}
	
	public ItemTree getItemTree() {
		return gui;
	}
	
	/**
	 * @return a copy of the current record
	 */
	public Record getNextRec() {
		return getCurrRec().replicate();
	}
	
	/**
	 * Appends a record read from the local data to the records of the chunk
	 */
	public void appendRecord(Record record) {
		recordChunk.addRecord(record);
	}

	/**
	 * Setter of the dataview's current record
	 * 
	 * @param currRec
	 */
	public void setCurrentRecord(Record currRec) {
		GeneralUtils.assertTrue(currRec instanceof Record);
		currRecId = currRec.getId();
		currRecIdx = recordChunk.getRecIdx(currRecId);
		setCurrRec(recordChunk.getRecByIdx(currRecIdx));
		getCurrRec().setSameAs(currRec, false);
		refreshFields();
	}
	
	public void insertRecord() {
		addRecordInternal(false, true, true, 0, getTask().getMode() == 'C' ? RecordMode.INSERT : RecordMode.NONE);
	}
	
	public int addRecordAtEnd(boolean reLocate, boolean registerForFlush) {
		// Records appended at the end get decreasing ids that come from lowId, for example -5 then
		// -6.
		return addRecordInternal(reLocate, registerForFlush, false, --lowId, RecordMode.INSERT);
	}
	
	/**
	 * Creates a new record after the current one and moves to it.
	 * 
	 * @param reLocate
	 * @param registerForFlush
	 * @param saveRec
	 * @param recordId
	 * @param recProps
	 * @return index of the new record, or -1 if moving to it failed
	 */
	int addRecordInternal(boolean reLocate, boolean registerForFlush, boolean saveRec, int recordId, RecordMode recProps) {
		try {
			int newRecIdx = 0;
			
			Record newRec = new Record(recordId, this, false, saveRec);
			
			// The new record is placed right after the current one, or at index 0 when there is no
			// current record.
			if (currRecIdx != Integer.MIN_VALUE)
				newRecIdx = currRecIdx + 1;
			
			// add new record to records list after the current one
			recordChunk.insertRecord(newRec, newRecIdx);
			
			newRec.setMode(recProps);
			
			boolean refreshForm = !saveRec;
			try {
				if (false) {
					throw (FetchException) null;
				}
				setCurrRecByIdx(newRecIdx, reLocate, registerForFlush, refreshForm, Integer.MIN_VALUE);
				if (saveRec && getTask().getMode() != 'C')
					newRec.markSaved();
			} catch (FetchException err) {
				// Failing to move is expected only when execution was stopped; any other
				// FetchException is turned into an error.
				if (!ClientContext.getInstance().getEventsManager().getStopExecution())
					throw new Exception("in DataView.addRecord() invalid exception");
				newRecIdx = -1;
			}
			
			return newRecIdx;
		} catch (Throwable undeclared) {
			throw sneakyThrow(undeclared);
		}
	}
	
	/**
	 * Gets the current record, looking it up by its id if needed
	 * 
	 * @return current record
	 */
	public Record getCurrRecord() {
		// Lazily reattaches the current record by id; if it is not loaded, an error is logged and
		// null is returned.
		if (getCurrRec() == null && currRecId > Integer.MIN_VALUE && !goToRecId(currRecId, true)) {
			Logger.getInstance().writeError("DataView.getCurrRec(): record " + currRecId + " not found");
		}
		
		return getCurrRec();
	}
	
	public void setInsertAt(char insertAt) {
		this.insertAt = insertAt;
	}

	public void initChunkSize() {
		final Task task = (Task) this.task;
		chunkSize = MIN_BUFFER_SIZE;
		
		// A chunk size expression must evaluate to 1..999; 0 or less becomes 30 and anything above
		// is capped at 999. Without an expression, screen mode uses 1 and grid forms 30.
		if (chunkSizeExpr != 0) {
			final Ref<Boolean> wasEvaluated = new Ref<>(false);
			final String result = task.evaluateExpression(chunkSizeExpr, DataTypes.FieldType.NUMERIC, 0, false, DataTypes.FieldType.NONE, true, wasEvaluated);
			// The numeric result is formatted and trimmed before parsing; the parse throws if the
			// text is not an integer.
			chunkSize = Integer.parseInt(FieldFormatter.getInstance().format(result, "", DcDataView.NUMERIC_PICTURE, 0, false).trim());
			if (chunkSize <= 0)
				chunkSize = INITIAL_DEF_BUFFER_SIZE;
			else if (chunkSize > MAX_BUFFER_SIZE)
				chunkSize = MAX_BUFFER_SIZE;
		} else if (task.getForm() != null) {
			if (task.getForm().isScreenMode())
				chunkSize = MIN_BUFFER_SIZE;
			else
				chunkSize = INITIAL_DEF_BUFFER_SIZE;
		}
	}
	
	public DataRecord getFirstRecOfChunk() {
		return recordChunk.getRecByIdx(0);
	}
	
	public DataRecord getLastRecOfChunk() {
		return recordChunk.getRecByIdx(recordChunk.getSize() - 1);
	}
	
	public DataRecord getRecAt(int recId) {
		return recordChunk.getRecord(recId);
	}
	
	public boolean getPendingFlag() {
		return pendingFlag;
	}
	
	public void setPendingFlag(boolean pendingFlag) {
		this.pendingFlag = pendingFlag;
	}
	
	/**
	 * @return the single deleted record, or null if there is none
	 * @see #deletedRecs
	 */
	public Record getOnlyDeletedRec() {
		if (deletedRecs.getSize() > 0) {
			// The deleted list may hold at most one record whenever this is called.
			GeneralUtils.assertTrue(deletedRecs.getSize() == 1);
			return deletedRecs.getRecByIdx(0);
		}
		return null;
	}
	
	public int getRmPosY() {
		return rmPosY;
	}
	
	public int getRmPosX() {
		return rmPosX;
	}
	
	// rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast is erased at runtime, so the original throwable propagates as is; the
		// RuntimeException return type only lets callers write "throw sneakyThrow(...)" so the
		// compiler sees the branch end.
		throw (T) thrown;
	}

	/* ---- members the callers use under other names ---- */

	@Override
	public Row getRowAt(int rowIndex) {
		return getRecByIdx(rowIndex);
	}

	public IRecord getRecordAt(int idx) {
		return recordChunk.getRecByIdx(idx);
	}

	/**
	 * @return the record at the given row of the chunk, or null
	 */
	public Record getRecord(int idx) {
		return recordChunk.getRecByIdx(idx);
	}

	/**
	 * @return the number of records of the chunk
	 */
	public int getSize() {
		return getRowCount();
	}

	public int getRecordCount() {
		return getRowCount();
	}

	/**
	 * @return the fields of the records
	 */
	public FieldsTable getFieldsTable() {
		return getFieldsTab();
	}

	public FieldsTable getRecordFormat() {
		return getFieldsTab();
	}

	public Field getFieldAt(int idx) {
		return (Field) getFieldsTab().getFieldAt(idx);
	}

	public Task getTask2() {
		return (Task) task;
	}

	/**
	 * @return the id of the view in the cache: its position value
	 */
	public Long getId() {
		return Long.valueOf(getDvPosValue());
	}

	public long getDvPos() {
		return getDvPosValue();
	}

	public long getPosition() {
		return getDvPosValue();
	}

	public Record getPendingRecord() {
		return pendingRec;
	}

	public void setPendingRec(IRecord rec) {
		pendingRec = (Record) rec;
	}

	/**
	 * @return the tree that shows the records, when the form shows them as a tree
	 */
	public ItemTree getRecordsState() {
		return gui;
	}

	/**
	 * @return the index of the record with the given id, -1 when it is not loaded
	 */
	public int findIndexById(int id) {
		return recordChunk.getRecIdx(id);
	}

	/**
	 * @return the position of the record with the given id in the chunk
	 */
	public int getPositionOf(int id) {
		return recordChunk.getRecIdx(id);
	}

	public boolean hasRecordId(int id) {
		return hasRecAt(id);
	}

	public boolean hasLine(int line) {
		return isValidIdx(line);
	}

	public int getCurrentRecordIndex() {
		return getCurrRecIdx();
	}

	public void setCurrentRecordByIndex(int idx, boolean doSuffix, boolean forcedRefresh, boolean refreshForm, int position) {
		setCurrRecByIdx(idx, doSuffix, forcedRefresh, refreshForm, position);
	}

	/**
	 * Move to the record at the given row
	 */
	public void setCurrentRow(int idx) {
		setCurrRecByIdx(idx, true, false, true, Integer.MIN_VALUE);
	}

	public void setTopRecordIndex(int idx) {
		setTopRecIdx(idx);
	}

	public DcValues getDcValuesById(Integer id) {
		return getDcValues(id.intValue());
	}

	public void setFetchPending(boolean pending) {
		setPendingFlag(pending);
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	public void setChangedFlag(boolean changed) {
		this.changed = changed;
	}

	/**
	 * @param atEnd true when the chunk holds the last record of the data
	 */
	public void setAtEndFlag(boolean atEnd) {
		includeLast = atEnd;
	}

	/**
	 * @return true when the view may stay without records (the server sent it empty)
	 */
	public boolean allowsEmpty() {
		return isEmptyDataview();
	}

	public boolean isEmptyDataView() {
		return isEmptyDataview();
	}

	/**
	 * Adds the first record of an empty view; it is a plain record, not one to insert
	 */
	public void createFirstRecord() {
		addRecordAtEnd(false, false);
		Record first = getCurrRecord();
		if (first != null)
			first.resetMode(RecordMode.NONE);
	}

	public boolean isNavigating() {
		return navigating;
	}

	public void setNavigating(boolean navigating) {
		this.navigating = navigating;
	}

	public boolean isRefreshEnabled() {
		return refreshEnabled;
	}

	public void setRefreshEnabled(boolean refreshEnabled) {
		this.refreshEnabled = refreshEnabled;
	}

	/**
	 * Show the current record again, when showing is enabled
	 */
	public void refreshCurrentRecord() {
		if (refreshEnabled && getCurrRec() != null)
			refreshFields();
	}

	public boolean isForceRefresh() {
		return forceRefresh;
	}

	public void setForceRefresh(boolean forceRefresh) {
		this.forceRefresh = forceRefresh;
	}

	public boolean hasPendingRecords() {
		return pendingRecords;
	}

	public void setPendingRecords(boolean pendingRecords) {
		this.pendingRecords = pendingRecords;
	}

	public boolean isNeedsRefresh() {
		return needsRefresh;
	}

	public void setNeedsRefresh(boolean needsRefresh) {
		this.needsRefresh = needsRefresh;
	}

	/**
	 * Same as setReloadPending: the records are read again
	 */
	public void setRefreshPending(boolean pending) {
		setReloadPending(pending);
	}

	/**
	 * @return true when the record at the given row was created in the client
	 * @param idx
	 *            the row, or Integer.MIN_VALUE for the current record
	 * @param onlyInsert
	 *            true to require the record to be still in insert mode
	 */
	public boolean isRecordNew(int idx, boolean onlyInsert) {
		Record rec = idx == Integer.MIN_VALUE ? getCurrRec() : (Record) getRecByIdx(idx);
		return isRecordNew(rec, onlyInsert);
	}

	/**
	 * @return true when the pending record (pending true) or else the current record was created
	 *         in the client
	 * @param onlyInsert
	 *            true to require the record to be still in insert mode
	 */
	public boolean isRecordNew(boolean pending, boolean onlyInsert) {
		return isRecordNew(pending ? pendingRec : getCurrRec(), onlyInsert);
	}

	private boolean isRecordNew(Record rec, boolean onlyInsert) {
		if (rec == null)
			return false;
		return rec.isNewRec() && (!onlyInsert || rec.getMode() == RecordMode.INSERT);
	}

	/**
	 * @return true when the current record has changes not yet saved
	 */
	public boolean hasChanges() {
		return getCurrRec() != null && getCurrRec().hasChanges();
	}

	/**
	 * @return true when changes wait to be sent: deleted records or a changed current record
	 */
	public boolean hasPendingChanges() {
		return getDeletedCount() > 0 || hasChanges();
	}

	/**
	 * Keep the current record's values as the saved ones
	 */
	public void backupCurrentRecord() {
		saveCurrAsSaved();
	}

	/**
	 * Commit the current record's changes
	 */
	public boolean syncRecord(boolean commit, boolean force) {
		return commitCurrRec(commit, force);
	}

	public boolean flushChanges() {
		return commitCurrRec(true, true);
	}

	public void undoChanges() {
		cancelChanges();
	}

	/**
	 * @return true while the position of the view may not change
	 */
	public boolean isFrozen() {
		return positionLocked;
	}

	/**
	 * Compute the current record again and show it
	 */
	public void recompute() {
		((FieldsTable) fields).invalidate(true, false);
		refreshView(true);
	}

	/**
	 * Show every record again
	 */
	public void invalidate() {
		((FieldsTable) fields).invalidate(true, true);
	}

	public DataView duplicate() {
		return cloneView();
	}

	public void clear() {
		reset();
	}

	/**
	 * The view goes into the cache: the current record stops being edited
	 */
	public void beforeCaching() {
		if (currRec != null)
			currRec.detach();
	}

	/**
	 * The view goes into the cache of a task: that task's cache keeps the view's current record
	 */
	public void setCacheContext(Task.DvCache cache) {
		cacheContext = cache;
		if (cache != null)
			cache.setCurrentRec(currRecId);
	}

	public Task.DvCache getCacheContext() {
		return cacheContext;
	}

	/**
	 * The view is in the cache: nothing waits to be shown or sent
	 */
	public void afterCaching() {
		needsRefresh = false;
		pendingRecords = false;
	}

	/**
	 * @return the first field of the main data source, or null for a view without one
	 */
	public Field getMainSource() {
		FieldsTable table = getFieldsTab();
		for (int i = 0; i < table.getSize(); i++) {
			Field field = (Field) table.getFieldAt(i);
			if (field != null && !field.isVirtual() && !field.isLinkFld())
				return field;
		}
		return null;
	}

	/**
	 * Set the index of the current record (the size of the chunk: past the last record)
	 */
	public void setCurIdx(int idx) {
		currRecIdx = idx;
	}

	/**
	 * Show the records again
	 */
	public void refresh(boolean doRefresh) {
		refreshView(doRefresh);
	}

	/**
	 * @return the number of fields of the record at the given row
	 */
	@Override
	public int getFieldCountAt(int row) {
		return isValidIdx(row) ? getFieldsTab().getTotalFieldCount() : 0;
	}

	@Override
	public int getColumnCount() {
		return getFieldsTab().getSize();
	}

	/**
	 * Set the state flags of a field of the record at the given row
	 * 
	 * @param rowIndex the row of the record
	 * @param isOldImage the field's value is the saved one: its saved flags are cleared
	 * @param isEmpty the field has no value (null flag 0x01)
	 * @param isChanged the field changed: it is marked to be shown again (0x20)
	 * @param fieldId index of the field
	 */
	@Override
	public void setFieldState(int rowIndex, boolean isOldImage, boolean isEmpty, boolean isChanged, int fieldId) {
		Record rec = recordChunk.getRecByIdx(rowIndex);
		if (rec == null || fieldId < 0 || fieldId >= getFieldsTab().getTotalFieldCount())
			return;
		if (isEmpty)
			rec.setFlag(fieldId, (byte) 1);
		else
			rec.clearFlag(fieldId, (byte) 1);
		if (isChanged)
			rec.markDirtyField(fieldId);
		if (isOldImage)
			rec.clearSavedFlag(fieldId);
	}

	/**
	 * Make the record with the given id current
	 * 
	 * @return false when the record is not loaded
	 */
	public boolean setCurrRec(int recId, boolean isRefresh) {
		return goToRecId(recId, isRefresh);
	}

	/**
	 * @return the current record (same as getCurrRecord)
	 */
	public Record getCurrentRecord() {
		return getCurrRecord();
	}

	/**
	 * @return the index of the current record in the chunk
	 */
	public int getCurrentIndex() {
		return getCurrRecIdx();
	}

	/**
	 * @return true when the given edges differ from the ones the view holds: whether the chunk
	 *         holds the first and the last record of the data
	 */
	public boolean boundariesChanged(boolean includesFirst, boolean includesLast) {
		return includeFirst != includesFirst || includeLast != includesLast;
	}
}
