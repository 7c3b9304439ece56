package com.torrazo.unipaas.management.gui;

import android.util.SparseArray;

import com.torrazo.richclient.control.Property;
import com.torrazo.unipaas.ClientManager;
import com.torrazo.unipaas.Log;
import com.torrazo.unipaas.management.task.AbstractTask;
import com.torrazo.xml.XmlTokenizer;

import java.util.ArrayList;

/**
 * Holds the properties of one GUI host twice: in insertion order for index access and refresh, and
 * keyed by id for lookup.
 */
public class PropTable{
	
	//used for trouble shooting only
	static int refreshCount = 0;
	
	//this field holds the form\row\control\panel\subform that this table belongs to.
	private GuiHost owner;
	
	private ArrayList<Property> entries;
	// this hash is used to provide faster access to entries
	private SparseArray<Property> entriesById;

	public PropTable() {
		entries = new ArrayList<Property>();
		this.entriesById = new SparseArray<Property>(20);
		}
	
	public PropTable(GuiHost owner) {
		this();
		this.owner = owner;
		}
	
	
	public void fillProps(GuiHost owner, char createShortcuts){
		String xmlElement;
		while ((xmlElement = ClientManager.getResourceProvider().getNextTag()) != null) {
			if (!addPropTag(xmlElement, owner, createShortcuts))
				break;
		}
	}

	public void fillAll(AbstractTask projTask) {
		String xmlElement;
		while ((xmlElement = ClientManager.getResourceProvider().getNextTag()) != null) {
			if (!fillExistInnerObjects(xmlElement, projTask))
				break;
		}
	}
	
	/**
	 * build an entity according to the current TAG
	 */
	/**
	 * Reads the "prop" element the parser is on as a property of the owner.
	 */
	public void addPropTag(GuiHost containerCtrl, char createShortcuts) {
		addPropTag("prop", containerCtrl, createShortcuts);
	}

	private boolean addPropTag(String tag, GuiHost containerCtrl, char createShortcuts) {
		// Any other tag returns false, which ends the fillProps loop.
		if (tag != null && tag.equals("prop")) {
			Property prop = new Property();
			prop.fillData(containerCtrl, createShortcuts);
			addEntry(prop, true);
			return true;
		}
		return false;
	}
	
	
	/**
	 * add the new entry 
	 * if reput is true, a search is made to check if the entry already exists
	 * if there's one it isn't added , but its value is changed.
	 */
	public void addEntry(Property newProp, boolean reput){
		// With reput, an existing entry with the same id keeps its identity and only takes the new
		// value, so references already held to it stay valid.
		if (reput){
			Property entry = entriesById.get(newProp.getId());
			if ( entry == null){
				storeEntry(newProp, Integer.valueOf(newProp.getId()));
			}
			else{
				entry.setValue(newProp.getValue());
				}
			}
		else{
			// Without reput nothing is checked: a repeated id adds a second list entry while the
			// id lookup then returns only the newer one.
			storeEntry(newProp,Integer.valueOf(newProp.getId()));
			}
		}
		
	// store the hash and add the entry to the end of the array list
	private void storeEntry(Property newProp, Integer id){
		// Both collections must be updated together so that getCount/getEntry and getEntryById see
		// the same properties.
		entriesById.put(id, newProp);
		entries.add(newProp);
		}


	/**
	 * in an xml file, we might encounter controls, forms and properties that refer to
	 * previously defined objects; their properties are copied into this table.
	 * @return false when there is nothing more to read for this table
	 */
	private boolean fillExistInnerObjects(String tag, AbstractTask projTask) {
		if (tag == null)
			return false;
		
		int tagEndPos = -1;
		if (tag.equals("control"))
			tagEndPos = ClientManager.getResourceProvider().getXmlData()
					.indexOf(">", ClientManager.getResourceProvider().getCurrIndex());
		else if (tag.equals("prop"))
			tagEndPos = ClientManager.getResourceProvider().getXmlData().indexOf("/>",
					ClientManager.getResourceProvider().getCurrIndex());
		else if (tag.equals("/control") || GuiForm.isFormEndTag(tag)) {
			// The end tag is pushed back so the caller that owns the enclosing element can read
			// it; returning false ends the fillAll loop.
			ClientManager.getResourceProvider().restoreTagPosition();
			return false;
		}

		// verify if we didn't reach the end of the xml before the tag was found
		if (tagEndPos != -1 && tagEndPos < ClientManager.getResourceProvider().getXmlData().length()) {
			String curElmnt = ClientManager.getResourceProvider().getXmlSubstring(tagEndPos);
			// position pointer after tag name
			int tagNameStartPos = curElmnt.indexOf(tag);
			// Moves the reader past the tag name so the attribute text that follows can be
			// tokenized.
			ClientManager.getResourceProvider().addToCurrIndex(tagNameStartPos + tag.length());

			// get all attributes
			ArrayList<String> attrList = XmlTokenizer.getTokens(
					ClientManager.getResourceProvider().getXmlSubstring(tagEndPos), "\"");
			if (tag.equals("control")) {
				String controlId = getIdAttribute(attrList);
				// Later prop tags are resolved against this panel until another control or form
				// tag replaces the owner.
				owner = projTask.getPanel(Integer.parseInt(controlId));
				// Skips the closing ">" so the next tag read starts after this control element.
				ClientManager.getResourceProvider().setCurrIndex(tagEndPos + 1); // skip tagEnd ">"
				return true; // continue parsing
			} else if (tag.equals("prop")) {
				if (owner != null) {
					String propId = getIdAttribute(attrList);
					int id = Integer.parseInt(propId);

					Property prop = null;
					if (owner != null) {
						prop = owner.getControlInfo(id);
					}
					if (prop == null) {
						Log.writeError(String
								.format(
										"in PropTable.fillExistInnerObjects() no property with id=%s",
										propId));
					} else {
						// copy property to current entry
						addEntry(prop, false);
					}
					// Adds the two characters of "/>" to continue right after the self-closing
					// prop element.
					ClientManager.getResourceProvider().setCurrIndex(tagEndPos + "/>".length());
					return true; // continue parsing
				}
				// A prop with no owner is logged and then falls through to the end of the method,
				// which skips past its "/>".
				Log
						.writeError("in PropTable.fillExistInnerObjects() missing control");
			} else {
				Log.writeError(String.format("in PropTable.fillExistInnerObjects() illegal tag name: %s",
						tag));
				ClientManager.getResourceProvider().setCurrIndex(tagEndPos + 1);
				return true; // continue parsing
			}
		}

		if (tag.equals("control")) {
			ClientManager.getResourceProvider().setCurrIndex(tagEndPos + 1); // skip tagEnd ">"
			return true; // continue parsing
		} else if (GuiForm.isFormTag(tag)) {
			// create a form
			owner = projTask.getForm();
			((GuiForm) owner).parseAttributes(tag);
			return true; // continue parsing
		} else if (tag.equals("/fld"))
			return false; // end of prop of existing fld

		ClientManager.getResourceProvider().setCurrIndex(tagEndPos + "/>".length());
		return true; // continue checking
	}

