package com.sun.tools.javadoc;

import com.sun.javadoc.ClassDoc;
import com.sun.javadoc.ConstructorDoc;
import com.sun.javadoc.FieldDoc;
import com.sun.javadoc.MethodDoc;
import com.sun.javadoc.PackageDoc;
import com.sun.javadoc.Parameter;
import com.sun.javadoc.ParameterizedType;
import com.sun.javadoc.ProgramElementDoc;
import com.sun.javadoc.RootDoc;
import com.sun.javadoc.Type;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.type.ArrayType;
import javax.lang.model.type.DeclaredType;
import javax.lang.model.type.TypeKind;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.util.ElementFilter;

import jdk.javadoc.doclet.Doclet;
import jdk.javadoc.doclet.DocletEnvironment;
import jdk.javadoc.doclet.Reporter;

/**
 * Part of the stand-in for the old javadoc command: a doclet of the JDK's current doclet API that
 * builds the old API's RootDoc from the javax.lang.model elements of the run and starts the old
 * doclet that Main loaded. The same class always gives back the same ClassDoc object.
 */
public class LegacyDoclet implements Doclet {
	static Method start;
	static String[][] options;
	static boolean result;

	private DocletEnvironment env;
	private final Map<TypeElement, ClassDocImpl> classDocs = new HashMap<TypeElement, ClassDocImpl>();

	public void init(Locale locale, Reporter reporter) {
	}

	public String getName() {
		return "LegacyDoclet";
	}

	public Set<? extends Option> getSupportedOptions() {
		return Collections.emptySet();
	}

	public SourceVersion getSupportedSourceVersion() {
		return SourceVersion.latest();
	}

