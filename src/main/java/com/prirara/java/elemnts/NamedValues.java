/*
 * Holds one name with an ordered list of string values. joinValues gives them comma-separated, so
 * [a, b] becomes "a,b". getValue returns an empty string for an index at or past the end.
 */
package com.prirara.java.elemnts;

import java.util.ArrayList;

public class NamedValues {	
	
	String name;	
	ArrayList<String> values = new ArrayList<String>();	
	
	public String joinValues(){
		StringBuilder res = new StringBuilder("");
		for(String val : values){
			if (res.length() > 0) res.append(",");
			res.append(val);
		}
		return res.toString();
	}
	
	public String getValue(int index){
		
		if (index < values.size()){
			return values.get(index);
		} else{
			return "";
		}		
	}	
	
	public void setSingleValue(String value){
		values.clear();
		values.add(value);
	}
	
	public void addValue(String value){
		values.add(value);
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
}
