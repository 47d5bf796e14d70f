/*
 * Runs the LinkIT command line in a separate JVM through TestSupport.linkit, inside a temporary
 * folder, and checks the files it leaves, its exit status and its log text. The usage test instead
 * calls LinkIT.main in this JVM, with System.out captured.
 */
package com.brivirex.linkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivirex.linkit.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LinkITTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void generateWritesTheSampleAndOverwritesOnlyAfterYes() throws Exception {
		File dir = tmp.getRoot();
		File config = new File(dir, "linkit-config.xml");
		String sample = Utils.readInputStream(Utils.getInputStream("com/brivirex/linkit/service/config-samples.xml"), true);

		// Null input closes the child's standard input at once, and no prompt appears since no
		// config file exists yet.
		TestSupport.linkit(dir, null, "-generate");
		assertEquals(sample, Files.readString(config.toPath()));

		Files.writeString(config.toPath(), "mine");
		// Answering n keeps the file; result[2] is the error output, where the abort is logged.
		String[] refused = TestSupport.linkit(dir, "n\n", "-generate");
		assertTrue(refused[2].contains("Aborted."));
		// An empty input, i.e. end of input with no answer, must also leave the file untouched.
		TestSupport.linkit(dir, "", "-generate");
		assertEquals("mine", Files.readString(config.toPath()));

		TestSupport.linkit(dir, "y\n", "-generate");
		assertEquals(sample, Files.readString(config.toPath()));
	}

	@Test
	public void directoriesCreatesTheSixConfiguredDirectories() throws Exception {
		File dir = tmp.getRoot();
		TestSupport.writeConfig(dir);
		// writeConfig created these six folders empty, so deleting them forces the command to
		// recreate each one.
		for (File sub : dir.listFiles(File::isDirectory)) {
			sub.delete();
		}
		TestSupport.linkit(dir, null, "-directories");
		assertEquals(6, dir.listFiles(File::isDirectory).length);
	}

	@Test
	public void aFailedCommandEndsWithStatusOne() throws Exception {
		File dir = tmp.getRoot();
		// No config file exists in the folder yet, so the command fails to load its configuration.
		String[] result = TestSupport.linkit(dir, null, "-countmail");
		assertEquals("1", result[0]);
		assertTrue(result[2].contains("Failed to load configuration file linkit-config.xml"));

		// Pointing Port at a port nobody listens on makes the mail command fail.
		TestSupport.writeConfig(dir, "Port", "" + TestSupport.closedPort());
		assertEquals("1", TestSupport.linkit(dir, null, "-mail")[0]);
		assertEquals("1", TestSupport.linkit(dir, null, "-send", "missing.xml", "answer.xml")[0]);
	}

	@Test
	public void aWrongCommandPrintsTheUsage() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output is swapped so the usage text can be counted, and it is restored in finally even
		// if main throws.
		System.setOut(new PrintStream(printed));
		try {
			LinkIT.main(new String[] { "-send", "only-one-file" });
			LinkIT.main(new String[] { "-unknown" });
		} finally {
			System.setOut(out);
		}
		// The part count minus one is the number of occurrences, e.g. "usage: a usage: b" splits
		// into 3 parts, giving 2.
		assertEquals(2, printed.toString().split("usage:").length - 1);
	}
}
