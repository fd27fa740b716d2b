/*
 * Represents one compound step of a state machine, either a join of several transitions feeding a
 * transition tree or a tree alone, plus an accumulated priority guard. Sources, trigger, guard and
 * effect are derived from those parts, and a join turns the trigger into a completion of the
 * joined source states. Main source and target vertices are found by climbing to the least common
 * ancestor region of sources and targets. They bound the exited and entered vertex sets and decide
 * whether two compounds conflict. Priority compares the deepest sources of two compounds.
 */
package uml.statemachine.semantics;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

import uml.UAction;
import uml.UContext;
import uml.UExpression;
import uml.statemachine.UEvent;
import uml.statemachine.URegion;
import uml.statemachine.UState;
import uml.statemachine.UStateMachine;
import uml.statemachine.UTransition;
import uml.statemachine.UVertex;

import util.Formatter;
import util.Objects;

@NonNullByDefault
public class UCompoundTransition {
	/**
	 * A non-empty list makes this a join; its transitions then supply the sources instead of the
	 * tree.
	 */
	private List<UTransition> joinTransitions = new ArrayList<>();
	private UTransitionTree transitionTree;
	/**
	 * Starts as true and is narrowed only by the wrapping constructor.
	 */
	private UExpression priorityGuard = UExpression.trueConst();

	public UCompoundTransition(List<UTransition> joinTransitions, UTransitionTree transitionTree) {
		this.joinTransitions = joinTransitions;
		this.transitionTree = transitionTree;
	}
	
	/**
	 * Wraps a compound with an extra guard conjoined to its existing one, sharing its join list
	 * and tree; UConfiguration uses this to disable a compound in favour of compounds with
	 * priority over it.
	 */
	public UCompoundTransition(UExpression priorityGuard, UCompoundTransition transition) {
		this.joinTransitions = transition.joinTransitions;
		this.transitionTree = transition.transitionTree;
		this.priorityGuard = UExpression.and(transition.priorityGuard, priorityGuard);
	}
	
	public boolean isJoin() {
		return joinTransitions.size() > 0;
	}
	
	public Set<UVertex> getSources() {
		Set<UVertex> sources = new HashSet<>();
		if (!joinTransitions.isEmpty()) {
			for (UTransition transition : joinTransitions) {
				sources.add(transition.getSource());
			}
			return sources;
		} else {
			sources.add(transitionTree.getSource());
			return sources;
		}
	}

	/**
	 * For a completion trigger the sources are widened with the vertices of each source's final
	 * vertex tree; any other trigger returns the plain sources.
	 */
	public Set<UVertex> getFinalSources() {
		Set<UVertex> sources = getSources();
		if (!getTrigger().isCompletion()) {
			return sources;
		}
		Set<UVertex> finalSources = new HashSet<>();
		finalSources.addAll(sources);
		
		for (UVertex source : sources) {
			UVertexTree finalVertexTree = source.getFinalVertexTree();
			if (finalVertexTree != null) {
				finalSources.addAll(finalVertexTree.getVertices());
			}
		}
		return finalSources;
	}
	
	public Set<UVertex> getTargets() {
		return transitionTree.getTargets();
	}

	/**
	 * A join is triggered by the completion of its source states, so the tree's own trigger is not
	 * consulted in that case.
	 */
	public UEvent getTrigger() {
		if (!joinTransitions.isEmpty()) {
			return UEvent.completion(
					joinTransitions.stream()
					.map(transition -> transition.getSource())
					.flatMap(Objects.toType(UState.class))
					.collect(Collectors.toSet()));
		}
		return transitionTree.getTrigger();
	}

	public UContext getTriggerContext() {
		return transitionTree.getTriggerContext();
	}

	/**
	 * The priority guard is conjoined with the tree's guard, so a wrapped copy is enabled only
	 * when both hold.
	 */
	public UExpression getGuard() {
		return UExpression.and(priorityGuard, transitionTree.getGuard());
	}
	
	public UContext getGuardContext() {
		return transitionTree.getGuardContext();
	}

	/**
	 * Join effects are combined with par, starting from skip, and the tree's effect is sequenced
	 * after all of them.
	 */
	public UAction getEffect() {
		UAction action = UAction.skip();
		for (UTransition transition : joinTransitions) {
			action = UAction.par(action, transition.getEffect());
		}
		return UAction.seq(action, transitionTree.getEffect());
	}

