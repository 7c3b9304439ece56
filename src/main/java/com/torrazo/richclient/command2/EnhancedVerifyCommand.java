/*
 * Extends VerifyCommand with a message box that can be configured. setAttribute stores the
 * buttons, image and defaultButton attributes, fillMessage turns them into a style bit mask, and
 * onProcess records the button that was pressed. execute runs the inherited verify first; then, if
 * a button was recorded and args were given, it stores that button as a numeric result.
 */
package com.torrazo.richclient.command2;

import com.prirara.java.elemnts.Ref;
import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.argument.ExecutionArgs;
import com.torrazo.richclient.runtime.Task;
import com.torrazo.util.DataTypes;
import com.torrazo.xml.XmlTokenizer;

/**
 * A verify message whose box has the buttons, image and default button the server chose. The
 * number of the button the user pressed is returned to the server as the command's result.
 */
public class EnhancedVerifyCommand extends VerifyCommand {
	/** buttons: O ok, K ok/cancel, A abort/retry/ignore, N yes/no/cancel, Y yes/no, R retry/cancel */
	private char buttons = 'O';
	/** image: E error, Q question, W warning, I information, N none */
	private char image = 'N';
	/** the 1-based button that is the default */
	private int defaultButton = 1;
	/** the button the user pressed, once the box was shown */
	private int returnValue = Integer.MIN_VALUE;

	public EnhancedVerifyCommand() {
	}

	@Override
	public void execute(ExecutionArgs args) {
		super.execute(args);
		if (returnValue != Integer.MIN_VALUE && args != null)
			args.setResult(String.valueOf(returnValue), DataTypes.FieldType.NUMERIC);
	}

	/**
	 * The caption is the title the server sent, translated; the style is made of the buttons, the
	 * image and the default button.
	 */
	@Override
	protected void fillMessage(Task t, Ref<String> caption, Ref<Integer> style) {
		caption.value = (title != null ? ClientContext.getInstance().getLanguageData().translate(title) : "");
		// The three parts are ORed together; for buttons 'K', image 'Q' and default button 2 the
		// style is 1 | 32 | 256 = 289.
		style.value = buttonsStyle(buttons) | imageStyle(image) | defaultButtonStyle(defaultButton);
	}

	@Override
	protected void onProcess(Task t, int msgResult) {
		returnValue = msgResult;
	}

	/**
	 * @return the button the user pressed, or Integer.MIN_VALUE before the box was shown
	 */
	public int getReturnValue() {
		return returnValue;
	}

	static int buttonsStyle(char buttons) {
		// Lower-case codes are upper-cased first, and 'O' or any unknown code gives 0.
		switch (Character.toUpperCase(buttons)) {
		case 'K':
			return 1;
		case 'A':
			return 2;
		case 'N':
			return 3;
		case 'Y':
			return 4;
		case 'R':
			return 5;
		default:
			return 0;
		}
	}

	static int imageStyle(char image) {
		switch (Character.toUpperCase(image)) {
		case 'E':
			return 16;
		case 'Q':
			return 32;
		case 'W':
			return 48;
		case 'I':
			return 64;
		default:
			return 0;
		}
	}

	static int defaultButtonStyle(int defaultButton) {
		// Only buttons 2 and 3 add a bit; 1, 0 and any other number leave the style unchanged.
		switch (defaultButton) {
		case 2:
			return 256;
		case 3:
			return 512;
		default:
			return 0;
		}
	}

	@Override
	public void setAttribute(String attrName, String attrVal) {
		if (attrName.equals("buttons"))
			this.buttons = attrVal.length() > 0 ? attrVal.charAt(0) : 'O';
		else if (attrName.equals("image"))
			this.image = attrVal.length() > 0 ? attrVal.charAt(0) : 'N';
		else if (attrName.equals("defaultButton"))
			this.defaultButton = XmlTokenizer.parseIntValue(attrVal);
		else
			super.setAttribute(attrName, attrVal);
	}
}
