/*
 * Base for Java statements placed inside blocks and cycles. It keeps attached comment strings and
 * declares rendering through statement(indent, inBlock, lastInBlock); by default it wraps itself
 * in a JBlock or a JCycle when one is needed.
 */
package javacode;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;

@NonNullByDefault
public abstract class JBlockStatement {
	private List<@NonNull String> comments = new ArrayList<>();

	public void addComment(String comment) {
		comments.add(comment);
	}

	public List<String> getComments() {
		return comments;
	}

	/**
	 * Translates this block statement into a block.
	 *
	 * @return block consisting of this block statement
	 */
	public JStatement getStatement() {
		return new JBlock(this);
	}

	abstract boolean isUnconditionalJump();

	abstract boolean isEmpty();

	public JCycle asJCycle() {
		return JCycle.blockStatement(this);
	}

	public abstract String statement(String indent, boolean inBlock, boolean lastInBlock);

	/**
	 * Renders with no indent, at line start, as the last statement in its block.
	 */
	public String statement() {
		return statement("", false, true);
	}
}
