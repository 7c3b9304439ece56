package com.prirara.java.elemnts;

import android.util.SparseArray;
import android.view.Gravity;

public class ContentAlignmentEnum {
	/// <summary>
	/// Specifies alignment of content on the drawing surface.
	/// </summary>
	public static enum ContentAlignment
	{
		/// <summary>
		/// Content is vertically aligned at the top, and horizontally 
		/// aligned on the left.
		/// </summary>
		TopLeft(1),
		/// <summary>
		/// Content is vertically aligned at the top, and 
		/// horizontally aligned at the center.
		/// </summary>
		TopCenter(2),
		/// <summary>
		/// Content is vertically aligned at the top, and 
		/// horizontally aligned on the right.
		/// </summary>
		TopRight(4),
		/// <summary>
		/// Content is vertically aligned in the middle, and 
		/// horizontally aligned on the left.
		/// </summary>
		MiddleLeft(16),
		/// <summary>
		/// Content is vertically aligned in the middle, and 
		/// horizontally aligned at the center.
		/// </summary>
		MiddleCenter(32),
		/// <summary>
		/// Content is vertically aligned in the middle, and 
		/// horizontally aligned on the right.
		/// </summary>
		MiddleRight(64),
		/// <summary>
		/// Content is vertically aligned at the bottom, and 
		/// horizontally aligned on the left.
		/// </summary>
		BottomLeft(256),
		/// <summary>
		/// Content is vertically aligned at the bottom, and 
		/// horizontally aligned at the center.
		/// </summary>
		BottomCenter(512),
		/// <summary>
		/// Content is vertically aligned at the bottom, and 
		/// horizontally aligned on the right.
		/// </summary>
		BottomRight(1024);
		
		/**
		 * Numeric code of the alignment; each constant is a distinct power of two, so codes can
		 * double as bit flags and act as SparseArray keys.
		 */
		private int value;
		
		private static SparseArray<ContentAlignment> lookup;
		
		/**
		 * Enum constructors cannot see static fields initialized in the declaration, so the map is
		 * created lazily on first use by a constructor instead.
		 */
		private static SparseArray<ContentAlignment> getLookup(){
			
			if (lookup == null){
				synchronized (ContentAlignment.class){
					if (lookup == null) lookup = new SparseArray<ContentAlignment>();
				}
			}
			return lookup;				
		}
	
		private ContentAlignment(int value) {
			this.value = value;
			// Registers every constant under its numeric code while the constants are being built.
			getLookup().put(value, this);
		}	
		
		/**
		 * Maps the alignment to an Android Gravity value; any code not matched below falls back to
		 * Gravity.CENTER.
		 */
		public int getGravity(){
			
			int result;
			
			// Each later line overrides the result only on a match, so the order of the lines does
			// not matter while the codes stay distinct.
			result = (value == ContentAlignment.TopLeft.value? Gravity.TOP | Gravity.LEFT : Gravity.CENTER);
			result = (value == ContentAlignment.TopCenter.value? Gravity.TOP | Gravity.CENTER_HORIZONTAL : result);
			result = (value == ContentAlignment.TopRight.value? Gravity.TOP | Gravity.RIGHT : result);
			
			result = (value == ContentAlignment.MiddleLeft.value? Gravity.CENTER_VERTICAL | Gravity.LEFT : result);
			result = (value == ContentAlignment.MiddleCenter.value? Gravity.CENTER : result);
			result = (value == ContentAlignment.MiddleRight.value? Gravity.CENTER_VERTICAL | Gravity.RIGHT : result);
			
			result = (value == ContentAlignment.BottomLeft.value? Gravity.BOTTOM | Gravity.LEFT : result);
			result = (value == ContentAlignment.BottomCenter.value? Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL : result);
			result = (value == ContentAlignment.BottomRight.value? Gravity.BOTTOM | Gravity.RIGHT : result);
			
			return result;
		}
	}
}
