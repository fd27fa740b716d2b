package cpp;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * A branching decision "if" statement (separate from "if ... else if")
 */
@NonNullByDefault
public class CBranch extends CStatement {

	/**
	 * Boolean guard expression
	 */
	private String guard = "";

	/**
	 * Branch statement
	 */
	private CStatement statement = new CBlock();

	/**
	 * Create a new guard-less branch statement
	 */
	public CBranch() {

	}

	/**
	 * Create a branch statement with a guard but no statements
	 * 
	 * @param guard
	 *            Boolean guard
	 */
	public CBranch(String guard) {
		// The guard is trimmed, so a whitespace-only guard counts as none and the branch prints as
		// a plain block.
		this.guard = guard.trim();
	}

	/**
	 * Create a new branch statement
	 * 
	 * @param guard
	 *            Boolean guard
	 * @param statement
	 *            First statement
	 */
	public CBranch(String guard, CBlockStatement statement) {
		this.guard = guard.trim();
		// The field starts as a fresh CBlock, so asBlock yields it and the first statement goes
		// inside that block.
		this.statement.asBlock().addBlockStatement(statement);
	}

	@Override
	public CBranch asBranch() {
		return this;
	}

	@Override
	public boolean isEmpty() {
		// A branch with a guard is never empty, even when it has no statements.
		return super.isEmpty() && "".equals(guard) && statement.isEmpty();
	}

	/**
	 * Does the branch statement have no sub-statement?
	 * 
	 * @return No statement
	 */
	public boolean hasEmptyStatement() {
		return statement.isEmpty();
	}

	/**
	 * Add a statement to the block statement that follows the branch
	 * 
	 * @param statement
	 *            Statement to add
	 * @return This
	 */
	public CBranch addBlockStatement(CBlockStatement statement) {
		// The asBlock result is stored back, so the field always holds the block that received the
		// statement.
		this.statement = this.statement.asBlock().addBlockStatement(statement);
		return this;
	}

	/**
	 * Generate output statement.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public String statement(String indent, boolean atLineStart) {

		// As pure statement (plain block)
		if ("".equals(guard)) {
			// Without a guard, only the body is printed, braces included.
			return statement.statement(indent, atLineStart);
		}

		// Actual "if" statements
		StringBuilder completeBodyBuilder = new StringBuilder();
		String newIndent = indent + "  ";
		if (!atLineStart) {
			completeBodyBuilder.append("\n");
		}
		completeBodyBuilder.append(indent);
		completeBodyBuilder.append("if (");
		completeBodyBuilder.append(guard);
		completeBodyBuilder.append(") ");
		// The body starts on the "if" line, so it is printed mid-line. With indent "" this gives
		// "if (x) {", contents at two spaces, and "}" at column 0.
		completeBodyBuilder.append(statement.statement(newIndent, false));

		return completeBodyBuilder.toString();
	}

}
