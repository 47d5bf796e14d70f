/*
 * Renders one class as a Graphviz HTML-like label. It builds a DOM of font, table, tr and td
 * elements and serializes it, with no XML declaration, into the dot stream between the caller's
 * label=< and >. Enums get two rows: the header, then their constants. Other classes get three
 * rows: header, attributes and operations. An empty compartment holds a one-space cell so it still
 * takes a row. Options decide which members appear, their visibility marks, types, qualification,
 * colours and font size. It is a lazily created singleton, shared by the builder and the doclet's
 * option lookup.
 */
package hk.calvonor.cecid.classdiagram;

import com.sun.javadoc.ClassDoc;
import com.sun.javadoc.ConstructorDoc;
import com.sun.javadoc.ExecutableMemberDoc;
import com.sun.javadoc.FieldDoc;
import com.sun.javadoc.MethodDoc;
import com.sun.javadoc.Parameter;
import com.sun.javadoc.ParameterizedType;
import com.sun.javadoc.ProgramElementDoc;
import com.sun.javadoc.Type;

import java.io.PrintStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ClassDocLabelBuilder extends OptionsHandler {
	/**
	 * Shows members for external classes, which otherwise get two empty compartments.
	 */
	public static final String EXTERNAL_CONTENT = "-externalContent";

	/**
	 * Qualifies external class names only, whereas -qualify qualifies every class name and type.
	 */
	public static final String EXTERNAL_QUALIFY_CLASS_NAME = "-externalQualifyClassName";
	public static final String EXTERNAL_COLOR = "-externalColor";

	public static final String QUALIFY = "-qualify";
	public static final String CONSTRUCTORS = "-constructors";
	public static final String COLOR = "-color";
	public static final String ATTRIBUTES = "-attributes";
	public static final String OPERATIONS = "-operations";
	public static final String TYPES = "-types";
	public static final String VISIBILITY = "-visibility";
	public static final String FONTSIZE = "-fontsize";
	public static final String CURRENT_COLOR = "-currentColor";

	private static final String FONT = "arial";
	private static final String FONT_COLOR = "black";
	private static final String BOLD = "bold";
	private static final String ITALIC = "italic";
	private static final String DEFAULT_FONTSIZE = "10.0";
	/**
	 * Port name on the outer table; edges attach to it as id:p.
	 */
	public static final String PORT = "p";

	private static ClassDocLabelBuilder instance;

	/**
	 * Length-2 options carry a value (the colours and the font size); length-1 options are flags.
	 */
	private ClassDocLabelBuilder(){
		super(new OptionLength[]{
				new OptionLength(EXTERNAL_QUALIFY_CLASS_NAME, 1),
				new OptionLength(EXTERNAL_CONTENT, 1),
				new OptionLength(EXTERNAL_COLOR, 2),
				new OptionLength(QUALIFY, 1),
				new OptionLength(CONSTRUCTORS, 1),
				new OptionLength(COLOR, 2),
				new OptionLength(ATTRIBUTES, 1),
				new OptionLength(OPERATIONS, 1),
				new OptionLength(TYPES, 1),
				new OptionLength(VISIBILITY, 1), 
				new OptionLength(FONTSIZE, 2),
				new OptionLength(CURRENT_COLOR, 2)
		});
	}
	
	public static ClassDocLabelBuilder getInstance(){
		if(null == instance){
			instance = new ClassDocLabelBuilder();
		}
		return instance;
	}

	/**
	 * Builds a fresh DOM for each class. The indented output goes straight to the caller's stream,
	 * so the caller must print the closing > after this returns.
	 */
	public void printClassDocLabel(ClassDoc doc, PrintStream stream, boolean isExternal, boolean isCurrent) throws Exception {

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document document = builder.newDocument();
		createClassDocElement(doc, document, isExternal, isCurrent);

		TransformerFactory transformFactory = TransformerFactory.newInstance();
		Transformer transformer = transformFactory.newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");

		DOMSource source = new DOMSource(document);
		StreamResult result = new StreamResult(stream);
		transformer.transform(source, result);

	}

	private void createClassDocElement(ClassDoc doc, Document document,
			boolean isExternal, boolean isCurrent) {
		Element element = createOuterElement(document, isExternal, isCurrent);
		// Enums list only their constant names, with no visibility or type, and have no operations
		// compartment.
		if (doc.isEnum()) {
			createHeader(doc, element, document, "<<enumeration>>", isExternal);
			FieldDoc[] fields = doc.enumConstants();
			if (fields != null && fields.length > 0) {
				Element fieldRow = addRowData(element, document,null);
				Element fieldTable = createTableElement(document, fieldRow);
				for (FieldDoc field : fields) {
					addLine(fieldTable, document, field.name(),"left",false);
				}
			} else {
				addEmpty(element, document);
			}
		} else {

			if (doc.isInterface()) {
				createHeader(doc, element, document, "<<interface>>",
						isExternal);
			} else {
				createHeader(doc, element, document, null, isExternal);
			}

			// External classes without -externalContent get both the attribute and the operation
			// compartments empty.
			if(isExternal && !getOptions().isSpecified(EXTERNAL_CONTENT)){
				addEmpty(element, document);
				addEmpty(element, document);
			}else{
				FieldDoc[] fields = doc.fields();
				
				if (getOptions().isSpecified(ATTRIBUTES) && fields != null
						&& fields.length != 0) {
					Element fieldRow = addRowData(element, document,null);
					Element fieldTable = createTableElement(document, fieldRow);
					for (FieldDoc field : fields) {
						addLine(fieldTable, document, createString(field),"left",false);
					}
				} else {
					addEmpty(element, document);
				}

				// Constructors and methods share one compartment, created by whichever is shown
				// first. If neither is shown, methodTable stays null and an empty row is added
				// instead.
				Element methodTable = null;
				ConstructorDoc[] constructors = doc.constructors();
				if (getOptions().isSpecified(CONSTRUCTORS)
						&& constructors != null && constructors.length != 0) {
					if (methodTable == null) {
						Element methodRow = addRowData(element, document,null);
						methodTable = createTableElement(document, methodRow);
					}
					for (ConstructorDoc constructor : constructors) {
						addLine(methodTable, document, createExecutableString(constructor),"left",false);
					}
				}

				MethodDoc[] methods = doc.methods();
				if (getOptions().isSpecified(OPERATIONS) && methods != null
						&& methods.length != 0) {
					if (methodTable == null) {
						Element methodRow = addRowData(element, document,null);
						methodTable = createTableElement(document, methodRow);
					}
					for (MethodDoc method : methods) {
						boolean isAbstract = method.isAbstract();
						// Abstract methods are set in italic, as in UML.
						addLine(methodTable, document, createMethodString(method),"left",isAbstract);
					}
				}

				if (methodTable == null) {
					addEmpty(element, document);
				}
			}
		}
	}

	/**
	 * With -visibility and -types, this gives " + name(a : int, b : String)"; without them, "
	 * name(a, b)". The leading space pads the cell text.
	 */
	private String createExecutableString(ExecutableMemberDoc method) {
		String result = " ";
		if (getOptions().isSpecified(VISIBILITY)) {
			result += createVisibilityString(method);
		}
		result += method.name();
		result += "(";
		Parameter[] parameters = method.parameters();
		if (parameters != null) {
			for (int i = 0; i < parameters.length; i++) {
				Parameter param = parameters[i];
				if (i != 0) {
					result += ", ";
				}
				result += param.name();
				if (getOptions().isSpecified(TYPES)) {
					result += " : ";
					result += createTypeString(param.type());
				}
			}
		}
		result += ")";
		return result;
	}

	/**
	 * Appends " : Type" unless the return type is primitive void, so int size() gives " + size() :
	 * int" while void clear() gives " + clear()".
	 */
	private String createMethodString(MethodDoc method) {
		String result = createExecutableString(method);
		if (getOptions().isSpecified(TYPES)) {
			Type returnType = method.returnType();
			if (returnType != null
					&& !(returnType.isPrimitive() && "void"
							.equals(returnType.qualifiedTypeName()))) {
				result += " : ";
				result += createTypeString(returnType);
			}
		}

		return result;
	}

	/**
	 * Recurses into type arguments and then appends dimension()'s brackets. Map<String, int[]>
	 * prints as is, or as java.util.Map<java.lang.String, int[]> with -qualify.
	 */
	private String createTypeString(Type type) {
		String result;
		if (getOptions().isSpecified(QUALIFY)) {
			result = type.qualifiedTypeName();
		} else {
			result = type.typeName();
		}

		ParameterizedType pType = type.asParameterizedType();
		if (pType != null) {
			result += "<";
			Type[] innerTypes = pType.typeArguments();
			for (int i = 0; i < innerTypes.length; i++) {
				if (i != 0) {
					result += ", ";
				}
				result += createTypeString(innerTypes[i]);
			}
			result += ">";
		}

		result += type.dimension();

		return result;
	}

	/**
	 * With -visibility and -types, a private int field count gives " - count : int".
	 */
	private String createString(FieldDoc field) {
		String result = " ";
		if (getOptions().isSpecified(VISIBILITY)) {
			result += createVisibilityString(field);
		}
		result += field.name();

		if (getOptions().isSpecified(TYPES)) {
			result += " : " + createTypeString(field.type());
		}
		return result;
	}

	private String createVisibilityString(ProgramElementDoc doc) {
		// "+ public", "- private", "# protected", "~ package private", "" none
		if (doc.isPublic()) {
			return "+ ";
		} else if (doc.isPrivate()) {
			return "- ";
		} else if (doc.isProtected()) {
			return "# ";
		} else if (doc.isPackagePrivate()) {
			return "~ ";
		} else {
			// No visibility mark, so the name follows the leading space directly.
			return "";
		}
	}

	/**
	 * Each line is its own tr/td. Italic wraps the text in a font element whose face is "arial
	 * italic".
	 */
	private void addLine(Element tableElement, Document document, String text, String align, boolean isItalic) {
		Element rowElement = addRowData(tableElement, document,align);
		if(isItalic){
			Element fontElement = document.createElement("font");
			fontElement.setAttribute("face", FONT+" "+ITALIC);
			rowElement.appendChild(fontElement);
			rowElement = fontElement;
		}
		rowElement.appendChild(document.createTextNode(text));
	}

	/**
	 * Adds a row whose text is a single space, representing an empty compartment.
	 */
	private void addEmpty(Element element, Document document) {
		addLine(element, document, " ", null, false);
	}

	/**
	 * The header cell holds a nested table: an optional stereotype line such as <<interface>>,
	 * then the name in bold, or bold italic when the class is abstract.
	 */
	private void createHeader(ClassDoc doc, Element tableElement,
			Document document, String header, boolean isExternal) {

		Element element = addRowData(tableElement, document,null);
		Element innerTableElement = createTableElement(document, element);
		if (header != null) {
			Element headerElement = addRowData(innerTableElement, document, "center");
			headerElement.appendChild(document.createTextNode(header));
		}

		Element nameElement = addRowData(innerTableElement, document, "center");

		String font = FONT+" "+BOLD;
		if (doc.isAbstract()) {
			font += " " + ITALIC;
		}
		Element fontElement = document.createElement("font");
		nameElement.appendChild(fontElement);
		fontElement.setAttribute("face", font);

		String className = null;
		// && binds tighter than ||, so the name is qualified with -qualify, or for an external
		// class with -externalQualifyClassName.
		if (getOptions().isSpecified(QUALIFY)
				|| isExternal
				&& getOptions().isSpecified(EXTERNAL_QUALIFY_CLASS_NAME)) {
			className = doc.qualifiedName();
		} else {
			className = doc.name();
		}
		fontElement.appendChild(document.createTextNode(className));
	}

	/**
	 * Returns the td rather than the tr, so callers append content into the cell. align and balign
	 * are set together.
	 */
	private Element addRowData(Element tableElement, Document document, String align) {
		Element element = document.createElement("tr");
		tableElement.appendChild(element);
		Element tdElement = document.createElement("td");
		element.appendChild(tdElement);
		if(align!=null){
			tdElement.setAttribute("align", align);
			tdElement.setAttribute("balign", align);
		}
		return tdElement;
	}

	/**
	 * Inner tables have no borders, so only the outer table's cellborder=1 draws compartment
	 * lines.
	 */
	private Element createTableElement(Document document,
			Element rowDataElement) {
		Element table = document.createElement("table");
		table.setAttribute("border", "0");

		table.setAttribute("cellborder", "0");

		// The space between cell walls (internal and external).
		table.setAttribute("cellspacing", "0");

		rowDataElement.appendChild(table);
		return table;
	}

	/**
	 * Makes font > table the document root and returns the table. For bgcolor, the current class
	 * takes -currentColor, an external class takes -externalColor, and others take -color. If the
	 * chosen option is absent, no bgcolor is set and the default font size 10.0 applies when
	 * -fontsize is absent.
	 */
	private Element createOuterElement(Document document, boolean isExternal,
			boolean isCurrent) {
		Element baseFont = document.createElement("font");
		baseFont.setAttribute("color", FONT_COLOR);
		String fontSize = getOptions().getValue(FONTSIZE);
		if (fontSize != null) {
			baseFont.setAttribute("point-size", fontSize);
		} else {
			baseFont.setAttribute("point-size", DEFAULT_FONTSIZE);
		}
		baseFont.setAttribute("face", FONT);

		Element table = document.createElement("table");
		table.setAttribute("border", "0");
		table.setAttribute("cellborder", "1");
		table.setAttribute("cellspacing", "0");
		table.setAttribute("cellpadding", "2");

		table.setAttribute("port", PORT);

		String color = null;
		if (isCurrent) {
			color = getOptions().getValue(CURRENT_COLOR);
		} else if (isExternal) {
			color = getOptions().getValue(EXTERNAL_COLOR);
		} else {
			color = getOptions().getValue(COLOR);
		}
		if (color != null) {
			table.setAttribute("bgcolor", color);
		}

		baseFont.appendChild(table);
		document.appendChild(baseFont);

		return table;
	}

}
