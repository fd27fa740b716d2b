package javacode;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

import util.Objects;

/**
 * A cycle is an optional head plus cases. With no cases it renders as the head alone. Otherwise it
 * renders as a loop over a switch on gotoVar, with the head as case 0 and each target as a further
 * case.
 */
@NonNullByDefault
public class JCycle extends JBlockStatement {
	protected String label;

	private @Nullable JBlockStatement head = null;
	private List<@NonNull JTarget> cases = new ArrayList<>();

	/**
	 * Creates a new cycle with the given label.
	 *
	 * @param label of the cycle
	 */
	protected JCycle(String label) {
		this.label = label;
	}

	/**
	 * Creates a cycle with the given block statement as its head.
	 *
	 * @param blockStatement head of the cycle
	 * @return cycle with blockStatement as its head
	 */
	public static JCycle blockStatement(JBlockStatement blockStatement) {
		JCycle cycle = new JCycle("");
		cycle.head = blockStatement;
		return cycle;
	}

	/**
	 * Creates a cycle with the given target as its only case.
	 *
	 * @param target of the non-deterministic case
	 * @return cycle with the given target
	 */
	public static JCycle target(JTarget target) {
		JCycle cycle = new JCycle("");
		// No head, so there is no case 0; the target is the only case.
		cycle.head = null;
		cycle.cases.add(target);
		return cycle;
	}

	/**
	 * Sequentially appends two cycles.
	 *
	 * @param a first cycle
	 * @param b second cycle
	 * @return result of appending a and b
	 */
	public static JCycle sequential(JCycle a, JCycle b) {
		/*
		 * Sequential composition of cycles a and b.
		 * (Head_a, Cases_a) -> (Head_a + Head_b, Cases_a with last case extended by Head_b + Cases_b)
		 *
		 */
		final JCycle c = new JCycle(a.label.isEmpty() ? b.label : a.label);
		// When a has no cases, the heads run in order as one sequence, and b's cases follow
		// unchanged.
		if (a.cases.isEmpty()) {
			if (a.head != null) {
				if (b.head != null) {
					JSequence sequence = new JSequence();
					sequence.addBlockStatement(Objects.requireNonNull(a.head));
					sequence.addBlockStatement(Objects.requireNonNull(b.head));
					c.head = sequence;
					c.cases.addAll(b.cases);
				} else {
					c.head = a.head;
					c.cases.addAll(b.cases);
				}
			} else {
				c.head = b.head;
				c.cases.addAll(b.cases);
			}
		} else {
			// When a has cases, b's head must run after a's last case, so it is appended to that
			// case. For example a = (H1, [T1, T2]) and b = (H2, [T3]) give (H1, [T1, T2+H2, T3]).
			c.head = a.head;
			if (b.head != null) {
				// All cases but the last are copied; the last is replaced by its extended form.
				c.cases.addAll(a.cases.subList(0, a.cases.size() - 1));
				c.cases.add(a.cases.get(a.cases.size() - 1).getExtended(Objects.requireNonNull(b.head)));
			} else {
				c.cases.addAll(a.cases);
			}
			c.cases.addAll(b.cases);
		}
		return c;
	}

	/**
	 * Casts this cycle to a branch with trivial guard
	 */
	public JBranch asBranch() {
		return JBranch.unguarded(this);
	}

	@Override
	public JCycle asJCycle() {
		return this;
	}

	/**
	 * Backpatches gotos in this cycle with the given label if the goto label
	 * matches one of the cycle labels of any cycle were this cycle is concatenated;
	 * if the cycle label of this cycle is empty,
	 * then also this cycle label is set to the given label.
	 *
	 * @param cycleLabel label for this cycle, if its label is empty
	 * @param gotos all the goto statements that are to be backpatched within this cycle
	 * @return whether this cycle received the given label
	 */
	public boolean backpatch(String cycleLabel, Set<JGoto> gotos) {
		boolean hasNewLabel = false;
		// Each goto matching a case label is pointed at this cycle's label.
		for (JCycle c : cases) {
			for (JGoto goto_ : gotos) {
				if (goto_.matches(c.label)) {
					// The given label is taken only if this cycle has none. Later matches reuse
					// it, and true is returned only when the label was assigned here.
					if (this.label.isEmpty()) {
						this.label = cycleLabel;
						hasNewLabel = true;
					}
					goto_.setCycleLabel(this.label);
				}
			}
		}
		return hasNewLabel;
	}

	/**
	 * Returns whether this cycle is empty.
	 *
	 * @return whether this cycle is empty
	 */
	@Override
	boolean isEmpty() {
		JBlockStatement head = this.head;
		// Empty only with no cases and a missing or empty head.
		return (cases.isEmpty() && (head == null || head.isEmpty()));
	}

	@Override
	boolean isUnconditionalJump() {
		if (cases.isEmpty()) {
			// With no cases, head is required to be set.
			return Objects.requireNonNull(head).isUnconditionalJump();
		} else {
			return true; /* We have a case distinction for sure in switch statement. */
		}
	}

	/**
	 * Returns the statement and code view of this cycle.
	 *
	 * @param indent
	 * @param inBlock
	 * @return
	 */
	@Override
	public String statement(String indent, boolean inBlock, boolean lastInBlock) {
		StringBuilder b = new StringBuilder();
		if (cases.isEmpty()) {
			b.append(Objects.requireNonNull(head).statement(indent, inBlock, lastInBlock));
			return b.toString();
		}
		String nextIndent = indent + "  ";
		String caseIndent = nextIndent + "  ";
		String caseStatementIndent = caseIndent + "  ";
		// Inside a block the cycle starts on a fresh line.
		if (inBlock) {
			b.append("\n");
		}
		b.append(indent);
		// gotoVar is reset before the loop, so the first pass enters case 0, the head.
		b.append("gotoVar = 0;\n");
		if (!label.equals("")) {
			b.append(indent);
			b.append(label + ":\n");
		}
		b.append(indent);
		b.append("while (true) {\n");
		b.append(nextIndent);
		b.append("switch (gotoVar) {\n");
		if (head != null) {
			b.append(caseIndent);
			b.append("case 0:");
			b.append(Objects.requireNonNull(head).statement(caseStatementIndent, true, false));
			b.append("\n");
		}
		for (JTarget target : cases) {
			b.append(target.statement(caseIndent, false, false)); // cases never in block statement
			b.append("\n");
		}
		b.append(nextIndent);
		b.append("}\n");
		b.append(nextIndent);
		if (!label.equals("")) {
			// Reaching the end of the switch leaves the loop. With a label present, the labelled
			// form names this loop.
			b.append( "break " + label + ";\n");
		} else {
			b.append( "break;\n");
		}
		b.append(indent);
		b.append("}");
		return b.toString();
	}
}
