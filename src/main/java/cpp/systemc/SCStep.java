package cpp.systemc;

import cpp.CBlockStatement;
import cpp.CStatement;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;

import util.Formatter;

@NonNullByDefault
public class SCStep extends CBlockStatement {
	/**
	 * list of jump labels that trigger execution of this case
	 */
	private List<@NonNull String> jumps = new ArrayList<>();

	/**
	 * label where to jump after this step is executed. If empty, -1 is assigned
	 */
	private String target = "";
	
	/**
	 * guard for designating this step as the next step
	 */
	private String guard = "";

	/**
	 * block of statements to be executed
	 */
	private List<CStatement> statements = new ArrayList<>();

	/**
	 * extends statements of this case
	 * @param statement
	 */
	public void addStatement(CStatement statement) {
		statements.add(statement);
	}

	/**
	 * returns the statements of this case
	 * @return list of statements to be executed in this case
	 */
	public List<CStatement> getStatements() {
		return statements;
	}

	/**
	 * sets the guard expression of this case
	 */
	public void setGuard(String condition) {
		this.guard = condition;
	}

	/**
	 * returns the target of this step
	 */
	public String getTarget() {
		return target;
	}

	/**
	 * sets the target of this step
	 * @param target
	 */
	public void setTarget(String target) {
		this.target = target;
	}

	/**
	 * extends the jumps that are responsible of activating this step
	 */
	public void addJump(String jump) {
		jumps.add(jump);
	}

	/**
	 * returns the jumps that are responsible of activating this step
	 */
	public List<@NonNull String> getJumps() {
		return jumps;
	}

	/**
	 * Always non-empty: even with no statements, a step still assigns jumplabel.
	 */
	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public String statement(String indent, boolean atLineStart) {
		StringBuilder b = new StringBuilder();
		String next = indent + "  ";
		if (!atLineStart) {
			b.append("\n");
		}
		b.append(indent);
		b.append("if ((");
		// Each jump becomes a test on jumplabel, and the tests are joined with ||. The inner
		// parentheses make the guard apply to the whole disjunction, e.g. jumps [1, 2] and guard
		// "x > 0" give "if ((jumplabel == 1 || jumplabel == 2) && x > 0) {".
		b.append(Formatter.separated(jumps, jump -> "jumplabel == " + jump, " || "));
		b.append(")");
		if (!"".equals(guard)) {
			b.append(" && ");
			b.append(guard);
		}
		b.append(") {\n");
		for (CStatement statement : statements) {
			// Statements are rendered as block contents at the deeper indent, one per line.
			b.append(statement.statement(next, true));
			b.append("\n");
		}
		b.append(next);
		b.append("jumplabel");
		b.append(" = ");
		// An empty target writes -1, so on the next check only a step that lists -1 among its
		// jumps can match.
		if ("".equals(target)) {
			b.append("-1");
		} else {
			b.append(target);
		}
		b.append(";\n");
		b.append(indent);
		b.append("}");
		return b.toString();
	}

}
