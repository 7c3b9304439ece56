/*
 * Holds message id constants whose string value equals the constant's own name.
 */
package com.torrazo.util;

/**
 * Ids of the messages that lookups report.
 */
public final class MsgInterface {
	public static final String ML_ERR_LOCATE_UNSUCCESSFULL = "ML_ERR_LOCATE_UNSUCCESSFULL";

	private MsgInterface() {
	}
}
