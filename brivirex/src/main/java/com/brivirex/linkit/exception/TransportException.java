/*
 * Exception classified by an int type code taken from the constants below, with an optional cause.
 * getMessage ignores any superclass text and maps the code to a fixed description, so callers can
 * branch on getType and still log readable text.
 */
package com.brivirex.linkit.exception;

public class TransportException extends Exception {

	public static final int MESSAGE_FACTORY_NOT_INSTANTIATE = 0;
	public static final int FOLDER_NAME_NOT_EXIST = 1;
	public static final int FOLDER_NAME_NOT_HOLD = 2;
	public static final int CANT_CONNECT = 3;
	public static final int CANT_DISCONNECT = 4;
	public static final int UNKNOWN = 5;

	private int type;

	public TransportException(int type) {
		this.type = type;
	}

	public TransportException(int type, Exception cause) {
		super(cause);
		this.type = type;
	}

	public int getType() {
		return type;
	}

	/**
	 * @see java.lang.Throwable#getMessage()
	 */
	public String getMessage() {
		// For example, type 3 gives "Can't connect to server", while UNKNOWN (5) or any unlisted
		// code such as 42 gives "Unknown error".
		switch (type) {
			case MESSAGE_FACTORY_NOT_INSTANTIATE:
				return "Can't instanciate message factory";
			case FOLDER_NAME_NOT_EXIST:
				return "Mail folder doesn't exist";
			case FOLDER_NAME_NOT_HOLD:
				return "Mail follder can't hold messages";
			case CANT_CONNECT:
				return "Can't connect to server";
			case CANT_DISCONNECT:
				return "Can't disconnect form server";
			default:
				return "Unknown error";
		}
	}
}
