package cpp.systemc;

import cpp.CAttribute;
import cpp.CClass;
import cpp.CEnum;
import cpp.CMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNullByDefault;

@NonNullByDefault
public class SCModule extends CClass {
	/**
	 * List of constructors for this module.
	 */
	private List<SCConstructor> constructors;
	
	/**
	 * List of methods that are not within the class but need to be written in the file.
	 */
	private List<CMethod> globalMethods = new ArrayList<>();
	
	/**
	 * Preprocessor variables.
	 */
	private Map<String, Integer> preprocessorDefinitions = new HashMap<>();
	
	/**
	 * Creates a SystemC module to be translated to a SystemC file.
	 * @param name name of the module
	 */
	public SCModule(String name) {
		super(name);
		constructors = new ArrayList<>();
	}
	
	public List<SCConstructor> getConstructors() {
		return constructors;
	}
	
	public void addConstructor(SCConstructor constructor) {
		constructors.add(constructor);
	}
	
	public void addGlobalMethod(CMethod method) {
		globalMethods.add(method);
	}
	
	public List<CMethod> getGlobalMethods() {
		return globalMethods;
	}
	
	/**
	 * A second call with the same name replaces the earlier value, so each name is defined once.
	 */
	public void addPreprocessorDefinition(String name, int hash) {
		preprocessorDefinitions.put(name, hash);
	}
	
	public Map<String, Integer> getPreprocessorDefinitions() {
		return preprocessorDefinitions;
	}
	
	/**
	 * Returns the statement view of this SystemC module.
	 * @return the code view of this SystemC module.
	 */
	public String getHeaderFile() {
		StringBuilder b = new StringBuilder();
		String indent = "";
		// Definitions are written in HashMap iteration order, not in the order they were added.
		for (String name : getPreprocessorDefinitions().keySet()) {
			b.append("#define " + name + " " + getPreprocessorDefinitions().get(name) + "\n");
		}
		b.append(indent + "SC_MODULE(" + getName() + "){\n");
		// Add enumeration definitions within this class.
		indent += "  ";
		for (CEnum enumeration : getEnumerations()) {
			b.append(indent + enumeration.declaration(indent) + "\n");
		}
		// Add field declarations.
		for (CAttribute attribute : getAttributes()) {
			b.append(indent + attribute.declaration() + "\n");
		}
		// Add method declarations.
		for (CMethod method : getMethods()) {
			b.append(indent + method.declaration() + "\n");
		}
		// Add constructor definition.
		b.append(getConstructors().get(0).declaration(indent));
		// Removes the two spaces added above, so "};" lines up with SC_MODULE.
		indent = indent.substring(0, indent.length() - 2);
		b.append(indent + "};\n");
		return b.toString();
	}
	
	/**
	 * Returns the statement view of the definitions of this SystemC module.
	 * @return the code view of this SystemC module.
	 */
	@Override
	public String getDefinitions() {
		StringBuilder b = new StringBuilder();
		String indent = "";
		// Add definitions of static attributes.
		for (CAttribute attribute : getAttributes()) {
			// Only static attributes need a definition outside the class body, qualified by the
			// module name.
			if (attribute.isStatic()) {
				b.append(attribute.getInitialisation(getName()) + "\n\n");
			}
		}
		// Add method definitions.
		for (CMethod method : getMethods()) {
			b.append(indent + method.statement(indent, getName()) + "\n");
		}
		// Add method definitions.
		for (CMethod method : getGlobalMethods()) {
			// An empty class name writes these methods unqualified. Unlike member methods, no
			// newline is appended after each one.
			b.append(indent + method.statement(indent, ""));
		}
		return b.toString();
	}
	
	/**
	 * Returns a String representation of this module.
	 */
	@Override
	public String toString() {
		// The header and the definitions are joined with a single newline.
		return getHeaderFile() + "\n" + getDefinitions();
	}
}
