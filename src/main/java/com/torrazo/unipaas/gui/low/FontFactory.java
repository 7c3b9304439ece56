/*
 * Process-wide cache that turns an MgFont into a platform Font, built once per key by create and
 * kept through the WeakCache base. create prefers a cached .ttf file named after the typeface,
 * falls back to the system family of that name, and converts the height from points to pixels with
 * the screen's vertical density.
 */
package com.torrazo.unipaas.gui.low;

import android.graphics.Typeface;

import com.prirara.java.elemnts.Font;
import com.torrazo.richclient.cache.CacheFiles;
import com.torrazo.richclient.monitor.FileUtils;
import com.torrazo.unipaas.env.MgFont;

public class FontFactory extends WeakCache<MgFont, Font> {

	private static FontFactory instance;
	
	private FontFactory() {
	}
	
	public static FontFactory getInstance() {
		 if (instance == null) {  
	            // The check is repeated inside the lock so two threads that both saw null build
	            // one instance.
	            synchronized(FontFactory.class) {  
	            	if (instance == null) {  
	            		instance = new FontFactory();  
	            	}  
	            }  
	        }  
	        return instance; 
	}

	/**
	 * The platform font of an MgFont, built once and kept while it is in use; null for no font or
	 * a zero-height one.
	 */
	public Font getFont(MgFont key) {
		return key != null ? getOrCreate(key) : null;
	}

	public Font createFont(MgFont key) {
		return getFont(key);
	}

	@Override
	protected Font create(MgFont key) {
	    if(key.getHeight() == 0)
	    	return null;

	    Typeface typeface = null;
		try {
			String fontfile = key.getTypeFace().toLowerCase()  + ".ttf";
			
			String fontPath = CacheFiles.resolveCachePath(fontfile);
			if ( FileUtils.fileOrDirectoryExists(fontPath) ) {
				typeface =  Typeface.create(Typeface.createFromFile(fontPath), toTypefaceStyle(key.attributes));
			} 
		} catch (Exception e) {
	    } finally {
	    	// fall back to the system font family when no cached font file was usable
	    	if (typeface == null)
	    		typeface =  Typeface.create(key.getTypeFace(), toTypefaceStyle(key.attributes));
	    }

	    Font result = new Font();
	    result.setTypeface(typeface);
	    result.setAttributes(key.getAttributes());
	    
	    // Points to pixels: height 12 at 160 pixels per inch gives 12 * 160 / 72 = 26.67,
	    // truncated to 26.
	    int fontSize = (int)(key.height * ViewUtils.getPixelsPerInchY() / 72.0F);
	    
	    result.setSize(fontSize);

		return result;
	}
	 public static int toTypefaceStyle(int value) {
		 int typefaceStyle = 0;

		 // Bit 2 maps to italic and bit 1 to bold, so attributes 3 give BOLD | ITALIC.
		 if ((value & 2) != 0)
			 typefaceStyle |= Typeface.ITALIC;

		 if ((value & 1) != 0)
			 typefaceStyle |= Typeface.BOLD;

		 return typefaceStyle;
	 }
}
