/*
 * Connects a source State to a target State with an optional trigger, guard text and effect
 * action. The constructor and both end setters keep each end in step: the transition is added to
 * the source's outgoings and the target's incomings, and it is taken out when an end changes.
 * setSource(null) and State.removeOutgoing call each other, and so do setTarget(null) and
 * removeIncoming; the order of their checks ends the loop.
 */
package uml.parser.xmi.metamodel;

public class Transition extends Element {
    private StateMachine stateMachine; // state machine which owns the transition.
    private State source; // source state of the transition.
    private State target; // target state of the transition.
    private Event trigger; // trigger to transit the state.
    private String guard; // guard expression.
    private Action effect; // action to perform before moving to the target state.

    public Transition(String name, State source, State target, StateMachine stateMachine) {
        super(name);
        this.source = source;
        this.target = target;
        this.stateMachine = stateMachine;
        // Either end may be null. The machine's transition set is not updated here;
        // StateMachine.addTransition or createTransition does that.
        if (this.source != null) {
            this.source.addOutgoing(this);
        }
        if (this.target != null) {
            this.target.addIncoming(this);
        }
    }

    void setStateMachine(StateMachine stateMachine) {
        this.stateMachine = stateMachine;
    }

    public StateMachine getStateMachine() {
        return this.stateMachine;
    }

    public void setSource(State source) {
        // Trace for clearing: removeOutgoing drops this transition and calls setSource(null) back.
        // That inner call still sees the old source, but its removeOutgoing now finds nothing and
        // returns. The inner call then nulls the field, and this outer call nulls it again.
        if (source == null) {
            if (this.source != null) {
                this.source.removeOutgoing(this);
            }
            this.source = null;
        } else if (!source.equals(this.source)) {
            if (this.source != null) {
                this.source.removeOutgoing(this);
            }
            this.source = source;
            this.source.addOutgoing(this);
        }
    }

    public State getSource() {
        return this.source;
    }

    /**
     * Uses the same detach-then-attach order and callback loop as setSource, applied to the
     * target's incoming list.
     */
    public void setTarget(State target) {
        if (target == null) {
            if (this.target != null) {
                this.target.removeIncoming(this);
            }
            this.target = null;
        } else if (!target.equals(this.target)) {
            if (this.target != null) {
                this.target.removeIncoming(this);
            }
            this.target = target;
            this.target.addIncoming(this);
        }
    }

    public State getTarget() {
        return this.target;
    }

    public void setTrigger(Event trigger) {
        this.trigger = trigger;
    }

    public Event getTrigger() {
        return this.trigger;
    }

    /**
     * Stored as plain expression text and never evaluated here.
     */
    public void setGuard(String guard) {
        this.guard = guard;
    }

    public String getGuard() {
        return this.guard;
    }

    public void setEffect(Action effect) {
        this.effect = effect;
    }

    public Action getEffect() {
        return this.effect;
    }

    /**
     * Requires non-null source and target; a missing trigger, guard or effect prints as "null".
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Transition [name = ");
        buffer.append(getName());
        buffer.append(", owner = ");
        buffer.append(getStateMachine() == null ? "null" : getStateMachine().getName());
        buffer.append(", source = ");
        buffer.append(getSource().getName());
        buffer.append(", target = ");
        buffer.append(getTarget().getName());
        buffer.append(", trigger = ");
        buffer.append(getTrigger() == null ? "null" : getTrigger().getName());
        buffer.append(", guard = ");
        buffer.append(getGuard() == null ? "null" : getGuard().toString());
        buffer.append(", effect = ");
        buffer.append(getEffect() == null ? "null" : getEffect().getScript());
        buffer.append("]");
        return buffer.toString();
    }
}
