/*
 * Keeps two flags that mark an unfinished source synchronisation, and stores them in a small
 * key=value text file. The file is named after the application in the decrypted cache path. The
 * constructor reads the file if it exists. save overwrites it with only the flags that are true.
 * reset clears both flags and deletes the file. Together these let a commit interrupted before
 * reset be seen by the next instance.
 */
package com.torrazo.richclient.sources;

import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.cache.CacheFiles;
import com.torrazo.richclient.monitor.FileUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class SyncStatus {
	private boolean tablesIncompatible = false; 
	private boolean invalidSources = false; 
	private String statusFile;
		
	public boolean getTablesIncompatible() {
		return tablesIncompatible;
	}

	public void setTablesIncompatible(boolean tablesIncompatible) {
		this.tablesIncompatible = tablesIncompatible;
	}

	public boolean getInvalidSources() {
		return invalidSources;
	}

	public void setInvalidSources(boolean invalidSources) {
		this.invalidSources = invalidSources;
	}

	/**
	 * True while a synchronisation left something to finish: the tables are incompatible with
	 * the data sources or the sources were not all replaced.
	 */
	public boolean isEnabled() {
		return tablesIncompatible || invalidSources;
	}

	public SyncStatus() {
		// The file name includes the application name, so each application keeps its own status
		// file.
		statusFile = CacheFiles.getDecryptedCachePath(ClientContext.getInstance().getAppName()+"_"+"SourcesSyncStatus");		
		if (FileUtils.fileOrDirectoryExists(statusFile)) {
			load();
		}
	}
	
	private void load() {
		FileInputStream fstream = null;
	    InputStreamReader in = null;
	    BufferedReader br = null;
	    // Starts at 1 and limits parsing to two lines. Because readLine runs before the count
	    // test, a third line is read but ignored.
	    int count = 1;
	    
	    try {
	      fstream = new FileInputStream(statusFile);
	      
	      in = new InputStreamReader(fstream);
	      
	      br = new BufferedReader(in);
	      
	      String strLine;
	      
	      while (((strLine = br.readLine()) != null) && count <= 2 ) {
	    	  count++;
	    	  // A line with more than one "=" splits into more than two parts and is skipped.
	    	  String[] values = strLine.split("=");
	    	  if (values.length == 2) {
	    		  // Keys and values are trimmed and compared without case. Only "Y" sets a flag,
	    		  // and no line ever clears one.
	    		  if (values[0].trim().equalsIgnoreCase("TablesIncompatibleWithDataSources") && values[1].trim().equalsIgnoreCase("Y")) {
	    			  tablesIncompatible = true;
	  	    	  }
	    		  else if (values[0].trim().equalsIgnoreCase("InvalidSources") && values[1].trim().equalsIgnoreCase("Y")) {
	    			  invalidSources = true;
	  	    	  }
	    	  }
		    
	      }
	    } catch (FileNotFoundException e) {
	    	e.printStackTrace();
	    	
	    } catch (IOException e) {
	    	e.printStackTrace();
	    	
	    } finally {	    	
	    	try {
	    		if (br != null) {
	    			br.close();
	    		}
	    		
	    		if (in != null) {
	    			in.close();
	    		}
	    		if (fstream != null) {	    		
	    			fstream.close();	    		
	    		}
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    	}
	    } 
	}
	
	public void save() {
		FileOutputStream fstream = null;
		OutputStreamWriter in = null;
		BufferedWriter br = null;
	    
	    try {
	      // False overwrites the file. When both flags are false the file still exists but is
	      // empty, and it loads as both false.
	      fstream = new FileOutputStream(statusFile, false);
	      
	      in = new OutputStreamWriter(fstream);
	      
	      br = new BufferedWriter(in);
	    			
	      // Only true flags are written, because load treats a missing key as false.
	      if (tablesIncompatible) {
	    	  br.write("TablesIncompatibleWithDataSources"+"="+"Y");
	    	  br.newLine();
	      }
	      
	      if (invalidSources) {
	    	  br.write("InvalidSources"+"="+"Y");
	    	  br.newLine();
	      }
	    } catch (FileNotFoundException e) {
	    	e.printStackTrace();
	    	
	    } catch (IOException e) {
	    	e.printStackTrace();
	    	
	    } finally {	    	
	    	try {
	    		// Closing the outermost writer first flushes the buffered lines to the file
	    		// stream.
	    		if (br != null) {
	    			br.close();
	    		}
	    		
	    		if (in != null) {
	    			in.close();
	    		}
	    		if (fstream != null) {	    		
	    			fstream.close();	    		
	    		}
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    	}
	    }
	}
	
	public void reset() {
		tablesIncompatible = false;
		invalidSources = false;
		// Deleting the file means the next constructor skips load and starts with both flags
		// false.
		FileUtils.deleteFile(statusFile);
	}
}
