package com.brivirex.linkit.util;

/**
 * Builds the log text of a failure.
 */
public class Tracer {

	/**
	 * The message, then the throwable's class and message, e.g. "can't read x (java.io.IOException:
	 * gone)".
	 */
	public static String errorMsg(Throwable t, String message) {
		return message + " (" + t.getClass().getName() + ": " + t.getMessage() + ")";
	}
}
