/*
 * Holds one Java field as trimmed text pieces and renders it as a declaration, leaving out empty
 * modifiers and an empty value.
 */
package javacode;

import org.eclipse.jdt.annotation.NonNullByDefault;

@NonNullByDefault
public class JAttribute {
	private String type;
	private String name;
	private String value;
	private String modifiers = "";

	public JAttribute(String name, String type, String value, String modifiers) {
		this.name = name.trim();
		this.type = type.trim();
		this.value = value.trim();
		this.modifiers = modifiers.trim();
	}

	public String getName() {
		return name;
	}

	/**
	 * Example: modifiers "private", type "int", name "x" and value "0" give "private int x = 0;";
	 * an empty value gives "private int x;".
	 */
	public String declaration() {
		StringBuilder b = new StringBuilder();
		if (!modifiers.equals("")) {
			b.append(modifiers + " ");
		}
		b.append(type + " ");
		b.append(name);
		if (!value.equals("")) {
			b.append(" = " + value);
		}
		b.append(";");
		return b.toString();
	}
}
