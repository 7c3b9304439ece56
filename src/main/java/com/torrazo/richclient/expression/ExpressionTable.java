/*
 * ExpressionTable reads the expression table section from the shared XML parser into a map keyed
 * by expression id and serves lookups by id. load parses tags until a null tag, the closing table
 * tag or an unknown tag stops it. For each exp tag it creates an Expression, which reads its own
 * attributes and takes the given task as its owner.
 */
package com.torrazo.richclient.expression;

import android.util.SparseArray;

import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.runtime.Task;
import com.torrazo.util.Logger;
import com.torrazo.xml.XmlTokenizer;

public class ExpressionTable 
{
	private final SparseArray<Expression> expressions; // expressions by id

	public ExpressionTable() {
		expressions = new SparseArray<Expression>();
	}
	
	public final void load(Task currTask) {
		XmlTokenizer xmlParser = ClientContext.getInstance().getXmlParser();
		
		while(parseTag(xmlParser, xmlParser.getTagName(), currTask))
			;
	}

	/** Parse tag from xml**/
	private boolean parseTag(XmlTokenizer xmlParser, String currTag, Task parentTask)
	{
		Expression exp;
		
		if (currTag == null)
			return false;

		if (currTag.equals("exp")) {
			exp = new Expression();
			exp.fillData(parentTask);
			// SparseArray.append falls back to put when the key is not above the largest key so
			// far, so a duplicate id replaces the earlier expression.
			expressions.append(exp.getId(), exp);
		}
		else if(currTag.equals("exptable"))
			xmlParser.setPosition(xmlParser.getXml().indexOf(">", xmlParser.getPosition())+1);
		else if(currTag.equals("/exptable")){
			xmlParser.skipTag();
			return false;		
		}
		else {
			Logger.getInstance().logError("There is no such tag in ExpTable.initInnerObjects(): " + currTag);
			return false;
		}
		return true;
	}

	public final Expression getExpression(int expId) {
		// An unknown id yields null.
		Expression exp = expressions.get(expId);
		
		return exp;
	}
}
