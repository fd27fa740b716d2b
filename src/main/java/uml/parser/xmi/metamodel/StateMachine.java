/*
 * Groups one state machine's parts under a context Class: a single top State and an
 * insertion-ordered, duplicate-free set of Transitions. setTop and State.setStateMachine call each
 * other, and each has an equality guard so the exchange stops after one round. Transitions arrive
 * through createTransition, which builds and registers one, or through addTransition, which also
 * points the transition back at this machine.
 */
package uml.parser.xmi.metamodel;

import java.util.LinkedHashSet;
import java.util.Set;

public class StateMachine extends Element {
    private Class context = null; // class which owns the state machine.
    private State top = null; // top state.
    /**
     * A LinkedHashSet keeps insertion order and drops transitions that are already present
     * according to equals.
     */
    private Set<Transition> transitions = new LinkedHashSet<Transition>(); // transitions of the state machine.

    StateMachine(String name, Class context) {
        super(name);
        this.context = context;
    }

    void setContext(Class context) {
        this.context = context;
    }

    public Class getContext() {
        return this.context;
    }

    /**
     * Trace: setTop(s) stores s and then calls s.setStateMachine(this). The state sees a new
     * machine, stores it and calls setTop(s) back, which finds s equal to top and returns. Null is
     * ignored.
     */
    public void setTop(State top) {
        if (top != null && !top.equals(this.top)) {
            this.top = top;
            this.top.setStateMachine(this); // reference to this.
        }
    }

    public State getTop() {
        return this.top;
    }

    /**
     * The Transition constructor already adds itself to the source's outgoings and the target's
     * incomings; this step adds it to the machine's set.
     */
    public Transition createTransition(String name, State source, State target) {
        Transition transition = new Transition(name, source, target, this);
        this.addTransition(transition);
        return transition;
    }

    public void addTransition(Transition transition) {
        if (transition != null && !this.transitions.contains(transition)) {
            this.transitions.add(transition);
            transition.setStateMachine(this);
        }
    }

    /**
     * A null set is ignored; each element goes through addTransition, so duplicates are skipped.
     */
    public void addTransitions(Set<Transition> transitions) {
        if (transitions != null) {
            for (Transition transition : transitions) {
                this.addTransition(transition);
            }
        }
    }

    public Set<Transition> getTransitions() {
        return this.transitions;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("StateMachine [context = ");
        buffer.append(getContext() == null ? "null" : getContext().getName());
        buffer.append(", top = ");
        buffer.append(getTop() == null ? "null" : getTop().getName());
        buffer.append(", #transitions = ");
        buffer.append(getTransitions().size());
        buffer.append("]");
        return buffer.toString();
    }
}
