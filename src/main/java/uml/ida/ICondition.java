/*
 * Pairs a guard expression with the objects of the lifelines it covers, and tells whether an event
 * belongs to one of those objects.
 */
package uml.ida;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.NonNullByDefault;

import uml.UObject;
import uml.interaction.ULifeline;

@NonNullByDefault
public class ICondition {
    private IExpression condition;

    private Set<UObject> coveredLifelines;

    /**
     * Stores the lifelines' objects rather than the lifelines, so lifelines that share an object
     * count once.
     */
    public ICondition(IExpression condition, Set<ULifeline> lifelines) {
        this.condition = condition;
        this.coveredLifelines = new HashSet<>(
            lifelines.stream().map(x -> x.getObject()).collect(Collectors.toSet()));
    }

    public IExpression getCondition() {
        return condition;
    }

    public Set<UObject> getCoveredLifelines() {
        return coveredLifelines;
    }

    public boolean covers(IEvent event) {
        return coveredLifelines.contains(event.getUObject());
    }

    /**
     * Replaces only the expression; the covered objects stay as built.
     */
    public void setCondition(IExpression condition) {
        this.condition = condition;
    }

    @Override
    public String toString() {
        return condition.toString();
    }
}
