package com.sun.javadoc;

/** Stand-in for the old doclet API of javadoc (removed from the JDK in release 13): only the members the doclet calls. */
public interface RootDoc {
	String[][] options();

	ClassDoc[] classes();
}
