package cpp;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

import util.Formatter;

/** C++ attribute representation of an Ecore attribute */
@NonNullByDefault
public class CAttribute {
	/**
	 * Attribute name - related to Ecore attribute
	 */
	private String name;

	/** C++ attribute type */
	private String type;

	/** Initial attribute values declared in the Ecore attribute */
	private List<@NonNull String> initialValues = new ArrayList<>();

	/** C++ modifiers (e.g., static) */
	private String modifiers;
	
	/**
	 * Create attribute with C++ name and type, without a specified initial value
	 * 
	 * @param name Attribute name (related to Ecore attribute)
	 * @param type C++ type
	 * @param modifiers C++ modifiers (e.g., static)
	 */
	public CAttribute(String name, String type, String modifiers) {
		// Trimming means spaces around the name, type and modifiers never reach the emitted C++.
		this.name = name.trim();
		this.type = type.trim();
		this.modifiers = modifiers.trim();
	}

	/**
	 * Create attribute with C++ name, type and initial value declared in the
	 * Ecore model
	 */
	public CAttribute(String name, String type, String initialValue, String modifiers) {
		this.name = name.trim();
		this.type = type.trim();
		String trimmedValue = initialValue.trim();
		// A blank initial value is dropped, so getInitialValue returns null and no initialiser is
		// generated.
		if (!trimmedValue.equals("")) {
			this.initialValues.add(trimmedValue);
		}
		// Modifiers are kept untrimmed here. The modifier checks use contains, so surrounding
		// spaces do not change their results.
		this.modifiers = modifiers;
	}

	/**
	 * Retrieve attribute name
	 * 
	 * @return Name (related to Ecore attribute)
	 */
	public String getName() {
		return name;
	}

	/**
	 * C++ attribute type
	 * 
	 * @return Type
	 */
	public String getType() {
		return type;
	}

	/**
	 * Retrieve attribute initial value
	 * 
	 * @return Initial value, if one is specified
	 */
	public @Nullable String getInitialValue() {
		// Only the first value is exposed, although array attributes may hold several.
		if (initialValues.size() > 0) {
			return initialValues.get(0);
		}
		return null;
	}

	/**
	 * Visibility of attribute
	 * 
	 * @return Visibility modifier
	 */
	public String getVisibility() {
		// These are substring checks on the modifier text, and public wins when several appear.
		// Anything else, including empty modifiers, counts as private.
		if (modifiers.contains("public")) {
			return "public";
		} else if (modifiers.contains("protected")) {
			return "protected";
		} else {
			return "private";
		}
	}

	/**
	 * Is the attribute static?
	 * 
	 * @return Static
	 */
	public boolean isStatic() {
		return modifiers.contains("static");
	}

	/**
	 * Is the attribute const?
	 * 
	 * @return Constant
	 */
	public boolean isConst() {
		return modifiers.contains("const");
	}

	/**
	 * Statement to initialise a static attribute
	 * 
	 * @param className Name of enclosing class
	 * @return Initialisation
	 */
	public String getInitialisation(String className) {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(type);
		stringBuilder.append(" ");
		// An empty class name gives an unqualified definition, e.g. "int count = 0;" instead of
		// "int Foo::count = 0;".
		if (!"".equals(className)) {
			stringBuilder.append(className);
			stringBuilder.append("::");
		}
		stringBuilder.append(name);
		// With no initial values, no " = " is emitted and the definition is left without an
		// initialiser.
		if (!initialValues.isEmpty()) {
			stringBuilder.append(" = ");
			stringBuilder.append(Formatter.setOrSingleton(initialValues));
		}
		stringBuilder.append(";");
		return stringBuilder.toString();
	}

	/**
	 * Get the list of initialisation values
	 * 
	 * @return Initial values declared in the Ecore model
	 */
	public List<String> getInitialValues() {
		return initialValues;
	}

	/**
	 * The attribute declaration
	 * 
	 * @return Attribute declaration, possibly prefixed by static and const,
	 *         possibly followed by initial value to make it look like a singleton.
	 */
	public String declaration() {
		StringBuilder stringBuilder = new StringBuilder();
		if (isStatic()) {
			stringBuilder.append("static");
			stringBuilder.append(" ");
		}
		if (isConst()) {
			stringBuilder.append("const");
			stringBuilder.append(" ");
		}
		stringBuilder.append(getType());
		stringBuilder.append(" ");
		stringBuilder.append(getName());
		// Only static const attributes are initialised inside the declaration. Any other initial
		// value has to be emitted elsewhere.
		if (isStatic() && isConst()) {
			stringBuilder.append(" = ");
			stringBuilder.append(Formatter.setOrSingleton(initialValues));
		}
		stringBuilder.append(";");
		return stringBuilder.toString();
	}
}
