/*
 * Builds a tree from one vertex, the forest of trees nested below it, a flag for whether the
 * vertex has completed, and the time events that have fired for it. The static factories create
 * new trees: simple and hierarchical start with no flags, while completed and timedOut copy an
 * existing tree with the flag or the events added. Queries check the top vertex first and then
 * recurse into the forest, and names, substitutions and event sets are built up the same way. Only
 * hierarchical, which takes a UState, supplies a nested forest, so a non-state top always has an
 * empty one.
 */
package uml.statemachine.semantics;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

import uml.statemachine.UEvent;
import uml.statemachine.URegion;
import uml.statemachine.UState;
import uml.statemachine.UTransition;
import uml.statemachine.UVertex;

import util.Formatter;

/**
 * Represents a part of some UVertex's hierarchy
 *
 */

@NonNullByDefault
public class UVertexTree {

    /**
     * The top vertex, used alone by hashCode.
     */
    private UVertex vertex;
    private boolean isCompleted = false;
    /**
     * Time events of the top vertex whose timeout has fired.
     */
    private Set<@NonNull UEvent> timedOuts = new HashSet<>();
    /**
     * The nested trees, which are empty for trees made by simple.
     */
    private UVertexForest forest;

    /**
     * The constructor copies timedOuts into this tree's own set but stores the forest by
     * reference, so trees made by completed and timedOut share their original's forest object.
     */
    private UVertexTree(UVertex vertex, boolean isCompleted, Set<@NonNull UEvent> timedOuts, UVertexForest forest) {
        this.vertex = vertex;
        this.isCompleted = isCompleted;
        this.timedOuts.addAll(timedOuts);
        this.forest = forest;
    }

    public static UVertexTree simple(UVertex vertex) {
        return new UVertexTree(vertex, false, new HashSet<>(), new UVertexForest());
    }

    public static UVertexTree hierarchical(UState state, UVertexForest forest) {
        return new UVertexTree(state, false, new HashSet<>(), forest);
    }

    public static UVertexTree hierarchical(UState state, UVertexTree tree) {
        return UVertexTree.hierarchical(state, new UVertexForest(tree));
    }

    public static UVertexTree hierarchical(UState state, List<UVertexTree> trees) {
        return UVertexTree.hierarchical(state, new UVertexForest(trees));
    }

    /**
     * Keeps the original's vertex, fired time events and forest, and only sets the completion
     * flag.
     */
    public static UVertexTree completed(UVertexTree original) {
        return new UVertexTree(original.vertex, true, original.timedOuts, original.forest);
    }

    /**
     * The new event set is the union of the events already fired and the given ones, and the
     * completion flag is kept.
     */
    public static UVertexTree timedOut(Set<UEvent> timeEvents, UVertexTree original) {
        Set<UEvent> newTimeOuts = new HashSet<>(original.timedOuts);
        newTimeOuts.addAll(timeEvents);
        return new UVertexTree(original.vertex, original.isCompleted, newTimeOuts, original.forest);
    }

    UVertex getTop() {
        return vertex;
    }

    Set<UVertex> getVertices() {
        Set<UVertex> vertices = new HashSet<>();
        vertices.add(this.vertex);
        vertices.addAll(forest.getVertices());
        return vertices;
    }

    public boolean contains(UVertex vertex) {
        return this.vertex.equals(vertex) || forest.contains(vertex);
    }

    /**
     * True if the top vertex or any nested vertex sits directly in the region.
     */
    boolean affects(URegion region) {
        if (vertex.getContainer().equals(region)) {
            return true;
        } else {
            return forest.affects(region);
        }
    }

    public boolean isCompleted() {
        return isCompleted;
    }

    /**
     * A listed state demands completion only where it is this top. For example, with the set {S},
     * a top S that is not flagged gives false, while a top T leaves the answer to the forest.
     * States that are absent impose nothing.
     */
    public boolean isCompleted(Set<UState> completed) {
        return (!completed.contains(vertex) || this.isCompleted) && forest.isCompleted(completed);
    }

    /**
     * Returns the internal set itself, not a copy.
     */
    public Set<UEvent> getTopTimedOuts() {
        return this.timedOuts;
    }

    /**
     * Only the tree whose top is the event's state decides; every other tree passes the question
     * down.
     */
    public boolean isTimedOut(UEvent timeEvent) {
        if (this.vertex.equals(timeEvent.getState())) {
            return this.timedOuts.contains(timeEvent);
        } else {
            return this.forest.isTimedOut(timeEvent);
        }
    }

    /**
     * A top vertex with a non-null kind marks the tree as pseudo, and any nested pseudo vertex
     * does too.
     */
    public boolean isPseudo() {
        return vertex.getKind() != null || forest.isPseudo();
    }

    /**
     * A non-state top always counts. A state top needs exactly one configuration tree for each of
     * its regions.
     */
    public boolean isConfiguration() {
        if (vertex instanceof UState) {
            return forest.isConfiguration((UState) vertex);
        } else {
            return true;
        }
    }

