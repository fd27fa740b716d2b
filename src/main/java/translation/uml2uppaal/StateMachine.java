/*
 * Translates a class's state machine, given as a Smile program, into an UPPAAL template made of a
 * net of transitions. SymbolTable.translate calls StateMachine.translate, which declares the
 * attributes. StatementTranslator then walks the Smile statement tree into TNet pieces, while
 * ExpressionTranslator turns Smile guards into UPPAAL expressions, and the result is wrapped as a
 * sub-template whose entry is the initial location. The SymbolTable supplies every variable,
 * constant, clock and location both visitors need, and builds the Smile machine, the completion
 * tree and the end location on first request. Events are fetched from queued completions, a
 * deferred ring buffer, completed home states, timers or the system's channel.
 */
package translation.uml2uppaal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

import uml.UAction;
import uml.UContext;
import uml.UExpression;
import uml.UStatual;
import uml.smile.SBranch;
import uml.smile.SConstant;
import uml.smile.SGuard;
import uml.smile.SLiteral;
import uml.smile.SMachine;
import uml.smile.SStatement;
import uml.smile.SValue;
import uml.smile.SVariable;
import uml.statemachine.UEvent;
import uml.statemachine.UState;
import uml.statemachine.UStateMachine;
import uml.statemachine.URegion;
import uml.statemachine.UVertex;
import uml.statemachine.semantics.UCompletionTree;

import uppaal.TAnnotation;
import uppaal.TClock;
import uppaal.TDataType;
import uppaal.TExpression;
import uppaal.TField;
import uppaal.TOperator;
import uppaal.TState;
import uppaal.TVariable;
import uppaal.builder.TNet;
import uppaal.builder.TSubTemplate;

/**
 * The template of a class with a state machine, translated from the machine's Smile program: each
 * Smile command becomes an atomic transition, waiting happens only when the next event is
 * fetched from the object's buffer or a timer's delay has to pass.
 */
@NonNullByDefault
public class StateMachine {
    /**
     * The private constructor leaves only the static entry point and the nested classes for use.
     */
    private StateMachine() {
    }

    static void translate(SymbolTable symbolTable) {
        symbolTable.declareAttributes();
        SMachine machine = symbolTable.getMachine();
        var translator = new StatementTranslator(symbolTable);
        // The net is an empty transition, then the translated program, then a transition into the
        // end location, so a program whose last statement falls through ends in the same end
        // location that success jumps to.
        var net = TNet.seq(TNet.trans(), translator.statement(machine.getStatement()), TNet.trans(symbolTable.getEndState()));
        var template = TSubTemplate.annotationNet(net, symbolTable);
        // Marking the sub-template's entry initial makes the template start at the first
        // transition of this net.
        template.getEntry().setInitial(true);
        symbolTable.getTemplate().addSubProcess(template);
    }

    /**
     * A fresh ExpressionTranslator per guard is enough, since the translator keeps no state
     * besides the symbol table.
     */
    private static TExpression translateGuard(SGuard guard, SymbolTable symbolTable) {
        return guard.accept(new ExpressionTranslator(symbolTable));
    }

    /**
     * A Smile value is either a boolean constant or a named constant; named constants go through
     * SymbolTable.getConstant(SConstant), which may number a vertex or transition the first time
     * it is met.
     */
    private static TExpression translateValue(SValue value, SymbolTable symbolTable) {
        return value.new Cases<TExpression>()
                .booleanConstant(b -> TExpression.boolConst(b))
                .constant(constant -> symbolTable.getConstant(constant)).apply();
    }

    /**
     * Turns Smile guards into UPPAAL expressions; onLiteral dispatches back into the literal
     * visitor, so composite guards and atomic literals are handled by the same object.
     */
    private static final class ExpressionTranslator implements SGuard.Visitor<TExpression>, SLiteral.Visitor<TExpression> {
        private SymbolTable symbolTable;

        ExpressionTranslator(SymbolTable symbolTable) {
            this.symbolTable = symbolTable;
        }

        private TExpression expression(SGuard guard) {
            return guard.accept(this);
        }

        /**
         * Only negative literals are wrapped in a negation; positive ones are returned unchanged.
         */
        private static TExpression polarity(boolean positive, TExpression expression) {
            return positive ? expression : TExpression.neg(expression);
        }

        @Override
        public TExpression onBooleanConstant(boolean value) {
            return TExpression.boolConst(value);
        }

