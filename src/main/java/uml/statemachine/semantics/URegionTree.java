/*
 * Builds an and-or tree mirroring how a state machine nests its regions and vertices, and assigns
 * region names by walking that tree. Wrappers are interned in a static map keyed by the underlying
 * AndOrTree, so building or navigating an equal tree returns the same URegionTree instance. Only
 * region nodes carry a label; the root, multi-region states, pseudo states and final states are
 * unlabeled.
 */
package uml.statemachine.semantics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.NonNullByDefault;

import uml.statemachine.URegion;
import uml.statemachine.UState;
import uml.statemachine.UStateMachine;
import uml.statemachine.UVertex;

import util.AndOrTree;

/**
 * This class stores structural information on state machines; 
 * it consists of an And-Or-Tree for a state machine,
 * which has for each state its regions in conjunction (AND),
 * for each region its vertices in disjunction (OR).
 * Region nodes are labeled with their region.
 */
@NonNullByDefault
public class URegionTree {
	/**
	 * Shared by all instances and calls; lookups rely on the AndOrTree's equals and hashCode.
	 */
	private static Map<AndOrTree<Optional<URegion>>, URegionTree> regionTrees = new HashMap<>();
	
	private AndOrTree<Optional<URegion>> andOrTree;
	
	private URegionTree(AndOrTree<Optional<URegion>> andOrTree) {
		this.andOrTree = andOrTree;
	}

	private static URegionTree create(AndOrTree<Optional<URegion>> andOrTree) {
		// Returns the cached wrapper when an equal tree was seen before; otherwise stores a new
		// one.
		URegionTree result = regionTrees.get(andOrTree);
		if (result != null)
			return result;
		
		URegionTree newResult = new URegionTree(andOrTree);
		regionTrees.put(andOrTree, newResult);
		return newResult;
	}
	
	public static URegionTree leaf(Optional<URegion> region) {
		return create(AndOrTree.leaf(region));
	}
	
	public static URegionTree and(Optional<URegion> label, List<URegionTree> subTrees) {
		return create(AndOrTree.and(label, subTrees.stream().map(t -> t.andOrTree).collect( Collectors.toList() )));
	}
	
	public static URegionTree or(Optional<URegion> label, List<URegionTree> subTrees) {
		return create(AndOrTree.or(label, subTrees.stream().map(t -> t.andOrTree).collect( Collectors.toList() )));
	}
	
	public Optional<URegion> getLabel() {
		return andOrTree.getLabel();
	}
	
	public List<URegionTree> getSubTrees() {
		// Children are rewrapped through create, which hands back the interned wrappers.
		return andOrTree.getSubTrees().stream().map(URegionTree::create).collect(Collectors.toList());
	}
	
	public boolean isLeaf() {
		return andOrTree.isLeaf();
	}
	
	public boolean isAnd() {
		return andOrTree.isAnd();
	}
	
	public boolean isOr() {
		return andOrTree.isOr();
	}
		
	/**
	 * Constructs the And-Or tree for a state machine.
	 */
	public static URegionTree create(UStateMachine stateMachine) {
		return and(Optional.empty(), stateMachine.getRegions().stream().map(URegionTree::create).collect(Collectors.toList()));
	}
	
	public static URegionTree create(UVertex vertex) {
		// Dispatches on the vertex kind; pseudo states and final states become unlabeled leaves.
		return vertex.new Cases<URegionTree>().
			pseudoState(v -> leaf(Optional.empty())).
			finalState(v -> leaf(Optional.empty())).
			state(URegionTree::create).
			apply();
	}

	private static URegionTree create(UState state) {
		if (state.getRegions().size() == 0)
			return leaf(Optional.empty());

		// A single region is returned as its own OR node without an AND wrapper; only two or more
		// regions get an unlabeled AND node.
		if (state.getRegions().size() == 1)
			return create(state.getRegions().get(0));
		
		return and(Optional.empty(), state.getRegions().stream().map(URegionTree::create).collect(Collectors.toList()));
	}

	private static URegionTree create(URegion region) {
		return or(Optional.of(region), region.getVertices().stream().map(URegionTree::create).collect(Collectors.toList()));
	}
					
	/**
	 * Assigns names to all regions.
	 */
    public Map<URegion, String> getRegionNames() {
        Map<URegion, String> regionNames = new HashMap<>();
        getRegionNames(regionNames, 0);
        return regionNames;
    }

    private int getRegionNames(Map<URegion, String> regionNames, int nextRegion) {
    		URegion label = getLabel().orElse(null);
        // A region already in the map keeps its first name.
        if (label != null && regionNames.get(label) == null) {
            regionNames.put(label, "region" + nextRegion++);
        }
        
        if (isLeaf()) {
        		return nextRegion;
        } else if (isOr()) {
        		// Every alternative child starts numbering from the same value, so regions under
        		// different vertices of one region can receive the same name; the result is the
        		// highest number any child used. E.g. region R holding states with single regions
        		// A and B: R gets region0, A and B both get region1, and 2 is returned.
        		int max = nextRegion;

            for (URegionTree child : getSubTrees())
                max = Math.max(max, child.getRegionNames(regionNames, nextRegion));
                
            return max;
        } else if (isAnd()) {
            // Parallel children are numbered one after another, each starting where the previous
            // one stopped; two top-level regions get region0 and region1.
            int next = nextRegion;

            for (URegionTree child : getSubTrees())
                next = child.getRegionNames(regionNames, next);

            return next;
        } else 
        		return 0;
    }
 
}
