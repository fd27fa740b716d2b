/*
 * Collects the parts of a PRISM model file and prints them in the order model keyword, constants,
 * global variables, modules, labels. A factory method fixes the model kind at creation. Each add
 * method appends to its list, so declaration() prints items in call order.
 */
package prism;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * Represents PRISM systems.
 */
@NonNullByDefault
public class RSystem {
	
	/**
	 * toString gives the lowercase PRISM model keyword that declaration() prints first.
	 */
	enum Kind {
		MDP, CTMC, DTMC, PTA;

		@Override
		public String toString() {
			switch (this) {
				case MDP: return "mdp";
				case CTMC: return "ctmc";
				case DTMC: return "dtmc";
				case PTA: return "pta";
				// All four kinds return above; the throw only gives the switch an exit for any
				// other value.
				default: throw new IllegalStateException("Unknown PRISM system kind.");
			}
		}
		
	}
	
	private Kind kind;
	private List<RConstant> constants = new ArrayList<>();
	private List<RVariable> variables = new ArrayList<>();
	private List<RModule> modules = new ArrayList<>();
	private List<RLabel> labels = new ArrayList<>();
	
	/**
	 * Private, so instances come only from mdp(), ctmc(), dtmc() and pta().
	 */
	private RSystem(Kind kind) {
		this.kind = kind;
	}
	
	public static RSystem mdp() {
		return new RSystem(Kind.MDP);
	}
	

	public static RSystem ctmc() {
		return new RSystem(Kind.CTMC);
	}
	
	public static RSystem dtmc() {
		return new RSystem(Kind.DTMC);
	}
	
	/**
	 * A probabilistic timed automaton, the only kind of PRISM model that may declare clocks.
	 */
	public static RSystem pta() {
		return new RSystem(Kind.PTA);
	}
	
	public void addConstant(RConstant constant) {
		constants.add(constant);
	}
	
	public void addVariable(RVariable variable) {
		variables.add(variable);
	}
	
	public void addModule(RModule module) {
		modules.add(module);
	}
	
	public void addLabel(RLabel label) {
		labels.add(label);
	}
	
	/**
	 * Root parser method.
	 * 
	 * @return	Declaration as a string.
	 */
	public String declaration() {
		StringBuilder builder = new StringBuilder();
		// separator is printed before an item. nextSeparator records whether the current section
		// wrote anything, so a blank line comes before a section's first item only when the
		// section directly before it was non-empty.
		String separator = "";
		/* Separator for the next section; only set when the current section is non-empty */
		String nextSeparator = "";
		
		builder.append(kind);
		builder.append("\n\n");
		
		for (RConstant constant : constants) {
			builder.append(separator);
			builder.append(constant.declaration());
			builder.append("\n");
			separator = "";
			nextSeparator = "\n";
		}
		
		separator = nextSeparator;
		nextSeparator = "";
		
		for (RVariable variable : variables) {
			builder.append(separator);
			// Variables in this list are printed with the global keyword; module-local variables
			// are printed by RModule instead.
			builder.append("global ");
			builder.append(variable.declaration());
			builder.append("\n");
			separator = "";
			nextSeparator = "\n";
		}
		
		separator = nextSeparator;
		nextSeparator = "";
		
		for (RModule module : modules) {
			builder.append(separator);
			builder.append(module.declaration());
			builder.append("\n");
			// Unlike the other sections, consecutive modules are also separated from each other by
			// a blank line.
			separator = "\n";
			nextSeparator = "\n";
		}
		
		// nextSeparator is not reset here because labels are the last section.
		separator = nextSeparator;
		
		for (RLabel label : labels) {
			builder.append(separator);
			builder.append(label.declaration());
			builder.append("\n");
			separator = "";
		}
		
		return builder.toString();
	}
	
}