        @Override
        public TExpression onEq(boolean positive, SVariable variable, Set<SValue> values) {
            // The result is a disjunction seeded with false: for values {a, b} it is false || v ==
            // a || v == b. An empty set yields false, which a negative literal turns into its
            // negation.
            TExpression expression = TExpression.falseConst();
            for (SValue value : values) {
                expression = TExpression.or(expression,
                        TExpression.eq(symbolTable.getVariable(variable), translateValue(value, symbolTable)));
            }
            return polarity(positive, expression);
        }

        /**
         * A completion event of several states matches the completion event of each.
         */
        @Override
        public TExpression onMatch(boolean positive, Set<UEvent> events) {
            // Each event adds a comparison of the stimulus. A completion event of several states,
            // for example the join of s1 and s2, expands to stimulus == completion(s1) || stimulus
            // == completion(s2), because fetching stores per-state completion constants in the
            // stimulus.
            TExpression expression = TExpression.falseConst();
            for (UEvent event : events) {
                if (event.isCompletion() && event.getStates().size() > 1) {
                    for (UState state : event.getStates()) {
                        expression = TExpression.or(expression,
                                TExpression.eq(symbolTable.getStimulus(), symbolTable.getConstant(UEvent.completion(state))));
                    }
                } else {
                    expression = TExpression.or(expression,
                            TExpression.eq(symbolTable.getStimulus(), symbolTable.getConstant(event)));
                }
            }
            return polarity(positive, expression);
        }

        @Override
        public TExpression onIsCompleted(boolean positive, UState state) {
            // The completed flag is compared with the polarity, so a negative literal tests the
            // flag for false rather than negating the comparison.
            return TExpression.eq(symbolTable.getCompleted(state), TExpression.boolConst(positive));
        }

        @Override
        public TExpression onIsTimedOut(boolean positive, UEvent timer) {
            // Like onIsCompleted, the polarity is the value the timed-out flag is compared with.
            return TExpression.eq(symbolTable.getTimedOut(timer), TExpression.boolConst(positive));
        }

        @Override
        public TExpression onExternal(boolean positive, UExpression expression, UContext context) {
            // External UML expressions are translated in their context by UMLTranslator before the
            // polarity is applied.
            return polarity(positive, UMLTranslator.translateExpression(expression, context, symbolTable));
        }

        @Override
        public TExpression onLiteral(SLiteral literal) {
            return literal.accept(this);
        }

        @Override
        public TExpression onAnd(SGuard left, SGuard right) {
            return TExpression.and(expression(left), expression(right));
        }

        @Override
        public TExpression onOr(SGuard left, SGuard right) {
            return TExpression.or(expression(left), expression(right));
        }
    }

    /**
     * Turns each Smile statement into a TNet: sequences are concatenated, choices and loop bodies
     * become alternatives of a TNet choice, and every Smile command is one transition.
     */
    private static final class StatementTranslator implements SStatement.Visitor<TNet> {
        private SymbolTable symbolTable;
        /** The locations that break leads to, innermost loop on top. */
        private Stack<TState> breakTargets = new Stack<>();

        StatementTranslator(SymbolTable symbolTable) {
            this.symbolTable = symbolTable;
        }

        TNet statement(SStatement statement) {
            return statement.accept(this);
        }

        private TExpression guard(SGuard guard) {
            return translateGuard(guard, symbolTable);
        }

        @Override
        public TNet onSkip() {
            return TNet.trans();
        }

        @Override
        public TNet onSuccess() {
            // Success jumps to the end location, the same one translate appends after the program.
            return TNet.trans(symbolTable.getEndState());
        }

        @Override
        public TNet onFail() {
            // Failure jumps to the symbol table's error location.
            return TNet.trans(symbolTable.getErrorState());
        }

        @Override
        public TNet onAwait(SGuard guard) {
            // The await becomes a transition guarded by the condition, so the template stays at
            // the preceding location until the condition holds.
            return TNet.trans(guard(guard));
        }

        @Override
        public TNet onBreak() {
            // A break must occur inside a loop: only onLoop pushes a target, and peek on an empty
            // stack throws EmptyStackException.
            return TNet.trans(breakTargets.peek());
        }

        /**
         * Every transition is atomic already.
         */
        @Override
        public TNet onAtomic(SStatement statement) {
            return statement(statement);
        }

