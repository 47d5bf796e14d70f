/*
 * Runs ClassDiagramDoclet through javadoc's Main.execute on five small sources written once for
 * the class, and checks the Graphviz dot files it writes. Each run gets its own output folder. The
 * options passed switch between one file per class and one file for all classes, add classes from
 * outside the sources, and fill the labels with members.
 */
package hk.calvonor.cecid.classdiagram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.tools.javadoc.Main;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClassDiagramDocletTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static File src;

	@BeforeClass
	public static void writeSources() throws Exception {
		src = tmp.newFolder("src");
		File pkg = new File(src, "com/example");
		pkg.mkdirs();
		// The hierarchy: Base implements Shape, and Circle extends Base and also implements
		// java.io.Serializable; the enum Color and the class Lone have no relations within the
		// package.
		String[][] sources = {
				{ "Shape", "public interface Shape { double area(); }" },
				{ "Base", "public abstract class Base implements Shape { protected String name;"
						+ " public abstract void draw();"
						+ " public java.util.Map<String, java.util.List<Integer>>[] put(String key, int n) { return null; } }" },
				{ "Circle", "public class Circle extends Base implements java.io.Serializable {"
						+ " public double area() { return 0; } public void draw() {} }" },
				{ "Color", "public enum Color { RED, GREEN }" },
				{ "Lone", "public class Lone { }" } };
		for (String[] source : sources) {
			Files.writeString(new File(pkg, source[0] + ".java").toPath(), "package com.example;\n" + source[1]);
		}
	}

	private static File run(String... options) throws Exception {
		// A new folder per run keeps the output of one run out of the next; the class rule deletes
		// them all after the last test.
		File out = new File(tmp.newFolder(), "out");
		String[] args = { "-doclet", ClassDiagramDoclet.class.getName(), "-d", out.getPath(),
				"-sourcepath", src.getPath(), "-subpackages", "com.example" };
		String[] all = new String[args.length + options.length];
		System.arraycopy(args, 0, all, 0, args.length);
		System.arraycopy(options, 0, all, args.length, options.length);
		// execute gives 0 for a run without errors; the last test expects 1 for an option the
		// doclet does not know.
		assertEquals(0, Main.execute(all));
		return out;
	}

	private static String read(File out, String path) throws Exception {
		return Files.readString(new File(out, path).toPath());
	}

	@Test
	public void inheritanceGrouperWritesEachClassWithItsCluster() throws Exception {
		File out = run("-currentColor", "yellow");
		String circle = read(out, "com/example/Circle.dot");
		assertTrue(circle.contains("//ClassDoc : com.example.Base") && circle.contains("//ClassDoc : com.example.Shape"));
		assertTrue(circle.contains("// com.example.Circle extends com.example.Base"));
		// The regular expression requires the comment naming an implements relation to be followed
		// directly by its edge, drawn dashed with an empty arrow at the tail.
		assertTrue(circle.matches("(?s).*// com.example.Base implements com.example.Shape\\n\\S+ -> \\S+ \\[dir=back,arrowtail=empty,style=dashed\\];.*"));
		// Splitting on the text and subtracting one counts its occurrences: the colour from
		// -currentColor appears once, and the next check places it in Circle's own cluster by
		// allowing no slash between Circle's marker and the colour.
		assertEquals(1, circle.split("bgcolor=\"yellow\"").length - 1);
		assertTrue(circle.matches("(?s).*//ClassDoc : com.example.Circle\\n[^/]*bgcolor=\"yellow\".*"));
		String lone = read(out, "com/example/Lone.dot");
		// Lone has no relations, so its file holds only its own class.
		assertEquals(1, lone.split("//ClassDoc").length - 1);
		assertTrue(new File(out, "com/example/Shape.dot").exists() && new File(out, "com/example/Color.dot").exists());
	}

	@Test
	public void allClassesGoIntoOneNamedFile() throws Exception {
		File out = run("-allclasses", "-filename", "all");
		assertEquals(1, out.list().length);
		// With -allclasses and -filename all, out holds only all.dot, with one marker for each of
		// the five classes.
		assertEquals(5, read(out, "all.dot").split("//ClassDoc").length - 1);
	}

	@Test
	public void outsideClassesAreDrawnOnlyWithExternalAndObjectOrEnumNever() throws Exception {
		// Without -external, java.io.Serializable does not appear at all.
		assertFalse(read(run(), "com/example/Circle.dot").contains("java.io.Serializable"));
		File out = run("-external");
		String circle = read(out, "com/example/Circle.dot");
		assertTrue(circle.contains("//ClassDoc : java.io.Serializable"));
		assertTrue(circle.contains("// com.example.Circle implements java.io.Serializable"));
		for (String file : new String[] { "Circle", "Color", "Lone" }) {
			String dot = read(out, "com/example/" + file + ".dot");
			// Even with -external, java.lang.Object and java.lang.Enum are not drawn.
			assertFalse(dot.contains("java.lang.Object") || dot.contains("java.lang.Enum"));
		}
	}

	@Test
	public void labelsListConstantsAndTypedMembers() throws Exception {
		File out = run("-attributes", "-operations", "-types", "-visibility");
		String color = read(out, "com/example/Color.dot");
		// Angle brackets are written as HTML entities, and each constant fills its own label cell
		// between > and <.
		assertTrue(color.contains("&lt;&lt;enumeration&gt;&gt;") && color.contains(">RED<") && color.contains(">GREEN<"));
		String base = read(out, "com/example/Base.dot");
		// Members show visibility as + for public and # for protected, parameters as name : type,
		// and the return type with its type arguments and array brackets.
		assertTrue(base.contains(" + put(key : String, n : int) : Map&lt;String, List&lt;Integer&gt;&gt;[]<"));
		assertTrue(base.contains(" # name : String<"));
		assertTrue(base.contains(" + draw()<"));
	}

	@Test
	public void unknownOptionIsRefused() {
		assertEquals(1, Main.execute("-doclet", ClassDiagramDoclet.class.getName(), "-d", tmp.getRoot().getPath(),
				"-bogus", "-sourcepath", src.getPath(), "-subpackages", "com.example"));
	}
}
