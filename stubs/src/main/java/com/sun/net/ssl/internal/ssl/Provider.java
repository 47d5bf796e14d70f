package com.sun.net.ssl.internal.ssl;

/**
 * Stand-in for the old JSSE provider class, gone from the JDK. It bears the name of the JDK's own
 * JSSE provider, so Security.addProvider finds that name installed and changes nothing: the JDK's
 * built-in JSSE does the SSL work.
 */
public class Provider extends java.security.Provider {
	private static final long serialVersionUID = 1L;

	public Provider() {
		super("SunJSSE", "17", "Stand-in: the JDK's built-in SunJSSE provider does the work");
	}
}
