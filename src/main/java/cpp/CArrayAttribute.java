package cpp;

import java.util.List;

import org.eclipse.jdt.annotation.NonNullByDefault;

import util.Formatter;

/**
 * An Ecore attribute of a class that can be translated to a C++ array in a straightforward way
 * */
@NonNullByDefault
public class CArrayAttribute extends CAttribute {
	/** Array size */
	private int size;

	/**
	 * Create allocated (with size and initial values) array attribute
	 * @param name Attribute name (related to Ecore attribute)
	 * @param type C++ type
	 * @param initialValues initial values
	 * @param modifiers C++ modifiers (e.g., static)
	 * @param size Array size
	 */
	public CArrayAttribute(String name, String type, List<String> initialValues, String modifiers, int size) {
		super(name, type, modifiers);
		// getInitialValues returns the inherited list itself, so these values are added to the
		// attribute's own initial values.
		getInitialValues().addAll(initialValues);
		this.size = size;
	}

	/**
	 * Create un-allocated array attribute, without initial values
	 * @param name Attribute name (related to Ecore attribute)
	 * @param type C++ type
	 * @param modifiers C++ modifiers (e.g., static)
	 * @param size Array size
	 */
	public CArrayAttribute(String name, String type, String modifiers, int size) {
		super(name, type, modifiers);
		this.size = size;
	}

	/**
	 * The array declaration (possibly followed by the initialization if it is static)
	 * @return Array declaration
	 */
	@Override
	public String declaration() {
		if (isStatic()) {
			// Static arrays append their values in braces, e.g. values "1" and "2" with size 2
			// give "int a[2] = { 1, 2 };". No static or const prefix is added here.
			return getType() + " " + getName() + "[" + size + "]" + " = " + Formatter.set(getInitialValues()) + ";";
		} else {
			return getType() + " " + getName() + "[" + size + "];";
		}
	}
}
