package cpp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * A class represents an Ecore class.
 * 
 */
@NonNullByDefault
public class CClass {
	/** Class name */
	private String name;

	/** Attributes owned by the C++ class independently */
	private List<CAttribute> attributes = new ArrayList<>();

	/** Method declaring the constructor */
	private CMethod constructor;

	/** Methods */
	private List<CMethod> methods = new ArrayList<>();

	/** Enumeration types specified in the C++ class */
	private List<CEnum> enumerations = new ArrayList<>();
	
	/** Header files used in the class*/
	private List<String> headers = new ArrayList<>();

	/**
	 * Create a class with a name
	 * @param name Class name
	 */
	public CClass(String name) {
		this.name = name;
		// Every class gets a constructor up front, so attribute initialisers always have a body to
		// go into.
		this.constructor = new CMethod(name, "", new ArrayList<>(), "public");
	}

	/**
	 * The class name
	 * @return Name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Retrieve constructor method
	 * @return Constructor method
	 */
	public CMethod getConstructor() {
		return constructor;
	}

	/**
	 * Insert new attribute
	 * @param attribute New attribute
	 */
	public void addAttribute(CAttribute attribute) {
		this.attributes.add(attribute);
		String initialValue = attribute.getInitialValue();
		// Static attributes are initialised in their declaration (const) or their definition. Every
		// other attribute with an initial value gets an assignment of its first value appended to
		// the constructor, in insertion order.
		if (initialValue != null) {
			// Initially bound
			if (!attribute.isStatic()) {
				// Non-static
				this.constructor.addBlockStatement(new CCode(attribute.getName() + " = " + initialValue + ";"));
			}
		}
	}

	/**
	 * Add all attributes contained in a collection
	 * @param attributes All attributes
	 */
	public void addAttributes(Collection<CAttribute> attributes) {
		for (CAttribute attribute : attributes) {
			// This goes through addAttribute so that initialisers reach the constructor, unlike
			// addMethods, which just appends.
			addAttribute(attribute);
		}
	}

	/**
	 * Retrieve class attributes
	 * @return Attributes
	 */
	public List<CAttribute> getAttributes() {
		// This returns the live list. Adding to it directly bypasses the constructor assignments
		// made by addAttribute.
		return attributes;
	}

	/**
	 * Add a new enumeration 
	 * @param enumeration New enumeration type
	 */
	public void addEnumerationType(CEnum enumeration) {
		this.enumerations.add(enumeration);
	}

	/**
	 * Retrieve enumeration types 
	 * @return C++ enumerations
	 */
	public List<CEnum> getEnumerations() {
		return enumerations;
	}

	/**
	 * Add a method
	 * @param method Method
	 */
	public void addMethod(CMethod method) {
		methods.add(method);
	}
	
	/**
	 * Add all methods
	 * @param methods Methods
	 */
	public void addMethods(Collection<CMethod> methods) {
		this.methods.addAll(methods);
	}

	/**
	 * Retrieve the methods defined for the class
	 * @return Methods
	 */
	protected List<CMethod> getMethods() {
		return methods;
	}

	/**
	 * Add a new header to the cpp class
	 * @param newHeader name of the new header
	 */
	public void addHeader(String newHeader) {
		headers.add(newHeader);
	}

	/**
	 * Names of header files included by this class
	 * @return Header files
	 */
	public List<String> getHeaders() {
		return headers;
	}

	/**
	 * The name of the header file in which to declare the class
	 * @return Header file
	 */
	public String getDeclarationFileName() {
		// Dots become underscores, e.g. "a.B" gives "a_B.hh".
		return getName().replace('.',  '_') + ".hh";
	}

	/**
	 * The name of the implementation file in which to define the class
	 * @return Implementation file
	 */
	public String getImplementationFileName() {
		return getName().replace('.', '_') + ".cpp";
	}

