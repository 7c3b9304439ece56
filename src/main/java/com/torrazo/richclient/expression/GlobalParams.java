/*
 * GlobalParams holds global parameter changes keyed by trimmed, upper-cased name. Each change is
 * an ExpValue that can write itself as XML attributes and read itself back. ParamChangeMap builds
 * on MirrorParamMap under the root tag globalParamChanges and supplies ParamChange as its value
 * type through newValue. mirrorToXml and initFromXml in ParamChange form the matching write and
 * read pair.
 */
package com.torrazo.richclient.expression;

import com.prirara.java.elemnts.TextUtils;
import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.cache2.Record;
import com.torrazo.richclient.monitor.MirrorParamMap;
import com.torrazo.richclient.monitor.MirrorValue;
import com.torrazo.richclient.monitor.ParamActions.ParamAction;
import com.torrazo.unipaas.management.expression.ExpressionEvaluator.ExpValue;
import com.torrazo.util.DataTypes.FieldType;
import com.torrazo.xml.XmlTokenizer;

/**
 * represents collection of global params changes in iconic client
 */
public class GlobalParams  {
	public static class ParamChangeMap extends MirrorParamMap {
		
		@Override
		protected MirrorValue newValue() {
			return newChange();
		}

		public ParamChangeMap() {
			rootTag = "globalParamChanges";
		}
		
		@Override
		public Object getValue(String key) {
			return getChange(key);
		}
		
		public final void putChange(String paramName, ExpValue value) {
				// A null value removes the entry instead of storing it, so a later getChange for
				// that name returns null.
				if (value.isNull()) {
					// Keys are normalized on every access, so " myParam " and "MYPARAM" refer to
					// the same entry.
					super.remove(paramName.trim().toUpperCase());
				} else {
					super.put(paramName.trim().toUpperCase(), new ParamChange(value));
				}
		}

		/**
		 * returns change object of supplied global param
		 * @param paramName
		 * @return
		 */
		public ParamChange getChange(String paramName) {
			ParamChange result = null;
			
			try {
				// Any exception, such as a null name or a stored value of another type, is
				// swallowed and yields null.
				result = (ParamChange)super.getValue(paramName.trim().toUpperCase());
			}
			catch(Exception ex) {}
			
			return result;
		}
		
		protected ParamChange newChange() {
			return new ParamChange();
		}
	}

	public static class ParamChange extends ExpValue implements MirrorValue { 
		public ParamChange() {
		}

		public ParamChange(ExpValue value) {
			super.copyFrom(value);
		}
		
		@Override
		public final String mirrorToXml() {
			String attrs;
			String value;
			String dataLen;
	
			// Only a vector value passes the type of its cells to the encoder; every other value
			// passes SKIP.
			FieldType type = (getType() == FieldType.BLOB_VECTOR) ? getDataSource().getCellsType() : FieldType.SKIP;
	
			value = Record.encodeString(asString(), getType(), type, ClientContext.getInstance().getEnvironment().getVersion() <= 1);
			dataLen   =  String.valueOf(value.length());
			// len holds the length of the encoded value, for example len=5 for a five-character
			// value. initFromXml later reads exactly that many characters back.
			attrs    = "attr=\"" + getType() + "\" len=" + dataLen +  " value=\"" + value + "\"";
		    
			return attrs;
		}
		
		@Override
		public final ParamAction initFromXml(String tag, XmlTokenizer xmlParser){
			String value = null;
			String encoding;
			FieldType type = FieldType.NONE;
			String lenStr;
			int length, endPos;
			boolean isNull = false;
	
			// get attributes type and len
			endPos = xmlParser.getXml().indexOf("/>", xmlParser.getPosition()) - xmlParser.getPosition();
			int pos = TextUtils.indexOfRange(xmlParser.getXml(), "attr", xmlParser.getPosition(), endPos);
			if (pos != -1) {
		        // This skips "attr" and the two characters '="' to reach the one-character type
		        // code.
		        pos += "attr".length() + 2; // goto type value if type exist
		        encoding = xmlParser.getXml().substring(pos, pos + 1);
		            
		        pos = xmlParser.getXml().indexOf("len", pos) + "len".length() + 1;// extract length from
		                                                                                    // the xml string
		        endPos = xmlParser.getXml().indexOf(" ", pos);
		        lenStr = xmlParser.getXml().substring(pos, endPos);
		        length = XmlTokenizer.parseIntValue(lenStr);
		        // This skips "value" and '="'; the value is then taken as exactly len characters,
		        // so it must match the length written by mirrorToXml.
		        pos = xmlParser.getXml().indexOf("value", pos) + "value".length() + 2;// value="
		        value = xmlParser.getXml().substring(pos, pos + length);
		        type = FieldType.fromCode(encoding.charAt(0));
		        value = Record.toFieldString(value, type);
		        xmlParser.setPosition(pos + length);
			}
			else {
				// Without attr, the element is either a removal, which returns DELETE and leaves
				// this value untouched, or a null value.
				pos = xmlParser.getXml().indexOf("removed", xmlParser.getPosition());
				if(pos != -1)
					return ParamAction.DELETE;
				
				value = null;
				isNull = true;
			}
			
			super.assign(type, isNull, value);
			
			return ParamAction.TOUPPER;
		}
	}
}
