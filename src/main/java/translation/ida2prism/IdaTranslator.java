package translation.ida2prism;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

import prism.RBranch;
import prism.RClock;
import prism.RCommand;
import prism.RConstant;
import prism.RExpression;
import prism.RLabel;
import prism.RModule;
import prism.ROperator;
import prism.RSystem;
import prism.RUpdate;
import prism.RVariable;

import uml.UBehavioural;
import uml.UContext;
import uml.UExpression;
import uml.UObject;
import uml.ida.IAction;
import uml.ida.IAutomaton;
import uml.ida.IBranch;
import uml.ida.IClock;
import uml.ida.IClockBound;
import uml.ida.ICondition;
import uml.ida.IEvent;
import uml.ida.IExpression;
import uml.ida.IObservation;
import uml.ida.IOperator;
import uml.ida.IState;
import uml.ida.ITransition;
import uml.ida.IVariable;

import util.Formatter;
import util.Objects;

/**
 * Translates an Ida automaton plus context into a PRISM system.
 */
@NonNullByDefault
public class IdaTranslator {
    /** Symbol table that keeps track of model variables and constants. */
    private SymbolTable symbolTable;

    /** The UML context used to translate expressions. */
    private UContext uContext;

    /** The Ida automaton that we are translating. */
    private IAutomaton iAutomaton;

    /** The PRISM system that we are constructing. */
    private RSystem rSystem;

    /** The PRISM module that we are constructing. */
    private RModule rModule;

    /** The variable that models the automaton state. */
    private @Nullable RVariable stateRVariable;

    /** Map that keeps track of which Ida clock corresponds to which PRISM clock. */
    private Map<IClock, RClock> clocks;

    /** Map that keeps track of which Ida integer corresponds to which PRISM variable. */
    private Map<IVariable, RVariable> integerVariables;

    /** Map that keeps track of which Ida boolean array corresponds to which PRISM array. */
    private Map<IVariable, Map<Integer, RVariable>> bitArrayVariables;

    /** Map from Ida states to PRISM naturals. */
    private Map<IState, Integer> states;

    /** The maximum number that we consider. Used for clocks and integer variables. */
    private final int MAX = 10;

    /**
     * Translate an Ida automaton plus context into a PRISM system.
     */
    public static RSystem translate(IAutomaton automaton, UContext context) {
        // All translation happens in the constructor; only the resulting system is exposed.
        return new IdaTranslator(automaton, context).rSystem;
    }

