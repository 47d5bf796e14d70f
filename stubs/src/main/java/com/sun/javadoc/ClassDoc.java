package com.sun.javadoc;

/** Stand-in for the old doclet API of javadoc (removed from the JDK in release 13): only the members the doclet calls. */
public interface ClassDoc extends ProgramElementDoc, Type {
	String qualifiedName();

	PackageDoc containingPackage();

	boolean isAbstract();

	boolean isEnum();

	boolean isInterface();

	Type superclassType();

	Type[] interfaceTypes();

	FieldDoc[] fields();

	FieldDoc[] enumConstants();

	MethodDoc[] methods();

	ConstructorDoc[] constructors();
}
