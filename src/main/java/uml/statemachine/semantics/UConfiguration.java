/*
 * Models one configuration of a state machine as a vertex forest and interns one object per equal
 * forest, so cached results are shared. It derives the steps possible here from the forest's
 * outgoing compounds. Each compound is first narrowed by the negated guards of same-trigger
 * compounds with priority over it. The narrowed compounds are then grouped by trigger into
 * conflict-free sets, each guarded so that it fires only when the larger sets containing it
 * cannot. Target configurations come from substituting vertex trees into the forest, for compound
 * steps, completions and time-outs.
 */
package uml.statemachine.semantics;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

import uml.UExpression;
import uml.statemachine.UEvent;
import uml.statemachine.URegion;
import uml.statemachine.UStateMachine;
import uml.statemachine.UVertex;

import util.Objects;
import util.Sets;

@NonNullByDefault
public class UConfiguration {
	/**
	 * Equal forests map to one instance, so the cached conflict-free sets are computed once per
	 * distinct forest.
	 */
	private static Map<UVertexForest, UConfiguration> instances = new HashMap<>();
	private UVertexForest vertexForest;

	/**
	 * Null until getOutgoingMaximalConflictFrees first runs.
	 */
	private @Nullable Set<@NonNull UConflictFreeSet> outgoingMaximalConflictFrees;

	private UConfiguration(UVertexForest vertexForest) {
		this.vertexForest = vertexForest;
	}

	public static UConfiguration create(UVertexForest vertexForest) {
		UConfiguration result = instances.get(vertexForest);
		if (result != null) {
			return result;
		}
		result = new UConfiguration(vertexForest);
		instances.put(vertexForest, result);
		return result;
	}

	public String getName() {
		return vertexForest.getName();
	}

	public boolean contains(UVertex vertex) {
		return vertexForest.contains(vertex);
	}

	public Set<UVertex> getVertices() {
		return vertexForest.getVertices();
	}

	public boolean isInitial() {
		return vertexForest.isInitial();
	}

	public boolean isPseudo() {
		return vertexForest.isPseudo();
	}

	private Set<@NonNull UCompoundTransition> getOutgoingCompounds() {
		return vertexForest.getOutgoingCompounds();
	}

	private Set<@NonNull UCompoundTransition> getOutgoingPrioritisedCompounds() {
		Set<UCompoundTransition> prioritisedCompounds = new HashSet<>();        
		Set<UCompoundTransition> outgoingCompounds = getOutgoingCompounds();

		// Example: if compound2 has the same trigger and its deepest source is nested under
		// compound1's, compound1 gets the priority guard true and not g2, so it can fire only when
		// compound2's guard fails.
		for (UCompoundTransition compound1 : outgoingCompounds) {
			UExpression priorityGuard = UExpression.trueConst();

			for (UCompoundTransition compound2 : outgoingCompounds) {
				if (compound1.getTrigger().equals(compound2.getTrigger())
						&& compound2.hasPriority(compound1)) {
					priorityGuard = UExpression.and(priorityGuard, UExpression.neg(compound2.getGuard()));
				}
			}
			// A compound whose priority guard is the false constant can never fire and is left
			// out.
			if (priorityGuard.equals(UExpression.falseConst())) {
				continue;
			}
			prioritisedCompounds.add(new UCompoundTransition(priorityGuard, compound1));
		}
		return prioritisedCompounds;
	}

	public Set<@NonNull UConflictFreeSet> getOutgoingMaximalConflictFrees() {
		Set<UConflictFreeSet> cachedOutgoingMaximalConflictFrees = this.outgoingMaximalConflictFrees;
		if (cachedOutgoingMaximalConflictFrees != null) {
			return cachedOutgoingMaximalConflictFrees;
		}
		Set<UConflictFreeSet> maximalConflictFrees = new HashSet<>();

		Map<UEvent, Set<UCompoundTransition>> eventCompoundTransitions = new HashMap<>();
		// Group the prioritised compound transitions by their triggers
		for (UCompoundTransition compoundTransition : getOutgoingPrioritisedCompounds()) {
			UEvent trigger = compoundTransition.getTrigger();
			Set<UCompoundTransition> compoundTransitions = eventCompoundTransitions.get(trigger);
			if (compoundTransitions == null) {
				compoundTransitions = new HashSet<>();
			}
			compoundTransitions.add(compoundTransition);
			eventCompoundTransitions.put(trigger, compoundTransitions);
		}
		Set<Set<UCompoundTransition>> allConflictFrees = new HashSet<>();
		// Generate the conflict free sets for each distinct trigger
		for (UEvent trigger : eventCompoundTransitions.keySet()) {
			allConflictFrees.addAll(conflictFreeSubsets(Objects.requireNonNull(
					eventCompoundTransitions.get(trigger))));
		}
		// Filter only those which are maximal (there is no proper superset of them)
		Set<Set<UCompoundTransition>> conflictFrees = new HashSet<>();
		for (Set<UCompoundTransition> conflictFree : allConflictFrees) {
			boolean strictSubset = false;
			for (Set<UCompoundTransition> allConflictFree : allConflictFrees) {
				strictSubset |= !allConflictFree.equals(conflictFree) && allConflictFree.containsAll(conflictFree);
			}
			if (!strictSubset && !conflictFree.isEmpty()) {
				conflictFrees.add(conflictFree);
			}
		}
		// Every conflict-free set, maximal or not, becomes a result whose guard negates the guards
		// of the transitions its maximal supersets would add. Example: t1 and t2 with one trigger
		// and no conflict give {t1} guarded by not g2, {t2} by not g1, and {t1, t2} by true.
		for (Set<UCompoundTransition> selected : allConflictFrees) {
			Set<UCompoundTransition> unselected = new HashSet<>();
			for (Set<UCompoundTransition> conflictFree : conflictFrees) {
				if (conflictFree.containsAll(selected)) { 
					unselected.addAll(Sets.difference(conflictFree, selected));
				}
			}
			UExpression guard = UExpression.trueConst();
			for (UCompoundTransition transition : unselected) {
				guard = UExpression.and(guard, UExpression.neg(transition.getGuard()));
			}
			maximalConflictFrees.add(new UConflictFreeSet(selected, guard));
		}
		this.outgoingMaximalConflictFrees = maximalConflictFrees;
		return maximalConflictFrees;
	}

