package javacode;

import org.eclipse.jdt.annotation.NonNullByDefault;

@NonNullByDefault
public class JBranch extends JCycle {
	/**
	 * Guard of this branch. Empty string if no guard.
	 */
	private String guard = "";

	/**
	 * Cycle of this branch.
	 */
	private JCycle cycle;

	/**
	 * Creates a new unguarded branch with the given cycle.
	 */
	private JBranch(JCycle cycle) {
		// A branch never has a cycle label of its own; any label belongs to the wrapped cycle.
		super("");
		this.cycle = cycle;
	}

	/**
	 * Creates an unguarded branch.
	 */
	public static JBranch unguarded(JCycle cycle) {
		return new JBranch(cycle);
	}

	/**
	 * Creates an unguarded branch.
	 */
	public static JBranch unguarded(JBlockStatement blockStatement) {
		return unguarded(blockStatement.asJCycle());
	}

	/**
	 * Creates a guarded branch.
	 */
	public static JBranch guarded(String guard, JCycle cycle) {
		JBranch branch = new JBranch(cycle);
		branch.guard = guard;
		return branch;
	}

	/**
	 * Creates a guarded branch.
	 */
	public static JBranch guarded(String guard, JBlockStatement blockStatement) {
		return guarded(guard, blockStatement.asJCycle());
	}

	/**
	 * Casts this cycle to a branch.
	 */
	@Override
	public JBranch asBranch() {
		return this;
	}

	/**
	 * Returns this branch extended with the given block statement.
	 */
	public JBranch getExtended(JBlockStatement blockStatement) {
		// Returns a new branch with the same guard and the statement appended after the cycle.
		if ("".equals(guard)) {
			return JBranch.unguarded(JCycle.sequential(cycle, JCycle.blockStatement(blockStatement)));
		} else {
			return JBranch.guarded(guard, JCycle.sequential(cycle, JCycle.blockStatement(blockStatement)));
		}
	}

	/**
	 * Returns whether this branch is unguarded and has an empty cycle.
	 *
	 * @return whether this branch is unguarded and has an empty cycle.
	 */
	@Override
	boolean isEmpty() {
		// A guarded branch is never empty, even with an empty cycle, because its if test is still
		// emitted.
		return "".equals(guard) && cycle.isEmpty();
	}

	/**
	 * Returns whether the cycle of this branch is empty.
	 *
	 * @return whether the cycle of this branch is empty.
	 */
	public boolean hasEmptyCycle() {
		return cycle.isEmpty();
	}
	
	/**
	 * Returns whether this branch ends with an unconditional jump.
	 *
	 * @return true if the block statement of this branch ends with an unconditional jump
	 */
	@Override
	boolean isUnconditionalJump() {
		// A "true" guard is treated like no guard. Any other guard may be false, so the branch
		// cannot count as always jumping.
		if ("".equals(guard) || "true".equals(guard)) {
			return cycle.isUnconditionalJump();
		} else {
			return false;
		}
	}
	
	/**
	 * Returns whether the cycle of this branch ends with an unconditional jump.
	 *
	 * @return true if the cycle of this branch ends with an unconditional jump
	 */
	boolean hasUnconditionalJump() {
		// Ignores the guard, unlike isUnconditionalJump. JChoice uses this to decide whether a
		// break must be appended.
		return cycle.isUnconditionalJump();
	}

	/**
	 * Returns the statement and code view of this branch.
	 * 
	 * @return Java statement and code view of this branch
	 */
	@Override
	public String statement(String indent, boolean inBlock, boolean lastInBlock) {
		StringBuilder b = new StringBuilder();
		if ("".equals(guard)) {
			// An unguarded branch is rendered as its cycle alone, with no if around it.
			b.append(cycle.statement(indent, inBlock, lastInBlock));
		} else {
			if (inBlock) {
				b.append("\n");
			}
			b.append(indent);
			b.append("if (");
			b.append(guard);
			b.append(") {\n");
			// The cycle sits inside the if braces, so it indents itself two spaces deeper.
			b.append(cycle.statement(indent + "  ", false, false));
			b.append("\n");
			b.append(indent);
			b.append("}");
		}
		return b.toString();
	}
}
