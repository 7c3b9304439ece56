package com.torrazo.richclient.expression;

import com.prirara.java.elemnts.TextUtils;
import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.EvaluationContainer;
import com.torrazo.richclient.argument.ResultValueReceiver;
import com.torrazo.richclient.command.Command;
import com.torrazo.richclient.command.CommandFactory;
import com.torrazo.richclient.events.Event2;
import com.torrazo.richclient.monitor.Base64Codec;
import com.torrazo.richclient.runtime.Task;
import com.torrazo.unipaas.management.data.PackedDecimal;
import com.torrazo.unipaas.management.data.RecordFieldCodec;
import com.torrazo.unipaas.management.data.VectorType;
import com.torrazo.unipaas.management.expression.ExpressionEvaluator.ExpValue;
import com.torrazo.util.DataTypes;
import com.torrazo.util.DataTypes.FieldType;
import com.torrazo.util.GeneralUtils;
import com.torrazo.util.Logger;
import com.torrazo.xml.XmlTokenizer;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * represents expression in the iconic client 
 */
public class Expression implements ResultValueReceiver
{
	/**
	 * Stays -1 until an id attribute is parsed.
	 */
	private int id = -1;	    // expression Id
	/**
	 * Only 'S' marks server computation; any other value, including the unset default, is computed
	 * on the client.
	 */
	private char computeBy;
	private short[] expBytes;     	// expression buffer
	private EvaluationContainer container; // container passed when executing the evaluate command
	/**
	 * Compared with each request type so the server evaluate command is rebuilt only when the type
	 * changes.
	 */
	private FieldType lastType = FieldType.NONE;			// type of last request
	private FieldType defaultType = FieldType.NONE;
    private Command converter; // evaluate command, recreated when the request type changes
	private String value; // value of last request
	private Task owner;	
	String pendingText = null;

	/** protected constructor, expressions are created while parsing the expression table */
	protected Expression() {}

	/**
	 * returns given expression value
	 */
	public final String evaluateString(FieldType requestType, int requestLength) {
		String val = null;
		
		 // Client computed: evaluates the byte buffer locally with the owner task as context.
		 if(isClientComputed()) {
			ExpValue expResult = ExpressionEvaluator.evaluateExpression(expBytes, requestType, owner);
			if (expResult.isNull()) {
				// A null result becomes a null string unless its type is DOTNET.
				if (expResult.getType() == FieldType.DOTNET) // null values are returned only for dot.net
					val = expResult.asString();
			}
			else if (requestType == FieldType.BLOB_VECTOR 
			        && expResult.getType() == FieldType.BLOB) {
			    // A BLOB requested as a vector is returned only when its text is in vector format;
			    // otherwise the result is null.
			    if (VectorType.isVectorFormat(expResult.getText()))
			        val = expResult.asString();
			}
			else if (expResult.getType() != FieldType.BLOB_VECTOR 
			        || requestType == FieldType.BLOB_VECTOR 
			        || requestType == FieldType.BLOB)
                val = expResult.asString();
		}
		else	
		{
			// The task of the last event, or null if no event exists, is passed with the evaluate
			// command.
			Event2 event = ClientContext.getInstance().getEventsManager().getLastEvent();
			Task event2 = (event != null) ? event.getTask() : null;
							
			// if type of get is different we have to change expression type of 
			// request
			if(requestType != lastType)
				// need to change request type
				converter = CommandFactory.createEvaluateCommand(owner.getTaskTag(), requestType, id, requestLength, event2);

			// execute the command and wait untill done
			ClientContext.getInstance().executeCommand(container, converter, this, owner);

			if (requestType == FieldType.BLOB ||
				requestType  == FieldType.BLOB_VECTOR)
			{
				// The server sends a single space for an empty BLOB; anything else is hex-decoded
				// text.
				if (value != null && value.equals(" "))
					val = "";
				else
			        val = RecordFieldCodec.hexDecode(value);
			}
			else
				val = value;	
		}
		
		// Recorded after evaluation so the next call with the same type reuses converter.
		lastType = requestType;
		return val;
	}

	public boolean isValid() {
		boolean isValid = ExpressionEvaluator.isExpressionTrue(expBytes, owner); 
		
		return isValid;
	}

	/**
	 * holds an evaluated value and its type
	 */
	public class ExpressionResult {
		public String value;
		public DataTypes.FieldType type;

		protected ExpressionResult(String value, FieldType type) {
			this.value = value;
			this.type = type;
		}
	}

	/**
	 * returns given expression value
	 */
	public final ExpressionResult evaluate(int requestLength) {
		String val = null;
		FieldType type = FieldType.NONE;

		if(isClientComputed()) {
			ExpValue expResult = ExpressionEvaluator.evaluateExpression(expBytes, FieldType.NONE, owner);
			if (!expResult.isNull() || expResult.getType() == FieldType.DOTNET) {
				// null values are returned only for dot.net
				val = expResult.asString();
			}
				
			type = expResult.getType();
		}
		else {
			val = evaluateString(FieldType.NONE, requestLength); 
			// For server evaluation the type is the one last reported by setResultValue.
			type = defaultType;
		}
		
		ExpressionResult expRes = new ExpressionResult(val, type);

		return expRes;
	}

