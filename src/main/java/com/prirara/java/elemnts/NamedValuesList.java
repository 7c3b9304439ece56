/*
 * Keeps NamedValues entries in insertion order and finds them by name with a linear scan that
 * stops at the first match, so with duplicate names only the first is read or changed. setValue
 * replaces an entry's values with one value and addValue appends one. Both create a new entry at
 * the end when the name is absent. A missed lookup returns null from getJoinedValues and an empty
 * string from getValueAt by name.
 */
package com.prirara.java.elemnts;

import java.util.ArrayList;

public class NamedValuesList extends ArrayList<NamedValues> {
	
	/**
	 * Adds the same NamedValues objects, so changing an entry through either list shows in both.
	 */
	public NamedValuesList(NamedValuesList aList){		
		for (NamedValues nv : aList){
			this.add(nv);
		}		
	}	
		
	public NamedValuesList() {
		
	}

	public String[] getNames(){
		String[] result = new String[size()];
		
		for (int i = 0; i < size(); i++){
			result[i] = getName(i);
		}
		return result;
	}
	
	public String getName(int i){
		return get(i).getName();
	}
		
	public String getJoinedValues(String name){
		
		for (NamedValues nv : getEntries()){
			if (nv.getName().equals(name)){
				return nv.joinValues();
			}
		}
		
		return null;
	}
	
	public String getValueAt(int nvPos, int valPos){
		return get(nvPos).getValue(valPos);		
	}
	
	public void setValue(String aName, String aValue){
		
		for (NamedValues nv : getEntries()){
			if (nv.getName().equals(aName)){
				nv.setSingleValue(aValue);
				return;
			}
		}

		//Not Found
		NamedValues nv = new NamedValues();
		nv.setName(aName);
		nv.setSingleValue(aValue);
		add(nv);
		
	}
	
	public void removeByName(String aName){
		
		NamedValues toDel = null;
		
		for (NamedValues nv: this){
			if (nv.getName().equals(aName)){
				toDel = nv;
				break;
			}
		}
		
		if (toDel != null){
			this.remove(toDel);
		}
	}
	
public void addValue(String aName, String aValue){
		
		for (NamedValues nv : getEntries()){
			if (nv.getName().equals(aName)){
				nv.addValue(aValue);				
				return;
			}
		}
		
		NamedValues nv = new NamedValues();
		nv.setName(aName);
		nv.setSingleValue(aValue);
		add(nv);
	}

	public String getValueAt(String nvName, int valPos){
		
		for (NamedValues nv : getEntries()){
			if (nv.getName().equals(nvName)){
				return nv.getValue(valPos);				
			}
		}		
		return "";
	}
	
	public ArrayList<NamedValues> getEntries() {
		return this;
	}
}
