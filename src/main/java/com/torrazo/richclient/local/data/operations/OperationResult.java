/*
 * Carries an ErrorCode and an optional message and gives them to the result tree as its key, text
 * and default flag.
 */
package com.torrazo.richclient.local.data.operations;

import com.torrazo.richclient.monitor.TreeNode;
import com.torrazo.richclient.value.model.ErrorCode;

/**
 * Outcome of an operation on the local data: success, or an error code with its message. A
 * successful result is the default node of the result tree.
 */
public class OperationResult extends TreeNode {

	private ErrorCode errorCode;
	private String errorMessage;

	public OperationResult() {
		this(ErrorCode.SUCCESS, null);
	}

	public OperationResult(ErrorCode errorCode) {
		this(errorCode, null);
	}

	public OperationResult(ErrorCode errorCode, String errorMessage) {
		// A null code is taken as SUCCESS, so new OperationResult(null) is a success.
		this.errorCode = errorCode == null ? ErrorCode.SUCCESS : errorCode;
		this.errorMessage = errorMessage;
	}

	public static OperationResult error(ErrorCode errorCode, String errorMessage) {
		return new OperationResult(errorCode, errorMessage);
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}

	public ErrorCode getStatus() {
		return errorCode;
	}

	public void setErrorCode(ErrorCode errorCode, String errorMessage) {
		this.errorCode = errorCode == null ? ErrorCode.SUCCESS : errorCode;
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		// A failure without a message shows its code's name, for example NO_RECORD; a success
		// without one returns null.
		if (errorMessage == null && errorCode != ErrorCode.SUCCESS)
			return errorCode.name();
		return errorMessage;
	}

	@Override
	public boolean isDefault() {
		// Only SUCCESS counts as default; every other code, NO_RECORD included, does not.
		return errorCode == ErrorCode.SUCCESS;
	}

	@Override
	public String getText() {
		return getErrorMessage();
	}

	@Override
	public Object getKey() {
		return errorCode;
	}

	@Override
	public String toString() {
		// Example: ERROR with the message disk full prints ERROR: disk full, and NO_RECORD without
		// a message prints NO_RECORD.
		return isSuccess() ? "SUCCESS" : errorCode + (errorMessage != null ? ": " + errorMessage : "");
	}
}