	/**
	 * returns given expression value
	 */
	public final ExpValue evaluateResult(FieldType type) {
		ExpValue expResult;
		
		 // Same flow as evaluateString, but wraps the result in an ExpValue and treats a null
		 // string as a null value.
		 if(isClientComputed()) {
			expResult = ExpressionEvaluator.evaluateExpression(expBytes, type, owner);
		}
		else	
		{
			Event2 event = ClientContext.getInstance().getEventsManager().getLastEvent();
			Task event2 = (event != null) ? event.getTask() : null;
			
			boolean isNull = false;
			
			// if type of get is different we have to change expression type of request
			if(type != lastType)
				// need to change request type
				converter = CommandFactory.createEvaluateCommand(owner.getTaskTag(), type, id, 0, event2);

			// execute the command and wait untill done
			ClientContext.getInstance().executeCommand(container, converter, this, owner);

			String strValue = null;
			if (type  == FieldType.BLOB ||
				type  == FieldType.BLOB_VECTOR)
			{
				if (value != null && value.equals(" "))
					strValue = "";
				else
					strValue = RecordFieldCodec.hexDecode(value);
			}
			else 
				strValue = value;
			
			if (strValue == null)
				isNull = true;
			
			// A NONE request takes the type the server reported.
			FieldType resultType = (type == FieldType.NONE) ? defaultType : type;

			expResult = new ExpValue(resultType, isNull, strValue);

		}
		
		lastType = type;
		return expResult;
	}
	
	/**
	 * fill object from XML
	 */
	protected void fillData(Task currTask) {
		// get string size
		XmlTokenizer xmlParser = ClientContext.getInstance().getXmlParser();
		
		// Index of the element's closing "/>" in the whole XML, not a length, despite the name.
		int size = xmlParser.getXml().indexOf("/>", xmlParser.getPosition());

		// The first task given becomes the owner; later calls keep it.
		if (owner == null)
			owner = currTask;
		
		if ((size != -1) && (size < xmlParser.getXml().length())) {
			String control = xmlParser.readChars(size);
			int expPos = control.indexOf("exp");
			// Skips the element name so the tokens start at the first attribute.
			ClientContext.getInstance().getXmlParser().advance(expPos + "exp".length());

			try {
				// Splits on quotes so the list alternates attribute name and attribute value.
				ArrayList<String> arr = XmlTokenizer.getTokens(xmlParser.readChars(size), "\"");
				initElements(arr);
				// Continues parsing just past "/>".
				xmlParser.setPosition(size + "/>".length());
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
		} 
		else
			Logger.getInstance().logError("in Command.FillData() out of string bounds");
	}
	
	/**
	 * sets the expression properties
	 *   
	 * @param data
	 * @throws UnsupportedEncodingException
	 */
	private void initElements(ArrayList<String> data) throws UnsupportedEncodingException {
		int i;
	
		// go over data array and init the expression's properties 
		for (i = 0; i < data.size(); i += 2) {
			String name = data.get(i);
			String value = data.get(i + 1);
			if (name.equals("val")) {
				// Environment versions above 1 send the buffer as hex pairs; version 1 or below
				// sends text that is Base64 encoded and then read as ISO-8859-1 bytes.
				if (ClientContext.getInstance().getEnvironment().getVersion() > 1) {
					buildByteArray(value);
				} else {
					expBytes = GeneralUtils.toShortArray(
							Base64Codec.encodeDefault(value).getBytes("ISO-8859-1"));
				}
			}
			else if (name.equals("id"))
				id = XmlTokenizer.parseIntValue(value);
			else if (name.equals("compute_by"))
				computeBy = value.charAt(0);	
			else
				Logger.getInstance().logError("There is no such tag in Expression.initElements class. Insert case to Expression.initElements for " + name);
		}
		
		// Only server-computed expressions need the owner's container, so owner must be set before
		// this runs.
		if(!isClientComputed())
			container = owner.getRuntimeData().getContainer();
}

	/**
	 * build byte array representing current expression
	 * @param expStr
	 */
	private void buildByteArray(String expStr) 
	{
		// Needs a non-empty string of even length because every two characters make one entry;
		// otherwise expBytes stays unchanged.
		if (expStr == null || expStr.length() == 0 || (expStr.length() % 2) != 0) 
		{
			Logger.getInstance().logError("in Expression.buildByteArray() expStr cannot be changed " + expStr);
			return;
		}
		
		// create the byte array
		expBytes = new short[expStr.length()/2];

		// For example, "0A1F" gives two entries, one from "0A" and one from "1F".
		for (int i = 0; i < expStr.length(); i += 2) {
            String byteStr = expStr.substring(i, i + 2);
            expBytes[i / 2] = (short)PackedDecimal.toByte(TextUtils.polyHash(byteStr, 16));
		}
	}

	/**
	 * returns expression id. Used Mainly form Task to determine unique ID
	 */
	public final int getId() { return id; }

	/**
	 * whether expression is client or server computed 
	 */
	private boolean isClientComputed()  
	{
		if(computeBy != 'S')
			return true;
		
		return false;
	}

	/**
	 * whether expression is client or server computed 
	 */
	protected boolean isServerComputed()  
	{
		if(computeBy == 'S')
			return true;
		
		return false;
	}
	
	public Task getContext() {
		return owner;
	}

	/** the task that owns the expression */
	public Task getTask() {
		return owner;
	}
	
	@Override
	public void setResultValue(String value, FieldType type) {
		this.value = value;
		defaultType = type;
	}

	@Override
	public String toString() {
		return String.format("{{Expression #{%d} of {%s}}}", id, owner);
	}
}
