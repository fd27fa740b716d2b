/*
 * Bundles a set of compound transitions that fire together in one step with an extra conflict
 * guard, and derives the combined step from them. Guards are conjoined with the conflict guard,
 * effects are composed in parallel, and entry and exit actions of all entered and exited states
 * are ordered by nesting. Trigger and context accessors read the first compound the set yields, so
 * they require at least one compound.
 */
package uml.statemachine.semantics;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

import uml.UAction;
import uml.UContext;
import uml.UExpression;
import uml.statemachine.UEvent;
import uml.statemachine.UState;
import uml.statemachine.UVertex;

import util.Lists;
import util.Objects;

/**
 * A set of transitions that can be executed independently.
 * Additional guards hold the potentially conflicting exit and effect actions.
 */
@NonNullByDefault
public class UConflictFreeSet {
	/**
	 * Own copy filled by the constructor; its hash iteration order decides the order of the
	 * conjuncts and parallel branches built below.
	 */
	private Set<@NonNull UCompoundTransition> compounds = new HashSet<>();
	private UExpression conflictGuard = UExpression.trueConst();
	
	public UConflictFreeSet(Set<@NonNull UCompoundTransition> compounds,
			UExpression conflictGuard) {
		// Copies the elements, so later changes to the caller's set do not reach this object.
		this.compounds.addAll(compounds);
		this.conflictGuard = conflictGuard;
	}

	public UConfiguration getTarget(UConfiguration config) {
		return config.getCompoundTarget(compounds);
	}

	/**
	 * Union over all compounds; a vertex entered by several compounds appears once.
	 */
	public Set<@NonNull UVertex> getEnteredVertices() {
		Set<@NonNull UVertex> enteredVertices = new HashSet<>();
		for (UCompoundTransition comp : this.compounds)
			enteredVertices.addAll(comp.getEnteredVertices());
		return enteredVertices;
	}

	public Set<@NonNull UVertex> getExitedVertices() {
		Set<@NonNull UVertex> exitedVertices = new HashSet<>();
		for (UCompoundTransition comp : this.compounds)
			exitedVertices.addAll(comp.getExitedVertices());
		return exitedVertices;
	}

	public UEvent getTrigger() {
		// Reads whichever compound the hash set yields first; on an empty set iterator().next()
		// throws NoSuchElementException.
		return compounds.iterator().next().getTrigger();
	}

	public UContext getTriggerContext() {
		return compounds.iterator().next().getTriggerContext();
	}
	
	public UExpression getGuard() {
		// Starts from the conflict guard and conjoins each compound's guard, e.g. compounds c1 and
		// c2 give and(and(conflictGuard, g1), g2).
		UExpression guard = this.conflictGuard;
		for (UCompoundTransition comp : compounds)
			guard = UExpression.and(guard, comp.getGuard());
		return guard;
	}

	public UContext getGuardContext() {
		return compounds.iterator().next().getGuardContext();
	}

	public UAction getEffect() {
		// Starts with skip and puts every compound's effect in parallel, so no order between
		// compounds is imposed.
		UAction action = UAction.skip();
		for (UCompoundTransition comp : compounds)
			action = UAction.par(action, comp.getEffect());
		return action;
	}

	public UContext getEffectContext() {
		return compounds.iterator().next().getEffectContext();
	}
	
	public UAction getEntryAction() {
		// Sort all entered vertices according to their ancestor relation.
		List<UState> sortedVertices = Lists.topologicalSort( 
				new ArrayList<UState>(
				this.getEnteredVertices().stream()
				.flatMap(Objects.toType(Objects.requireNonNull(UState.class)))
				.collect(Collectors.toList())),
				new Comparator<UState>() {
			// Ancestors sort before descendants; unrelated states compare as equal, which leaves
			// their relative order to the topological sort.
			@Override
			public int compare(@Nullable UState v1, @Nullable UState v2) {
				if ((v1 != null) && (v2 != null)) {
					if (v1.equals(v2))
						return 0;
					if (v1.isAncestor(v2))
						return -1;
					else if (v2.isAncestor(v1))
						return 1;
					else
						return 0;
				} else
					return 0;
			}
		});
		// Call entry actions from outermost to innermost.
		// Order parallel entry actions in same region.
		List<UAction> actions = new ArrayList<>();
		UAction action = UAction.skip();
		for (int i = 0; i < sortedVertices.size(); i++) {
			UState v = sortedVertices.get(i);
			if (v.hasEntryAction())
				action = UAction.par(action, v.getEntryAction());
			// Closes the current parallel group when the next state is nested inside this one;
			// only the adjacent pair is checked. Example: sorted [S, A, B] with S enclosing A, and
			// A, B unrelated, gives groups [S] and [A, B], i.e. seq(seq(skip, S.entry),
			// par(par(skip, A.entry), B.entry)).
			if ((i+1 < sortedVertices.size()) && v.isAncestor(sortedVertices.get(i+1))) {
				actions.add(action);
				action = UAction.skip();
			}			
		}
		// The last group is never closed inside the loop, so it is added here; with no states this
		// yields a single skip group.
		actions.add(action);
		
		UAction entryAction = UAction.skip();
		for (UAction a : actions)
			entryAction = UAction.seq(entryAction, a);
		return entryAction;
	}

	public UContext getEntryContext() {
		return compounds.iterator().next().getTriggerContext();
	}

	public UAction getExitAction() {
		// Sort all exited vertices according to their ancestor relation.
		List<UState> sortedVertices = Lists.topologicalSort( 
				new ArrayList<UState>(
						this.getExitedVertices().stream()
						.flatMap(Objects.toType(Objects.requireNonNull(UState.class)))
						.collect(Collectors.toList())),
						new Comparator<UState>() {
			@Override
			public int compare(@Nullable UState v1, @Nullable UState v2) {
				if ((v1 != null) && (v2 != null)) {
					if (v1.equals(v2))
						return 0;
					// Mirror of the entry order: descendants sort before their ancestors.
					if (v1.isAncestor(v2))
						return 1;
					else if (v2.isAncestor(v1))
						return -1;
					else
						return 0;
				} else
					return 0;
			}
		});
		// Call exit actions from innermost to outermost.
		// Order parallel exit actions in same region.
		List<UAction> actions = new ArrayList<>();
		UAction action = UAction.skip();
		for (int i = 0; i < sortedVertices.size(); i++) {
			UState v = sortedVertices.get(i);
			if (v.hasExitAction())
				action = UAction.par(action, v.getExitAction());
			// Closes the group when the next state encloses this one, so inner exit actions run
			// before outer ones.
			if ((i+1 < sortedVertices.size()) && sortedVertices.get(i+1).isAncestor(v)) {
				actions.add(action);
				action = UAction.skip();
			}			
		}
		actions.add(action);
		
		UAction exitAction = UAction.skip();
		for (UAction a : actions)
			exitAction = UAction.seq(exitAction, a);
		return exitAction;
	}

	public UContext getExitContext() {
		return compounds.iterator().next().getTriggerContext();
	}
	
	public Set<UCompoundTransition> getCompounds() {
		// Returns the internal set itself; changes made through it alter the guard, effect and
		// vertices computed afterwards.
		return this.compounds;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append(getGuard().toString());
		b.append("\n");
		for (UCompoundTransition compound : this.getCompounds()) {
			b.append(compound);
			b.append("\n");
		}
		return b.toString();
	}
}