	/**
	 * Generate class forward declaration
	 * 
	 * @return Forward declaration
	 */
	public String getForwardDeclaration() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("class");
		stringBuilder.append(" ");
		stringBuilder.append(getName());
		stringBuilder.append(";");
		return stringBuilder.toString();
	}

	/**
	 * Generate class declaration
	 * 
	 * @return Complete class string
	 */
	public String getDeclaration() {
		StringBuilder stringBuilder = new StringBuilder();

		// Start class declaration
		String scopeIndent = "  ";
		String statementIndent = scopeIndent + "  ";
		stringBuilder.append("class ");
		stringBuilder.append(name);
		stringBuilder.append(" {\n");
		
		// Separate scope content
		StringBuilder publicScope = new StringBuilder();
		StringBuilder protectedScope = new StringBuilder();
		StringBuilder privateScope = new StringBuilder();

		// Types
		for (CEnum enumeration: enumerations) {
			// Within each scope the order is enums, attributes, constructor, then methods,
			// following the order of these passes. Any visibility other than exactly "public" or
			// "protected" goes to the private scope.
			StringBuilder scope = enumeration.getVisibility().equals("public") ? publicScope :
				(enumeration.getVisibility().equals("protected") ? protectedScope : privateScope);
			scope.append(statementIndent);
			scope.append(enumeration.declaration(statementIndent));
			scope.append("\n");	
		}
		
		// Now the attributes
		for (CAttribute attribute : getAttributes()) {
			StringBuilder scope = attribute.getVisibility().equals("public") ? publicScope :
				(attribute.getVisibility().equals("protected") ? protectedScope : privateScope);
			scope.append(statementIndent);
			scope.append(attribute.declaration());
			scope.append("\n");
		}
		
		// Now declare the constructor
		{
			StringBuilder scope = constructor.getVisibility().equals("public") ? publicScope :
				(constructor.getVisibility().equals("protected") ? protectedScope : privateScope);
			scope.append(statementIndent);
			scope.append(constructor.declaration());
			scope.append("\n");
		}
		
		// Now declare the methods
		for (CMethod method : getMethods()) {
			StringBuilder scope = method.getVisibility().equals("public") ? publicScope :
				(method.getVisibility().equals("protected") ? protectedScope : privateScope);
			scope.append(statementIndent);
			scope.append(method.declaration());
			scope.append("\n");
		}
		
		// First the private scope
		stringBuilder.append(privateScope);
		
		// Next the protected
		if (!protectedScope.toString().equals("")) {
			// Section labels appear only for non-empty scopes. Private members come first without
			// a label, relying on class members being private by default in C++.
			stringBuilder.append(scopeIndent + "protected:\n");
			stringBuilder.append(protectedScope);
		}
		
		// Finally the public
		if (!publicScope.toString().equals("")) {
			stringBuilder.append(scopeIndent + "public:\n");
			stringBuilder.append(publicScope);
		}
		
		// No newline is added before "};" because every member line already ends with one.
		stringBuilder.append("};");

		return stringBuilder.toString();
	}

	/**
	 * Get definitions: static attribute initialisations, constructor and methods
	 * @return Implementation
	 */
	public String getDefinitions() {
		StringBuilder stringBuilder = new StringBuilder();

		String initVerticalSeparator = "";
		// Only static non-const attributes need a definition outside the class. Static const ones
		// are initialised in the declaration and others in the constructor.
		for (CAttribute attribute : getAttributes().stream().filter(v -> v.isStatic() && !v.isConst())
				.collect(Collectors.toList())) {
			stringBuilder.append(initVerticalSeparator);
			stringBuilder.append(attribute.getInitialisation(name));
			stringBuilder.append("\n");
			// The separator becomes a blank line only after the first initialisation, so a class
			// without such statics starts directly with the constructor.
			initVerticalSeparator = "\n";
		}

		// Methods as top-level items
		stringBuilder.append(initVerticalSeparator);
		// The constructor is always defined, even when nothing was added to its body.
		stringBuilder.append(constructor.statement("", name));
		stringBuilder.append("\n");

		String methodSeparator = "\n";
		for (CMethod method : getMethods()) {
			stringBuilder.append(methodSeparator);
			stringBuilder.append(method.statement("", name));
			stringBuilder.append("\n");
			// Each method definition is preceded by a blank line.
			methodSeparator = "\n";
		}

		return stringBuilder.toString();
	}

	@Override
	public String toString() {
		return "Class [Attributes = " + attributes + "]";
	}
}
