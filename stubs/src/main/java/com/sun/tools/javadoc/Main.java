package com.sun.tools.javadoc;

import com.sun.javadoc.RootDoc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.tools.DocumentationTool;
import javax.tools.ToolProvider;

/**
 * Stand-in for the old javadoc command (com.sun.tools.javadoc.Main), which the JDK dropped in
 * release 13. It takes the old command line: -doclet names a doclet of the old API, loaded by name
 * and started through its static start(RootDoc). Every other option is first offered to the
 * doclet's static optionLength(String); those it knows become RootDoc.options(). All the rest goes
 * to the JDK's own javadoc tool, which parses the sources and hands them to LegacyDoclet.
 */
public class Main {

	public static void main(String[] args) {
		System.exit(execute(args));
	}

	/**
	 * @return 0 when javadoc ran and the doclet's start returned true, 1 otherwise
	 */
	public static int execute(String... args) {
		try {
			int at = Arrays.asList(args).indexOf("-doclet");
			if (at < 0 || at + 1 >= args.length) {
				System.err.println("javadoc: -doclet <class> is required");
				return 1;
			}
			Class<?> doclet = Class.forName(args[at + 1]);
			List<String[]> docletOptions = new ArrayList<String[]>();
			List<String> toolArgs = new ArrayList<String>();
			for (int i = 0; i < args.length; i++) {
				if (i == at) {
					i++;
					continue;
				}
				int length = args[i].startsWith("-")
						? (Integer) doclet.getMethod("optionLength", String.class).invoke(null, args[i]) : 0;
				if (length < 0 || i + length > args.length) {
					System.err.println("javadoc: error - bad option " + args[i]);
					return 1;
				}
				if (length > 0) {
					docletOptions.add(Arrays.copyOfRange(args, i, i + length));
					i += length - 1;
				} else {
					toolArgs.add(args[i]);
				}
			}
			LegacyDoclet.start = doclet.getMethod("start", RootDoc.class);
			LegacyDoclet.options = docletOptions.toArray(new String[0][]);
			LegacyDoclet.result = false;
			DocumentationTool tool = ToolProvider.getSystemDocumentationTool();
			boolean ok = tool.getTask(null, null, null, LegacyDoclet.class, toolArgs, null).call();
			return ok && LegacyDoclet.result ? 0 : 1;
		} catch (Exception e) {
			e.printStackTrace();
			return 1;
		}
	}
}