	public boolean run(DocletEnvironment environment) {
		env = environment;
		List<ClassDoc> classes = new ArrayList<ClassDoc>();
		for (TypeElement type : ElementFilter.typesIn(env.getIncludedElements())) {
			classes.add(classDoc(type));
		}
		final ClassDoc[] all = classes.toArray(new ClassDoc[0]);
		RootDoc root = new RootDoc() {
			public String[][] options() {
				return options;
			}

			public ClassDoc[] classes() {
				return all;
			}
		};
		try {
			result = (Boolean) start.invoke(null, root);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	private ClassDocImpl classDoc(TypeElement type) {
		ClassDocImpl doc = classDocs.get(type);
		if (doc == null) {
			doc = new ClassDocImpl(type);
			classDocs.put(type, doc);
		}
		return doc;
	}

	private Type[] types(List<? extends TypeMirror> mirrors) {
		Type[] result = new Type[mirrors.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = new TypeImpl(mirrors.get(i));
		}
		return result;
	}

	private class ElementDoc implements ProgramElementDoc {
		final Element element;

		ElementDoc(Element element) {
			this.element = element;
		}

		public String name() {
			return element.getSimpleName().toString();
		}

		boolean has(Modifier modifier) {
			return element.getModifiers().contains(modifier);
		}

		public boolean isPublic() {
			return has(Modifier.PUBLIC);
		}

		public boolean isProtected() {
			return has(Modifier.PROTECTED);
		}

		public boolean isPrivate() {
			return has(Modifier.PRIVATE);
		}

		public boolean isPackagePrivate() {
			return !isPublic() && !isProtected() && !isPrivate();
		}

		public boolean isAbstract() {
			return has(Modifier.ABSTRACT);
		}
	}

	/** A field, method or constructor. */
	private class MemberDoc extends ElementDoc implements FieldDoc, MethodDoc, ConstructorDoc {
		MemberDoc(Element element) {
			super(element);
		}

		public String name() {
			return element.getKind() == ElementKind.CONSTRUCTOR ? element.getEnclosingElement().getSimpleName().toString()
					: super.name();
		}

		public Type type() {
			return new TypeImpl(element.asType());
		}

		public Type returnType() {
			return new TypeImpl(((ExecutableElement) element).getReturnType());
		}

		public Parameter[] parameters() {
			List<? extends VariableElement> params = ((ExecutableElement) element).getParameters();
			Parameter[] result = new Parameter[params.size()];
			for (int i = 0; i < result.length; i++) {
				final VariableElement param = params.get(i);
				result[i] = new Parameter() {
					public String name() {
						return param.getSimpleName().toString();
					}

					public Type type() {
						return new TypeImpl(param.asType());
					}
				};
			}
			return result;
		}
	}

	private class ClassDocImpl extends ElementDoc implements ClassDoc {
		final TypeElement type;

		ClassDocImpl(TypeElement type) {
			super(type);
			this.type = type;
		}

		public String qualifiedName() {
			return type.getQualifiedName().toString();
		}

		/**
		 * For a nested class this returns only the innermost name, such as Inner, whereas the old
		 * javadoc API's ClassDoc gives Outer.Inner from typeName and name.
		 */
		public String typeName() {
			return name();
		}

		public String qualifiedTypeName() {
			return qualifiedName();
		}

		public String dimension() {
			return "";
		}

		public boolean isPrimitive() {
			return false;
		}

		public ClassDoc asClassDoc() {
			return this;
		}

		public ParameterizedType asParameterizedType() {
			return null;
		}

		public PackageDoc containingPackage() {
			final String name = env.getElementUtils().getPackageOf(type).getQualifiedName().toString();
			return new PackageDoc() {
				public String name() {
					return name;
				}
			};
		}

		public boolean isEnum() {
			return type.getKind() == ElementKind.ENUM;
		}

		public boolean isInterface() {
			return type.getKind().isInterface();
		}

		/** Null for interfaces and java.lang.Object. */
		public Type superclassType() {
			TypeMirror superclass = type.getSuperclass();
			return superclass.getKind() == TypeKind.NONE ? null : new TypeImpl(superclass);
		}

		public Type[] interfaceTypes() {
			return types(type.getInterfaces());
		}

		public FieldDoc[] fields() {
			return members(ElementKind.FIELD).toArray(new FieldDoc[0]);
		}

		public FieldDoc[] enumConstants() {
			return members(ElementKind.ENUM_CONSTANT).toArray(new FieldDoc[0]);
		}

		public MethodDoc[] methods() {
			return members(ElementKind.METHOD).toArray(new MethodDoc[0]);
		}

		public ConstructorDoc[] constructors() {
			return members(ElementKind.CONSTRUCTOR).toArray(new ConstructorDoc[0]);
		}

		/**
		 * The members that javadoc's access options include; for a class outside the run, its
		 * public and protected ones.
		 */
		private List<MemberDoc> members(ElementKind kind) {
			List<MemberDoc> result = new ArrayList<MemberDoc>();
			boolean included = env.isIncluded(type);
			for (Element member : type.getEnclosedElements()) {
				if (member.getKind() == kind && (included ? env.isIncluded(member)
						: member.getModifiers().contains(Modifier.PUBLIC) || member.getModifiers().contains(Modifier.PROTECTED))) {
					result.add(new MemberDoc(member));
				}
			}
			return result;
		}
	}

	/** A type as it is used: array levels are kept apart in dimension(). */
	private class TypeImpl implements ParameterizedType {
		private final TypeMirror base;
		private final String dimension;

		TypeImpl(TypeMirror mirror) {
			String dims = "";
			while (mirror.getKind() == TypeKind.ARRAY) {
				dims += "[]";
				mirror = ((ArrayType) mirror).getComponentType();
			}
			base = mirror;
			dimension = dims;
		}

		public String typeName() {
			ClassDoc doc = asClassDoc();
			return doc != null ? doc.name() : base.toString();
		}

		public String qualifiedTypeName() {
			ClassDoc doc = asClassDoc();
			return doc != null ? doc.qualifiedName() : base.toString();
		}

		public String dimension() {
			return dimension;
		}

		public boolean isPrimitive() {
			return base.getKind().isPrimitive() || base.getKind() == TypeKind.VOID;
		}

		public ClassDoc asClassDoc() {
			return base.getKind() == TypeKind.DECLARED ? classDoc((TypeElement) ((DeclaredType) base).asElement()) : null;
		}

		public ParameterizedType asParameterizedType() {
			return base.getKind() == TypeKind.DECLARED && !((DeclaredType) base).getTypeArguments().isEmpty() ? this : null;
		}

		public Type[] typeArguments() {
			return types(((DeclaredType) base).getTypeArguments());
		}
	}
}
