/*
 * Holder passed from a grouper to ClassDiagramDoclet. It carries the classes to draw, the file to
 * write them to, and the class to highlight, which may be null. The set is stored and returned as
 * given.
 */
package hk.calvonor.cecid.classdiagram;

import com.sun.javadoc.ClassDoc;

import java.io.File;
import java.util.Set;

public class FileClassDocGroup {
	private File file;
	private Set<ClassDoc> classDocs;
	private ClassDoc currentClassDoc;
	
	public File getFile() {
		return file;
	}
	public void setFile(File file) {
		this.file = file;
	}
	public Set<ClassDoc> getClassDocs() {
		return classDocs;
	}
	public void setClassDocs(Set<ClassDoc> classDocs) {
		this.classDocs = classDocs;
	}
	public ClassDoc getCurrentClassDoc() {
		return currentClassDoc;
	}
	public void setCurrentClassDoc(ClassDoc currentClassDoc) {
		this.currentClassDoc = currentClassDoc;
	}
	
}
