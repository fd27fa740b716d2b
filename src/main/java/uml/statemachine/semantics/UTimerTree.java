package uml.statemachine.semantics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

import uml.statemachine.UEvent;
import uml.statemachine.URegion;
import uml.statemachine.UState;
import uml.statemachine.UStateMachine;
import uml.statemachine.UTransition;
import uml.statemachine.UVertex;

import util.AndOrTree;
import util.Sets;

/**
 * This class stores information on the timers of a state machine.
 * It consists of an And-Or-Tree having a set of timer events for each state,
 * i.e., a node of the And-Or Tree is labeled with the timer events
 * of the state's outgoing time-triggered transitions.
 */
@NonNullByDefault
public class UTimerTree {
    /**
     * Static interning cache: equal trees share one instance, so the per-instance caches below are
     * shared too. Entries are never removed.
     */
    private static Map<AndOrTree<Set<UEvent>>, UTimerTree> timerTrees = new HashMap<>();
	
	private AndOrTree<Set<UEvent>> andOrTree;
	
	private UTimerTree(AndOrTree<Set<UEvent>> andOrTree) {
		this.andOrTree = andOrTree;
	}

	private static UTimerTree create(AndOrTree<Set<UEvent>> andOrTree) {
		UTimerTree result = timerTrees.get(andOrTree);
		if (result != null)
			return result;
		
		UTimerTree newResult = new UTimerTree(andOrTree);
		timerTrees.put(andOrTree, newResult);
		return newResult;
	}
	
	private static UTimerTree leaf(Set<UEvent> events) {
		return create(AndOrTree.leaf(events));
	}
	
	private static UTimerTree leaf() {
		return leaf(new HashSet<>());
	}
	
	private static UTimerTree and(Set<UEvent> label, List<UTimerTree> subTrees) {
		List<AndOrTree<Set<UEvent>>> andOrSubTrees = new ArrayList<>();
		for (UTimerTree t : subTrees)
			andOrSubTrees.add(t.andOrTree);
		return create(AndOrTree.and(label, andOrSubTrees));
	}
	
	private static UTimerTree and(List<UTimerTree> subTrees) {
		return and(new HashSet<>(), subTrees);
	}
	
	private static UTimerTree or(Set<UEvent> label, List<UTimerTree> subTrees) {
		List<AndOrTree<Set<UEvent>>> andOrSubTrees = new ArrayList<>();
		for (UTimerTree t : subTrees)
			andOrSubTrees.add(t.andOrTree);
		return create(AndOrTree.or(label, andOrSubTrees));
	}
	
	private static UTimerTree or(List<UTimerTree> subTrees) {
		return or(new HashSet<>(), subTrees);
	}

	/**
	 * Constructs the And-Or tree for a state machine.
	 */
	public static UTimerTree create(UStateMachine stateMachine) {
		return and(stateMachine.getRegions().stream().map(region -> or(create(region))).collect(Collectors.toList()));
	}
	
	private static UTimerTree create(UVertex vertex) {
		return vertex.new Cases<UTimerTree>().
			pseudoState(v -> leaf()).
			finalState(v -> leaf()).
			state(UTimerTree::create).
			apply();
	}

	private static UTimerTree create(UState state) {
		// The label holds the triggers of outgoing time transitions; collecting into a set
		// collapses duplicate triggers.
		Set<UEvent> label =state.getOutgoingTimes().stream().map(UTransition::getTrigger).collect(Collectors.toSet());

		if (state.getRegions().size() == 0)
			return leaf(label);

		// With a single region, the state's timers label that region's OR node directly instead of
		// adding an extra AND level.
		if (state.getRegions().size() == 1)
			return or(label, create(state.getRegions().get(0)));
		
		return and(label, state.getRegions().stream().map(region -> or(create(region))).collect(Collectors.toList()));
	}

	private static List<UTimerTree> create(URegion region) {
		// Vertices with no timers anywhere beneath them are dropped, so regions without timers add
		// no subtrees.
		return region.getVertices().stream().map(UTimerTree::create).filter(t->!t.isEmpty()).collect(Collectors.toList());
	}
	
	private Set<UEvent> getLabel() {
		return andOrTree.getLabel();
	}
	