        @Override
        public TNet onSequential(SStatement head, SStatement tail) {
            return TNet.seq(statement(head), statement(tail));
        }

        /**
         * Each branch is a guarded transition followed by its effect, while others collects the
         * disjunction of all branch guards. The else branch is guarded by its negation, so with
         * guards g1 and g2 it fires only when !(false || g1 || g2) holds. Without an else branch,
         * no alternative is enabled when no guard holds.
         */
        private TNet branches(List<SBranch> branches, @Nullable SStatement elseBranch) {
            var result = TNet.choice();
            TExpression others = TExpression.falseConst();
            for (SBranch branch : branches) {
                var guard = guard(branch.getGuard());
                others = TExpression.or(others, guard);
                result.add(TNet.seq(TNet.trans(guard), statement(branch.getEffect())));
            }
            if (elseBranch != null) {
                result.add(TNet.seq(TNet.trans(TExpression.neg(others)), statement(elseBranch)));
            }
            return result;
        }

        @Override
        public TNet onChoice(List<SBranch> branches, @Nullable SStatement elseBranch) {
            return branches(branches, elseBranch);
        }

        /**
         * The iteration returns to the loop's first location; break leads to its exit.
         */
        @Override
        public TNet onLoop(List<SBranch> branches, @Nullable SStatement elseBranch) {
            var exit = symbolTable.getExitState();
            // The exit location is pushed before the body is built, so every break translated
            // inside it, including within nested choices, jumps to this loop's exit. The pop
            // afterwards restores the enclosing loop's target.
            breakTargets.push(exit);
            var iteration = TSubTemplate.annotationNet(TNet.seq(TNet.trans(), branches(branches, elseBranch)), symbolTable);
            breakTargets.pop();
            // The iteration, an empty transition followed by the branches, is wrapped as a loop
            // sub-template leaving through the exit location.
            return TNet.sub(TSubTemplate.loop(List.of(iteration), exit, new HashMap<>()));
        }

        @Override
        public TNet onBranch(SGuard guard, SStatement statement) {
            return TNet.seq(TNet.trans(guard(guard)), statement(statement));
        }

        @Override
        public TNet onAssignment(SVariable variable, SValue value) {
            // The assigned value is translated with translateValue, so named constants are
            // numbered on first use.
            return TNet.trans(symbolTable.getVariable(variable).assign(translateValue(value, symbolTable)));
        }

        @Override
        public TNet onAssignment(SVariable lhs, SVariable rhs) {
            return TNet.trans(symbolTable.getVariable(lhs).assign(symbolTable.getVariable(rhs)));
        }

        @Override
        public TNet onExternal(UAction action, UContext context) {
            // External actions are translated by UMLTranslator, which returns a whole net rather
            // than a single transition.
            return UMLTranslator.translateAction(action, context, symbolTable);
        }