	public UContext getEffectContext() {
		return transitionTree.getEffectContext();
	}

	/**
	 * Starts from the least reflexive common ancestor of the sources and climbs one state at a
	 * time (container region, then its owner) until it lies directly in the least common ancestor
	 * region of sources and targets.
	 */
	public UVertex getMainSourceVertex() {
		UVertex result = UStateMachine.leastReflexiveCommonAncestorVertex(getSources());
		URegion lca = UStateMachine.leastCommonAncestorRegion(result, UStateMachine.leastReflexiveCommonAncestorVertex(getTargets()));
		
		while (!lca.equals(result.getContainer())) {
			result = Objects.requireNonNull(result.getContainer().getContainer());
		}
		return result;
	}
	
	/**
	 * Same climb as getMainSourceVertex but from the targets' common ancestor, giving the
	 * outermost vertex entered.
	 */
	public UVertex getMainTargetVertex() {
		UVertex source = UStateMachine.leastReflexiveCommonAncestorVertex(getSources());
		UVertex target = UStateMachine.leastReflexiveCommonAncestorVertex(getTargets());
		URegion lca = UStateMachine.leastCommonAncestorRegion(source, target);
		
		while (!lca.equals(target.getContainer())) {
			target = Objects.requireNonNull(target.getContainer().getContainer());
		}
		return target;
	}
	
	/**
	 * Collects the main target, every target state, each state between a target and the main
	 * target, and the initial vertex of every region no target settles, both in the target states'
	 * own regions and in orthogonal ancestors on the way up.
	 */
	public Set<UVertex> getEnteredVertices() {
		Set<UVertex> result = new HashSet<UVertex>();
		UVertex main = getMainTargetVertex();
		result.add(main);
		
		Set<UVertex> targets = getTargets();
		Set<UState> states =
				targets.stream().flatMap(Objects.toType(Objects.requireNonNull(UState.class))).collect(Collectors.toSet());
		
		for (UState state : states) {
			for (URegion region : state.getRegions()) {
				if (region.chooseVertex(targets) == null) {
					// requireNonNull throws when such a region has no initial vertex;
					// getImproperlyEnteredRegions lists those regions instead.
					result.add(Objects.requireNonNull(region.getInitial()));
				}
			}
			
			UState current = state;
			while (!current.equals(main)) {
				result.add(current);
				
				current = Objects.requireNonNull(current.getContainer().getContainer());
				// Only states with several regions need this, because with a single region the
				// path being climbed already lies in it.
				if (current.getRegions().size() > 1) {
					for (URegion region : current.getRegions()) {
						if (region.chooseVertex(targets) == null) {
							result.add(Objects.requireNonNull(region.getInitial()));
						}
					}
				}
			}
		}
		return result;
	}
	
	public Set<URegion> getImproperlyEnteredRegions() {
		Set<URegion> regions = new HashSet<URegion>();
		UVertex main = getMainTargetVertex();

		Set<UVertex> targets = getTargets();
		Set<UState> states =
				targets.stream().flatMap(Objects.toType(Objects.requireNonNull(UState.class))).collect(Collectors.toSet());
		
		for (UState state : states) {
			for (URegion region : state.getRegions()) {
				if (region.chooseVertex(targets) == null && region.getInitial() == null) {
					regions.add(region);
				}
			}

			UState current = state;
			while (!current.equals(main)) {
				current = Objects.requireNonNull(current.getContainer().getContainer());
				if (current.getRegions().size() > 1) {
					for (URegion region : current.getRegions()) {
						if (region.chooseVertex(targets) == null && region.getInitial() == null) {
							regions.add(region);
						}
					}
				}
			}
		}
		return regions;
	}

	/**
	 * Each source and every ancestor up to the main source are exited, the main source included.
	 */
	public Set<UVertex> getExitedVertices() {
		Set<UVertex> result = new HashSet<UVertex>();
		UVertex main = getMainSourceVertex();
		result.add(main);

		for (UVertex source : getSources()) {
			UVertex current = source;
			while (!current.equals(main)) {
				result.add(current);
				current = current.getContainer().getContainer();
			}
		}
		return result;
	}
	
