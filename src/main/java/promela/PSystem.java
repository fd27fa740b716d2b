/*
 * Collects the top-level parts of a Promela model (macros, inline definitions, data types,
 * channels, global variables, processes and an optional specification) and prints them as one
 * text. The add methods append to insertion-ordered lists and return this, so calls can be
 * chained. code(pad) prints the groups in a fixed order no matter the order in which they were
 * added, and puts a blank line between non-empty groups. The getters return the internal lists
 * themselves, so changes made through them alter the output. The specification is stored and can
 * be queried, but neither code nor toString prints it.
 */
package promela;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;

public final class PSystem {

	/**
	 * Each list keeps insertion order, which is also the output order within that group.
	 */
	private List<PMacro> macros;
	private List<PInline> inlines;
	private List<PDataType> datatypes;
	private List<PVariable> variables;
	private List<PChannel> channels;
	private List<PProcess> processes;
	/**
	 * Stays null until setSpecification is called; hasSpecification reports whether it has been
	 * set.
	 */
	private PSpecification specification;

	/**
	 * Creates an empty system of processes.
	 */
	private PSystem() {
		this.macros = new ArrayList<>();
		this.inlines = new ArrayList<>();
		this.datatypes = new ArrayList<>();
		this.variables = new ArrayList<>();
		this.channels = new ArrayList<>();
		this.processes = new ArrayList<>();
		this.specification = null;
	}

    /**
     * Static factory method.
     *
     * @return the PSystem.
     */
	public static PSystem create() {
		return new PSystem();
	}

	/*
	 * Add to internal collections
	 */

	public PSystem addInlineDef(PInline inlined) {
		this.inlines.add(inlined);
		return this;
	}

	public PSystem addMacroDef(PMacro macro) {
		this.macros.add(macro);
		return this;
	}

	public PSystem addDataType(PDataType dataType) {
		this.datatypes.add(dataType);
		return this;
	}

	public PSystem addVarDecl(PVariable var) {
		this.variables.add(var);
		return this;
	}

	/**
	 * Returns the internal list rather than a copy.
	 */
	public List<PVariable> getVarDecls() {
		return this.variables;
	}

	public PSystem addChanDecl(PChannel channel) {
		this.channels.add(channel);
		return this;
	}

	public List<PChannel> getChanDecls() {
		return this.channels;
	}

	public PSystem addProcess(PProcess process) {
		this.processes.add(process);
		return this;
	}

	public List<PProcess> getProcesses() {
		return this.processes;
	}

	public PSystem setSpecification(PSpecification specification) {
		this.specification = specification;
		return this;
	}

	public boolean hasSpecification() {
		return this.specification != null;
	}

	public PSpecification getSpecification() {
		return this.specification;
	}

	/*
	 * Code generation methods
	 */

	public String code(@NonNull String pad) {
		StringBuffer buffer = new StringBuffer();
		// Becomes true once any group is written, so a blank line separates groups but never
		// appears at the start.
		boolean newline = false;
		if (!this.macros.isEmpty()) {
			newline = true;
			for (PMacro macro : this.macros) {
				buffer.append(pad);
				buffer.append(macro.code(pad));
				buffer.append("\n");
			}
		}
		if (!this.datatypes.isEmpty()) {
			if (newline) buffer.append("\n");
			newline = true;
			for (PDataType type : this.datatypes) {
				buffer.append(pad);
				buffer.append(type.declaration(pad));
				buffer.append("\n");
			}
		}
		if (!this.channels.isEmpty()) {
			if (newline) buffer.append("\n");
			newline = true;
			for (PChannel channel : this.channels) {
				buffer.append(pad);
				buffer.append(channel.declaration(pad));
				// Only channel and variable declarations get ";" appended here; the other groups
				// end each line with a bare newline.
				buffer.append(";\n");
			}
		}
		if (!this.variables.isEmpty()) {
			if (newline) buffer.append("\n");
			newline = true;
			for (PVariable var : this.variables) {
				buffer.append(pad);
				buffer.append(var.declaration(pad));
				buffer.append(";\n");
			}
		}
		if (!this.inlines.isEmpty()) {
			if (newline) buffer.append("\n");
			newline = true;
			Iterator<PInline> iterator = this.inlines.iterator();
			while (iterator.hasNext()) {
				buffer.append(pad);
				buffer.append(iterator.next().declaration(pad));
				buffer.append("\n");
				// A blank line goes between consecutive inlines but not after the last one; for
				// example, two inlines print as declaration, blank line, declaration.
				if (iterator.hasNext()) {
					buffer.append("\n");
				}
			}
		}
		if (!this.processes.isEmpty()) {
			if (newline) buffer.append("\n");
			newline = true;
			Iterator<PProcess> iterator = this.processes.iterator();
			while (iterator.hasNext()) {
				buffer.append(pad);
				buffer.append(iterator.next().declaration(pad));
				buffer.append("\n");
				// Processes use the same spacing as inlines: a blank line between entries, none
				// after the last.
				if (iterator.hasNext()) {
					buffer.append("\n");
				}
			}
		}
		return buffer.toString();
	}

	public String code() {
		// Prints at column zero with no indentation.
		return code("");
	}

	/*
	 * Object methods
	 */

	@Override
	public String toString() {
		// The specification is not included in this output.
		StringBuffer buffer = new StringBuffer();
		buffer.append("System");
		buffer.append(" [macros = ");
		buffer.append(macros);
		buffer.append(", inlines = ");
		buffer.append(inlines);
		buffer.append(", datatypes = ");
		buffer.append(datatypes);
		buffer.append(", channels = ");
		buffer.append(channels);
		buffer.append(", variables = ");
		buffer.append(variables);
		buffer.append(", processes = ");
		buffer.append(processes);
		buffer.append("]");
		return buffer.toString();
	}
}
