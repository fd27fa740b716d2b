/*
 * Produces Graphviz dot text for a UML model: one digraph named by the model symbol table, with
 * shared font and node defaults, and one cluster subgraph per distinct state machine, drawn by
 * StateMachine using the same symbol table.
 */
package translation.uml2dot;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNullByDefault;

import uml.UModel;
import uml.statemachine.UStateMachine;

//translate model
@NonNullByDefault
public class Model {
	
	public static String translate(UModel model) {
		ModelSymbolTable symbolTable = new ModelSymbolTable(model);
		StringBuilder stringBuilder = new StringBuilder("");
		stringBuilder.append("digraph");
		stringBuilder.append(" ");
		stringBuilder.append(symbolTable.getGraphName());
		stringBuilder.append(" {\n");
		stringBuilder.append("  graph [fontname=Helvetica];\n");
		stringBuilder.append("  node [fontname=Helvetica, shape=box];\n");
		stringBuilder.append("  edge [fontname=Helvetica];\n");
		// compound=true is what lets the ltail and lhead attributes written by StateMachine clip
		// edges at cluster borders.
		stringBuilder.append("  compound=true;\n");
		stringBuilder.append("\n");
		// The set keeps each machine once even if several classes return it; HashSet order is
		// unspecified, so the subgraph order may differ between runs.
		Set<UStateMachine> uStateMachines = new HashSet<>();
		for (var uClass : model.getClasses()) {
			UStateMachine uStateMachine = uClass.getStateMachine();
			if (uStateMachine != null) {
				uStateMachines.add(uStateMachine);
			}
		}
		for (var iterator = uStateMachines.iterator(); iterator.hasNext();) {
			stringBuilder.append(StateMachine.translate(iterator.next(), symbolTable));
			if(iterator.hasNext()) {
				stringBuilder.append("\n");	
			}
		}
		stringBuilder.append("}\n");
		return stringBuilder.toString();
	}

}