    /**
     * Builds the top name, then "_c" if the tree is completed, then, if any events have fired, "_"
     * and one letter per outgoing transition: "t" for a fired trigger, "r" otherwise. Last comes
     * "_" and the forest name. For example, a completed S whose first of two transitions fired,
     * with a child A, gives S_c_tr_A.
     */
    public String getName() {
        StringBuilder name = new StringBuilder();
        name.append(vertex.getName());
        if (this.isCompleted) {
            name.append("_c");
        }
        if (!this.timedOuts.isEmpty()) {
            name.append("_");
            for (UTransition out : vertex.getOutgoings()) {
                if (this.timedOuts.contains(out.getTrigger())) {
                    name.append("t");
                } else {
                    name.append("r");
                }
            }
        }
        if (!forest.isEmpty()) {
            name.append("_");
            name.append(forest.getName());
        }
        return name.toString();
    }

    /**
     * Searches depth first, checking its own top before the forest.
     */
    public @Nullable UVertexTree getVertexTree(UState state) {
        if (this.vertex.equals(state)) {
            return this;
        } else {
            return forest.getVertexTree(state);
        }
    }

    /**
     * If other's top shares this top's region, the whole tree is replaced by other. Otherwise the
     * tree is rebuilt with the substitution pushed into a state top's forest, and then the
     * completion flag and the fired events are applied again, because the factories start without
     * them.
     */
    public UVertexTree getSubstituted(UVertexTree other) {
        if (this.vertex.getContainer().equals(other.vertex.getContainer())) {
            return other;
        } else {
            UVertexTree tree;
            if (this.vertex instanceof UState) {
                tree = UVertexTree.hierarchical((UState) this.vertex, this.forest.getSubstituted(other));
            } else {
                tree = UVertexTree.simple(this.vertex);
            }
            if (this.isCompleted()) {
                tree = UVertexTree.completed(tree);
            }
            if (!this.getTopTimedOuts().isEmpty()) {
                tree = UVertexTree.timedOut(this.getTopTimedOuts(), tree);
            }
            return tree;
        }
    }

    /**
     * Uses the same filter as UVertexForest.getOutgoingCompounds but without its containsAll test,
     * so a completion trigger whose states are absent from this tree passes.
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
                if (this.isCompleted(trigger.getStates())) {
                    outgoings.add(compound);
                }
            } else {
                outgoings.add(compound);
            }
        }
        return outgoings;
    }

    /**
     * The top yields completion events only if it is not yet completed, is completable, and, once
     * marked completed, matches its final vertex tree ignoring timeouts. One event is produced for
     * each outgoing completion transition that lists this vertex.
     */
    public Set<UEvent> getCompletables() {
        Set<UEvent> completables = new HashSet<>();
        if (!this.isCompleted()) {
            if (vertex.isCompletable()) {
                if (UVertexTree.completed(this).matchesTimeless(vertex.getFinalVertexTree())) {
                    for (UTransition t : vertex.getOutgoings().stream().filter(t -> t.getTrigger().isCompletion())
                            .collect(Collectors.toSet())) {
                        if (t.getTrigger().getStates().contains(vertex)) {
                            completables.add(UEvent.completion((UState) vertex));
                        }
                    }
                }
            }
        }
        // Nested completables are added whether or not the top has completed.
        completables.addAll(forest.getCompletables());
        return completables;
    }

    /**
     * Compares the vertex and the completion flag, then the forests, but ignores the fired time
     * events.
     */
    boolean matchesTimeless(@Nullable UVertexTree other) {
        if (other == null) {
            return false;
        } else {
            if (this.vertex.equals(other.vertex) && this.isCompleted == other.isCompleted) {
                return forest.matchesTimeless(other.forest);
            } else {
                return false;
            }
        }
    }

    /**
     * Gives the time triggers of the top's outgoing transitions that have not fired yet, plus the
     * nested ones.
     */
    Set<UEvent> getTimeOutables() {
        Set<UEvent> timeOutables = new HashSet<>();
        for (UTransition t : vertex.getOutgoings().stream().filter(t -> t.getTrigger().isTime())
                .collect(Collectors.toSet())) {
            if (!this.getTopTimedOuts().contains(t.getTrigger())) {
                timeOutables.add(t.getTrigger());
            }
        }
        timeOutables.addAll(forest.getTimeOutables());
        return timeOutables;
    }

    Set<UEvent> getDeferrables() {
        Set<UEvent> deferrables = new HashSet<>();
        // Only a state top contributes deferrable events.
        if (vertex instanceof UState) {
            deferrables.addAll(((UState) vertex).getDeferrableEvents());
        }
        deferrables.addAll(forest.getDeferrables());
        return deferrables;
    }

    @Override
    public int hashCode() {
        // Hashes the vertex alone. Trees that differ only in their flags or forest share a hash,
        // but equals still tells them apart.
        return Objects.hash(vertex);
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj == null) {
            return false;
        }
        try {
            // Casting inside the try turns a non-tree argument into false.
            UVertexTree other = (UVertexTree) obj;
            return Objects.equals(vertex, other.vertex) && isCompleted == other.isCompleted
                    && Objects.equals(timedOuts, other.timedOuts) && Objects.equals(forest, other.forest);
        } catch (ClassCastException e) {
            return false;
        }
    }

    @Override
    public String toString() {
        // For example, a completed S whose forest is not empty prints as S<completed> followed by
        // the forest's own text.
        StringBuilder builder = new StringBuilder();
        builder.append(vertex.getName());
        if (isCompleted) {
            builder.append("<completed>");
        }
        if (!timedOuts.isEmpty()) {
            builder.append(Formatter.<UEvent>set(timedOuts, e -> e.getName()));
        }
        if (!forest.isEmpty()) {
            builder.append(forest);
        }
        return builder.toString();
    }
}
