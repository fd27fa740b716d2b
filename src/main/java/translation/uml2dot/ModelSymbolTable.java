/*
 * Hands out dot identifiers for the model graph and for each state machine. names caches one name
 * per object, so repeated lookups return the same string. identifiers holds every issued name plus
 * the dot keywords, so no two names collide.
 */
package translation.uml2dot;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNullByDefault;

import uml.UModel;
import uml.statemachine.UStateMachine;

//symbolTable for model dot translations
@NonNullByDefault
public class ModelSymbolTable {
	
	private UModel uModel;
	private Map<Object, String> names = new HashMap<>();
	private Set<String> identifiers = new HashSet<>();
	private int identifiersCounter = 0;
	
	ModelSymbolTable(UModel uModel) {
		this.uModel = uModel;
		// Keywords are reserved up front, so a model or class whose name matches one exactly gets
		// a numbered variant instead.
		this.identifiers.addAll(Keywords.getKeywords());
	}
	
	String getGraphName() {
		String graphName = names.get(uModel);
		if(graphName != null) {
			return graphName;
		}
		graphName = uniqueIdentifier(uModel.getName());
		names.put(uModel, graphName);
		return graphName;
	}
	
	
	String getGraphName(UStateMachine uStateMachine) {
		String graphName = names.get(uStateMachine);
		if(graphName != null) {
			return graphName;
		}
		graphName = uniqueIdentifier(uStateMachine.getC1ass().getName());
		names.put(uStateMachine, graphName);
		return graphName;
	}

	/**
	 * Example: "My Class!" becomes "My_Class_", and if that is taken it becomes "My_Class_0". The
	 * counter is shared by every name in this table, so suffixes keep rising across different
	 * names. Truncation to 50 characters happens before a suffix is added, so a result can be
	 * longer than 50.
	 */
	private String uniqueIdentifier(String name) {
		// replace all non alphanumeric characers with underscore
		char[] chars = name.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			if (!Character.isLetterOrDigit(chars[i])) {
				chars[i] = '_';
			}
		}

		// limit identifier size
		String identifier = new String(chars).substring(0, Math.min(50, chars.length));

		// replace empty identifiers and duplicates
		if (identifier.equals("") || identifiers.contains(identifier)) {
			String base = identifier;
			do {
				identifier = base + (identifiersCounter++);
			} while (identifiers.contains(identifier));
		}

		identifiers.add(identifier);
		return identifier;
	}

}
