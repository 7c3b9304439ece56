/*
 * Reads the next self-closing command element from the shared XML tokenizer and builds the
 * matching client command from it. fillData finds the end of the tag and splits its attribute text
 * into tokens. parseCommand maps the type to a command class and feeds each name/value pair to
 * that command's setAttribute. For an open-URL command, the following taskxml element is read as
 * well and stored as the command's title. The reader's position is shared state: fillData leaves
 * it just past the tag, or past the task XML body.
 */
package com.torrazo.richclient.command2;

import com.prirara.java.elemnts.ObjectUtils;
import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.commands.ClientTargetedCommand;
import com.torrazo.richclient.commands.Command;
import com.torrazo.util.GeneralUtils;
import com.torrazo.util.Logger;
import com.torrazo.xml.XmlTokenizer;

import java.util.ArrayList;

public class CommandParser {
	/**
	 * Body of the most recent taskxml element; loadTaskXml writes it and fillData reads it
	 * straight after.
	 */
	private String taskXml;
	public final Command fillData() {
		XmlTokenizer reader = ClientContext.getInstance().getXmlParser();
		final String endTag = "/>";
		// The search starts at the reader's current position, so the next tag is the one parsed;
		// if there is no end marker, nothing is consumed and null is returned.
		int tagEndIdx = reader.getXml().indexOf(endTag, reader.getPosition());
		// check if the string contains the end of the <command tag
		if (tagEndIdx == -1 || tagEndIdx >= reader.getXml().length()) {
			Logger.getInstance().writeDevToLog("in Command.FillData() out of string bounds");
			return null;
		}

		final String commandTag = "command";
		// Skips past the word command inside the tag, so the tokens begin with the first attribute
		// name.
		reader.advance(reader.readChars(tagEndIdx).indexOf(commandTag) + commandTag.length());
		ArrayList<String> attrTokens = XmlTokenizer.getTokens(reader.readChars(tagEndIdx), "\"");

		ClientTargetedCommand command = parseCommand(attrTokens);

		// Steps over the end marker; any task XML is read from this point.
		reader.setPosition(tagEndIdx + endTag.length());
		
		OpenUrlCommand opurlC = ObjectUtils.tryCast(OpenUrlCommand.class, command);
		if (opurlC != null) {
			loadTaskXml(reader, reader.getTagName());
			opurlC.setTitle(taskXml);
		}
		
		return command;
	}


	private ClientTargetedCommand parseCommand(ArrayList<String> attrTokens) {
		// command tag must have the following structure:
		// <command type= "value" ...(other params) />
		GeneralUtils.assertTrue("The first attribute of a <command> element must be the command type.",
				attrTokens.get(0).equals("type"));
		// Tokens alternate name and value, so index 1 holds the type value. The loop below starts
		// at 0, so the type pair also reaches setAttribute.
		ClientTargetedCommand command = createCommand(getType(attrTokens.get(1)));

		int idx = 0;
		// Expects an even token count, since each step reads both idx and idx + 1.
		while (idx < attrTokens.size()) {
			command.setAttribute(attrTokens.get(idx), attrTokens.get(idx + 1));
			idx += 2;
		}
		
		
		return command;
	}

	private ClientTargetedCommand createCommand(ClientTargetedCommandType type) {
		ClientTargetedCommand command;
		switch (type) {
		case OPEN_URL:
			// prepare for loading task xml
			command = new OpenUrlCommand();
			break;
		case ABORT:
			command = new AbortCommand();
			break;
		case VERIFY:
			command = new VerifyCommand();
			break;
		case ENHANCED_VERIFY:
			command = new EnhancedVerifyCommand();
			break;
		case RESULT:
			command = new ResultCommand();
			break;
		case CLIENT_REFRESH:
			command = new ClientRefreshCommand();
			break;

		case ADD_RANGE:
			command = new AddRangeCommand();
			break;
		case ADD_LOCATE:
			command = new AddLocateCommand();
			break;
		case ADD_SORT:
			command = new AddSortCommand();
			break;
		case RESET_RANGE:
			command = new ResetRangeCommand();
			break;
		case RESET_LOCATE:
			command = new ResetLocateCommand();
			break;
		case RESET_SORT:
			command = new ResetSortCommand();
			break;
		default:
			// Reached for any type getType can return that has no case here, including one
			// produced by the one-letter fallback.
			throw new IllegalStateException("Unknown client targeted command type " + type);
		}
		return command;
	}
	
	/**
	 * the method load given task xml
	 * 
	 * @param reader -
	 *            tokenizer of the document which contains the Task xml
	 * @param xmlTagName -
	 *            the tag name which is responsible for the task xml
	 */
	private void loadTaskXml(XmlTokenizer reader, String xmlTagName) {
		// The missing-tag exception is raised inside the try, so it also leaves through rethrow.
		try {
			// read until the task's XML will appear
			if (reader.getTagName().equals("taskxml")) {
				taskXml = reader.readElementBody();
			} else {
				// error - task's xml must exist
				throw new Exception("Task's XML is missing");
			}
		} catch (Throwable ce) {
			// propagate the failure to the caller unchanged
			throw rethrow(ce);
		}
	}

	/**
	 * Full names are matched case-insensitively; any other string takes its type from its first
	 * character, and the miss is logged.
	 */
	private ClientTargetedCommandType getType(String type) {
		// check type of command; a one-letter code keeps its case, which tells add from reset
		ClientTargetedCommandType res;		
		String commType = type.toLowerCase();
				
		if (commType.equals("abort"))
			res = ClientTargetedCommandType.ABORT;
		else if (commType.equals("verify"))
			res = ClientTargetedCommandType.VERIFY;
		else if (commType.equals("enhancedverify"))
			res = ClientTargetedCommandType.ENHANCED_VERIFY;
		else if (commType.equals("result"))
			res = ClientTargetedCommandType.RESULT;
		else if (commType.equals("openurl"))
			res = ClientTargetedCommandType.OPEN_URL;
		else if (commType.equals("addrange"))
			res = ClientTargetedCommandType.ADD_RANGE;
		else if (commType.equals("addlocate"))
			res = ClientTargetedCommandType.ADD_LOCATE;		
		else if (commType.equals("addsort"))
			res = ClientTargetedCommandType.ADD_SORT;
		else if (commType.equals("resetrange"))
			res = ClientTargetedCommandType.RESET_RANGE;
		else if (commType.equals("resetlocate"))
			res = ClientTargetedCommandType.RESET_LOCATE;		
		else if (commType.equals("resetsort"))
			res = ClientTargetedCommandType.RESET_SORT;
		else if (commType.equals("clientrefresh"))
			res = ClientTargetedCommandType.CLIENT_REFRESH;
	
		else {
			res = ClientTargetedCommandType.fromChar(type.charAt(0));
			Logger.getInstance().writeErrorToLog("Command.getType there is no such SERVER to CLIENT command : " + commType);
		}

		return res;
	}

	/**
	 * Throws any Throwable, checked or not, without declaring it, because T is inferred as an
	 * unchecked type at the call site. The RuntimeException return type lets callers write throw
	 * rethrow(e), so the compiler sees the path end.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
