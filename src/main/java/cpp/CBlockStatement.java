package cpp;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;

import util.Formatter;

/**
 * A code construct within a block, optionally preceded by comments and labels.
 */
@NonNullByDefault
public abstract class CBlockStatement {

	/**
	 * Comments to start the statement
	 */
	private List<@NonNull String> comments = new ArrayList<>();

	/**
	 * Labels to start the statement
	 */
	private List<@NonNull String> labels = new ArrayList<>();

	/**
	 * Add a comment to the statement
	 * 
	 * @param comment
	 *            Comment to apply (without //)
	 * @return This
	 */
	public CBlockStatement addComment(String comment) {
		comments.add(comment);
		return this;
	}

	/**
	 * Add a label to the statement
	 * 
	 * @param label
	 *            Label to apply (without :)
	 * @return This
	 */
	public CBlockStatement addLabel(String label) {
		labels.add(label);
		return this;
	}

	/**
	 * Convert to statement (i.e., with potential to add block delimiters)
	 * 
	 * @return This as a statement
	 */
	public CStatement asStatement() {
		// The result is a new block, so it always prints with braces, even around a single
		// statement.
		return new CBlock(this);
	}

	/**
	 * Convert to branch (i.e., with potential to add guard)
	 * 
	 * @return This as a branch
	 */
	public CBranch asBranch() {
		// This produces a guard-less branch, which prints only as its block.
		return new CBranch().addBlockStatement(this);
	}

	/**
	 * Decide whether current statement is empty
	 */
	public boolean isEmpty() {
		// Base emptiness covers only comments and labels. Subclasses add checks on their own
		// content.
		return this.comments.isEmpty() && this.labels.isEmpty();
	}

	/**
	 * Generate representation of this block statement without comments or
	 * labels
	 * 
	 * @param indent
	 *            Indentation at the line start
	 * @param atLineStart
	 *            Is the call at line start
	 * @return Statement as text, with desired indentation
	 */
	public abstract String statement(String indent, boolean atLineStart);

	/**
	 * Generate representation of this block statement
	 * 
	 * @param indent
	 *            Indentation, if the method call is considered to be at line start
	 * @param atLineStart
	 *            Is the call at the start of the line?
	 * @param afterBlock
	 *            Should we immediately try to break the line (this call was
	 *            preceded by a block that already includes a newline)?
	 * 
	 * @return The statement text, preceded by its comments and labels.
	 */
	public String blockStatement(String indent, boolean atLineStart, boolean afterBlock) {

		// Without comments or labels, the text is printed directly and afterBlock has no effect.
		if (comments.isEmpty() && labels.isEmpty()) {
			// No comments or labels
			return statement(indent, atLineStart);
		}

		// Using comments or labels
		StringBuilder completeBodyBuilder = new StringBuilder();
		// Comments must start on their own line, so a call made mid-line first ends the current
		// line.
		if (!atLineStart) {
			completeBodyBuilder.append("\n");
		}

		// If not after a block, then we have previous statement in same scope
		// and so gap
		if (!afterBlock) {
			// The blank line keeps commented or labelled statements visually apart from a
			// preceding statement in the same scope.
			completeBodyBuilder.append("\n");
		}

		// Add comments
		if (!comments.isEmpty()) {
			completeBodyBuilder.append(Formatter.separated(comments, v -> indent + "// " + v, "\n"));
			completeBodyBuilder.append("\n");
		}

		// Add labels
		if (!labels.isEmpty()) {
			// Labels sit at the statement indent, e.g. "  loop:". The statement itself then always
			// starts on a fresh line.
			completeBodyBuilder.append(Formatter.separated(labels, v -> indent + v + ":", "\n"));
			completeBodyBuilder.append("\n");
		}

		// Add the statement
		completeBodyBuilder.append(statement(indent, true));

		return completeBodyBuilder.toString();
	}

	/**
	 * Generate representation of the statement without any comments and
	 * labels (default indentation) as string
	 * 
	 * @return Statement string
	 */
	public String statement() {
		// The default form uses no indent and assumes line start.
		return statement("", true);
	}
}
