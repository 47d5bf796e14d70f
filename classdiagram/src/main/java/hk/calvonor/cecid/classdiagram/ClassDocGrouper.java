package hk.calvonor.cecid.classdiagram;

import com.sun.javadoc.RootDoc;

import java.util.List;

public interface ClassDocGrouper {
	
	/**
	 * Splits the run's classes into groups. Each group is written to its own file.
	 */
	List<FileClassDocGroup> group(RootDoc doc);

}
