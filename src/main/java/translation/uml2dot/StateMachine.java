/*
 * Renders one state machine as a dot cluster labelled with its class name. Each region becomes a
 * nested cluster holding its vertices, and composite states become further clusters rather than
 * nodes. All transitions are written afterwards as edges at the machine level. Names come from a
 * StateMachineSymbolTable created for each machine over the shared model table, so the cluster
 * name written for a state is the same one later used in ltail or lhead.
 */
package translation.uml2dot;

import org.eclipse.jdt.annotation.NonNullByDefault;

import uml.UExpression;
import uml.statemachine.UEvent;
import uml.statemachine.UFinalState;
import uml.statemachine.UPseudoState;
import uml.statemachine.URegion;
import uml.statemachine.UState;
import uml.statemachine.UStateMachine;
import uml.statemachine.UTransition;
import uml.statemachine.UVertex;

//translate statemachine to graph
@NonNullByDefault
public class StateMachine {
	
	/**
	 * When false, state labels show only the name and transition labels are empty.
	 */
	private static boolean FULLLABELS = true;
	
	private UStateMachine uStateMachine;
	private StateMachineSymbolTable symbolTable;

	private StateMachine(UStateMachine uStateMachine, ModelSymbolTable modelSymbolTable) {
		this.uStateMachine = uStateMachine;
		this.symbolTable =  new StateMachineSymbolTable(uStateMachine, modelSymbolTable);
	}

	public static String translate(UStateMachine uStateMachine, ModelSymbolTable modelSymbolTable) {
		StateMachine stateMachine = new StateMachine(uStateMachine, modelSymbolTable);
		return stateMachine.translate();
	}
	
	/**
	 * Dot draws a subgraph as a box only when its name starts with "cluster", hence the prefix on
	 * every subgraph written here.
	 */
	private String translate() {
		String indent = "  ";
		StringBuilder stringBuilder = new StringBuilder("");
		stringBuilder.append(indent);
		stringBuilder.append("subgraph");
		stringBuilder.append(" ");
		stringBuilder.append("cluster");
		stringBuilder.append(symbolTable.getGraphName());
		stringBuilder.append(" {\n");
		
		// property class name
		stringBuilder.append(indent);
		stringBuilder.append("  label=\"");
		stringBuilder.append(uStateMachine.getC1ass().getName());
		stringBuilder.append("\";\n");

		for (var uRegion : uStateMachine.getRegions()) {
			stringBuilder.append(region(uRegion, indent+"  "));
		}
		// Transitions are emitted after all regions, inside the machine cluster but outside any
		// region cluster, so one edge can join nodes from different regions or nesting levels.
		for (var transition : uStateMachine.getTransitions()) {
			stringBuilder.append(transition(transition, indent+"  "));
		}
		stringBuilder.append(indent);
		stringBuilder.append("}\n");
		return stringBuilder.toString();
	}
	
	/**
	 * Regions nest: a composite state's regions come back through here with deeper indentation, so
	 * the dot nesting follows the state hierarchy.
	 */
	private String region(URegion uRegion, String indent) {
		StringBuilder stringBuilder = new StringBuilder("");
		stringBuilder.append(indent);
		stringBuilder.append("subgraph");
		stringBuilder.append(" ");
		stringBuilder.append("cluster");
		stringBuilder.append(symbolTable.getGraphName(uRegion));
		stringBuilder.append(" {\n");
		
		// property region name
		stringBuilder.append(indent);
		stringBuilder.append("  label=\"");
		stringBuilder.append(regionLabel(uRegion));
		stringBuilder.append("\";\n");
		

		for (var vertex : uRegion.getVertices()) {
			stringBuilder.append(vertex(vertex, indent+"  "));
		}
		stringBuilder.append(indent);
		stringBuilder.append("}\n");
		return stringBuilder.toString();
	}
	
	private String vertex(UVertex vertex, String indent) {
		// Dispatches on the vertex kind; each case writes one node line, or a whole cluster for a
		// composite state.
		return vertex.new Cases<String>().pseudoState(n -> pseudoState(n, indent)).finalState(n -> finalState(n, indent)).state(n -> state(n, indent)).apply();
	}

