/*
 * Holds an ordered list of vertex trees and answers questions about a state-machine configuration
 * by asking each tree and combining the answers with any-match or all-match. Each tree checks its
 * own top vertex and then asks its nested forest, so this class and UVertexTree recurse into each
 * other to cover the whole nesting. The list is filled only by the constructors, and substitution
 * builds new forests instead of editing this one. Outgoing compound transitions are gathered from
 * every vertex and then filtered by trigger kind against the completion and timeout flags held in
 * the trees.
 */
package uml.statemachine.semantics;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

import uml.statemachine.UEvent;
import uml.statemachine.UPseudoState;
import uml.statemachine.URegion;
import uml.statemachine.UState;
import uml.statemachine.UVertex;

import util.Formatter;

/**
 * Represents a part of some UVertex's hierarchy
 *
 */

@NonNullByDefault
public class UVertexForest {
    /**
     * Order matters: equals, getName and matchesTimeless all compare or join the trees by
     * position.
     */
    private List<@NonNull UVertexTree> trees = new ArrayList<UVertexTree>();

    UVertexForest() {}

    UVertexForest(UVertexTree tree) {
        this();
        trees.add(tree);
    }

    public UVertexForest(List<@NonNull UVertexTree> trees) {
        this();
        this.trees.addAll(trees);
    }

    public boolean isEmpty() {
        return trees.isEmpty();
    }

    /**
     * Collecting into a set merges a vertex that appears in more than one tree.
     */
    Set<UVertex> getVertices() {
        return trees.stream().flatMap(t -> t.getVertices().stream()).collect(Collectors.toSet());
    }

    boolean contains(UVertex vertex) {
        return trees.stream().anyMatch(t -> t.contains(vertex));
    }

    boolean affects(URegion region) {
        return trees.stream().anyMatch(t -> t.affects(region));
    }

    /**
     * Any-match on an empty forest gives false, so a leaf tree is pseudo only through its own top.
     */
    public boolean isPseudo() {
        return trees.stream().anyMatch(t -> t.isPseudo());
    }

    /**
     * All-match on an empty forest gives true, which ends the recursion of UVertexTree.isCompleted
     * at leaf trees.
     */
    public boolean isCompleted(Set<UState> completed) {
        return trees.stream().allMatch(t -> t.isCompleted(completed));
    }

    public boolean isTimedOut(UEvent timeEvent) {
        return trees.stream().anyMatch(t -> t.isTimedOut(timeEvent));
    }

    /**
     * For each top-level region of the first tree's state machine, the trees whose top lies in
     * that region are collected. There must be exactly one such tree per region, and it must
     * itself be a configuration. With regions R1 and R2 and trees only in R1, the set for R2 has
     * size 0, so the result is false.
     */
    public boolean isConfiguration() {
        if (trees.isEmpty()) {
            return false;
        } else {
            return trees.get(0).getTop().getStateMachine().getRegions().stream()
                    .map(r -> trees.stream().filter(t -> t.getTop().getContainer().equals(r))
                            .collect(Collectors.toSet()))
                    .allMatch(l -> l.size() == 1 && l.iterator().next().isConfiguration());
        }
    }

    /**
     * Needs exactly one tree per top-level region, and every tree top must be an INITIAL pseudo
     * state. Nested forests are not inspected here.
     */
    public boolean isInitial() {
        if (trees.isEmpty()) {
            return false;
        } else {
            return trees.get(0).getTop().getStateMachine().getRegions().stream()
                    .allMatch(r -> trees.stream().filter(t -> t.getTop().getContainer().equals(r)).count() == 1)
                    && trees.stream().allMatch(t -> t.getTop().getKind() == UPseudoState.Kind.INITIAL);
        }
    }

    /**
     * Applies the one-configuration-tree-per-region rule to the given state's regions. A state
     * with no regions gives true.
     */
    boolean isConfiguration(UState state) {
        return state.getRegions().stream()
                .map(r -> trees.stream().filter(t -> t.getTop().getContainer().equals(r)).collect(Collectors.toSet()))
                .allMatch(l -> l.size() == 1 && l.iterator().next().isConfiguration());
    }

    public String getName() {
        return Formatter.<UVertexTree>separated(trees, t -> t.getName(), "_");
    }

    /**
     * Searches each tree in turn, each checking its own top before going deeper, and yields null
     * when no tree has the state as a top.
     */
    public @Nullable UVertexTree getVertexTree(UState state) {
        return trees.stream().map(t -> t.getVertexTree(state)).filter(t -> t != null).findAny().orElse(null);
    }

