/*
 * Collects the parts of a Java class (package, imports, modifiers, superclass, interfaces, fields
 * and methods) and renders them as source text in declaration(). Text inputs are trimmed when they
 * are set. Constructors are stored in the same list as methods.
 */
package javacode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;

import util.Formatter;

@NonNullByDefault
public class JClass {
	private String packageDeclaration = "";
	/**
	 * A HashSet drops duplicate imports, and the order in which imports are printed is not the
	 * order they were added.
	 */
	private Set<@NonNull String> importedPackages = new HashSet<>();
	private String modifiers = "";
	private String name = "";
	private String extendedClass = "";
	public List<@NonNull String> implementedInterfaces = new ArrayList<>();

	private List<@NonNull JAttribute> attributes = new ArrayList<>();
	private List<@NonNull JMethod> methods = new ArrayList<>();

	public JClass(String packageDeclaration, String name, String modifiers) {
		this.packageDeclaration = packageDeclaration.trim();
		this.name = name.trim();
		assert this.name != null;
		this.modifiers = modifiers.trim();
	}

	public String getName() {
		return name;
	}

	/**
	 * Example: package "a.b" and name "C" give "a.b.C"; an empty package gives just "C".
	 */
	public String getQualifiedName() {
		if (packageDeclaration.equals("")) {
			return name;
		} else {
			return packageDeclaration + "." + name;
		}
	}

	public void addImportingPackage(String importedPackage) {
		importedPackages.add(importedPackage.trim());
	}

	public void setExtendingClass(String extendedClass) {
		this.extendedClass = extendedClass.trim();
	}

	public void addImplementedInterface(String implementedInterface) {
		implementedInterfaces.add(implementedInterface.trim());
	}

	public void addAttribute(JAttribute attribute) {
		attributes.add(attribute);
	}

	public void addAttributes(Collection<JAttribute> attributes) {
		this.attributes.addAll(attributes);
	}

	public Collection<@NonNull JAttribute> getAttributes() {
		return attributes;
	}

	public void addConstructor(String modifiers, List<@NonNull JParameter> parameters, JBlock body) {
		// The constructor becomes an ordinary JMethod named after the class, with an empty string
		// as its third argument.
		addMethod(new JMethod(name, modifiers, "", parameters, body));
	}

	public void addMethod(JMethod method) {
		methods.add(method);
	}

	public void addMethods(Collection<JMethod> methods) {
		this.methods.addAll(methods);
	}

	public Collection<@NonNull JMethod> getMethods() {
		return methods;
	}

	public String declaration() {
		StringBuilder b = new StringBuilder();
		// Members are indented two spaces; fields are prefixed directly, while methods take the
		// indent and apply it themselves.
		String indent = "  ";
		if (!packageDeclaration.equals("")) {
			b.append("package ");
			b.append(packageDeclaration);
			b.append(";\n");
			b.append("\n");
		}
		for (String importedPackage : importedPackages) {
			b.append("import ");
			b.append(importedPackage);
			b.append(";\n");
		}
		// A blank line follows the imports only when there are some. Another blank line always
		// precedes the class header, and the package line gets its own blank line after it.
		if (!importedPackages.isEmpty()) {
			b.append("\n");
		}
		b.append("\n");
		if (!modifiers.equals("")) {
			b.append(modifiers);
			b.append(" ");
		}
		b.append("class ");
		b.append(name);
		// The name and each clause end with a space before the brace, for example "public class A
		// extends B implements C, D {".
		b.append(" ");
		if (!extendedClass.equals("")) {
			b.append("extends ");
			b.append(extendedClass);
			b.append(" ");
		}
		if (!implementedInterfaces.isEmpty()) {
			b.append("implements ");
			b.append(Formatter.separated(implementedInterfaces, ", "));
			b.append(" ");
		}
		b.append("{\n");
		boolean containsAttributes = false;
		if (!attributes.isEmpty()) {

			for (JAttribute attribute : attributes) {
				b.append(indent);
				b.append(attribute.declaration());
				b.append("\n");
			}

			containsAttributes = true;
		}

		if (!methods.isEmpty()) {
			// A blank line separates fields from methods only when fields were printed.
			if (containsAttributes) {
				b.append("\n");
			}

			// A blank line is written between consecutive methods, but not before the first.
			String delimiter = "";
			for (JMethod method : methods) {
				b.append(delimiter);
				b.append(method.declaration(indent));
				b.append("\n");

				delimiter = "\n";
			}
		}
		b.append("}\n");
		return b.toString();
	}

}
