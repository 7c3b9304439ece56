package com.torrazo.richclient.rights;

import com.torrazo.util.GeneralUtils;
import com.torrazo.util.Logger;

import java.util.BitSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.regex.Pattern;

/**
 * Holds the rights received from the server: a bit set of granted right numbers, plus a table that
 * maps each (row, col) pair to a bit index in that set.
 */
public class UserRights {
	private BitSet rights = new BitSet(0);
	private Hashtable indexes = new Hashtable();

	/**
	 * A (row, col) lookup key. Only equals() is defined, so table lookups by key must compare
	 * every entry.
	 */
	private static final class RightKey {
		private int row;
		private int col;

		// ************************************************************************************************************************
		// override Object.clone (which is protected type)
		// ************************************************************************************************************************
		public Object clone() {

			return copy();
		}

		public RightKey(int row, int colOrdinal) {
			super();
			this.row = row;
			this.col = colOrdinal;
		}

		public RightKey() { // default c'tor for copy().
			super();

		}

		public RightKey copy() {
			RightKey copy = new RightKey();
			copy.row = row;
			copy.col = col;
			return copy;

		}

		public boolean matches(RightKey obj) {
			return ((this.row == obj.row) && (this.col == obj.col));

		}

		public boolean equals(Object obj) {
			if (obj instanceof RightKey) {
				return this.matches((RightKey) obj);
			} else {
				return super.equals(obj);
			}

		}
	}

	/**
	 * Returns false for col 0. It also returns false when no (row, col) entry exists in the table;
	 * a col is a right's number in its row and may be larger than the number of entries.
	 */
	public final boolean checkRight(int row, int col) {		
		boolean avail = false;
		
		if (col == 0) {
			Logger.getInstance().writeErrorToLog("UserRights.checkRight(): bad index");
			return avail;
		}
		
		RightKey rightKey = new RightKey(row, col );
		int rightIndex = -1;
		boolean rightFound = false;

		for (Enumeration it = indexes.keys(); it.hasMoreElements();) {
			RightKey crtKey = (RightKey) it.nextElement();
			if (rightKey.equals(crtKey)) { // RightKey does not override hashCode(),
											// so the key is found by iterating
											// the table.
				rightFound = true;
				rightIndex = ((Integer) indexes.get(crtKey)).intValue();
				break;
			}
		}
		
		if (rightFound) {
			avail = rights.get(rightIndex);
		}
		
		return avail;
		
	}
	
	

	/**
	 * Expects "x,a,b,...;row,col,index;row,col,index...". For example, "0,3,5;2,1,0" sets bits 3
	 * and 5 and maps (2,1) to bit 0. Earlier contents are always cleared first.
	 */
	public final void parse(String rightsStr) {
		rights.clear();
		indexes.clear();

		GeneralUtils.assertTrue(rightsStr.trim().length() > 0);

		String[] booleanPortion_indexesPortion = rightsStr.split(Pattern.quote(";"), -1);
		String rightsListStr = booleanPortion_indexesPortion[0];
		String[] rightsArr = rightsListStr.split(",", -1);

		// the first element of the rights list is skipped
		for (short i = 1; i < rightsArr.length; i++) {
			// This parse is outside the try, so a non-numeric token throws NumberFormatException
			// out of parse().
			int val = Integer.parseInt(rightsArr[i]);

			// BitSet.set rejects a negative index. When that happens, every token, including the
			// first one, is reread and its string length is set as the bit. For example, "ab" sets
			// bit 2.
			try {
				rights.set(val, true);	
			} catch (Exception e) {
				
				Logger.getInstance().writeWarningToLog("(Temp)Backwards compatibility between client >= 1.8.1.341 and server <= 1.8.1.340");
				rights.clear();
				indexes.clear();
				for (String token : rightsArr) {
					int length = token.length();
					if (length >=rights.length()) {
						BitSet grown = new BitSet(length + 1);
						grown.or(rights);
						rights = grown;
					}
					rights.set(length, true);	
				}
				
				break;
			}
			
			
		}
		
		for (int i = 1; i < booleanPortion_indexesPortion.length; i++) {
			
		

			// Each entry after the first ';' describes one key. A key repeated later replaces
			// nothing, because keys are compared by reference in the table. Both entries are kept.
			String rightStr = booleanPortion_indexesPortion[i]; // str of shape
																// "row,col,index"

			String[] rightStrArr = rightStr.split(Pattern.quote(","), -1);

			GeneralUtils.assertTrue((rightStrArr.length == 3));

			RightKey key = new RightKey(Integer.parseInt(rightStrArr[0]), Integer.parseInt(rightStrArr[1]));
			indexes.put(key.copy(), Integer.parseInt(rightStrArr[2]));

		}
	}

}
