/*
 * Names the clusters and nodes inside one state machine's dot subgraph. Each name is prefixed with
 * the machine's graph name from the model table and made unique within this table. A single names
 * map serves regions, states and vertices, so getGraphName(UState) and getNodeName return the same
 * string for the same state, whichever is called first.
 */
package translation.uml2dot;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNullByDefault;

import uml.statemachine.URegion;
import uml.statemachine.UState;
import uml.statemachine.UStateMachine;
import uml.statemachine.UVertex;

@NonNullByDefault
public class StateMachineSymbolTable {
	
	private ModelSymbolTable modelSymbolTable;
	private UStateMachine uStateMachine;
	private Map<Object, String> names = new HashMap<>();
	private Set<String> identifiers = new HashSet<>();
	private int identifiersCounter = 0;
	
	StateMachineSymbolTable(UStateMachine uStateMachine, ModelSymbolTable modelSymbolTable) {
		this.modelSymbolTable = modelSymbolTable;
		this.uStateMachine = uStateMachine;
		// Reserving the machine's own graph name stops any region, state or node name from
		// equalling it; unlike the model table, this table does not reserve dot keywords.
		this.identifiers.add(modelSymbolTable.getGraphName(uStateMachine));
	}
	
	String getGraphName() {
		return modelSymbolTable.getGraphName(uStateMachine);
	}
	
	String getGraphName(URegion uRegion) {
		String graphName = names.get(uRegion);
		if(graphName != null) {
			return graphName;
		}
		graphName = uniqueIdentifier(getGraphName() + uRegion.getIdentifier());
		names.put(uRegion, graphName);
		return graphName;
	}
	
	String getGraphName(UState uState) {
		String graphName = names.get(uState);
		if(graphName != null) {
			return graphName;
		}
		// For example, graph name "Lamp" and state identifier "s.1" join to "Lamps.1", which
		// becomes "Lamps_1".
		graphName = uniqueIdentifier(getGraphName() + uState.getIdentifier().toString());
		names.put(uState, graphName);
		return graphName;
	}

	String getNodeName(UVertex uVertex) {
		String nodeName = names.get(uVertex);
		if(nodeName != null) {
			return nodeName;
		}
		nodeName = uniqueIdentifier(getGraphName() + uVertex.getIdentifier().toString());
		names.put(uVertex, nodeName);
		return nodeName;
	}

	/**
	 * Uses the same scheme as the model table but with its own set and counter, so numeric
	 * suffixes restart for each machine.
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