    private IdaTranslator(IAutomaton iAutomaton, UContext uContext) {
        this.clocks = new HashMap<>();
        this.integerVariables = new HashMap<>();
        this.bitArrayVariables = new HashMap<>();
        this.states = new HashMap<>();
        this.symbolTable = new SymbolTable();

        this.uContext = uContext;
        this.iAutomaton = iAutomaton;
        // The model is a PTA (an MDP with clocks; PRISM allows clocks only there) whose single
        // module, Interaction, holds every command, variable and clock.
        this.rSystem = RSystem.pta();
        this.rModule = new RModule("Interaction");
        this.rSystem.addModule(rModule);

        for (ITransition iTransition : this.iAutomaton.getTransitions()) {
            /* Translate the guard of the transition */
            List<RExpression> rGuards = new ArrayList<>();
            // The source-state test comes first and is always present, so the folded command guard
            // always contains it after the true seed.
            rGuards.add(getStateRExpression(iTransition.getFrom()));
            ICondition iCondition = iTransition.getGuard();
            if (iCondition != null) {
                rGuards.add(translateExpression(iCondition.getCondition()));
            }
            IClockBound iClockBound = iTransition.getClockBound();
            if (iClockBound != null) {
                rGuards.addAll(translateClockBound(iClockBound));
            }

            /* Translate the updates of the transition */
            List<RBranch> rBranches = new ArrayList<>();
            for (IBranch iBranch : iTransition.getBranches()) {
                List<RUpdate> rUpdates = new ArrayList<>();
                IAction iAction = iBranch.getLabel().getEffect();
                if (iAction != null) {
                    rUpdates.addAll(translateAction(iAction));
                    // Guards from every branch's action go into the one guard shared by the whole
                    // command. An increment or decrement in any branch that would leave 0..MAX
                    // therefore disables all branches of the transition.
                    rGuards.addAll(actionGuard(iAction));
                }
                // Appended after the action's updates, so a branch without an effect still moves
                // the automaton to its target state.
                rUpdates.add(getStateRUpdate(iBranch.getTo()));
                Double rate = iBranch.getLabel().getRate();
                if (rate != null) {
                    rBranches.add(new RBranch(rate, rUpdates));
                } else {
                    rBranches.add(new RBranch(rUpdates));
                }
            }

            /* Translate the label of the transition */
            String rLabel = "";
            // Without a trigger the label stays empty, which PRISM treats as an unsynchronised
            // command.
            IEvent iEvent = iTransition.getTrigger();
            if (iEvent != null) {
                rLabel = translateEvent(iEvent);
            }

            /* Create the PRISM command */
            RCommand rCommand = new RCommand(rLabel,
                    rGuards.stream().reduce(RExpression.trueConst(), RExpression::and),
                    rBranches);
            rModule.addCommand(rCommand);
        }

        /* Add a label to the PRISM system that holds when the automaton is in
         * one of its accepting states. */
        RExpression finished = this.iAutomaton.getAcceptingStates().stream()
                .map(this::getStateRExpression)
                .reduce(RExpression.falseConst(), RExpression::or);
        // With no accepting states the fold yields false, so the label never holds.
        rSystem.addLabel(new RLabel("finish", finished));

        /* Add a label to the PRISM system that holds when the automaton is in
         * one of its recurrence states. */
        RExpression recurrence = this.iAutomaton.getRecurrenceStates().stream()
                .map(this::getStateRExpression)
                .reduce(RExpression.falseConst(), RExpression::or);
        // With no recurrence states this label is false as well.
        rSystem.addLabel(new RLabel("recurrence", recurrence));

        /* Add integer variables */
        for (RVariable rVariable : integerVariables.values()) {
            rModule.addVariable(rVariable);
        }

        /* Add boolean array variables */
        for (Map<Integer, RVariable> map : bitArrayVariables.values()) {
            for (RVariable rVariable : map.values()) {
                rModule.addVariable(rVariable);
            }
        }

        /* Add the state variable */
        rModule.addVariable(getStateRVariable());

        /* Add the variables from the symbol table to the model */
        for (RVariable variable : this.symbolTable.getVariables()) {
            rModule.addVariable(variable);
        }

        /* Add the clocks of this model */
        for (RClock clock : clocks.values()) {
            rModule.addClock(clock);
        }

        /* Add the constants that we derive from the symbol table */
        for (RConstant constant : this.symbolTable.getConstants()) {
            rSystem.addConstant(constant);
        }
    }

    /**
     * Return the PRISM variable that models the Ida automaton's state.
     */
    RVariable getStateRVariable() {
        RVariable stateRVariable = this.stateRVariable;
        if (stateRVariable != null) {
            return stateRVariable;
        }
        // States are numbered 0..n-1 only on the first call, in the iteration order of
        // getStates(). Every lookup in this.states depends on that numbering, which is why
        // getStateRExpression and getStateRUpdate call this first. A state missing from
        // getStates() makes their requireNonNull throw.
        int counter = 0;
        for (IState state : this.iAutomaton.getStates()) {
            this.states.put(state, counter++);
        }
        // Clamped at 0 so an automaton without states still gets the range 0..0; with three states
        // the range is 0..2.
        int rMax = Integer.max(this.iAutomaton.getStates().size() - 1, 0);
        RVariable result;
        IState iInitialState = this.iAutomaton.getInitialState();
        // The initial state must be one of getStates(), otherwise requireNonNull throws.
        if (iInitialState != null) {
            result = RVariable.integer("state", RExpression.intConst(0), RExpression.intConst(rMax),
                    RExpression.intConst(Objects.requireNonNull(this.states.get(iInitialState))));
        } else {
            result = RVariable.integer("state", RExpression.intConst(0), RExpression.intConst(rMax));
        }
        this.stateRVariable = result;
        return result;
    }

    /**
     * Translate an Ida state to an expression that holds in PRISM when the model is in that
     * same state.
     */
    RExpression getStateRExpression(IState iState) {
        RVariable rVariable = getStateRVariable();
        RExpression expected = RExpression.intConst(Objects.requireNonNull(this.states.get(iState)));
        return RExpression.eq(RExpression.access(rVariable), expected);
    }

    /**
     * Translate an Ida state fo an update that when applied in PRISM, updates the model to PRISM state.
     */
    RUpdate getStateRUpdate(IState iState) {
        RVariable rVariable = getStateRVariable();
        RExpression value = RExpression.intConst(Objects.requireNonNull(this.states.get(iState)));
        return RUpdate.assign(rVariable, value);
    }

