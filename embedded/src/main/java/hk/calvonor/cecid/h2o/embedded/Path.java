/*
 * Runs the replace-path target of an Ant build file found under a given directory, with that
 * directory as base.
 */
package hk.calvonor.cecid.h2o.embedded;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

/**
 * the class that handles path re-configuration.
 */
public class Path {

	public static void update(String prefixPath, String buildFileName) {	
		Logger logger = Logger.getLogger(Path.class);		
		File baseDir = new File(prefixPath);
		
		Project antProject = new Project();		
		antProject.init();
		
		try {
			ProjectHelper projectHelper = ProjectHelper.getProjectHelper();
			// A parse failure is only logged, and the method returns without running any target.
			projectHelper.parse(antProject, new File(prefixPath, buildFileName));			
		} catch (Exception e) {
			logger.error(e);
			return;
		}
		
		antProject.setBaseDir(baseDir);
		try {
			// Backslashes become forward slashes, so a Windows path such as C:\app gives C:/app.
			antProject.setProperty("current.program.dir", baseDir.getCanonicalPath().replace("\\", "/"));
		} catch (IOException e) {
			logger.error(e);
			return;
		}
			
		antProject.executeTarget("replace-path"); 
	}
}
