package com.torrazo.richclient.argument;

import android.util.Xml;

import com.torrazo.richclient.ClientBase;
import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.session.ServerSession;
import com.torrazo.util.GeneralUtils;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * A hash-table which main propose is to manage and saves as cache resident-tables objects
 * 
 *
 */
public class ResidentTable{
    private Hashtable<String, ResidentTableEntry> tables = new Hashtable<String, ResidentTableEntry>();
	
	/**
	 * Returns a table entry with a particular name from the hash-table 
	 * @param name - the name of the resident table to be returned 
	 * @return the table from the hash-table that has the requested name 
	 */
	protected ResidentTableEntry getEntry(String name) {
		return tables.get(name);
	}
	
	/**
	 * Checks if a table exists in the list of saved resident-tables
	 * @param name - of the resident-table to be checked
	 * @return true if the resident-table was found in the list, otherwise false 
	 */
	protected boolean containsEntry(String name) {
		return (getEntry(name) != null);
	}
	
	/**
	 * Adds a resident-table entry into the list
	 * @param ent - the resident-table entry
	 * @return true if the resident-table was successfully added to the list, otherwise false 
	 */
	protected boolean addEntry(ResidentTableEntry ent) {
		boolean added = false;
		// Names are unique: a second entry with an existing name is refused and false is returned,
		// and the first entry stays.
		if (! containsEntry(ent.getName())) {
			tables.put(ent.getName(), ent);
			added = true;
		}
		return added;
	}
	
	/**
	 * Refreshes the data saved in the resident-table entry from the server
	 * @param name - of the resident-table that its data needs to be refreshed
	 */
	protected void reloadTable(String name) {
		ClientBase cm = ServerSession.getInstance();
		
		if (containsEntry(name)) {
			//get the resident-table entry from the list of residents
			ResidentTableEntry table = tables.get(name);
			
			//get the new resident-table data from the server
			try {
				// Any failure to read or decode is printed and does not stop the reload, so the
				// cleanup below still runs.
				byte[] content = cm.readBytes(name, true);
				//convert the content from byte array to a normal string
				String decodedResidentTable;
				try {
					decodedResidentTable = new String(content, 0, content.length, Xml.Encoding.UTF_8.name());
					ClientContext clientContext= ClientContext.getInstance();
					clientContext.getParser().resetXml(decodedResidentTable);
				} catch (Exception e) {
					throw new Exception("Unable to parse resident table " + name +", due to unsupported encoding.",e);
				}
			
			} catch (Exception e) {
				GeneralUtils.printException(e, System.err);
			}
			
			// The entry is discarded even when reading or parsing the new content failed, since
			// that exception is only printed.
			table.discard();
			
			//entries with the same task reference as the refreshed entry, but with another name, are removed too
			ArrayList<String> namesToRemove = new ArrayList<String>();
			
			// Names are collected first and removed afterwards, because removing while iterating
			// over values() could break the iteration.
			for (ResidentTableEntry tableEnt : tables.values()) {
				// Other entries that share the refreshed table's task reference are dropped,
				// because they refer to the same reloaded data.
				if (tableEnt.getTaskRef().equals(table.getTaskRef())) {
					if (!tableEnt.getName().equals(name))
						namesToRemove.add(tableEnt.getName());
				}
			}	
			
			for (int i=0; i<namesToRemove.size(); i++) {
				tables.remove(namesToRemove.get(i));
			}
		}		
	}
}