	/**
	 * Builds conflict-free subsets recursively: for each seed, it takes all subsets of the others,
	 * the seed alone, and the seed added to each of those subsets it does not conflict with. One
	 * transition gives just itself, and an empty input gives no sets.
	 */
	private Set<@NonNull Set<@NonNull UCompoundTransition>> conflictFreeSubsets(Set<UCompoundTransition> transitions) {
		Set<Set<UCompoundTransition>> result = new HashSet<>();    
		if (transitions.size() == 1) {
			Set<UCompoundTransition> conflictFree = new HashSet<>();
			conflictFree.addAll(transitions);
			result.add(conflictFree);
			return result;
		}

		for (UCompoundTransition seed : transitions) {            
			Set<UCompoundTransition> others = new HashSet<>();
			others.addAll(transitions);                        
			others.remove(seed);

			Set<Set<UCompoundTransition>> subsetsMatchingWithoutSeed = conflictFreeSubsets(others);
			result.addAll(subsetsMatchingWithoutSeed);

			Set<UCompoundTransition> singleton = new HashSet<>();
			singleton.add(seed);
			result.add(singleton);

			for (Set<UCompoundTransition> subsetMatchingWithoutSeed : subsetsMatchingWithoutSeed) {
				if (seed.isInConflict(subsetMatchingWithoutSeed)) {
					continue;
				}                
				Set<UCompoundTransition> conflictFree = new HashSet<>();
				conflictFree.addAll(subsetMatchingWithoutSeed);
				conflictFree.add(seed);
				result.add(conflictFree);
			}
		}
		return result;        
	}
	
	/**
	 * Applies the compounds one after another in the set's iteration order, each starting from the
	 * configuration the previous one reached.
	 */
	UConfiguration getCompoundTarget(Set<@NonNull UCompoundTransition> compounds) {
		UConfiguration current = this;
		for (UCompoundTransition compound : compounds) {
			current = current.getTarget(compound);
		}
		return current;
	}

	/**
	 * Get the target configuration of a compound transition from this configuration
	 */
	private UConfiguration getTarget(UCompoundTransition transition) {
		UVertex mainSource = transition.getMainSourceVertex();
		UVertex mainTarget = transition.getMainTargetVertex();
		// The target vertex tree is built in the least common ancestor region of the main source
		// and main target and then substituted into the forest; a null tree leaves this
		// configuration unchanged.
		URegion region = UStateMachine.leastCommonAncestorRegion(mainSource, mainTarget);

		Set<UVertex> targets = transition.getTargets();
		UVertexTree targetVertexTree = region.getTargetVertexTree(targets);
		if (targetVertexTree == null) {
			return this;
		} else {
			return UConfiguration.create(vertexForest.getSubstituted(targetVertexTree));
		}
	}

	/**
	 * Null when the trigger is not completable here or its first state, in iteration order, has no
	 * final vertex tree; otherwise that final tree is substituted into the forest.
	 */
	public @Nullable UConfiguration getCompletion(UEvent trigger) {
		if (!getCompletables().contains(trigger)) {
			return null;
		}
		UVertexTree finalVertexTree = trigger.getStates().iterator().next().getFinalVertexTree();
		if (finalVertexTree == null) {
			return null;
		}
		return UConfiguration.create(vertexForest.getSubstituted(finalVertexTree));
	}

	/**
	 * Replaces the vertex tree of the trigger's state with a timed-out version marked with this
	 * trigger; null when the trigger cannot time out here or the forest has no vertex tree for
	 * that state.
	 */
	public @Nullable UConfiguration getTimedOut(UEvent trigger) {
		if (!getTimeOutables().contains(trigger)) {
			return null;
		}
		UVertexTree vertexTree = vertexForest.getVertexTree(trigger.getState());
		if (vertexTree == null) {
			return null;
		}

		Set<UEvent> timeOut = new HashSet<>();
		timeOut.add(trigger);

		UVertexTree timedOutTree = UVertexTree.timedOut(timeOut, vertexTree);
		return UConfiguration.create(vertexForest.getSubstituted(timedOutTree));
	}

	public Set<@NonNull UEvent> getCompletables() {
		return vertexForest.getCompletables();
	}

	public Set<@NonNull UEvent> getTimeOutables() {
		return vertexForest.getTimeOutables();
	}

	public Set<@NonNull UEvent> getDeferrables() {
		return vertexForest.getDeferrables();
	}

	public String declaration() {
		return vertexForest.toString();
	}

	/**
	 * Hashing and equality delegate to the forest, matching the key used for interning.
	 */
	@Override
	public int hashCode() {
		return java.util.Objects.hash(vertexForest);
	}

	@Override
	public boolean equals(@Nullable Object obj) {
		if (obj == null) {
			return false;
		}

		try {
			UConfiguration other = (UConfiguration) obj;

			return java.util.Objects.equals(vertexForest, other.vertexForest);
		} catch (ClassCastException e) {
		}
		return false;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Configuration [stateForest = ");
		sb.append(vertexForest);
		sb.append("]");
		return sb.toString();
	}
}