	/**
	 * Two compounds conflict when either main source is an ancestor of the other.
	 */
	public boolean isInConflict(UCompoundTransition transition) {
	    UVertex source1 = this.getMainSourceVertex();
	    UVertex source2 = transition.getMainSourceVertex();
	    return source1.isAncestor(source2) || source2.isAncestor(source1);
	}
	
	public boolean isInConflict(Set<UCompoundTransition> transitions) {
		return transitions.stream()
				    .anyMatch(transition -> this.isInConflict(transition));
	}
	
	/**
	 * Compares against every other compound of the whole machine that has an equal trigger.
	 */
	public boolean isConflictFree() {
		return getMainSourceVertex().getStateMachine().getCompounds().stream()
				    .noneMatch(transition -> !transition.equals(this)
					            && transition.getTrigger().equals(getTrigger()) 
					            && transition.isInConflict(this));
	}
	
	/**
	 * Test if the deepest source of the given compound transition is a proper ancestor
	 * of the deepest source of this compound transition.
	 */
	public boolean hasPriority(UCompoundTransition transition) {
		// -1 with null marks that no source has been seen; a source replaces the candidate only at
		// a strictly greater level, so ties keep the first one met in set order.
		int thisMainLevel = -1;
		UVertex thisMainVertex = null;
		for (UVertex source : this.getSources()) {
			int level = source.getLevel();
			if (level > thisMainLevel) {
				thisMainLevel = level;
				thisMainVertex = source;
			}
		}
		
		int thatMainLevel = -1;
		UVertex thatMainVertex = null;
		for (UVertex source : transition.getSources()) {
			int level = source.getLevel();
			if (level > thatMainLevel) {
				thatMainLevel = level;
				thatMainVertex = source;
			}
		}

		if (thisMainVertex == null || thatMainVertex == null) {
			return false;
		}
		// If this compound's deepest source sits at level 3 inside the other's deepest source at
		// level 1, the result is true; equal deepest sources give false, as do empty source sets
		// above.
		return !thatMainVertex.equals(thisMainVertex) && thatMainVertex.isAncestor(thisMainVertex);
	}
	
	/**
	 * Puts the literal 2 between the source names and the target names; getFullName does the same
	 * with identifiers and _2_.
	 */
	public String getName() {
		StringBuilder sb = new StringBuilder();
		sb.append(Formatter.separated(this.getSources(), vertex -> vertex.getName(), ""));
		sb.append("2");
		sb.append(Formatter.separated(this.getTargets(), vertex -> vertex.getName(), ""));
		return sb.toString();
	}
	
	public String getFullName() {
		StringBuilder sb = new StringBuilder();
		sb.append(Formatter.separated(this.getSources(), vertex -> vertex.getIdentifier().toString(), "_"));
		sb.append("_2_");
		sb.append(Formatter.separated(this.getTargets(), vertex -> vertex.getIdentifier().toString(), "_"));
		return sb.toString();
	}

	/**
	 * The priority guard is left out of hashing and equality, so a wrapped copy equals the
	 * compound it wraps.
	 */
	@Override
	public int hashCode() {
		return java.util.Objects.hash(joinTransitions, transitionTree);
	}

	@Override
	public boolean equals(@Nullable Object obj) {
		if (obj == null) {
			return false;
		}

		try {
			UCompoundTransition other = (UCompoundTransition) obj;

			return java.util.Objects.equals(joinTransitions, other.joinTransitions)
					&& java.util.Objects.equals(transitionTree, other.transitionTree);
		} catch (ClassCastException e) {
		}
		return false;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("CompoundTransition [mainSourceState = ");
		sb.append(this.getMainSourceVertex().getIdentifier());
		sb.append(", sourceStates = ");
		sb.append(Formatter.set(this.getSources(), vertex -> vertex.getIdentifier().toString()));
		sb.append(", mainTargetState = ");
		sb.append(this.getMainTargetVertex().getIdentifier());
		sb.append(", targetStates = ");
		sb.append(Formatter.set(this.getTargets(), vertex -> vertex.getIdentifier().toString()));
		sb.append(", trigger = ");
		sb.append(this.getTrigger().getName());
		sb.append(", guard = ");
		sb.append(this.getGuard());
		sb.append(", effect = ");
		sb.append(this.getEffect());
		sb.append("]");
		return sb.toString();
	}
}