    /**
     * Retrieve the PRISM variable that corresponds to the passed Ida integer variable.
     */
    RVariable getIntegerRVariable(IVariable iVariable) {
        RVariable rVariable = this.integerVariables.get(iVariable);
        if (rVariable != null) {
            return rVariable;
        }
        // Every Ida integer ranges over 0..MAX and starts at 0; the PRISM name is the Ida name as
        // it stands.
        rVariable = RVariable.integer(iVariable.getName(),
                RExpression.intConst(0), RExpression.intConst(MAX), RExpression.intConst(0));
        this.integerVariables.put(iVariable, rVariable);
        return rVariable;
    }

    /**
     * Retrieve the PRISM variable that corresponds to the passed Ida boolean array variable
     * at the passed index.
     */
    RVariable getBooleanRVariable(IVariable iVariable, int index) {
        Map<Integer, RVariable> map = this.bitArrayVariables.get(iVariable);
        if (map == null) {
            map = new HashMap<>();
            this.bitArrayVariables.put(iVariable, map);
        }
        RVariable rVariable = map.get(index);
        if (rVariable != null) {
            return rVariable;
        }
        // One boolean per accessed index, named by appending an underscore and the index (so that
        // index 10 of v_1 and index 0 of v_11 stay apart): index 3 of variable b becomes b_3,
        // starting false.
        rVariable = RVariable.bool(iVariable.getName() + "_" + Integer.toString(index), RExpression.falseConst());
        map.put(index, rVariable);
        return rVariable;
    }

    /**
     * Retrieve the PRISM clock that corresponds to the passed Ida clock.
     */
    RClock getRClock(IClock iClock) {
        RClock rClock = this.clocks.get(iClock);
        if (rClock != null) {
            return rClock;
        }
        rClock = new RClock(iClock.getName());
        this.clocks.put(iClock, rClock);
        return rClock;
    }

    /**
     * Translate an Ida event in a PRISM synchronization label.
     */
    String translateEvent(IEvent iEvent) {
        return new OccurrenceSpecificationTranslator().annotation(iEvent);
    }

    /**
     * Translate an Ida clock bound into a list of PRISM expressions that should
     * hold before the corresponding transition may fire.
     */
    List<RExpression> translateClockBound(IClockBound iClockBound) {
        return new ClockBoundTranslator().guard(iClockBound);
    }

    /**
     * Translate an Ida expression into a PRISM expression.
     */
    RExpression translateExpression(IExpression iExpression) {
        return new ExpressionTranslator().expression(iExpression);
    }

    /**
     * Translate an Ida action into a PRISM updates.
     */
    List<RUpdate> translateAction(IAction iAction) {
        return new ActionTranslator().updates(iAction);
    }

    /**
     * Return the guards that should hold before the corresponding action can fire.
     */
    List<RExpression> actionGuard(IAction iAction) {
        return new ActionGuardTranslator().guards(iAction);
    }

    /**
     * Translate relevant occurrence specifications in an observation into a
     * synchronization label or guard.
     */
    private class OccurrenceSpecificationTranslator implements IObservation.InContextVisitor<String> {
        String annotation(@Nullable IEvent event) {
            if (event == null) {
                return "";
            }
            return event.getObservation().accept(this);
        }

        String guard(IObservation observation) {
            return observation.accept(this);
        }

        @Override
        public UContext getContext() {
            return uContext;
        }

        @Override
        public String onSend() {
            return "snd";
        }

        @Override
        public String onReceive() {
            return "rcv";
        }

        @Override
        public String onTermination() {
            return "trm";
        }

        @Override
        public String onSender(UObject uObject) {
            return uObject.getName();
        }

        @Override
        public String onReceiver(UObject uObject) {
            return uObject.getName();
        }

        @Override
        public String onBehavioural(UBehavioural uBehavioural) {
            return uBehavioural.getName();
        }

        @Override
        public String onArguments(List<UExpression> uExpressions) {
            return Formatter.separated(uExpressions, "_");
        }

        @Override
        public String onExpression(IExpression iExpression) {
            // The textual form of the translated expression becomes part of the label.
            return translateExpression(iExpression).toString();
        }

        @Override
        public String onNot(IObservation iObservation) {
            // Pieces are joined into one label: not a gives not_a, a and b gives a_b, a or b gives
            // a_or_b.
            return "not_" + guard(iObservation);
        }

        @Override
        public String onAnd(IObservation iLeft, IObservation iRight) {
            return guard(iLeft) + "_" + guard(iRight);
        }

        @Override
        public String onOr(IObservation iLeft, IObservation iRight) {
            return guard(iLeft) + "_or_" + guard(iRight);
        }
    }