	private List<UTimerTree> getSubTrees() {
		return andOrTree.getSubTrees().stream().map(UTimerTree::create).collect(Collectors.toList());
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
	
	// Cached for speed
	private @Nullable List<UEvent> cachedTimeEvents = null;
	private @Nullable Set<Set<UEvent>> cachedTimerSets = null;
	private @Nullable Map<UEvent,Integer> cachedTimerNumbers = null;
	
	/**
	 * Returns all timer events of this tree.
	 * Note that a timer event might not be unique, so it may occur more than once.
	 */	
	public List<UEvent> getTimeEvents() {
		// The cached list is returned itself, not a copy, so callers must not modify it.
		List<UEvent> cached = this.cachedTimeEvents;
		if (null != cached) 
			return cached;
		
		List<UEvent> events = new ArrayList<>();
		
		events.addAll(getLabel());

		if (this.isOr() || this.isAnd()) {
			for (UTimerTree subTree: getSubTrees())
				events.addAll(subTree.getTimeEvents());
		}
		
		this.cachedTimeEvents = events;
		return events;
	} 
	
	/**
	 * Get set of all timer sets of this node.
	 */	
	public Set<Set<UEvent>> getTimerSets() {
		Set<Set<UEvent>> cached = this.cachedTimerSets;
		if (cached != null)
			return cached;
		
		Set<Set<UEvent>> timerSets = new HashSet<>();
		
		if (this.isLeaf()) {
			timerSets.addAll(Sets.powerSet(getLabel()));
			this.cachedTimerSets = timerSets;
			return timerSets;
		} else if (this.isOr()) {			
			/* For each subnode, extend the timer set of that subnode with the label of this node */
			for (UTimerTree child : getSubTrees()) {
				for (Set<UEvent> timerSet : child.getTimerSets()) {
					Set<UEvent> newTimerSet = new HashSet<>();
					newTimerSet.addAll(timerSet);
					newTimerSet.addAll(this.getLabel());
					timerSets.add(newTimerSet);
				}					
			}
			/* Lastly, also add the powerset of the label */
			timerSets.addAll(Sets.powerSet(getLabel()));
			this.cachedTimerSets = timerSets;
			return timerSets;
		} else if (this.isAnd()) {
			
			Set<Set<Set<UEvent>>> childrenTimerSets = new HashSet<>();

			for (UTimerTree child : getSubTrees())				
				childrenTimerSets.add(child.getTimerSets());
			
			// Each subset of every combined child set is extended by this node's label.
			for (Set<UEvent> toUnion : Sets.unionProduct(childrenTimerSets))
				for (Set<UEvent> unionedChild : Sets.powerSet(toUnion)) {
					unionedChild.addAll(this.getLabel());
					timerSets.add(unionedChild);
				}
			
			timerSets.addAll(Sets.powerSet(getLabel()));
			this.cachedTimerSets = timerSets;
			return timerSets;
		} else {
			this.cachedTimerSets = timerSets;
			return timerSets;
		}
	}
	
	/**
	 * Maps each timer event of this tree to its timer number.
	 */
	private Map<UEvent,Integer> getTimerNumbers() {
		Map<UEvent,Integer> cached = this.cachedTimerNumbers;
		if (cached != null)
			return cached;

		/* A map of timers to numbers */
		Map<UEvent,Integer> timerNumbers = new HashMap<>();
		
		getTimerNumbers(timerNumbers, 0);
		
		this.cachedTimerNumbers = timerNumbers;
		return timerNumbers;
	}
	
	/**
	 * Set timer numbers for this time tree, starting with offset. Returns a number 
	 * that is guaranteed to be a timer number not in use by this tree.
	 */
	private int getTimerNumbers(Map<UEvent,Integer> timerNumbers, int offset) {
			// Label timers are numbered before the subtrees; a timer that already has a number
			// keeps it.
			for (UEvent t : getLabel()) {
				if (timerNumbers.get(t) == null) {
					timerNumbers.put(t, offset++);
				} 
			}
			
			if (isLeaf())
				return offset;

			if (isOr()) {
				// Alternative sub-trees never run at the same time and may share numbers.
				int firstFree = offset;
				
				for (UTimerTree child : getSubTrees()) {
					// Every child starts at the same offset, and the largest first-free value is
					// returned. For example, with label {t} and children holding two timers and
					// one timer, t gets 0, the first child gets 1 and 2, the second gets 1, and 3
					// is returned.
					firstFree = Math.max(firstFree, child.getTimerNumbers(timerNumbers, offset));
				}
				return firstFree;
			} else if (isAnd()) {
				for (UTimerTree child : getSubTrees()) {
					// Parallel subtrees may be active together, so each child continues numbering
					// where the previous one stopped.
					offset = child.getTimerNumbers(timerNumbers, offset);
				}
				return offset;
			} else {
				return 0;
			}
	}
	
	/**
	 * Returns -1 for a timer that is not in this tree.
	 */
	public int getTimerNumber(UEvent timer) {
		Integer result = getTimerNumbers().get(timer);
		if (result != null)
			return result;
		else
			return -1;
	}
	
   /** 
    * Get set of all timer numbers for this tree
    */
   public Set<Integer> getTimerNumbersSet() {
       return new HashSet<>(this.getTimerNumbers().values());
   }

   /** 
    * Get the number of timers needed, i.e. the highest timer number plus one.
    */
   public int getMaxTimersNumber() {
       if (this.getTimerNumbers().values().isEmpty())
           return 0;
       // Because alternatives share numbers, this can be smaller than the count of distinct
       // timers. With numbers {0, 1, 2, 1}, it returns 3.
       return Collections.max(this.getTimerNumbers().values()) + 1;
   }
   
}
