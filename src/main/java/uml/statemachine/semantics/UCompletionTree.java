/*
 * Builds an and/or tree that mirrors how a state machine nests states in regions. Each node is
 * labelled with its states that are completable and have an outgoing completion transition. The
 * machine is an and over its regions, a region is an or over its vertices, and a state is an or
 * over one region or an and over several. Wrappers are interned in a static map keyed by the
 * AndOrTree, so equal trees share one object and its caches. Completion states are numbered in two
 * passes, join sources first; orthogonal branches get disjoint ranges and alternatives share one.
 */
package uml.statemachine.semantics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

import uml.statemachine.URegion;
import uml.statemachine.UState;
import uml.statemachine.UStateMachine;
import uml.statemachine.UVertex;

import util.AndOrTree;

@NonNullByDefault
public class UCompletionTree {
	/**
	 * Intern table shared by all trees; getSubTrees relies on it to hand back the same wrapper,
	 * with its already filled caches, for each subtree.
	 */
	private static Map<AndOrTree<Set<UState>>, UCompletionTree> completionTrees = new HashMap<>();
	private AndOrTree<@NonNull Set<@NonNull UState>> andOrTree; // cannot be null
	
	private @Nullable Set<UState> cachedCompletionStates = null;
	private @Nullable Map<UState, Integer> cachedCompletionNumbers = null; 
	
	private UCompletionTree(AndOrTree<Set<UState>> andOrTree) {
		this.andOrTree = andOrTree;
	}
	
	/**
	 * Returns the wrapper already registered for an equal AndOrTree, otherwise registers a new
	 * one, so at most one wrapper exists per equal tree.
	 */
	private static UCompletionTree create(AndOrTree<Set<UState>> andOrTree) {
		UCompletionTree result = completionTrees.get(andOrTree);
		if (result != null) {
			return result;
		}
		result = new UCompletionTree(andOrTree);
		completionTrees.put(andOrTree, result);
		return result;
	}
	
	private static UCompletionTree leaf(Set<UState> states) {
		return create(AndOrTree.leaf(states));
	}
	
	private static UCompletionTree and(Set<UState> states, List<UCompletionTree> branches) {
		List<AndOrTree<Set<UState>>> andOrTreeBranches = branches.stream().map(branch -> branch.andOrTree).collect(Collectors.toList());
		return create(AndOrTree.and(states, andOrTreeBranches));
	}

	private static UCompletionTree or(Set<UState> states, List<UCompletionTree> branches) {
		List<AndOrTree<Set<UState>>> andOrTreeBranches = branches.stream().map(branch -> branch.andOrTree).collect(Collectors.toList());
		return create(AndOrTree.or(states, andOrTreeBranches));
	}
	
	/**
	 * The root has an empty label and one or-node per top-level region, even when a region yields
	 * no subtrees.
	 */
	public static UCompletionTree create(UStateMachine stateMachine) {
		return and(new HashSet<UState>(), create(stateMachine.getRegions()));
	}

	private static UCompletionTree create(UVertex vertex) {
		return vertex.cases(state       -> create(state), 
						    pseudoState -> leaf(new HashSet<UState>()), 
						    finalState  -> leaf(new HashSet<UState>()));
	}
	
	private static UCompletionTree create(UState state) {
		Set<UState> completionStates = new HashSet<UState>();

		// A state is labelled only when it is completable and also has an outgoing completion;
		// either one alone leaves the label empty.
		if (state.isCompletable()) {
			if (state.hasOutgoingCompletion()) {
				completionStates.add(state);
			}
		}
		
		// The shape follows the region count: none gives a leaf, one gives an or over that
		// region's vertices directly, and two or more give an and whose branches are ors over each
		// region.
		if (state.getRegions().size() == 0) {
			return leaf(completionStates);
		} else if (state.getRegions().size() == 1) {
			return or(completionStates, create(state.getRegions().get(0)));
		} else {
			return and(completionStates, create(state.getRegions()));
		}
	}

	/**
	 * Drops vertices whose tree has no label and no subtrees, so pseudostates, final states and
	 * plain leaf states without completions add no alternatives.
	 */
	private static List<UCompletionTree> create(URegion region) {
		return region.getVertices().stream()
				 .map(vertex -> create(vertex))
				 .filter(tree -> !tree.isEmpty())
				 .collect(Collectors.toList());
	}

	private static List<UCompletionTree> create(List<URegion> regions) {
		return regions.stream()
				 .map(region -> or(new HashSet<UState>(), create(region)))
				 .collect(Collectors.toList());
	}
	
	private Set<UState> getLabel() {
		return andOrTree.getLabel();
	}

