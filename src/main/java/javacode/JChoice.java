/*
 * Renders a labelled while(true) loop holding guarded branches, with the else branch always placed
 * last. Any branch that does not already end in an unconditional jump gets a break to the label
 * appended, so the loop leaves after that branch runs.
 */
package javacode;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Java statement and code representation of non-deterministic choices within cycles.
 */
@NonNullByDefault
public class JChoice extends JBlockStatement {

	private JLabel label;
	private List<JBranch> branches = new ArrayList<>();
	private JBranch elseBranch;
	/**
	 * Starts true and is cleared whenever a break is appended to any branch, including the else
	 * branch.
	 */
	private boolean isUnconditionalJump = true;

	public JChoice(JLabel label, List<JBranch> branches, @Nullable JBranch elseBranch) {
		this.label = label;

		for (JBranch branch : branches) {
			addBranch(branch);
		}

		// A missing else becomes an unguarded branch holding only a break to the label, so falling
		// through every guard exits the loop.
		if (elseBranch == null) {
			elseBranch = JBranch.unguarded(JCycle.blockStatement(new JBreak(this.label)));
			this.isUnconditionalJump = false;
		} else if (!elseBranch.hasUnconditionalJump()) {
			elseBranch = elseBranch.getExtended(new JBreak(this.label));
			this.isUnconditionalJump = false;
		}
		this.elseBranch = elseBranch;
	}

	/**
	 * Adds a branch to the internal list.
	 */
	private void addBranch(JBranch branch) {
		if (!branch.hasUnconditionalJump()) {
			branch = branch.getExtended(new JBreak(this.label));
			this.isUnconditionalJump = false;
		}
		branches.add(branch);
	}

	/**
	 * Returns whether this choice is empty.
	 *
	 * @return whether this choice is empty.
	 */
	@Override
	boolean isEmpty() {
		return false;
	}

	@Override
	boolean isUnconditionalJump() {
		return isUnconditionalJump;
	}

	@Override
	public String statement(String indent, boolean inBlock, boolean lastInBlock) {
		StringBuilder b = new StringBuilder();

		// inBlock means the caller is mid-line, so the label has to start on a new line.
		if (inBlock) {
			b.append("\n");
		}
		b.append(indent);
		b.append(label + ":\n");
		b.append(indent);
		b.append("while (true) {\n");

		indent = indent + "  ";

		// Newlines separate consecutive branches; none is written before the first one.
		String delimiter = "";
		for (JBranch branch : branches) {
			b.append(delimiter);
			b.append(branch.statement(indent, false, false));
			delimiter = "\n";
		}
		b.append(delimiter);
		b.append(elseBranch.statement(indent, false, false));

		indent = indent.substring(0, indent.length() - 2);

		b.append("\n");
		b.append(indent);
		b.append("}");
		return b.toString();
	}
}