    /**
     * Translate an Ida clock bound expression into a list of PRISM expressions
     * that must hold in a corresponding transition of the model should be able to fire.
     */
    private class ClockBoundTranslator implements IClockBound.Visitor<List<RExpression>> {
        List<RExpression> guard(IClockBound bound) {
            return bound.accept(this);
        }

        RExpression getTimerAccess(IClock iClock) {
            return RExpression.access(getRClock(iClock));
        }

        @Override
        public List<RExpression> onLt(IClock iClock, IExpression iExpression) {
            // Mutable lists are returned so onAnd can concatenate both sides; a conjunction of
            // bounds becomes separate guards that the caller joins with and.
            return new ArrayList<>(Arrays.asList(
                    RExpression.lt(getTimerAccess(iClock), translateExpression(iExpression))));
        }

        @Override
        public List<RExpression> onLeq(IClock iClock, IExpression iExpression) {
            return new ArrayList<>(Arrays.asList(
                    RExpression.leq(getTimerAccess(iClock), translateExpression(iExpression))));
        }


        @Override
        public List<RExpression> onGt(IClock iClock, IExpression iExpression) {
            return new ArrayList<>(Arrays.asList(
                    RExpression.gt(getTimerAccess(iClock), translateExpression(iExpression))));
        }

        @Override
        public List<RExpression> onGeq(IClock iClock, IExpression iExpression) {
            return new ArrayList<>(Arrays.asList(
                    RExpression.geq(getTimerAccess(iClock), translateExpression(iExpression))));
        }

        @Override
        public List<RExpression> onAnd(IClockBound iLeft, IClockBound iRight) {
            List<RExpression> result = new ArrayList<>();
            result.addAll(guard(iLeft));
            result.addAll(guard(iRight));
            return result;
        }
    }

    /**
     * Translate an Ida expression to a PRISM expression.
     */
    private class ExpressionTranslator implements IExpression.Visitor<RExpression>{
        private @Nullable IExpression iExpression;

        RExpression expression(IExpression iExpression) {
            // Records the expression being entered for the error message. Nested calls overwrite
            // it, so once both operands are translated it holds the last operand visited.
            this.iExpression = iExpression;
            return iExpression.accept(this);
        }

        IllegalStateException exception() {
            return new IllegalStateException(
                    "Cannot translate value expression " + Formatter.quoted(this.iExpression) +
                    " in Ida automaton into PRISM");
        }

        @Override
        public RExpression onBooleanConstant(boolean value) {
            return value ? RExpression.trueConst() : RExpression.falseConst();
        }

        @Override
        public RExpression onIntegerConstant(int value) {
            return RExpression.intConst(value);
        }

        @Override
        public RExpression onInfinity() {
            // Infinity becomes MAX, the same upper bound used for integer variables, so a bound
            // such as c < infinity becomes c < 10.
            return RExpression.intConst(MAX);
        }

        @Override
        public RExpression onVariable(IVariable iVariable) {
            return RExpression.access(getIntegerRVariable(iVariable));
        }

        @Override
        public RExpression onArray(IVariable iVariable, int index) {
            return RExpression.access(getBooleanRVariable(iVariable, index));
        }

        @Override
        public RExpression onExternal(UExpression uExpression, UContext uContext) {
            // Attributes and objects met in external UML expressions are registered in
            // symbolTable. They reach the model only when the constructor adds the table's
            // variables and constants at the end.
            return UMLTranslator.translateExpression(uExpression, uContext, symbolTable);
        }

        @Override
        public RExpression onArithmetical(IExpression iLeft, IOperator iOperator, IExpression iRight) {
            RExpression left = expression(iLeft);
            RExpression right = expression(iRight);
            switch (iOperator) {
            case PLUS: return RExpression.arithmetical(left, ROperator.ADD, right);
            case MINUS: return RExpression.arithmetical(left, ROperator.SUB, right);
            // Only addition and subtraction are supported; any other operator raises
            // IllegalStateException.
            default: throw exception();
            }
        }

        @Override
        public RExpression onNegation(IExpression iExpression) {
            return RExpression.neg(expression(iExpression));
        }

        @Override
        public RExpression onRelational(IExpression iLeft, IOperator iOperator, IExpression iRight) {
            RExpression left = expression(iLeft);
            RExpression right = expression(iRight);
            switch (iOperator) {
            case LT: return RExpression.lt(left, right);
            case LEQ: return RExpression.leq(left, right);
            case EQ: return RExpression.eq(left, right);
            case NEQ: return RExpression.neq(left, right);
            case GEQ: return RExpression.geq(left, right);
            case GT: return RExpression.gt(left, right);
            default: throw exception();
            }
        }

