/*
 * Checked exception for a failed message send, keeping its text and underlying cause.
 */
package com.brivirex.linkit.exception;

public class MessageSendFailedException extends Exception {

	public MessageSendFailedException(String message, Throwable cause) {
		super(message, cause);
	}
}
