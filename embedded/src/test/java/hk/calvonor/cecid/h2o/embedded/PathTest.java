/*
 * Checks that Path.update runs the replace-path target of the named Ant build file, filling
 * current.program.dir with the given folder's canonical path, and that a missing build file
 * changes nothing.
 */
package hk.calvonor.cecid.h2o.embedded;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PathTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void updateRunsReplacePathWithTheCanonicalFolder() throws Exception {
		File dir = tmp.getRoot();
		Files.writeString(new File(dir, "build.xml").toPath(),
				"<project name=\"p\"><target name=\"replace-path\">"
				+ "<replace file=\"app.conf\" token=\"@DIR@\" value=\"${current.program.dir}\"/>"
				+ "</target></project>");
		File conf = new File(dir, "app.conf");
		Files.writeString(conf.toPath(), "home=@DIR@");

		Path.update(dir.getPath(), "build.xml");

		// The token is replaced by the canonical path, which can differ from getPath where the
		// temporary folder lies behind a symbolic link.
		assertEquals("home=" + dir.getCanonicalPath(), Files.readString(conf.toPath()));
	}

	@Test
	public void missingBuildFileIsLoggedAndNothingRuns() throws Exception {
		File conf = tmp.newFile("app.conf");
		Files.writeString(conf.toPath(), "home=@DIR@");

		Path.update(tmp.getRoot().getPath(), "build.xml");

		assertEquals("home=@DIR@", Files.readString(conf.toPath()));
	}
}
