/*
 * Holds a named Promela inline definition with parameters and a body statement, and renders its
 * declaration text at a given indent.
 */
package promela;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNullByDefault;

import util.Formatter;

@NonNullByDefault
public class PInline {

	private String name;
	private List<PVariable> arguments = new ArrayList<PVariable>();
	private PStatement statement;

	public PInline(String name, List<PVariable> arguments, PStatement statement) {
		this.name = name;
		// Copies the given parameters into the instance's own list, so later changes to the
		// caller's list do not affect this inline.
		this.arguments.addAll(arguments);
		this.statement = statement;
	}

	public String getName() {
		return name;
	}

	/**
	 * With indent "" and arguments a and b, this yields inline name(a, b) { on the first line, the
	 * body on the next line indented two spaces deeper than indent, and the closing brace at
	 * indent. The body statement receives the deeper indent for its own nested lines.
	 */
	public String declaration(String indent) {
		StringBuilder sb = new StringBuilder();
		sb.append("inline");
		sb.append(" ");
		sb.append(name);
		sb.append("(");
		sb.append(Formatter.separated(arguments, a -> a.getName(), ", "));
		sb.append(") {");
		sb.append("\n");
		String nextindent = indent + "  ";
		sb.append(nextindent);
		sb.append(statement.code(nextindent));
		sb.append("\n");
		sb.append(indent);
		sb.append("}");
		return sb.toString();
	}
}