        /**
         * The next event: a queued completion first, then a deferred event not deferred again since
         * the last choice, a completed home state, a timer that ran out or the buffer's next message.
         */
        @Override
        public TNet onFetch(Set<UState> homes) {
            // Alternatives are ordered by guards, not by position. pending is the disjunction of
            // queued completions, and every later alternative is conjoined with others, starting
            // as !pending, so a queued completion always wins. The deferred alternative then adds
            // its own negation to others. Home states and timers share the same others and are not
            // ordered among themselves, and receiving from the channel comes last.
            var result = TNet.choice();
            TExpression pending = TExpression.falseConst();
            for (UState state : symbolTable.getMachine().getCompletionStates()) {
                if (isQueued(state)) {
                    var completion = symbolTable.getPending(state);
                    pending = TExpression.or(pending, completion);
                    // Taking a queued completion clears its pending flag, stores the state's
                    // completion constant as stimulus and sets the sender to empty, since no
                    // object sent it.
                    result.add(TNet.trans(completion, completion.assign(TExpression.falseConst()),
                            symbolTable.getStimulus().assign(symbolTable.getConstant(UEvent.completion(state))),
                            symbolTable.getSender().assign(symbolTable.empty())));
                }
            }
            TExpression others = TExpression.neg(pending);
            if (symbolTable.hasDeferrableEvents()) {
                // deferredLength > deferredCounter means some queued events were not put back
                // since the last choice. For example, with length 3 and counter 1 a deferred event
                // may be taken, while with length 2 and counter 2 every queued event was just
                // deferred again and none is taken.
                var deferred = TExpression.gt(symbolTable.getDeferredLength(), symbolTable.getDeferredCounter());
                result.add(TNet.trans(TExpression.and(others, deferred)).add(symbolTable.takeDeferred()));
                others = TExpression.and(others, TExpression.neg(deferred));
            }
            for (UState state : homes) {
                // A home state counts as completed when its region's vertex variable holds the
                // state's constant and its completed flag is set.
                var home = TExpression.and(
                        TExpression.eq(symbolTable.getVertexVariable(state), symbolTable.getConstant(SConstant.vertex(state))),
                        symbolTable.getCompleted(state));
                result.add(TNet.trans(TExpression.and(others, home),
                        symbolTable.getStimulus().assign(symbolTable.getConstant(UEvent.completion(state))),
                        symbolTable.getSender().assign(symbolTable.empty())));
            }
            for (UEvent timer : symbolTable.getTimers()) {
                var timedOut = symbolTable.getTimedOut(timer);
                // A timer's event is enabled when the timer is running and its clock has reached
                // the delay. Taking it stops the timer, stores the timer's constant as stimulus
                // and this object as sender.
                result.add(TNet.trans(TExpression.and(others, timedOut),
                        symbolTable.getClock(timer).bound(TOperator.GEQ, symbolTable.getDelay(timer)),
                        timedOut.assign(TExpression.falseConst()),
                        symbolTable.getStimulus().assign(symbolTable.getConstant(timer)),
                        symbolTable.getSender().assign(symbolTable.getThis())));
            }
            var system = symbolTable.getSystemSymbolTable();
            List<TAnnotation> updates = new ArrayList<>();
            // The received message's id, sender and each of the maximum number of parameters are
            // copied from the system's communication structure into the current event.
            updates.add(symbolTable.getStimulus().assign(system.comm().access(system.ID)));
            updates.add(symbolTable.getSender().assign(system.comm().access(system.SENDER)));
            for (int i = 0; i < symbolTable.getMaxParameters(); i++) {
                updates.add(symbolTable.getParameters().access(i).assign(system.comm().access(system.PARAMS).access(i)));
            }
            var receive = TNet.trans(system.toStateMachine(symbolTable.getThis()).receive()).add(updates);
            // The receive alternative carries others as an extra guard unless others equals the
            // true constant. It is thus enabled only when no earlier alternative takes precedence.
            result.add(others.equals(TExpression.trueConst()) ? receive : receive.add(others));
            return result;
        }

        /**
         * A completion event is queued when the state has more completion transitions than
         * waiting ones.
         */
        private boolean isQueued(UState state) {
            // A state with two outgoing completion transitions and one waiting one is queued; with
            // equal counts it is not.
            return symbolTable.getCompletionTree().isCompletionState(state)
                    && state.getOutgoingCompletions().size() > state.getOutgoingWaits().size();
        }

        /**
         * The attributes start with the values of the template's parameters.
         */
        @Override
        public TNet onInitialisation() {
            return TNet.trans();
        }

        @Override
        public TNet onComplete(boolean withEvents, UState state) {
            // Only completion states get updates; for other states this is an empty transition.
            // The completed flag, read by home fetching and isCompleted guards, is set only with
            // events, and a queued state's pending flag is set so that fetching delivers its
            // completion first.
            var result = TNet.trans();
            if (symbolTable.getCompletionTree().isCompletionState(state)) {
                if (withEvents) {
                    result.add(symbolTable.getCompleted(state).assign(TExpression.trueConst()));
                }
                if (isQueued(state)) {
                    result.add(symbolTable.getPending(state).assign(TExpression.trueConst()));
                }
            }
            return result;
        }

        @Override
        public TNet onUncomplete(UState state) {
            // Leaving a completion state always clears its completed flag, but the pending flag
            // only for queued states with an outgoing join completion.
            var result = TNet.trans();
            if (symbolTable.getCompletionTree().isCompletionState(state)) {
                result.add(symbolTable.getCompleted(state).assign(TExpression.falseConst()));
                if (isQueued(state) && state.hasOutgoingJoinCompletion()) {
                    result.add(symbolTable.getPending(state).assign(TExpression.falseConst()));
                }
            }
            return result;
        }

