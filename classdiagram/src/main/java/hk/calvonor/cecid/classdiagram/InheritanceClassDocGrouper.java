/*
 * Groups the documented classes into clusters linked by direct superclass or interface relations,
 * then yields one output entry per class. group collects the classes, createSets and joinSets
 * build the clusters, and createFile picks each class's .dot path. The destination path comes from
 * getOptions, so options must be set before group is called.
 */
package hk.calvonor.cecid.classdiagram;

import com.sun.javadoc.ClassDoc;
import com.sun.javadoc.RootDoc;
import com.sun.javadoc.Type;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

public class InheritanceClassDocGrouper extends AbstractClassDocGrouper {
	/**
	 * Created lazily by getInstance and shared by every caller.
	 */
	private static InheritanceClassDocGrouper instance;

	private InheritanceClassDocGrouper() {
	}

	public List<FileClassDocGroup> group(RootDoc doc) {
		ClassDoc[] classes = doc.classes();
		Set<ClassDoc> remainClasses = new HashSet<ClassDoc>();
		for (ClassDoc classDoc : classes) {
			remainClasses.add(classDoc);
		}

		Set<Set<ClassDoc>> groupSet = createSets(remainClasses);
		List<FileClassDocGroup> result = new ArrayList<FileClassDocGroup>();

		// Each class gets its own entry, but all members of a cluster share the same group set, so
		// a cluster of three classes yields three entries.
		for (Set<ClassDoc> group : groupSet) {
			for (ClassDoc classDoc : group) {
				FileClassDocGroup theGroup = new FileClassDocGroup();
				theGroup.setFile(createFile(classDoc));
				theGroup.setClassDocs(group);
				theGroup.setCurrentClassDoc(classDoc);
				result.add(theGroup);
			}
		}

		return result;
	}

	private String resolvePackagePath(File baseDir, String packageName) {
		// Joins the package parts as folders: base "out" and package "a.b" give "out/a/b/" with
		// the platform separator.
		String path = baseDir.getPath() + File.separator;
		StringTokenizer st = new StringTokenizer(packageName, ".");
		while(st.hasMoreTokens()) {
			path += st.nextToken() + File.separator;
		}
		return path;
	}
	
	private File createFile(ClassDoc doc) {
		File baseDir = new File(getOptions().getValue(DESTINATION));
		File dir = new File(resolvePackagePath(baseDir, doc.containingPackage().name()));
		// Creates the package folders as a side effect before the file is returned.
		dir.mkdirs();
		return new File(dir, doc.name() + ".dot");
	}

	private static Set<Set<ClassDoc>> createSets(Set<ClassDoc> allClasses) {
		Set<Set<ClassDoc>> result = new HashSet<Set<ClassDoc>>();
		// Each seed set holds a class plus any direct supertypes that are themselves documented;
		// types outside the set are left out.
		for (ClassDoc doc : allClasses) {
			Set<ClassDoc> newSet = new HashSet<ClassDoc>();
			newSet.add(doc);
			addSet(doc.superclassType(), allClasses, newSet);
			Type[] types = doc.interfaceTypes();
			if(types != null){
				for (Type type : types) {
					addSet(type, allClasses, newSet);
				}
			}
			result.add(newSet);
		}
		return joinSets(result, allClasses);
	}

	private static Set<Set<ClassDoc>> joinSets(Set<Set<ClassDoc>> input,
			Set<ClassDoc> allClasses) {
		Set<Set<ClassDoc>> result = new HashSet<Set<ClassDoc>>();
		for (Set<ClassDoc> group : input) {
			result.add(group);
		}
		// Merges every set that holds the current class into one: {A,B}, {B,C}, {D} with B become
		// {A,B,C}, {D}.
		for (ClassDoc doc : allClasses) {
			Set<Set<ClassDoc>> newResult = new HashSet<Set<ClassDoc>>();
			Set<ClassDoc> newGroup = new HashSet<ClassDoc>();
			newResult.add(newGroup);
			for (Set<ClassDoc> group : result) {
				if (group.contains(doc)) {
					newGroup.addAll(group);
				} else {
					newResult.add(group);
				}
			}
			// reassign for next iteration
			result = newResult;
		}
		return result;
	}

	private static void addSet(Type type, Set<ClassDoc> allClasses,
			Set<ClassDoc> result) {
		if (type == null) {
			return;
		}
		ClassDoc doc = type.asClassDoc();
		// Primitive and other non-class types give no ClassDoc and are ignored.
		if (doc == null) {
			return;
		} else if (allClasses.contains(doc)) {
			result.add(doc);
		}
	}

	public static InheritanceClassDocGrouper getInstance() {
		if (instance == null) {
			instance = new InheritanceClassDocGrouper();
		}
		return instance;
	}

}
