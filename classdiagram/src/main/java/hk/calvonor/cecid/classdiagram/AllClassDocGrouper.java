/*
 * Puts every class that javadoc reports into one group, written to a single .dot file in the -d
 * directory. The file is named by -filename, or allClasses if that option is absent. The group has
 * no current class, so no node is highlighted. One lazily created shared instance serves both the
 * option-length lookup and the grouping.
 */
package hk.calvonor.cecid.classdiagram;

import com.sun.javadoc.ClassDoc;
import com.sun.javadoc.RootDoc;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AllClassDocGrouper extends AbstractClassDocGrouper {
	
	public static final String FILENAME = "-filename";
	private static AllClassDocGrouper instance;
	private static final String DEFAULT_FILENAME = "allClasses";
	private AllClassDocGrouper(){
		super(new OptionLength[]{new OptionLength(FILENAME, 2)});
	}
	
	public List<FileClassDocGroup> group(RootDoc doc) {
		List<FileClassDocGroup> result = new ArrayList<FileClassDocGroup>();
		FileClassDocGroup group = new FileClassDocGroup();
		
		// The set drops repeated ClassDoc entries. A null classes array still yields one group and
		// one file, with no classes.
		Set<ClassDoc> docs = new HashSet<ClassDoc>();
		ClassDoc[] allClasses = doc.classes();
        if (allClasses != null) {
            for (ClassDoc classDoc : allClasses) {
            	docs.add(classDoc);
            }
        }
        
        group.setClassDocs(docs);
        group.setCurrentClassDoc(null);
        group.setFile(createFile());
        
        result.add(group);
        return result;
	}
	
	private File createFile(){
		File baseDir = new File(getOptions().getValue(DESTINATION));
		// Creates the destination directory before the builder opens a file inside it.
		baseDir.mkdirs();
		String filename = getOptions().getValue(FILENAME);
		// With -d out and no -filename, the result is out/allClasses.dot; with -filename diagram,
		// it is out/diagram.dot.
		if(filename==null){
			filename = DEFAULT_FILENAME;
		}
		return new File(baseDir, filename+".dot");
	}

	public static AllClassDocGrouper getInstance() {
		if(instance==null){
			instance = new AllClassDocGrouper();
		}
		return instance;
	}

	

}