	private List<UCompletionTree> getSubTrees() {
		List<UCompletionTree> result = new ArrayList<>();
		for (AndOrTree<Set<UState>> subTree : andOrTree.getSubTrees()) {
			result.add(create(subTree));
		}
		return result;
	}	

	private boolean isEmpty() {
		return getLabel().isEmpty() && getSubTrees().isEmpty();
	}
	
	private boolean isLeaf() {
		return andOrTree.isLeaf();
	}
	
	private boolean isAnd() {
		return andOrTree.isAnd();
	}
	
	private boolean isOr() {
		return andOrTree.isOr();
	}
	
	public Set<UState> getCompletionStates() {
		Set<UState> cachedCompletionStates = this.cachedCompletionStates;
		if (cachedCompletionStates != null) {
			return cachedCompletionStates;
		}
		Set<UState> result = new HashSet<>();
		result.addAll(getLabel());
		
		// Union of this label and every descendant label; a leaf contributes only its own label.
		if (isOr() || isAnd()) {
			for (UCompletionTree subTree : getSubTrees()) {
				result.addAll(subTree.getCompletionStates());
			}
		}
		
		this.cachedCompletionStates = result;
		return result;
	}

	public boolean isCompletionState(UState state) {
		return getCompletionStates().contains(state);
	}
	
	private Map<UState, Integer> getCompletionNumbers() {
		Map<UState, Integer> cachedCompletionNumbers = this.cachedCompletionNumbers;
		if (cachedCompletionNumbers != null) {
			return cachedCompletionNumbers;
		}
		Map<UState, Integer> completionNumbers = new HashMap<>();
		
		// Join states are numbered first, from 0. With two join states numbered 0 and 1 the pass
		// returns 2, where the other states start.
		int joinCompletionNumber = getJoinCompletionNumbers(completionNumbers, 0);
		// The second pass skips join states already in the map, so they keep the lower numbers
		// from the first pass.
		getCompletionNumbers(completionNumbers, joinCompletionNumber);
		this.cachedCompletionNumbers = completionNumbers;
		return completionNumbers;
	}
	
	/**
	 * Walks the whole tree in pre-order and gives the next number to each labelled state with at
	 * least one join among its outgoing compounds; unlike the second pass, or-branches here do not
	 * reuse numbers.
	 */
	private int getJoinCompletionNumbers(Map<UState, Integer> completionNumbers, int number) {
		// states with an outgoing join compound are numbered first
		for (UState completionState : getLabel()) {
			boolean isJoinedCompletion = false;
			for (UCompoundTransition transition : completionState.getOutgoingCompounds()) {
				if (transition.isJoin()) {
					isJoinedCompletion = true;
					break;
				}
			}
			
			if (isJoinedCompletion && completionNumbers.get(completionState) == null) { 
				completionNumbers.put(completionState, number++);
			}
		}
		
		for (UCompletionTree subTree : getSubTrees()) {
			number = subTree.getJoinCompletionNumbers(completionNumbers, number);
		}
		return number;
	}
	
	/*
	 * Numbers the not yet numbered completion states in pre-order; or-branches share the same range.
	 */
	private int getCompletionNumbers(Map<UState, Integer> completionNumbers, int number) {
		for (UState completionState : getLabel()) {
			if (completionNumbers.get(completionState) == null) { 
				completionNumbers.put(completionState, number++);
			}
		}

		if (isLeaf()) {
			return number; 
		} else if (isOr()) {
			// Example from 0: for a root and over R1 = or(leaf {A}, leaf {B}) and R2 = or(leaf
			// {C}), A and B both get 0 and R1 returns 1, then C gets 1 and the root returns 2.
			int max = number;
			for (UCompletionTree subTree : getSubTrees()) {
				int subMax = subTree.getCompletionNumbers(completionNumbers, number);
				if (subMax > max) {
					max = subMax;
				}
			}
			// Returning the largest end lets whatever follows this or start above every
			// alternative.
			return max;
		} else if (isAnd()) {
			for (UCompletionTree subTree : getSubTrees()) {
				number = subTree.getCompletionNumbers(completionNumbers, number);
			}
			return number;
		}
		return number; 
	}
	
	public int getCompletionNumber(UState completionState) {
		Integer result = getCompletionNumbers().get(completionState);
		return result != null ? result : -1;
	}

	/**
	 * One more than the highest number, which is the number of slots needed: 2 in the example
	 * above, 0 when nothing is numbered.
	 */
	public int getMaxCompletionsNumber() {
		Collection<Integer> counters = getCompletionNumbers().values();
		if (counters.isEmpty()) {
			return 0;
		}
		return Collections.max(counters) + 1;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("CompletionTree [andOrTree = ");
		sb.append(andOrTree);
		sb.append("]");
		return sb.toString();
	}
}
