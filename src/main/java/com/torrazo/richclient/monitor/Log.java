package com.torrazo.richclient.monitor;

/*
 * logging is disabled: messages are discarded
 */
public class Log {

	/**
	 * Both methods discard the message.
	 */
	public static void log(String msg) {
		write(msg);
	}

	
	
	public static void write(String msg) {
    }
	
}
