package uml.parser.xmi.metamodel;

import java.util.ArrayList;
import java.util.List;

/**
 * A state whose container/sub-state links and transition links are kept consistent on both sides
 * by the mutators below.
 */
public class State extends Element {
    private StateKind kind;
    private StateMachine stateMachine; // owner of this state, usually top state.
    private State container = null; // container state.
    private boolean concurrent; // true if its sub-states are concurrent (for composite), false otherwise.
    private List<State> subStates = new ArrayList<State>(); // sub-states.
    private Action entryAction = null; // entry action for the state.
    private Action exitAction = null; // exit action for the state.
    private List<Event> deferrableEvents = new ArrayList<Event>();
    private List<Transition> incomings = new ArrayList<Transition>(); // incoming transitions.
    private List<Transition> outgoings = new ArrayList<Transition>(); // outgoing transitions.

    public State(String name, StateKind kind) {
        super(name);
        this.kind = kind;
    }

    /**
     * Sets the owner state machine which owns the state. Normally owner state machine only applies
     * to a top (most outer) state.
     *
     * @param stateMachine State machine which owns the state.
     */
    public void setStateMachine(StateMachine stateMachine) {
        // The equality check ends the mutual call with StateMachine.setTop, which calls back here
        // after storing itself. A null machine is ignored, so this cannot clear the owner.
        if ((stateMachine != null) && !stateMachine.equals(this.stateMachine)) {
            this.stateMachine = stateMachine;
            this.stateMachine.setTop(this);
        }
    }

    /**
     * @return state machine which owns the state.
     */
    public StateMachine getStateMachine() {
        /* Recursively navigate to its top container state to fetch the state machine. */
        if (this.stateMachine == null && this.getContainer() != null) {
            // Only a state without its own machine walks up; the nearest ancestor holding one
            // answers, otherwise null.
            return this.getContainer().getStateMachine();
        }
        return this.stateMachine;
    }

    public void setKind(StateKind kind) {
        this.kind = kind;
    }

    public StateKind getKind() {
        return this.kind;
    }

    public boolean isPseudo() {
        return this.kind.isPseudo();
    }

    public void setContainer(State container) {
        // Clearing nulls the field before removeSubState, whose setContainer(null) callback then
        // finds nothing to detach. Setting detaches from the old container first, then stores the
        // field before addSubState, whose setContainer(this) callback sees the same container and
        // stops.
        if (container == null) {
            if (this.container != null) {
                State oldContainer = this.container;
                this.container = null;
                oldContainer.removeSubState(this); // detach from the old container.
            }
        } else if (!container.equals(this.container)) {
            if (this.container != null) {
                this.container.removeSubState(this); // detach from the old container.
            }
            this.container = container;
            this.container.addSubState(this); // add as a sub-state of the container.
        }
    }

    public State getContainer() {
        return this.container;
    }

    public boolean isTop() {
        return this.getContainer() == null;
    }

    /**
     * Retrieves recursively the top state which owns the sub-state. If the state has no container,
     * it is the top state itself and the method returns itself.
     *
     * @return the top state which owns the sub-state recursively.
     */
    public State getTop() {
        // One recursive call per nesting level; a state two levels deep returns its grandparent.
        return this.getContainer() != null ? this.getContainer().getTop() : this;
    }

    public boolean isComposite() {
        return this.getKind() == StateKind.COMPOSITE;
    }

    public void setConcurrent(boolean concurrent) {
        this.concurrent = concurrent;
    }

    public boolean isConcurrent() {
        return this.concurrent;
    }

    public void addSubState(State subState) {
        // Null or an already present sub-state is ignored.
        if ((subState != null) && !this.subStates.contains(subState)) {
            /* If its container is not this (i.e., different container state) for adding as a sub-state, then represents
             * a transfer of that sub-state from its original container state to the new one. As a result, it removes first
             * before adding itself to a new container state of this. */
            if (subState.getContainer() != null && !this.equals(subState.getContainer())) {
                // removeSubState on the old container also clears the sub-state's container field.
                subState.getContainer().removeSubState(subState);
            }
            // Added to the list before setContainer, so its callback into this method finds it
            // present and returns.
            this.subStates.add(subState);
            subState.setContainer(this);
        }
    }

    public void removeSubState(State subState) {
        if ((subState != null) && this.subStates.contains(subState)) {
            // Removed from the list first, so the setContainer(null) callback finds nothing left
            // to remove.
            this.subStates.remove(subState);
            subState.setContainer(null); // remove its container.
        }
    }

    public boolean hasSubStates() {
        return this.subStates.size() > 0;
    }

    public List<State> getSubStates() {
        return this.subStates;
    }

    public void setEntry(Action entryAction) {
        this.entryAction = entryAction;
    }

    public Action getEntry() {
        return this.entryAction;
    }

    public void setExit(Action exitAction) {
        this.exitAction = exitAction;
    }

    public Action getExit() {
        return this.exitAction;
    }

    public void addIncoming(Transition incoming) {
        // Duplicates are not filtered here, unlike sub-states and deferrable events.
        if (incoming != null) {
            this.incomings.add(incoming);
        }
    }

    public void removeIncoming(Transition incoming) {
        if ((incoming != null) && this.incomings.contains(incoming)) {
            // Removed before setTarget(null), whose callback into this method then fails the
            // contains check and returns.
            this.incomings.remove(incoming);
            incoming.setTarget(null); // detach from target.
        }
    }

    public boolean hasIncomings() {
        return this.incomings.size() > 0;
    }

    public List<Transition> getIncomings() {
        return this.incomings;
    }

    public void addOutgoing(Transition outgoing) {
        if (outgoing != null) {
            this.outgoings.add(outgoing);
        }
    }

    public void removeOutgoing(Transition outgoing) {
        if ((outgoing != null) && this.outgoings.contains(outgoing)) {
            this.outgoings.remove(outgoing);
            // Same ordering as removeIncoming, using setSource.
            outgoing.setSource(null); // detach from source.
        }
    }

    public boolean hasOutgoings() {
        return this.outgoings.size() > 0;
    }

    public List<Transition> getOutgoings() {
        return this.outgoings;
    }

    public void addDeferrableEvent(Event deferrableEvent) {
        if ((deferrableEvent != null) && !this.deferrableEvents.contains(deferrableEvent)) {
            this.deferrableEvents.add(deferrableEvent);
        }
    }

    public boolean hasDeferrableEvents() {
        return this.deferrableEvents.size() > 0;
    }

    public List<Event> getDeferrableEvents() {
        return this.deferrableEvents;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("State [name = ");
        buffer.append(getName());
        buffer.append(", kind = ");
        buffer.append(getKind());
        if(isConcurrent()) {
            buffer.append(" (concurrent)");
        }
        buffer.append(", owner = ");
        // The owner may be found by walking up the containers.
        buffer.append(getStateMachine() == null ? "null" : getStateMachine().getName());
        buffer.append(", container = ");
        buffer.append(getContainer() == null ? "null" : getContainer().getName());
        buffer.append(", #incomings = ");
        buffer.append(getIncomings().size());
        buffer.append(", #outgoings = ");
        buffer.append(getOutgoings().size());
        buffer.append(", #subStates = ");
        buffer.append(getSubStates().size());
        buffer.append("]");
        return buffer.toString();
    }
}
