package cpp;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * A case within a C++ "switch" statement
 */
@NonNullByDefault
public class CCase {
	/**
	 * Case label (condition)
	 */
	private String label;

	/**
	 * Statement that is defined for the case
	 */
	private CBlockStatement blockStatement;

	/**
	 * Create a new case
	 * 
	 * @param label
	 *            Condition that starts the case
	 * @param blockStatement
	 *            Statement
	 */
	public CCase(String label, CBlockStatement blockStatement) {
		this.label = label;
		this.blockStatement = blockStatement;
	}

	/**
	 * Emptiness depends only on the statement; the label is not considered.
	 */
	boolean isEmpty() {
		return this.blockStatement.isEmpty();
	}

	/**
	 * Generate output statement.
	 * 
	 * @param indent     Indentation at the start of the line
	 * @param atLineStart     Is this call made at the start of the line?
	 * @param functional Flag that does not affect the output
	 * @return Statement string
	 */
	public String statement(String indent, boolean atLineStart, boolean functional) {
		StringBuilder completeBodyBuilder = new StringBuilder();
		if (!atLineStart) {
			completeBodyBuilder.append("\n");
		}
		completeBodyBuilder.append(indent);
		completeBodyBuilder.append("case ");
		completeBodyBuilder.append(label);
		completeBodyBuilder.append(": ");
		// The statement starts on the label's line at two spaces deeper, e.g. "case 1: {" with the
		// closing brace back at the case indent. Because statement() is called rather than
		// blockStatement(), comments and labels attached to that statement are not printed.
		completeBodyBuilder.append(blockStatement.statement(indent + "  ", false));
		return completeBodyBuilder.toString();
	}

	/**
	 * Generate output statement.
	 * 
	 * @param indent     Indentation at the start of the line
	 * @param atLineStart     Is this call made at the start of the line?
	 * @return Statement string
	 */
	public String statement(String indent, boolean atLineStart) {
		return statement(indent, atLineStart, false);
	}

	/**
	 * Generate output statement with no explicit indentation.
	 * 
	 * @return Statement string
	 */
	public String statement() {
		return statement("", true);
	}
}