    /**
     * Each tree is replaced using every tree of other whose top's region it affects, such as the
     * orthogonal regions entered by a fork. Trees affecting none are kept as they are. The result
     * is a new forest in the original order, and this one is unchanged.
     */
    public UVertexForest getSubstituted(UVertexForest other) {
        List<UVertexTree> substituted = new ArrayList<UVertexTree>();
        for (UVertexTree tree : trees) {
            UVertexTree subst = tree;
            // Substitutions run in the order of other's trees, and each one acts on the result of
            // the previous one.
            for (int i = 0; i < other.trees.size(); i++) {
                // The region test uses the partly substituted tree, so an earlier replacement can
                // change which later trees apply.
                if (subst.affects(other.trees.get(i).getTop().getContainer())) {
                    subst = subst.getSubstituted(other.trees.get(i));
                }
            }
            substituted.add(subst);
        }
        return new UVertexForest(substituted);
    }

    /**
     * Single-tree form: only the trees that affect the region of other's top are replaced, and the
     * rest are kept.
     */
    public UVertexForest getSubstituted(UVertexTree other) {
        List<UVertexTree> substituted = new ArrayList<UVertexTree>();
        for (UVertexTree tree : trees) {
            UVertexTree subst = tree;
            if (tree.affects(other.getTop().getContainer())) {
                subst = tree.getSubstituted(other);
            }
            substituted.add(subst);
        }
        return new UVertexForest(substituted);
    }

    /**
     * Time-triggered transitions are kept only if their event has fired. Completion-triggered ones
     * are kept only if all their states are present and completed. All other triggers are always
     * kept.
     */
    Set<UCompoundTransition> getOutgoingCompounds() {
        Set<UCompoundTransition> tmpOutgoings = new HashSet<UCompoundTransition>();
        for (UVertex vertex : this.getVertices()) {
            tmpOutgoings.addAll(vertex.getOutgoingCompounds());
        }

        Set<UCompoundTransition> outgoings = new HashSet<>();
        for (UCompoundTransition compound : tmpOutgoings) {
            UEvent trigger = compound.getTrigger();

            if (trigger.isTime()) {
                if (this.isTimedOut(trigger)) {
                    outgoings.add(compound);
                }
            } else if (trigger.isCompletion()) {
                // The containsAll test is needed because isCompleted(Set) places no demand on
                // states absent from the forest, so it would pass them.
                if (getVertices().containsAll(trigger.getStates()) && this.isCompleted(trigger.getStates())) {
                    outgoings.add(compound);
                }
            } else {
                outgoings.add(compound);
            }
        }
        return outgoings;
    }

    /**
     * The results are unions over all trees, so duplicates collapse.
     */
    Set<UEvent> getCompletables() {
        return trees.stream().flatMap(tree -> tree.getCompletables().stream()).collect(Collectors.toSet());
    }

    Set<UEvent> getTimeOutables() {
        return trees.stream().flatMap(tree -> tree.getTimeOutables().stream()).collect(Collectors.toSet());
    }

    Set<UEvent> getDeferrables() {
        return trees.stream().flatMap(tree -> tree.getDeferrables().stream()).collect(Collectors.toSet());
    }

    /**
     * Compares the trees in pairs by position, ignoring timed-out events, and needs equal lengths.
     * For example, [A, B] against [A] matches A, then this forest still has B, so the result is
     * false. A null argument gives false.
     */
    boolean matchesTimeless(@Nullable UVertexForest other) {
        if (other == null) {
            return false;
        } else {
            Iterator<UVertexTree> thisIterator = trees.iterator();
            Iterator<UVertexTree> otherIterator = other.trees.iterator();
            while (thisIterator.hasNext() && otherIterator.hasNext()) {
                if (!thisIterator.next().matchesTimeless(otherIterator.next())) {
                    return false;
                }
            }
            return !thisIterator.hasNext() && !otherIterator.hasNext();
        }
    }

    @Override
    public int hashCode() {
        // Hashes the list, which matches equals comparing the lists in order.
        return Objects.hash(trees);
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj == null) {
            return false;
        }
        try {
            // Casting inside the try turns a non-forest argument into false instead of an
            // exception.
            UVertexForest other = (UVertexForest) obj;
            return Objects.equals(this.trees, other.trees);
        } catch (ClassCastException e) {
            return false;
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(Formatter.<UVertexTree>list(trees));
        return builder.toString();
    }
}
