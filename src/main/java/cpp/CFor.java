package cpp;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * A "for" loop statement
 */
@NonNullByDefault
public class CFor extends CStatement {

	/**
	 * Initialise
	 */
	private String initialisation;

	/**
	 * guard
	 */
	private String guard;

	/**
	 * Increment
	 */
	private String increment;

	/**
	 * Loop body
	 */
	private CStatement statement = new CBlock();

	/**
	 * Create a loop with initialisation, guard and increment but no statements
	 * 
	 * @param initialisation Initialization
	 * @param guard guard
	 * @param increment Increment
	 */
	public CFor(String initialisation, String guard, String increment) {
		// The three header parts are printed verbatim. Any of them may be empty, e.g. three empty
		// strings give "for (; ; )".
		this.initialisation = initialisation;
		this.guard = guard;
		this.increment = increment;
	}

	/**
	 * Add a statement to the loop body
	 * 
	 * @param statement Statement to add
	 * @return this
	 */
	public CFor addBlockStatement(CBlockStatement statement) {
		// The asBlock result is stored back, so the body always stays the block that received the
		// statement.
		this.statement = this.statement.asBlock().addBlockStatement(statement);
		return this;
	}

	@Override
	public boolean isEmpty() {
		// A loop is never empty, even without a body, so containers never drop it.
		return false;
	}

	/**
	 * Generate output statement.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public String statement(String indent, boolean atLineStart) {

		// Loop header followed by body
		StringBuilder completeBodyBuilder = new StringBuilder();
		String newIndent = indent + "  ";
		if (!atLineStart) {
			completeBodyBuilder.append("\n");
		}
		completeBodyBuilder.append(indent);
		completeBodyBuilder.append("for");
		completeBodyBuilder.append(" (");
		completeBodyBuilder.append(initialisation);
		completeBodyBuilder.append("; ");
		completeBodyBuilder.append(guard);
		completeBodyBuilder.append("; ");
		completeBodyBuilder.append(increment);
		completeBodyBuilder.append(") ");
		// The body starts on the header line, so it is printed mid-line, and a block body closes
		// at the loop's indent.
		completeBodyBuilder.append(statement.statement(newIndent, false));

		return completeBodyBuilder.toString();
	}

}
