/*
 * Writes one Graphviz dot digraph for a group of classes. The order is a header, then one
 * HTML-label node per class, then, with -external, nodes for supertypes outside the group, then
 * extends and implements edges, then the closing brace. Node names come from the shared
 * ClassIDGenerator, so a class keeps the same id in every file of one run. Labels come from the
 * ClassDocLabelBuilder singleton, which receives this builder's options before each node.
 */
package hk.calvonor.cecid.classdiagram;

import com.sun.javadoc.ClassDoc;
import com.sun.javadoc.Type;

import java.io.File;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Set;

public class ClassDocGroupBuilder extends OptionsHandler {
	public static final String EXTERNAL = "-external";
	
	/**
	 * Graph-wide font and spacing defaults. The closing brace is left to printTail.
	 */
	private static final String HEADING = "digraph G {\n" + 
			"    edge [fontname=\"arial\",fontsize=10,labelfontname=\"arial\",labelfontsize=10];\n" + 
			"    node [fontname=\"arial\",fontsize=10,shape=plaintext]\n" + 
			"    nodesep=0.25;\n" +
			"    ranksep=0.5;\n";

	
	private ClassIDGenerator idGenerator = ClassIDGenerator.getInstance();

	public ClassDocGroupBuilder(){
		super(new OptionLength[]{new OptionLength(EXTERNAL, 1)}, new OptionsAware[]{ClassDocLabelBuilder.getInstance()});
	}
	
	
	/**
	 * The class equal to current is drawn in the highlight colour; a null current highlights
	 * nothing. The stream is closed even when label building throws, and the exception still
	 * propagates.
	 */
	public void build(Set<ClassDoc> group, File file, ClassDoc current) throws Exception{
		PrintStream stream = null;
		try{
			stream = new PrintStream(file);
			printHeader(stream);
			for(ClassDoc doc : group){
				printClassDoc(doc, stream, false, current==doc);
			}
			
			if(getOptions().isSpecified(EXTERNAL)){
				Set<ClassDoc> extGroup = getExternalClassDoc(group);
				for(ClassDoc doc : extGroup){
					printClassDoc(doc, stream, true, false);
				}
			}
			
			// Edges come after all nodes. Only group members are edge sources, so external classes
			// have no outgoing edges.
			for(ClassDoc doc : group){
				printExtension(doc, group, stream);
				printImplementation(doc, group, stream);
			}
			printTail(stream);
		}finally{
			if(stream!=null){
				stream.close();
			}
		}
	}
	
	private void printExtension(ClassDoc doc, Set<ClassDoc> group, PrintStream stream){
		Type type = doc.superclassType();
		if(type==null){
			return;
		}
		ClassDoc superDoc = type.asClassDoc();
		String id = idGenerator.getId(doc);
		// Object and Enum are never drawn as parents. A parent outside the group is linked only
		// with -external, which matches the nodes that getExternalClassDoc adds.
		if(superDoc!=null 
				&& !"java.lang.Object".equals(superDoc.qualifiedTypeName())
				&& !"java.lang.Enum".equals(superDoc.qualifiedTypeName())
				&& (getOptions().isSpecified(EXTERNAL) || group.contains(superDoc))){
			// Precedes the edge with a dot comment, e.g. // a.B extends a.A.
			stream.println("// "+doc.qualifiedTypeName() + " extends "+superDoc.qualifiedTypeName());
			printDirectionLabel(id, superDoc, stream);
			stream.println(" [dir=back,arrowtail=empty];");
			stream.println("");
			
		}
	}
	private void printImplementation(ClassDoc doc, Set<ClassDoc> group, PrintStream stream){
		Type[] types = doc.interfaceTypes();
		String id = idGenerator.getId(doc);
		if(types==null || types.length==0){
			return;
		}
		for(Type type:types){
			ClassDoc interfaceDoc = type.asClassDoc();
			if(interfaceDoc!=null
					&& (getOptions().isSpecified(EXTERNAL) || group.contains(interfaceDoc))){
				stream.println("// "+doc.qualifiedTypeName() + " implements "+interfaceDoc.qualifiedTypeName());
				printDirectionLabel(id, interfaceDoc, stream);
				// The dashed style marks realization of an interface, as distinct from the solid
				// extends edge.
				stream.println(" [dir=back,arrowtail=empty,style=dashed];");
				stream.println("");
			}
		}
		
	}
	
	/**
	 * The edge runs from the parent's port to the child's port, e.g. c3:p -> c1:p. With dir=back,
	 * the empty arrowhead is drawn at the parent end.
	 */
	private void printDirectionLabel(String id, ClassDoc targetDoc, PrintStream stream){
		String targetId = idGenerator.getId(targetDoc);
		stream.print(targetId + ":" + ClassDocLabelBuilder.PORT);
		stream.print(" -> ");
		stream.print(id + ":" + ClassDocLabelBuilder.PORT);

	}
	
	private void printHeader(PrintStream stream){
		stream.println(HEADING);
	}
	private void printTail(PrintStream stream){
		stream.println("}");
	}
	
	private void printClassDoc(ClassDoc doc, PrintStream stream, boolean isExternal, boolean isCurrent) throws Exception{

		stream.println("//ClassDoc : " + doc.qualifiedName());
		stream.print(idGenerator.getId(doc)+" ");
		stream.println("[label=<");
		
		ClassDocLabelBuilder builder = ClassDocLabelBuilder.getInstance();
		// The singleton is shared, so it is given this builder's options on every call.
		builder.setOptions(getOptions());
		builder.printClassDocLabel(doc, stream, isExternal, isCurrent);
		
		stream.println(">]");
		
		stream.println("");

	}
	
	/**
	 * Collects superclasses and interfaces of group members that are not members themselves,
	 * leaving out Object and Enum. The set keeps one copy of a supertype that several members
	 * share.
	 */
	private Set<ClassDoc> getExternalClassDoc(Set<ClassDoc> group){
		Set<ClassDoc> result = new HashSet<ClassDoc>();
		for(ClassDoc doc : group){
			Type type = doc.superclassType();
			addExternalClassDoc(type, group, result);
			Type[] types = doc.interfaceTypes();
			if (types != null) {
				for (Type iType : types) {
					addExternalClassDoc(iType, group, result);
				}
			}

		}
		return result;
	}
	
	private void addExternalClassDoc(Type type, Set<ClassDoc> group, Set<ClassDoc> result){
		if(type!=null){
			ClassDoc doc = type.asClassDoc();
			if(!group.contains(doc)
				&& !"java.lang.Object".equals(doc.qualifiedTypeName())
				&& !"java.lang.Enum".equals(doc.qualifiedTypeName())){
				result.add(doc);
			}
		}
	}
}