        /**
         * Deferred events may be taken again; the observer hears of the reception.
         */
        @Override
        public TNet onChosen() {
            var result = TNet.seq();
            if (symbolTable.hasDeferrableEvents()) {
                // Resetting the counter makes every queued deferred event eligible for fetching
                // again.
                result.add(TNet.trans(symbolTable.getDeferredCounter().assign(TExpression.intConst(0))));
            }
            var system = symbolTable.getSystemSymbolTable();
            if (system.hasObserver()) {
                List<TExpression> parameters = new ArrayList<>();
                for (int i = 0; i < symbolTable.getMaxParameters(); i++) {
                    parameters.add(symbolTable.getParameters().access(i));
                }
                // The observer is sent a message built from the current sender, stimulus,
                // parameters and this object as receiver.
                result.add(UMLTranslator.annotations(UMLTranslator.getMessage(system, symbolTable.getSender(),
                        symbolTable.getStimulus(), parameters, symbolTable.getThis()),
                        system.getObserverSymbolTable().observeReceive().send()));
            }
            return result;
        }

        /**
         * The current event goes to the end of the deferred queue.
         */
        @Override
        public TNet onDefer() {
            // putDeferred also raises the counter, so the event just deferred is not fetched again
            // before the next choice.
            return TNet.trans().add(symbolTable.putDeferred());
        }

        @Override
        public TNet onAcknowledge() {
            // The acknowledgement goes over the channel indexed by the current event's sender.
            return TNet.trans(symbolTable.getSystemSymbolTable().getAcknowledgementChannels()
                    .access(symbolTable.getSender()).send());
        }

        /**
         * The timer's event can be fetched once its delay has passed on its clock.
         */
        @Override
        public TNet onStartTimer(boolean yield, UEvent timer) {
            // Starting a timer sets its flag and resets its clock, so the fetch alternative
            // becomes enabled after the delay.
            return TNet.trans(symbolTable.getTimedOut(timer).assign(TExpression.trueConst()),
                    symbolTable.getClock(timer).reset());
        }

        @Override
        public TNet onStopTimer(UEvent timer) {
            // Stopping only clears the flag, which is enough to disable the timer's fetch
            // alternative; the clock is left running.
            return TNet.trans(symbolTable.getTimedOut(timer).assign(TExpression.falseConst()));
        }
    }

    /**
     * Symbol table of a state machine's template.
     */
    public static class SymbolTable extends ClassSymbolTable {
        /**
         * machine, completionTree and end stay null until their getters create them on first use.
         */
        private UStateMachine stateMachine;
        private @Nullable SMachine machine = null;
        private @Nullable UCompletionTree completionTree = null;
        private @Nullable TState end = null;
        /**
         * The vertex and transition counters are incremented before use, so numbering starts at 1,
         * while internalEvents is used before incrementing, so it starts at 0.
         */
        private int vertices = 0;
        private int transitions = 0;
        private int internalEvents = 0;

        public SymbolTable(UStateMachine stateMachine, ModelSymbolTable system) {
            super(stateMachine.getC1ass(), system);
            this.stateMachine = stateMachine;
        }

        @Override
        void translate() {
            StateMachine.translate(this);
        }

        SMachine getMachine() {
            var result = machine;
            if (result == null) {
                // The properties are read only on the first call; later calls return the stored
                // machine.
                result = stateMachine.getMachine(getProperties());
                machine = result;
            }
            return result;
        }

        UCompletionTree getCompletionTree() {
            var result = completionTree;
            if (result == null) {
                result = UCompletionTree.create(stateMachine);
                completionTree = result;
            }
            return result;
        }

        /**
         * The location of a terminated machine.
         */
        @Override
        TState getEndState() {
            var result = end;
            if (result == null) {
                // The end location is created once and shared by translate and every success
                // statement.
                result = getNewState("end");
                end = result;
            }
            return result;
        }

        // Smile

        TVariable.Access getVariable(SVariable variable) {
            // Flags become booleans and other Smile variables integers, each initialised from the
            // variable's initial value.
            return registerVariable(key(variable, variable.getName()),
                    () -> variable.isFlag() ? TDataType.boolType() : TDataType.intType(),
                    () -> translateValue(variable.getInitialValue(), this)).access();
        }

        /**
         * The state variable of the region holding the state.
         */
        TVariable.Access getVertexVariable(UState state) {
            // The first Smile variable whose domain contains the state's vertex constant is
            // chosen; if none does, an IllegalStateException is thrown.
            for (SVariable variable : getMachine().getVariables()) {
                if (getMachine().getVariableDomain(variable).contains(SValue.constant(SConstant.vertex(state)))) {
                    return getVariable(variable);
                }
            }
            throw new IllegalStateException("No state variable holds " + state.getName());
        }