	private String getIdAttribute(ArrayList<String> attrList) {
		String attrName = null;
		// Tokens alternate name, value, so the loop steps by two; the first "ditidx" or "id"
		// attribute wins.
		for (int i = 0; i < attrList.size(); i += 2) {
			attrName = attrList.get(i);
			String attrVal = attrList.get(i + 1);
			if (attrName.equals("ditidx") || attrName.equals("id"))
				return attrVal;
		}
		// Only the last attribute name examined is reported; the caller receives null.
		Log.writeError(String.format("Unrecognized attribute: '%s'", attrName));
		return null;
	}
	
	public int getCount(){
		return entries.size();
		}
	
	public Property getEntry(int index){
		// An index outside the list yields null instead of throwing.
		if ( index >= 0 && index < entries.size()){
			return (Property)entries.get(index);
		}
		return null;
		}
	
	public Property getEntryById(int id) {
		return entriesById.get(id);
	}

	public boolean hasEntry(int id) {
		return getEntryById(id) != null;
	}
	
	public void updateEntry(int id, String newValue, GuiHost owner, char createShortcuts) {
		Property prop = getEntryById(id);
		if (prop == null) {
			// first access to this property: create it and add it to the table
			prop = new Property(id, owner, createShortcuts);
			addEntry(prop, true);
		}
	
		// The value is set before resetInitialValue so the new value becomes the baseline, for
		// both new and existing entries.
		prop.setValue(newValue);
		prop.resetInitialValue();
	}
	
	/**
	 * run through all properties and refresh them.
	 * 
	 * @param onServer		passed to the refresh of every property
	 * @param forceUpdate 	if true all of the property is refreshed (refreshAll), otherwise refresh is used
	 * @param refreshLayout if true only layout properties are refreshed
	 * @return	false if refreshing any of the properties failed, true otherwise
	 */
	public boolean applyToEntries(boolean onServer, boolean forceUpdate, boolean refreshLayout) {
		refreshCount++;		//debug only
		GuiForm form;
		// Only a control owner has a form; rows, panels and forms skip the table row handling.
		if (owner != null && owner instanceof ControlBase)
			form = ((ControlBase)owner).getForm();
		else	//owner is not a control
			form = null;
		
		//make sure the table row is validated
		if (form != null)
			form.ensureTableRow(form.getCurrentRowIndex());
		
		Property entry;
		boolean res = true;
		for ( int i = 0; i < getCount() ; i++ ){
			entry = (Property)getEntry(i);
			// A failure in one property is logged and recorded in the result but does not stop the
			// remaining properties from refreshing.
			try{
				// when refreshLayout is set, only layout properties are refreshed
				if (!refreshLayout || Property.isLayoutProperty(entry.getId())) {	
					if (forceUpdate) 
						entry.refreshAll(onServer);
					else
						entry.refresh(onServer);
					}
			}catch (Exception ex){
				ex.printStackTrace();
				Log.writeError(ex.getMessage() + ":" + ex.toString());
				res = false;
			}
		} // for all properties in the table
			
		//validate the table row after the refresh is finished		
		if (form != null)
			form.validateTableRow(form.getCurrentRowIndex());
			
		return res;
		}
	
	public void setIndexAll(int newRowIndex){
		Property entry;
		for ( int i = 0; i < entries.size(); i++){
			entry = (Property)entries.get(i);
			// Every property gets a slot for the new row index, whatever its type.
			entry.ensureSlot(newRowIndex);
			}
		}
	
	/**
	 * getter for the owner field
	 * if the owner is a control return it, otherwise return null
	 */
	public ControlBase getContainer(){
		// Any owner that is not a ControlBase, including null, gives null.
		ControlBase container = null;
		if (owner instanceof ControlBase)
			container = (ControlBase)owner;
		return container;
		}


	public Property getProperty(int id) {
		return getEntryById(id);
	}
}
