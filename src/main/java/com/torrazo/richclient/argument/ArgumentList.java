package com.torrazo.richclient.argument;

import com.torrazo.richclient.runtime.MGDataManager;
import com.torrazo.richclient.runtime.Task;
import com.torrazo.unipaas.management.expression.ExpressionEvaluator.ExpValue;
import com.torrazo.unipaas.management.task.AbstractTask;
import com.torrazo.util.DataTypes.FieldType;
import com.torrazo.util.StringUtils2;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of Magic task arguments.
 * 
 *
 */
public class ArgumentList {
	private List<Argument> arguments;
	private String name;

	/**
	 * @return		the name of this argument list (can be a program name, a remote entry point etc)
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Set the argument name
	 * @param name		the name to set to this argument list (can be a program name, a remote entry point etc)
	 */
	public void setName(String name) {
		this.name = name;
	}

	/** Constructor */
	public ArgumentList() { }
	
	/**
	 * Copy constructor. Creates a new argument list with new Arguments. 
	 * @param srcList		source argument list to copy
	 */
	public ArgumentList(ArgumentList srcList) {
		this();
		// A null source gives an empty list with size zero, not an exception.
		if (srcList == null)
			arguments = null;
		else {
			arguments = new ArrayList<Argument>();
			for (int i=0; i<srcList.size(); i++)
				arguments.add(new Argument(srcList.getArgument(i)));
		}
	}
	
	/**
	 * Constructor for a value-only argument list (stored as a string, type conversions required)
	 * @param args		the arguments to copy
	 */
	public ArgumentList(ExpValue[] args) {
		this();
		int aLen = args.length;
		// An empty array leaves the list null, so size() reports zero and getArgument returns
		// null.
		if (aLen == 0)
			arguments = null;
		else {
			arguments = new ArrayList<Argument>();
			for (int i=0; i<aLen; i++)
				arguments.add(new Argument(args[i]));
		}
	}
	
	/**
	 * Create a new ArgumentList and add an argument given as a parameter
	 * @param arg		the source argument
	 */
	public ArgumentList(Argument arg) {
		addArgument(arg);
	}

	/**
	 * Load an argument list from an XML specification.
	 * @param spec		the specification to parse
	 * @param task		current task. needed to parse the XML.
	 */
	public void loadFromSpec(String spec, Task task) {
		// Specs are separated by '$', and each one is handed to Argument.fillData.
		String[] argIds = StringUtils2.splitOn(spec,"$");
		int argsNum = argIds.length;
		arguments = new ArrayList<Argument>();
		for (int i=0; i<argsNum; i++) {
			Argument arg = new Argument();
			arg.fillData(argIds[i], task);	// this initializes field pointers
			arguments.add(arg);
		}
	}
	
	/**
	 * Load the arguments from their types, values and null flags.
	 * @param argsNum		number of arguments in the list
	 * @param argsType		argument type codes
	 * @param argsStr		argument strings
	 * @param argsDescrip	argument null flags ('0' - not null)
	 */
	public void loadFromTypes(int argsNum, String argsType, String[] argsStr, String argsDescrip) {
		arguments = new ArrayList<Argument>();
		for (int i=0; i<argsNum; i++) {
			Argument arg = new Argument();
			char c = argsType.charAt(i);
			FieldType type = FieldType.fromCode(c);
			// Any null flag other than '0' marks the argument null; a SKIP type code turns the
			// argument into a skipped one.
			arg.setData(type, argsStr[i], argsDescrip.charAt(i) != '0');
			arguments.add(arg);
		}
	}
	
	/**
	 * Get number of arguments in the list 
	 * @return		the number of arguments
	 */
	public int size() {
		return ((arguments == null) ? 0 : arguments.size());
	}
	
	/**
	 * Get a specific argument from the list
	 * @param index		The index of field in list
	 * @return The field in position "i" of the arguments list
	 */
	public Argument getArgument(int index) {
		// An index out of range returns null, including when the list has no arguments at all.
		if ((index < 0) || (index >= size()))
			return null;
		return arguments.get(index);		
	}
	
	/**
	 * Resolve the value at a specific index.
	 * @param index		index of the arguments
	 * @param resultType	type of expression
	 * @param resultSize	length of expression if type is C
	 * @return the value of the argument at the index (or null)
	 */
	public String getValueAt(int index, FieldType resultType, int resultSize) {
		Argument arg = getArgument(index);
		if (arg == null)
			return null;
		return arg.resolveValue(resultType, resultSize);
	}
	
	/**
	 * Get the argument list as a string descriptor.
	 * @param skipData	add only the headers, without the data
	 * @return the complete descriptor 
	 */
	public String toDescriptorString(boolean skipData) {
		StringBuilder descriptor = new StringBuilder();
		int argumentsNum = size();
		for (int i=0; i<argumentsNum; i++) {
			if (i > 0)
				descriptor.append(",");
			Argument arg = arguments.get(i);
			arg.appendDescriptor(descriptor, skipData);
		}
		return descriptor.toString();		
	}
	
	/**
	 * Load this ArgumentList from a List of strings representing 
	 * arguments.
	 * The string in arguments is of the form "1" for arguments
	 * that are fields, or "Skip".
	 * @param argsList		the argument strings
	 * @param mgRecordId	id used to find the task of the argument fields
	 */
	public void loadFromList(ArrayList<String> argsList, int mgRecordId) {
		if (argsList == null) {
			this.arguments = null;
			return;
		}
		
		this.arguments = new ArrayList<Argument>();
		// All fields are resolved in the one task found by mgRecordId.
		Task task = MGDataManager.getInstance().findTask(mgRecordId);
		for (int i=0; i<argsList.size(); i++) {
			Argument arg = new Argument();
			arg.loadFieldRef(argsList.get(i), (AbstractTask) task);
			this.arguments.add(arg);
		}
	}

	/**
	 * Parse the arguments string and save the arguments parts in array 
	 * @param argumentsRef the entire argument string
	 */
	public void parseArgumentString(String argumentsRef) {
		// The split is only on commas not preceded by a backslash, so "\," stays inside one value
		// and the backslash is kept.
		String [] argumentValues = argumentsRef.split("(?<!\\\\),");
		this.arguments = new ArrayList<Argument>();
		for (int i = 0; i < argumentValues.length; i++) {
			Argument arg = new Argument();
			arg.parseDescriptor(argumentValues[i]);
			this.arguments.add(arg);
		}
	}
	
	/**
	 * Adds an argument to the arguments list.
	 * @param arg
	 */
	public void addArgument(Argument arg) {
		if(arguments == null) { 
			arguments = new ArrayList<Argument>();
		}
		arguments.add(arg);
	}
	
	/**
	 * Get a specific argument from the list, as getArgument does.
	 */
	public Argument get(int index) {
		return getArgument(index);
	}

	/**
	 * Fill the list from argument types, values and null flags, as loadFromTypes does.
	 */
	public void fill(int argsNum, String argsType, String[] argsStr, String argsDescrip) {
		loadFromTypes(argsNum, argsType, argsStr, argsDescrip);
	}

	/**
	 * Fill the list from field references of the task found by mgRecordId, as loadFromList does.
	 */
	public void fill(ArrayList<String> argsList, int mgRecordId) {
		loadFromList(argsList, mgRecordId);
	}

	/**
	 * Get number of arguments in the list, as size does.
	 */
	public int getCount() {
		return size();
	}

	/**
	 * @return the arguments, in order; an empty list when there are none
	 */
	public List<Argument> getList() {
		return (arguments == null) ? new ArrayList<Argument>() : arguments;
	}
}