	/**
	 * In Java "\\l" yields dot's \l, which ends the label line and left-justifies it.
	 */
	private String regionLabel(URegion uRegion) {
		StringBuilder stringBuilder = new StringBuilder("");
		stringBuilder.append(uRegion.getName());

		//label alignment
		stringBuilder.append("\\l");
		
		return stringBuilder.toString();
	}

	private String pseudoState(UPseudoState vertex, String indent) {
		StringBuilder stringBuilder = new StringBuilder("");
		stringBuilder.append(indent);

		UPseudoState.Kind kind = vertex.getKind();

		stringBuilder.append(symbolTable.getNodeName(vertex));
		stringBuilder.append(" ");
		// Initial is a small filled dot, fork and join are the same filled bar, junction is a
		// larger filled dot and choice is a hollow circle; any other kind gets only an empty
		// label. Every pseudostate has an empty label, so no text is drawn.
		switch (kind) {
		case INITIAL:
			stringBuilder.append("[shape=circle, fillcolor=black, style=filled, height=.1, label=\"\"]");
			stringBuilder.append(";\n");

			break;
		case FORK:
			stringBuilder.append("[shape=box, fillcolor=black, style=filled, height=.1, label=\"\"]");
			stringBuilder.append(";\n");
			break;
		case JOIN:
			stringBuilder.append("[shape=box, fillcolor=black, style=filled, height=.1, label=\"\"]");
			stringBuilder.append(";\n");
			break;
		case JUNCTION:
			stringBuilder.append("[shape=circle, fillcolor=black, style=filled, height=.2, label=\"\"]");
			stringBuilder.append(";\n");
			break;
		case CHOICE:
			stringBuilder.append("[shape=circle, height=.2, label=\"\"]");
			stringBuilder.append(";\n");
			break;
		default:
			stringBuilder.append("[label=\"\"]");
			stringBuilder.append(";\n");
			break;
		}

		return stringBuilder.toString();
	}

	private String finalState(UFinalState uNode, String indent) {
		StringBuilder stringBuilder = new StringBuilder("");
		stringBuilder.append(indent);
		stringBuilder.append(symbolTable.getNodeName(uNode));
		stringBuilder.append(" ");
		stringBuilder.append("[shape=doublecircle, fillcolor=black, style=filled, height=.2, label=\"\"]");
		stringBuilder.append(";\n");

		return stringBuilder.toString();
	}

	
	private String state(UState uState, String indent) {
		StringBuilder stringBuilder = new StringBuilder("");

		stringBuilder.append(indent);
		// A state without regions becomes a plain node labelled by stateLabel; a composite state
		// gets no node at all, only a cluster, which is why transitions go through endpoint.
		if(uState.getRegions().size() == 0) {
			stringBuilder.append(symbolTable.getNodeName(uState));
			stringBuilder.append(" [label=\"");
			stringBuilder.append(stateLabel(uState));
			stringBuilder.append("\"]");
			stringBuilder.append(";\n");
		}
		else {
			stringBuilder.append("subgraph");
			stringBuilder.append(" ");
			stringBuilder.append("cluster");
			stringBuilder.append(symbolTable.getGraphName(uState));
			stringBuilder.append(" {\n");
			
			// property state name
			stringBuilder.append(indent);
			stringBuilder.append("  label=\"");
			stringBuilder.append(stateLabel(uState));
			stringBuilder.append("\";\n");
			
			for (var uRegion : uState.getRegions()) {
				stringBuilder.append(region(uRegion, indent+"  "));
			}
			stringBuilder.append(indent);
			stringBuilder.append("}\n");
		}


		return stringBuilder.toString();
	}