        /**
         * Vertices and transitions are numbered from 1 in the order they are met, events as
         * {@link #getConstant(UEvent)}.
         */
        TExpression getConstant(SConstant constant) {
            // Vertices are keyed by their identifier and transitions by the constant's name. The
            // counter advances only inside the supplier given to registerConstant, so with
            // separate counters the first vertex and the first transition met each get 1.
            return constant.new Cases<TExpression>()
                    .empty(() -> empty())
                    .vertex(vertex -> registerConstant(key(vertex, vertex.getIdentifier().toString()),
                            () -> TExpression.intConst(++vertices)).access())
                    .transition(transition -> registerConstant(key(transition, constant.getName()),
                            () -> TExpression.intConst(++transitions)).access())
                    .event(event -> getConstant(event)).apply();
        }

        /**
         * Signal and call events have their behavioural's id; completion and time events are
         * numbered per class after all external events.
         */
        TExpression getConstant(UEvent event) {
            // For example, with a maximum of 5 external event numbers, the first internal event
            // registered gets 5 and the next 6, so internal numbers never clash with external ids.
            var behavioural = event.getBehavioural();
            if (behavioural != null) {
                return getSystemSymbolTable().id(behavioural);
            }
            return registerConstant(key(event, event.getName()),
                    () -> TExpression.intConst(getSystemSymbolTable().getMaxExternalEventsNumber() + internalEvents++))
                    .access();
        }

        // Current event

        TVariable.Access getStimulus() {
            return registerVariable(key("stimulus"), () -> TDataType.intType(), () -> empty()).access();
        }

        TVariable.Access getSender() {
            // The sender's range is bounded by the number of objects in the system.
            return registerVariable(key("sender"),
                    () -> TDataType.range(getSystemSymbolTable().getObjectsNumber()), () -> empty()).access();
        }

        int getMaxParameters() {
            return getModel().getMaxParameters();
        }

        TVariable.Access getParameters() {
            return registerVariable(key("params"), () -> TDataType.array(TDataType.intType(), getMaxParameters()),
                    () -> TDataType.array(TDataType.intType(), getMaxParameters()).getDefaultValue()).access();
        }

        /**
         * A parameter of the current event is read from the parameters received with it.
         */
        @Override
        public TField.Access access(UStatual statual) {
            // Attributes go to the class symbol table, parameters are read from the received
            // parameter array by their number, and objects are replaced by their system id.
            return statual.cases(attribute -> super.access(attribute),
                    parameter -> getParameters().access(parameter.getNumber()),
                    object -> getSystemSymbolTable().id(object));
        }

        // Completions and timers

        TVariable.Access getCompleted(UState state) {
            return registerVariable(key(state, "completed_" + state.getName()), () -> TDataType.boolType(),
                    () -> TExpression.falseConst()).access();
        }

        /**
         * Whether the completion event of the state waits to be fetched.
         */
        TVariable.Access getPending(UState state) {
            return registerVariable(key(state, "pending_" + state.getName()), () -> TDataType.boolType(),
                    () -> TExpression.falseConst()).access();
        }

        List<UEvent> getTimers() {
            // A new list is built on each call, holding the time events of the machine's event
            // domain in domain order.
            List<UEvent> timers = new ArrayList<>();
            for (UEvent event : getMachine().getEventDomain()) {
                if (event.isTime()) {
                    timers.add(event);
                }
            }
            return timers;
        }

        TClock.Access getClock(UEvent timer) {
            return registerClock(key(timer, "clock_" + timer.getName())).access();
        }

        TExpression getDelay(UEvent timer) {
            // The delay is evaluated in the context of the class, not of a state or transition.
            return UMLTranslator.translateExpression(timer.getDelay(), UContext.c1ass(getC1ass()), this);
        }

        /**
         * Whether the timer has been started and its event not yet fetched.
         */
        TVariable.Access getTimedOut(UEvent timer) {
            return registerVariable(key(timer, "timedOut_" + timer.getName()), () -> TDataType.boolType(),
                    () -> TExpression.falseConst()).access();
        }

        // Deferred events

        boolean hasDeferrableEvents() {
            return hasDeferrableEvents(stateMachine.getRegions());
        }

