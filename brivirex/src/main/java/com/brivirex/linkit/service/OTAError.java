package com.brivirex.linkit.service;

/**
 * One error of an OTA or ebXML response: its type (or severity), code and text.
 */
public class OTAError {
	private String type;
	private String code;
	private String text;

	public OTAError(String type, String code, String text) {
		this.type = type;
		this.code = code;
		this.text = text;
	}

	@Override
	public String toString() {
		return "type=" + type + " code=" + code + " : " + text;
	}
}
