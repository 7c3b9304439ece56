/*
 * Turns task-definition XML bytes into TaskId objects. parseXml hands the bytes to an
 * XmlDocumentReader with this parser as its handler, and each element it reports goes through
 * handleElement to onElement. Each taskDefinitionId element yields one TaskId, which is passed to
 * the listener given at construction; all other elements are skipped.
 */
package com.torrazo.unipaas.management.task;

import com.prirara.java.elemnts.NamedValues;
import com.prirara.java.elemnts.NamedValuesList;
import com.torrazo.richclient.monitor.XmlDocumentReader;
import com.torrazo.unipaas.Log;
import com.torrazo.util.XmlHandler;

/**
 * TaskDefinitionParser parses the task definition IDs from xml and passes
 * each one to its listener.
 */
public class TaskDefinitionParser  implements XmlHandler{
	
	private final TaskIdListener handler;
	
	public TaskDefinitionParser(TaskIdListener handler){
		this.handler = handler;
	}

	public void parseXml(byte[] xmlTaskDefinitions){
		
	new  XmlDocumentReader(this).parse(xmlTaskDefinitions);
	}
	
	@Override
	public void handleElement(String tag, String text, NamedValuesList attrs){
		onElement(tag, text, attrs);
	}

	/**
	 * Reads one taskDefinitionId element; other elements are ignored.
	 */
	public void onElement(String root, String name, NamedValuesList attributes){

		  if("taskDefinitionId".equals(root)){
	            // Attributes missing from the element keep these defaults, so an element without
	            // ctl_idx gives control index 0.
	            int ctlIdx = 0;
	            int prgIdx = 0;
	            int taskIdx = 0;
	            boolean isPrg = false;
	            
	            for(NamedValues attribute :  attributes){
	            	String tag = attribute.getName();
	            	if (tag.equals("ctl_idx")) {
	            		// Integer.parseInt throws NumberFormatException on a non-numeric value,
	            		// and it propagates out of onElement.
	            		ctlIdx = Integer.parseInt(attributes.getJoinedValues(tag));
	            	}
	            	else if (tag.equals("taskIsn")) {
	            		taskIdx = Integer.parseInt(attributes.getJoinedValues(tag));	
	            	}
	            	else if (tag.equals("programIsn")) {
	            		prgIdx = Integer.parseInt(attributes.getJoinedValues(tag));
	            	}
	            	else if (tag.equals("isPrg")) {
	                        int isProgram  =  Integer.parseInt(attributes.getJoinedValues(tag));
	                        isPrg = true;
	                        // Only the value 1 marks a program; for example, "0" or "2" leaves
	                        // isPrg false.
	                        if (isProgram != 1 )
	                        	isPrg = false;
	                }
	            	else {
	            		// Unknown attributes are logged and skipped, and the TaskId is still
	            		// built.
	            		Log.writeWarning("There is no such tag in TaskDefinitionIdTable class. Insert case to TaskDefinitionIdTable.endElement() for: " + tag);
	            	}
	            }
	            // For a program, TaskId stores task index 0, so isPrg 1 with taskIsn 5 gives task
	            // index 0.
	            TaskId taskDefinitionId = new TaskId(ctlIdx, prgIdx,  taskIdx, isPrg);
        handler.onTaskId(taskDefinitionId);
          }
	}
	public interface TaskIdListener{
		public void onTaskId(TaskId id);
	}

	
}
