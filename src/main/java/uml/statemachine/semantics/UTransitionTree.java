/*
 * Represents a transition followed by zero or more continuation trees, and folds them into one
 * guard, one effect and a set of final targets. Guards of all nodes are conjoined, the root effect
 * runs before the parallel composition of the branch effects, and trigger and contexts come from
 * the root transition only. Equality is structural over the transition and the branch list.
 */
package uml.statemachine.semantics;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

import uml.UAction;
import uml.UContext;
import uml.UExpression;
import uml.statemachine.UEvent;
import uml.statemachine.UPseudoState;
import uml.statemachine.UTransition;
import uml.statemachine.UVertex;

import util.Formatter;

@NonNullByDefault
public class UTransitionTree {
	private UTransition transition;
	private List<@NonNull UTransitionTree> branches = new ArrayList<>();
	
	public UTransitionTree(UTransition initialTransition) {
		this.transition = initialTransition;
	}

	public UTransitionTree(UTransition initialTransition, UTransitionTree childTree) {
		this.transition = initialTransition;
		this.branches.add(childTree);
	}
	
	public UTransitionTree(UTransition initialTransition, List<@NonNull UTransitionTree> branches) {
		this.transition = initialTransition;
		// Keeps the given list itself, so later changes by the caller show up in this tree.
		this.branches = branches;
	}
	
	public boolean hasJoinTarget() {
		// True only for a leaf whose target is a join pseudo state.
		return branches.size() == 0 && transition.getTarget().getKind() == UPseudoState.Kind.JOIN;
	}
	
	public UVertex getSource() {
		return transition.getSource();
	}
	
	public Set<@NonNull UVertex> getTargets() {
		Set<@NonNull UVertex> targets = new HashSet<>();
		// A leaf contributes its own target; inner nodes contribute only their leaves' targets.
		if (branches.isEmpty()) {
			targets.add(transition.getTarget());
			return targets;
		}
		for (UTransitionTree tree : branches)
			targets.addAll(tree.getTargets());
		return targets;
	}
	
	UEvent getTrigger() {
		return transition.getTrigger();
	}

	UContext getTriggerContext() {
		return transition.getTriggerContext();
	}
	
	UExpression getGuard() {
		UExpression guard = transition.getGuard();
		for (UTransitionTree branch : this.branches)
			guard = UExpression.and(guard, branch.getGuard());
		return guard;
	}

	UContext getGuardContext() {
		return transition.getGuardContext();
	}

	UAction getEffect() {
		UAction action = transition.getEffect();
		UAction parAction = UAction.skip();
		for (UTransitionTree branch : this.branches)
			parAction = UAction.par(parAction, branch.getEffect());
		// E.g. root effect e with branches b1 and b2 gives seq(e, par(par(skip, b1), b2)).
		return UAction.seq(action, parAction);
	}
	
	UContext getEffectContext() {
		return transition.getEffectContext();
	}

	@Override
	public int hashCode() {
		return Objects.hash(transition, branches);
	}
	
	@Override
	public boolean equals(@Nullable Object o) {
		if (o == null)
			return false;
		try {
			// Any argument that is not a UTransitionTree is rejected through the caught
			// ClassCastException.
			UTransitionTree t = (UTransitionTree) o;
			return Objects.equals(this.transition, t.transition) &&
					Objects.equals(this.branches, t.branches);
		} catch (ClassCastException ex) {
			return false;
		}
	}
	
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("TransitionTree [transition = ");
		b.append(transition);
		b.append(", branches = ");
		b.append(Formatter.list(branches));
		b.append("]");
		return b.toString();
	}
}
