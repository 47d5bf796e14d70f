/*
 * Javadoc doclet entry point. start uses the all-classes grouper when -allclasses is given and the
 * inheritance grouper otherwise. It hands the parsed options to the grouper and to a
 * ClassDocGroupBuilder, then writes one Graphviz file per returned group. optionLength answers
 * javadoc's option queries by asking each options-aware component in turn. languageVersion asks
 * for 1.5 so that generic type arguments reach the type strings.
 */
package hk.calvonor.cecid.classdiagram;

import com.sun.javadoc.LanguageVersion;
import com.sun.javadoc.RootDoc;

import java.util.List;

public class ClassDiagramDoclet {
	public static final String ALLCLASSES = "-allclasses";
	

	public static boolean start(RootDoc doc) {
		Options options = new Options(doc.options());

		AbstractClassDocGrouper classDocGrouper = null;
		if (options.isSpecified(ALLCLASSES)) {
			classDocGrouper = AllClassDocGrouper.getInstance();
		} else {
			classDocGrouper = InheritanceClassDocGrouper.getInstance();
		}
		classDocGrouper.setOptions(options);
		List<FileClassDocGroup> groups = classDocGrouper.group(doc);

		ClassDocGroupBuilder builder = new ClassDocGroupBuilder();
		builder.setOptions(options);

		// The first group that throws stops the run with false; files already written stay on
		// disk.
		for (FileClassDocGroup group : groups) {
			try {
				builder.build(group.getClassDocs(), group.getFile(), group.getCurrentClassDoc());
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		return true;

	}

	public static int optionLength(String option) {
		if (ALLCLASSES.equals(option)) {
			return 1;
		} else {
			return getOptionLength(option, new OptionsAware[] {
					InheritanceClassDocGrouper.getInstance(),
					AllClassDocGrouper.getInstance(), new ClassDocGroupBuilder() });
		}
	}

	/**
	 * Returns the first nonzero length, so a component earlier in the array wins if two declare
	 * the same option. A result of 0 tells javadoc the option is unknown.
	 */
	private static int getOptionLength(String option, OptionsAware[] awares) {
		for (OptionsAware aware : awares) {
			int result = aware.getOptionLength(option);
			if (result != 0) {
				return result;
			}
		}
		return 0;
	}

	public static LanguageVersion languageVersion() {
		return LanguageVersion.JAVA_1_5;
	}
}