        @Override
        public RExpression onJunctional(IExpression iLeft, IOperator iOperator, IExpression iRight) {
            RExpression left = expression(iLeft);
            RExpression right = expression(iRight);
            switch (iOperator) {
            case AND: return RExpression.and(left, right);
            case OR: return RExpression.or(left, right);
            default: throw exception();
            }
        }
    }

    /**
     * Translate an Ida action to an update in PRISM.
     */
    private class ActionTranslator implements IAction.Visitor<List<RUpdate>> {
        List<RUpdate> updates(IAction iAction) {
            return iAction.accept(this);
        }

        @Override
        public List<RUpdate> onSkip() {
            // Skip adds no updates, so its branch only changes the state variable.
            return new ArrayList<>();
        }

        @Override
        public List<RUpdate> onAssign(IVariable iVariable, IExpression iExpression) {
            return new ArrayList<>(Arrays.asList(RUpdate.assign(
                    getIntegerRVariable(iVariable), translateExpression(iExpression))));
        }

        @Override
        public List<RUpdate> onReset(IVariable iVariable) {
            return new ArrayList<>(Arrays.asList(RUpdate.assign(
                    getIntegerRVariable(iVariable), RExpression.intConst(0))));
        }

        @Override
        public List<RUpdate> onInc(IVariable iVariable) {
            return new ArrayList<>(Arrays.asList(RUpdate.inc(getIntegerRVariable(iVariable))));
        }

        @Override
        public List<RUpdate> onDec(IVariable iVariable) {
            RVariable rVariable = getIntegerRVariable(iVariable);
            // Decrement is written as x - 1; the matching guard x > 0 keeps it from falling below
            // the lower bound.
            return new ArrayList<>(Arrays.asList(RUpdate.assign(rVariable,
                    RExpression.arithmetical(RExpression.access(rVariable), ROperator.SUB, RExpression.intConst(1)))));
        }

        @Override
        public List<RUpdate> onSet(IVariable iVariable, int index) {
            return new ArrayList<>(Arrays.asList(RUpdate.assign(
                    getBooleanRVariable(iVariable, index), RExpression.trueConst())));
        }

        @Override
        public List<RUpdate> onReset(IVariable iVariable, int index) {
            return new ArrayList<>(Arrays.asList(RUpdate.assign(
                    getBooleanRVariable(iVariable, index), RExpression.falseConst())));
        }

        @Override
        public List<RUpdate> onReset(IClock iClock) {
            return new ArrayList<>(Arrays.asList(RUpdate.reset(getRClock(iClock))));
        }

        @Override
        public List<RUpdate> onSeq(IAction iLeft, IAction iRight) {
            List<RUpdate> result = new ArrayList<>();
            // Left updates precede right ones, keeping the order of the sequence.
            result.addAll(updates(iLeft));
            result.addAll(updates(iRight));
            return result;
        }
    }

    /**
     * Translate an Ida action to the guard that must hold before it can fire.
     */
    private class ActionGuardTranslator implements IAction.Visitor<List<RExpression>> {
        List<RExpression> guards(IAction iAction) {
            return iAction.accept(this);
        }

        @Override
        public List<RExpression> onSkip() {
            return new ArrayList<>();
        }

        @Override
        public List<RExpression> onAssign(IVariable iVariable, IExpression iExpression) {
            return new ArrayList<>();
        }

        @Override
        public List<RExpression> onReset(IVariable iVariable) {
            return new ArrayList<>();
        }

        @Override
        public List<RExpression> onInc(IVariable iVariable) {
            // Increment is enabled only below MAX and decrement only above 0, keeping updates of
            // integer variables within their declared range 0..MAX.
            return new ArrayList<>(Arrays.asList(RExpression.lt(
                    RExpression.access(getIntegerRVariable(iVariable)), RExpression.intConst(MAX))));
        }

        @Override
        public List<RExpression> onDec(IVariable iVariable) {
            return new ArrayList<>(Arrays.asList(RExpression.gt(
                    RExpression.access(getIntegerRVariable(iVariable)), RExpression.intConst(0))));
        }

        @Override
        public List<RExpression> onSet(IVariable iVariable, int index) {
            return new ArrayList<>();
        }

        @Override
        public List<RExpression> onReset(IVariable iVariable, int index) {
            return new ArrayList<>();
        }

        @Override
        public List<RExpression> onReset(IClock iClock) {
            return new ArrayList<>();
        }

        @Override
        public List<RExpression> onSeq(IAction iLeft, IAction iRight) {
            List<RExpression> result = new ArrayList<>();
            result.addAll(guards(iLeft));
            result.addAll(guards(iRight));
            return result;
        }
    }
}