        /**
         * Nested regions are searched recursively, so a deferrable event anywhere in the hierarchy
         * makes the result true.
         */
        private static boolean hasDeferrableEvents(List<URegion> regions) {
            for (URegion region : regions) {
                for (UVertex vertex : region.getVertices()) {
                    if (vertex instanceof UState && (!((UState) vertex).getDeferrableEvents().isEmpty()
                            || hasDeferrableEvents(((UState) vertex).getRegions()))) {
                        return true;
                    }
                }
            }
            return false;
        }

        private int getDeferredCapacity() {
            return getProperties().getDeferredQueueCapacity();
        }

        private TVariable.Access getDeferredQueue() {
            var type = TDataType.array(getSystemSymbolTable().getMessageType(), getDeferredCapacity());
            return registerVariable(key("deferred"), () -> type, () -> type.getDefaultValue()).access();
        }

        private TVariable.Access getDeferredHead() {
            // Together with length and counter, which both range over 0 to capacity, the head,
            // ranging over 0 to capacity - 1, makes the deferred array a ring buffer.
            return registerVariable(key("deferredHead"), () -> TDataType.range(getDeferredCapacity() - 1),
                    () -> TExpression.intConst(0)).access();
        }

        TVariable.Access getDeferredLength() {
            return registerVariable(key("deferredLength"), () -> TDataType.range(getDeferredCapacity()),
                    () -> TExpression.intConst(0)).access();
        }

        /**
         * The number of events deferred since the last choice; these are not fetched again.
         */
        TVariable.Access getDeferredCounter() {
            return registerVariable(key("deferredCounter"), () -> TDataType.range(getDeferredCapacity()),
                    () -> TExpression.intConst(0)).access();
        }

        /**
         * Updates moving the oldest deferred event into the current one.
         */
        List<TAnnotation> takeDeferred() {
            // The oldest message sits at the head. Its id, sender and parameters become the
            // current event, the slot is emptied, the head advances modulo capacity (capacity 4,
            // head 3 gives head 0) and the length drops by one. The counter is left unchanged.
            var system = getSystemSymbolTable();
            var head = getDeferredHead();
            var message = getDeferredQueue().access(head);
            List<TAnnotation> updates = new ArrayList<>();
            updates.add(getStimulus().assign(message.access(system.ID)));
            updates.add(getSender().assign(message.access(system.SENDER)));
            for (int i = 0; i < getMaxParameters(); i++) {
                updates.add(getParameters().access(i).assign(message.access(system.PARAMS).access(i)));
            }
            updates.add(message.assign(system.emptyMessage()));
            updates.add(head.assign(TExpression.arithmetical(TExpression.arithmetical(head, TOperator.ADD, 1),
                    TOperator.MOD, getDeferredCapacity())));
            updates.add(getDeferredLength().assign(TExpression.arithmetical(getDeferredLength(), TOperator.SUB, 1)));
            return updates;
        }

        /**
         * Updates appending the current event to the deferred queue.
         */
        List<TAnnotation> putDeferred() {
            var system = getSystemSymbolTable();
            // The free slot after the queue is (head + length) mod capacity; with capacity 4, head
            // 3 and length 2 it is slot 1.
            var message = getDeferredQueue().access(TExpression.arithmetical(
                    TExpression.arithmetical(getDeferredHead(), TOperator.ADD, getDeferredLength()), TOperator.MOD,
                    getDeferredCapacity()));
            List<TAnnotation> updates = new ArrayList<>();
            updates.add(message.access(system.SENDER).assign(getSender()));
            updates.add(message.access(system.ID).assign(getStimulus()));
            for (int i = 0; i < getMaxParameters(); i++) {
                updates.add(message.access(system.PARAMS).access(i).assign(getParameters().access(i)));
            }
            // The receiver field is filled with this object, so the stored entry is a complete
            // message.
            updates.add(message.access(system.RECEIVER).assign(getThis()));
            updates.add(getDeferredLength().assign(TExpression.arithmetical(getDeferredLength(), TOperator.ADD, 1)));
            updates.add(getDeferredCounter().assign(TExpression.arithmetical(getDeferredCounter(), TOperator.ADD, 1)));
            return updates;
        }

        @Override
        public String toString() {
            return "StateMachine.SymbolTable [class = " + getC1ass().getName() + "]";
        }
    }
}