	/**
	 * Each label line ends in \l so that it is left-aligned: first the name, then, with
	 * FULLLABELS, the deferred events joined by ", " after "defer / ", then the entry and exit
	 * actions; for example "Idle\ldefer / <e1>, <e2>\l".
	 */
	private String stateLabel(UState uState) {
		StringBuilder stringBuilder = new StringBuilder("");
		stringBuilder.append(uState.getName());
		
		
		//label alignment
		stringBuilder.append("\\l");
		if(FULLLABELS) {
		
			// deferred events
			if (!uState.getDeferrableEvents().isEmpty()) {
				stringBuilder.append("defer / ");
				for (var iterator = uState.getDeferrableEvents().iterator(); iterator.hasNext();) {
					UEvent event = iterator.next();
					stringBuilder.append(event.declaration());
					if(iterator.hasNext()) {
						stringBuilder.append(", ");
					}
					
				}
				stringBuilder.append("\\l");
			}
	
			// entry and exit actions
			if (uState.hasEntryAction()) {
				stringBuilder.append("entry / ");
				stringBuilder.append(uState.getEntryAction());
				stringBuilder.append("\\l");
			}
			if (uState.hasExitAction()) {
				stringBuilder.append("exit ");
				stringBuilder.append(uState.getExitAction());
				stringBuilder.append("\\l");
			}
		}
				
		return stringBuilder.toString();
	}

	private String transition(UTransition uTransition, String indent) {
		StringBuilder stringBuilder = new StringBuilder("");
		stringBuilder.append(indent);
		// Both ends go through endpoint because composite states have no node; the ltail and lhead
		// attributes below then cut the edge at the cluster border.
		stringBuilder.append(endpoint(uTransition.getSource()));
		stringBuilder.append(" -> ");
		stringBuilder.append(endpoint(uTransition.getTarget()));
		stringBuilder.append(" [");
		UVertex source = uTransition.getSource();
		// ltail/lhead must name exactly the cluster written by state(). The symbol table cache
		// guarantees the same string, and the edge, drawn to a node inside, is then clipped at the
		// cluster border.
		if(source instanceof UState && ((UState)source).getRegions().size() > 0) {
			stringBuilder.append("ltail=cluster");
			stringBuilder.append(symbolTable.getGraphName((UState)source));
			stringBuilder.append(", ");
		}
		UVertex target = uTransition.getTarget();
		if(target instanceof UState && ((UState)target).getRegions().size() > 0) {
			stringBuilder.append("lhead=cluster");
			stringBuilder.append(symbolTable.getGraphName((UState)target));
			stringBuilder.append(", ");
		}
		stringBuilder.append("label=\"");
		stringBuilder.append(transitionLabel(uTransition));
		
		stringBuilder.append("\"];\n");
		
		return stringBuilder.toString();
	}

	/**
	 * The node an edge of the vertex is drawn to: a composite state has no node of its own, so
	 * its edges go to the first vertex inside it.
	 */
	private String endpoint(UVertex vertex) {
		if(vertex instanceof UState && !((UState)vertex).getRegions().isEmpty()
				&& !((UState)vertex).getRegions().get(0).getVertices().isEmpty()) {
			return endpoint(((UState)vertex).getRegions().get(0).getVertices().iterator().next());
		}
		return symbolTable.getNodeName(vertex);
	}

	private String transitionLabel(UTransition uTransition) {
		StringBuilder stringBuilder = new StringBuilder("");
		if(FULLLABELS) {
			// The trigger line is left out only for a completion trigger that is not a wait; the
			// guard is left out when it equals the true constant, and the effect when it is skip.
			// Each part ends in \l, for example "ev\l[x > 0]\l/act\l".
			if (!uTransition.getTrigger().isCompletion() || uTransition.getTrigger().isWait()) {
				stringBuilder.append(uTransition.getTrigger().declaration());
				stringBuilder.append("\\l");
			}
			if (!uTransition.getGuard().equals(UExpression.trueConst())) {
				stringBuilder.append("[");
				stringBuilder.append(uTransition.getGuard().toString());
				stringBuilder.append("]\\l");
			}
			if(!uTransition.getEffect().isSkip()) {
				stringBuilder.append("/");
				stringBuilder.append(uTransition.getEffect().toString());
				stringBuilder.append("\\l");
			}
		}
		return stringBuilder.toString();
	}

}
