/*
 * FormList loads a list of form names from the shared XML parser and opens one of them by pointing
 * the parser at that form while the task executes it. load must run before getCount, getForm or
 * open, because the list is created there and those methods dereference it. Forms are numbered
 * from 1.
 */
package com.torrazo.richclient.control;

import com.torrazo.ObjectStack;
import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.runtime.Task;
import com.torrazo.richclient.runtime.WindowTaskHandler;
import com.torrazo.unipaas.ClientManager;
import com.torrazo.unipaas.management.gui.GuiForm;
import com.torrazo.xml.XmlTokenizer;

/** 
 * represents forms of the iconic client
 */
public class FormList {

	private Task context;
	private GuiForm viewer;	
	protected ObjectStack forms;
	
	public int getCount(){
		return forms.size();
	}

	public FormList(Task context, GuiForm viewer) {
		this.context = context;
		this.viewer = viewer;
	}

	public void load() {
		XmlTokenizer xmlParser;
		forms = new ObjectStack();
		xmlParser = ClientManager.getXmlParser();
		
		// The loop runs until parseTag returns false, which happens on a null tag or on the
		// closing forms tag.
		while(parseTag(xmlParser.getTagName()))
			;
	}

	/**
	 * opens File associated with Form #formNum
	 * 
	 * @param formNum
	 */
	public void open(int formNum) {
		String formName;

		// form 1 is default
		formName = getForm(1);

		// An out-of-range number, including 0 or a negative one, falls back to form 1. With an
		// empty list, formName stays null and nothing is opened.
		if (formNum > 0 && formNum <= getCount())
			formName = getForm(formNum);

		if (formName != null) {
			// save current state
			ClientContext.getInstance().getXmlParser().saveState();

			// reload new context
			ClientContext.getInstance().getXmlParser().reload(formName);

			// execute form
			context.executeForm(viewer);

			// restore old context
			ClientContext.getInstance().getXmlParser().restoreState();
		}
	}

	private boolean parseTag(String currTag) {
		XmlTokenizer xmlParser;
		
		if (currTag == null)
			return false;

		xmlParser = ClientManager.getXmlParser();
		
		if (currTag.equals("forms"))
			xmlParser.setPosition(xmlParser.getXml().indexOf(">", xmlParser.getPosition())+1);

		if (currTag.equals("form")) {
			String form = ClientContext.getInstance().getXmlParser().readEmptyElement();

			forms.add(form);
			
			return true;
		} 
		else if (currTag.equals("/form")) {
			xmlParser.skipTag();
			return true;
		} 
		else if (currTag.equals("/forms")) {
			try
			{
				// Exceptions from the refresh are printed and swallowed, so the closing tag is
				// still skipped and loading ends normally.
				refreshContext();
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			xmlParser.skipTag();
			return false;
		} 
		
		return true;
	}
	
	private void refreshContext() {
		// Only a task whose handler is a WindowTaskHandler has its context refreshed.
		if(context.getTaskHandler() instanceof WindowTaskHandler)
			context.refreshTaskContext();
	}
	

	/* returns form name for given form number */
	public String getForm(int formNum) {
		// The number is 1-based, so form 1 is element 0; out-of-range numbers return null.
		if (formNum > 0 && formNum <= getCount())
			return (String) forms.get(formNum - 1);
		return null;
	}
}
