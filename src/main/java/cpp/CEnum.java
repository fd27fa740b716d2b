package cpp;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNullByDefault;

import util.Objects;

/**
 * C++ enumeration
 */
@NonNullByDefault
public class CEnum {
	/**
	 * Enumeration name
	 */
	private String name;
	
	/**
	 * Visibility
	 */
	private String visibility;
	
	/**
	 * Literal, value pairs (0 means no explicit value)
	 */
	private Map<String, Integer > values = new HashMap<>();
	
	/**
	 * Create an enumeration
	 * @param name Enumeration name
 	 * @param visibility C++ visibility (public, private, etc)
    */
	public CEnum(String name, String visibility) {
		this.name = name;
		this.visibility = visibility;
	}
	
	/**
	 * Create an enumeration
	 * @param name Enumeration name
 	 * @param visibility C++ visibility (public, private, etc)
 	 * @param literals Enumeration literals
    */
	public CEnum(String name, String visibility, Collection<String> literals) {
		// Literals added this way get 0, which means they are numbered when the declaration is
		// generated.
		this(name, visibility);
		for (String literal: literals) {
			this.addLiteral(literal);
		}
	}
	
	/**
	 * Create an enumeration
	 * @param name Enumeration name
 	 * @param visibility C++ visibility (public, private, etc)
 	 * @param values Enumeration values
    */
	public CEnum(String name, String visibility, Map<String, Integer> values) {
		this(name, visibility);
		// The given map is stored as the value table, so later addLiteral calls write into the
		// caller's map.
		this.values = values;
	}
	
	/**
	 * Add a literal with an explicit value to the enumeration
	 * @param literal Literal
	 * @param intValue Explicit value
     */
	public void addLiteral(String literal, int intValue) {
		// An explicit value of 0 cannot be told apart from "no value" and is renumbered at
		// declaration time.
		this.values.put(literal, intValue);
	}
	
	/**
	 * Insert a literal to the enumeration
	 * @param literal Literal
	 */
	public void addLiteral(String literal) {
		// Adding an existing literal again resets its value to 0.
		this.values.put(literal, 0);
	}
	
	
	/**
	 * Retrieve enumeration literals
	 * @return Enumerated values
	 */
	public Set<String> getLiterals() {
		// Return only the literals
		return this.values.keySet();
	}
	
	/**
	 * Get name
	 * @return Name
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Get visibility
	 * @return Visibility
	 */
	public String getVisibility() {
		return visibility;
	}

	/**
	 * @return the enum declaration
	 * @param indent Indentation of the enclosing scope
	 */
	public String declaration(String indent) {
		
		String statementIndent = indent + "  ";

		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("enum");
		stringBuilder.append(" ");
		stringBuilder.append(name);
		stringBuilder.append(" {\n");
		// Literals without explicit value get numbers above the largest explicit one
		int nextValue = Objects.assertNonNull(values.values().stream().max((a, b) -> a.compareTo(b)).orElse(0)) + 1;
		// For example, {A=5, B=0, C=0} gives a next value of 6, so B and C get 6 and 7 in
		// iteration order. With no explicit values, numbering starts at 1.
		String separator = statementIndent;
		// With the default HashMap, iteration order is unspecified, so the printed order and the
		// automatic numbers may differ from insertion order.
		for (String literal : values.keySet()) {
			stringBuilder.append(separator);
			stringBuilder.append(literal);
			stringBuilder.append(" = ");
			Integer value = values.get(literal);
			if (value != 0) {
				stringBuilder.append(value);
			} else {
				stringBuilder.append(nextValue++);
			}
			separator = ",\n" + statementIndent;
		}
		// An empty enumeration prints its name line, a blank line, then the indent and "};".
		stringBuilder.append("\n");
		stringBuilder.append(indent);
		stringBuilder.append("};");
		
		return stringBuilder.toString();
	}
}
