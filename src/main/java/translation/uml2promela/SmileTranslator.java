package translation.uml2promela;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

import promela.PConstant;
import promela.PExpression;
import promela.POperator;
import promela.PProcess;
import promela.PStatement;
import promela.PVariable;

import uml.UAction;
import uml.UAttribute;
import uml.UContext;
import uml.UExpression;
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

/**
 * Translator from State Machine intermediate language to Promela.
 */
@NonNullByDefault
public class SmileTranslator {

	/**
	 * Constructor for the Smile translator.
	 *
	 */
	private SmileTranslator() {
		/* empty constructor */
	}

	/**
	 * Translate state machine to process.
	 * 
	 * @param machine
	 * @param symbolTable
	 * 
	 * @return the promela process.
	 */
	static PProcess translateMachine(SMachine machine, StateMachineSymbolTable symbolTable) {
		/*
		 * Prologue.
		 */
		PStatement prologue = PStatement.skip();
		/* Exclusively read the first message if in non-mutex mode. */
		if (!symbolTable.getProperties().isMutex()) {
			// In non-mutex mode this process reads the event queue as its exclusive reader; the
			// declaration is placed in the prologue, before any translated statement.
			prologue = PStatement
					.sequence(prologue, PStatement.exclusiveRead(PExpression.channel(symbolTable.getEventQueueChannel())));
		}
		/*
		 * Translation.
		 */
		PStatement translated = translateStatement(machine.getStatement(), symbolTable);
		/*
		 * Epilogue.
		 */
		PStatement body = PStatement.sequence(PStatement.sequence(prologue, translated), symbolTable.getEndStatement());
		/*
		 * Final process.
		 */
		PProcess process = symbolTable.getProcess();
		/* Set variables, channels and statement. */
		process.addChanDecls(symbolTable.getChannels());
		process.addVarDecls(symbolTable.getVariables());
		process.setStatement(body);
		/* Set parameters. */
		process.addParam(symbolTable.getEventQueueChannel());
		// Parameter order is the event queue, then this, then the variable parameters in table
		// order, and every instantiation must pass its arguments in this order.
		process.addParam(symbolTable.getThisVariable());
		for (PVariable variable : symbolTable.getVariableParameters()) {
			process.addParam(variable);
		}
		return process;
	}

	/**
	 * Translate a guard.
	 * 
	 * @param guard
	 *            - The guard to translate.
	 * @param table
	 *            - The state machine symbol table.
	 * 
	 * @return the promela expression representing the guard.
	 */
	private static PExpression translateGuard(SGuard guard, StateMachineSymbolTable table) {
		return new ExpressionTranslator(table).expression(guard);
	}

	/**
	 * Translate a value.
	 * 
	 * @param value
	 *            - The value to translate.
	 * @param table
	 *            - The state machine symbol table.
	 * 
	 * @return a promela expression representing the value.
	 */
	private static PExpression translateValue(SValue value, StateMachineSymbolTable table) {

		return value.new Cases<PExpression>()
				.booleanConstant(b -> b ? PExpression.trueConst() : PExpression.falseConst())
				.constant(constant -> PExpression.constant(table.getConstant(constant))).apply();
	}

	/**
	 * Translate a list of statements.
	 * 
	 * @param statement
	 *            - The statement to translate.
	 * @param table
	 *            - The state machine symbol table.
	 * 
	 * @return the promela statement representing the list of statements.
	 */
	private static PStatement translateStatement(SStatement statement, StateMachineSymbolTable table) {
		return new StatementTranslator(table).statement(statement);
	}

	/**
	 * Translator that generates promela expressions from state machine
	 * expressions.
	 */
	private static final class ExpressionTranslator implements SGuard.Visitor<PExpression>, SLiteral.Visitor<PExpression> {

		/** The symbol table. */
		private StateMachineSymbolTable symbolTable;

		/**
		 * Constructor of the ExpressionTranslator.
		 * 
		 * @param table
		 *            - The state machine symbol table.
		 */
		ExpressionTranslator(StateMachineSymbolTable table) {
			this.symbolTable = table;
		}

		/**
		 * Translate a guard.
		 * 
		 * @param guard
		 *            - THe guard to translate.
		 * @return the promela expression representing the guard.
		 */
		PExpression expression(SGuard guard) {
			return guard.accept(this);
		}

		/*
		 * Abstract syntax.
		 */

		@Override
		public PExpression onBooleanConstant(boolean value) {
			return value ? PExpression.trueConst() : PExpression.falseConst();
		}

		@Override
		public PExpression onEq(boolean positive, SVariable variable, Set<SValue> values) {
			// The fold starts from false, so an empty value set gives false, and true when
			// negated. For values {a, b} it builds ((false || v == a) || v == b).
			PExpression expression = values.stream()
					.map(value -> PExpression.eq(PExpression.variable(symbolTable.getVariable(variable)),
							translateValue(value, symbolTable)))
					.reduce(PExpression.falseConst(), PExpression::or);
			return positive ? expression : PExpression.not(expression);
		}

		@Override
		public PExpression onMatch(boolean positive, Set<UEvent> events) {
			/* Perform disjunction. */
			PExpression expression = PExpression.falseConst();
			// An empty event set gives false. A completion event shared by several states is
			// expanded into one test per state, for example stimulus == completion(s1) || stimulus
			// == completion(s2).
			for (UEvent event : events) {
				PExpression disjunct = PExpression.falseConst();
				/* Completion events belonging to several states are handled per state. */
				if (event.isCompletion() && event.getStates().size() > 1) {
					for (UState state : event.getStates()) {
						disjunct = PExpression.or(disjunct,
								PExpression.eq(PExpression.variable(symbolTable.getStimulusVariable()), PExpression
										.constant(symbolTable.getConstant(UEvent.completion(state)))));
					}
				} else {
					disjunct = PExpression.eq(PExpression.variable(symbolTable.getStimulusVariable()),
							PExpression.constant(symbolTable.getConstant(event)));
				}
				/* Build disjunctive expression. */
				expression = PExpression.or(expression, disjunct);
			}
			return positive ? expression : PExpression.not(expression);
		}

		@Override
		public PExpression onIsCompleted(boolean positive, UState state) {
			// The flag entry is compared with true or false rather than negated, so both
			// polarities have the same shape.
			return PExpression.eq(
					PExpression.bracket(PExpression.variable(symbolTable.getCompletedVariable()),
							PExpression.constant(symbolTable.getCompletionConstant(state))),
					positive ? PExpression.trueConst() : PExpression.falseConst());
		}

		@Override
		public PExpression onIsTimedOut(boolean positive, UEvent timer) {
			return PExpression.eq(
					PExpression.bracket(PExpression.variable(symbolTable.getTimedOutVariable()),
							PExpression.constant(symbolTable.getTimerConstant(timer))),
					positive ? PExpression.trueConst() : PExpression.falseConst());
		}

		@Override
		public PExpression onExternal(boolean positive, UExpression text, UContext context) {
			/* Create expression. */
			PExpression expression = UMLTranslator.translateExpression(text, context, symbolTable);
			return positive ? expression : PExpression.not(expression);
		}

		@Override
		public PExpression onLiteral(SLiteral literal) {
			return literal.accept(this);
		}

		@Override
		public PExpression onAnd(SGuard left, SGuard right) {
			return PExpression.and(expression(left), expression(right));
		}

		@Override
		public PExpression onOr(SGuard left, SGuard right) {
			return PExpression.or(expression(left), expression(right));
		}

	}

	/**
	 * Translator that generates promela statements from state machine statements.
	 */
	private static final class StatementTranslator implements SStatement.Visitor<PStatement> {

		/** The symbol table of the translator. */
		private StateMachineSymbolTable symbolTable;

		/** Stack of statements consisting of parent statements. */
		private Stack<SStatement> sStatements = new Stack<>();

		/**
		 * Constructor of the StatementTranslator.
		 * 
		 * @param table
		 *            - The state machine symbol table.
		 */
		private StatementTranslator(StateMachineSymbolTable table) {
			this.symbolTable = table;
		}

		/**
		 * Translate a list of statements.
		 * 
		 * @param sStatement
		 *            - The statement to translate.
		 * @return the promela statement representing the list of statements.
		 */
		private PStatement statement(SStatement sStatement) {
			// The statement is pushed before the visit and popped after it, so the top of the
			// stack is the statement being translated and its parents lie below it.
			sStatements.push(sStatement);

			PStatement pStatement = sStatement.accept(this);

			sStatements.pop();
			return pStatement;
		}

		/*
		 * Abstract syntax.
		 */

		@Override
		public PStatement onSkip() {
			return PStatement.skip();
		}

		@Override
		public PStatement onSuccess() {
			// Success jumps to the end statement, which translateMachine appends after the body as
			// the epilogue.
			return PStatement.gotoStm(symbolTable.getEndStatement());
		}

		@Override
		public PStatement onFail() {
			// Fail asserts false, so any reachable path to it is reported as a verification error.
			return PStatement.assertion(PExpression.falseConst());
		}

		@Override
		public PStatement onAwait(SGuard guard) {
			// A Promela expression statement blocks until it is true, which makes the guard a
			// wait.
			return PStatement.expression(translateGuard(guard, symbolTable));
		}

		@Override
		public PStatement onBreak() {
			return PStatement.breakStm();
		}

		@Override
		public PStatement onAtomic(SStatement statement) {
			return PStatement.atomic(statement(statement));
		}

		@Override
		public PStatement onSequential(SStatement head, SStatement tail) {
			return PStatement.sequence(statement(head), statement(tail));
		}

		@Override
		public PStatement onChoice(List<SBranch> branches, @Nullable SStatement elseBranch) {
			PStatement choice = PStatement.selection();
			/* Add guarded branches. */
			for (SBranch branch : branches) {
				choice.addBranch(onBranch(branch.getGuard(), branch.getEffect()));
			}
			/* Add else.*/
			if (elseBranch != null) {
				choice.setElseBranch(statement(elseBranch));
			}
			return choice;
		}

		@Override
		public PStatement onLoop(List<SBranch> branches, @Nullable SStatement exitBranch) {
			PStatement repetition = PStatement.repetition();
			/* Add guarded branches. */
			for (SBranch branch : branches) {
				repetition.addBranch(onBranch(branch.getGuard(), branch.getEffect()));
			}
			/* Add else.*/
			if (exitBranch != null) {
				// A repetition is left only through break or this exit branch, which is placed in
				// the else position.
				repetition.setElseBranch(statement(exitBranch));
			}
			return repetition;
		}

		@Override
		public PStatement onBranch(SGuard guard, SStatement statement) {
			// The guard is the first statement of the branch, so the branch can run only when the
			// guard holds.
			return PStatement.sequence(PStatement.expression(translateGuard(guard, symbolTable)),
					statement(statement));
		}

		@Override
		public PStatement onAssignment(SVariable variable, SValue value) {
			return PStatement.assignment(PExpression.variable(symbolTable.getVariable(variable)),
					translateValue(value, symbolTable));
		}

		@Override
		public PStatement onAssignment(SVariable lhs, SVariable rhs) {
			return PStatement.assignment(PExpression.variable(symbolTable.getVariable(lhs)),
					PExpression.variable(symbolTable.getVariable(rhs)));
		}

		@Override
		public PStatement onExternal(UAction action, @NonNull UContext context) {
			return UMLTranslator.translateAction(action, context, symbolTable);
		}

		@Override
		public PStatement onFetch(Set<@NonNull UState> homes) {

			/*
			 * Initialise result variable.
			 */

			/* Shared expressions. */
			PExpression stimulus = PExpression.variable(symbolTable.getStimulusVariable());
			PExpression sender = null;

			/* Initialise stimulus. */
			PStatement preParse = PStatement.assignment(stimulus, PExpression.constant(symbolTable.getEmptyConstant()));

			if (symbolTable.isObserved()) {
				/* Initialise sender. */
				sender = PExpression.variable(symbolTable.getSenderVariable());
				preParse = PStatement.sequence(preParse,
						PStatement.assignment(sender, PExpression.constant(symbolTable.getEmptyConstant())));
			}

			/*
			 * Receive internal events.
			 */

			PStatement result = PStatement.branch(pollInternalQueue(),
					receiveInternalQueue());
			
			/*
			 * Receive deferred events.
			 */
	
			@Nullable
			PStatement deferredEvents = null;
			if (symbolTable.hasDeferrableEvents()) {
				PExpression deferredQueue = PExpression.channel(symbolTable.getDeferredQueueChannel());
				PExpression deferredCounter = PExpression.variable(symbolTable.getDeferredCounterVariable());
				// Only as many deferred messages are read as the queue holds beyond the counter.
				// onDefer increments the counter for each message it re-defers and onChosen resets
				// it, so with length 3 and counter 3 this branch is not executable and re-deferred
				// events are not fetched again in a loop.
				deferredEvents = PStatement.branch(
						PExpression.binary(PExpression.len(deferredQueue), POperator.GT, deferredCounter),
						receiveNonInternalQueue(deferredQueue));
			}

			/*
			 * Receive completion events.
			 */

			List<PStatement> completions = new ArrayList<>();
			// With no home states no completion branches are added, and only the queue receives
			// remain.
			if (homes != null && !homes.isEmpty()) {
				for (UState state : homes) {
					PExpression vertexVariable = PExpression.variable(symbolTable.getVertexVariable(state));
					PExpression vertexConstant = PExpression
							.constant(symbolTable.getConstant(SConstant.vertex(state)));
					// With double checks a completion branch also requires the completed flag;
					// otherwise matching the vertex alone is enough.
					PExpression completedGuard = symbolTable.getProperties().doDoubleChecks()
							? PExpression.bracket(PExpression.variable(symbolTable.getCompletedVariable()),
									PExpression.constant(symbolTable.getCompletionConstant(state)))
							: PExpression.trueConst();
					/* Create branch. */
					PStatement completionBranch = PStatement.branch(
							PExpression.and(PExpression.eq(vertexVariable, vertexConstant), completedGuard),
							PStatement.assignment(stimulus,
									PExpression.constant(symbolTable.getConstant(UEvent.completion(state)))));
					/* Add branch. */
					completions.add(completionBranch);

				}

			}

			/*
			 * Receive non-internal events.
			 */
			PExpression eventQueue = PExpression.channel(symbolTable.getEventQueueChannel());
			List<PStatement> receives = new ArrayList<>();
			// In mutex mode an empty queue must not be waited on while holding the mutex. The
			// first branch releases it, blocks on the receive and takes it back. The second branch
			// receives directly while keeping the mutex, because the poll has no side effect and
			// shows that a message is ready.
			if (symbolTable.getProperties().isMutex()) {
				/*
				 * Release the mutex while waiting on an empty queue.
				 */
				receives.add(PStatement.branch(PExpression.not(pollNonInternalQueue(eventQueue)),
						PStatement.sequence(symbolTable.exitMutex(),
								PStatement.sequence(receiveNonInternalQueue(eventQueue), symbolTable.enterMutex()))));
				/* Add branch for the case that the queue is non-empty. */
				receives.add(PStatement.branch(pollNonInternalQueue(eventQueue), receiveNonInternalQueue(eventQueue)));
			} else {
				/* Write plain receive. */
				receives.add(receiveNonInternalQueue(eventQueue));
			}
			/*
			 * Select between all available statements.
			 */

			List<PStatement> topLevelBranch = new ArrayList<>();
			topLevelBranch.addAll(completions);
			topLevelBranch.addAll(receives);

			PStatement selection = PStatement.selection(topLevelBranch, null);
			if (deferredEvents != null) {
				selection = PStatement.selection(deferredEvents, selection);
			}
			// The second argument of selection is the else part, so a waiting internal event
			// always wins; deferred events are tried only when the internal queue is empty, and
			// completions and the event queue only after that.
			result = PStatement.selection(result, selection);

			if (symbolTable.getProperties().isMutex()) {
				// In mutex mode each fetch begins by yielding the mutex so that other machines can
				// run between events.
				result = PStatement.sequence(symbolTable.yieldMutex(), result);
			}
			return PStatement.sequence(preParse, result);
		}

		@Override
		public PStatement onInitialisation() {

			// The value stays null until the first assignment, so the sequence has no leading
			// skip. Final and static attributes are not assigned.
			PStatement initialisation = null;
			for (UAttribute attribute : symbolTable.getOrderedAttributes()) {
				/*
				 * Skip final or static attributes.
				 */
				if (!attribute.isFinal() && !attribute.isStatic()) {
					PExpression var = PExpression.variable(symbolTable.getVariable(attribute));
					if (attribute.getType().isSimple()) {
						/* Write a direct assignment. */
						PExpression val = PExpression
								.variable(symbolTable.getInitialisationVariable(attribute, 0));
						PStatement assignment = PStatement.assignment(var, val);
						initialisation = initialisation == null ? assignment
								: PStatement.sequence(initialisation, assignment);
					} else {
						/* Loop. */
						for (int i = 0; i < attribute.getSize(); i++) {
							/* Index. */
							PExpression idx = PExpression.constant(PConstant.numeric(i));
							PExpression val = PExpression
									.variable(symbolTable.getInitialisationVariable(attribute, i));
							PStatement assignment = PStatement
									.assignment(PExpression.bracket(var, idx), val);
							initialisation = initialisation == null ? assignment
									: PStatement.sequence(initialisation, assignment);
						}
					}
				}
			}
			// With no assignable attributes the result is a single skip.
			if (initialisation == null) {
				/* No initialisation. */
				initialisation = PStatement.skip();
			}
			/*
			 * Prepend mutex entering.
			 */
			if (symbolTable.getProperties().isMutex()) {
				// The mutex is entered before the attributes are initialised, so initialisation
				// runs while holding it.
				initialisation = PStatement.sequence(symbolTable.enterMutex(), initialisation);
			}
			return initialisation;
		}

		@Override
		public PStatement onComplete(boolean withEvents, UState state) {
			/* Create completion assignment. */
			PStatement result = PStatement.skip();
			if (symbolTable.getCompletionTree().isCompletionState(state)) {
				if (withEvents) {
					result = PStatement.assignment(
							PExpression.bracket(PExpression.variable(symbolTable.getCompletedVariable()),
									PExpression.constant(symbolTable.getCompletionConstant(state))),
							PExpression.trueConst());				
				}
				// A completion event is queued internally only when the state has more outgoing
				// completions than waits. The completed flag itself is written only when
				// withEvents is set.
				if (state.getOutgoingCompletions().size() > state.getOutgoingWaits().size()) {
					/* Add completion event to internal queue. */
					result = PStatement.sequence(result, addInternalEvent(UEvent.completion(state)));
				}
			}
			return result;
		}

		@Override
		public PStatement onUncomplete(UState state) {
			PStatement result = PStatement.skip();
			if (symbolTable.getCompletionTree().isCompletionState(state)) {
				/* Reset completion. */
				result = PStatement.assignment(
						PExpression.bracket(PExpression.variable(symbolTable.getCompletedVariable()),
								PExpression.constant(symbolTable.getCompletionConstant(state))),
						PExpression.falseConst());
				// The queued completion event is removed only under the same count test and only
				// when an outgoing join completion exists. Otherwise only the flag is cleared.
				if (state.getOutgoingCompletions().size() > state.getOutgoingWaits().size() && state.hasOutgoingJoinCompletion()) {
					/* Remove completion event from internal queue. */
					result = PStatement.sequence(result, removeInternalEvent(UEvent.completion(state)));
				}
			}
			return result;
		}

		@Override
		public PStatement onChosen() {

			/*
			 * Reset deferred counter.
			 */

			@Nullable
			PStatement deferredCounter = null;
			// Resetting the counter once an event is chosen lets the deferred queue be read again
			// on the next fetch.
			if (symbolTable.hasDeferrableEvents()) {
				/* Create deferred counter reset. */
				deferredCounter = PStatement.assignment(PExpression.variable(symbolTable.getDeferredCounterVariable()),
						PExpression.constant(PConstant.numeric(0)));
			}

			/* Send reception notification to observer. */

			@Nullable
			PStatement notification = null;
			if (symbolTable.isObserved()) {
				notification = sendReceiveNotification();
			}

			/* Combine. */

			PStatement result = deferredCounter;
			// Each part is optional; with neither present the result is skip.
			if (notification != null) {
				result = result == null ? notification : PStatement.sequence(result, notification);
			}

			if (result == null) {
				result = PStatement.skip();
			}
			return result;
		}

		@Override
		public PStatement onDefer() {

			/*
			 * Defer event.
			 */

			@Nullable
			PStatement send = null;
			@Nullable
			PStatement increment = null;

			final PExpression queue = PExpression.channel(symbolTable.getDeferredQueueChannel());
			final PExpression counter = PExpression.variable(symbolTable.getDeferredCounterVariable());
			final PExpression stimulus = PExpression.variable(symbolTable.getStimulusVariable());
			@Nullable
			PExpression sender = null;

			@Nullable
			PExpression ack = null;

			if (symbolTable.isObserved()) {
				sender = PExpression.variable(symbolTable.getSenderVariable());
			}

			if (symbolTable.hasOperations()) {
				ack = PExpression.channel(symbolTable.getAcknowledgeOutChannel());
			}

			/* Check for full channel if in mutex mode. */
			if (symbolTable.getProperties().isMutex()) {
				// In mutex mode a full-channel check comes before the send.
				send = symbolTable.checkFull(queue);
			}
			/* Add event to deferred queue. */
			PStatement statement = PStatement.send(queue);
			// Field order is stimulus, sender if observed, one field per parameter slot, then the
			// ack channel if there are operations. This must match receiveNonInternalQueue,
			// because onFetch reads the deferred queue with that same receive.
			statement.addSendStmArg(stimulus);
			if (symbolTable.isObserved()) {
				/* Add sender. */
				statement.addSendStmArg(sender);
			}
			/* Add parameters. */
			for (int i = 0; i < symbolTable.getMaxParameters(); i++) {
				statement.addSendStmArg(
						PExpression.bracket(PExpression.variable(symbolTable.getParametersVariable()),
								PExpression.constant(PConstant.numeric(i))));
			}

			if (symbolTable.hasOperations()) {
				statement.addSendStmArg(ack);
			}

			send = send == null ? statement : PStatement.sequence(send, statement);
			increment = PStatement.expression(PExpression.increment(counter));
			// The increment is always built, so the counter rises by one for each deferred event.
			return increment == null ? send : PStatement.sequence(send, increment);
		}

		@Override
		public PStatement onAcknowledge() {
			final PExpression ack = PExpression.channel(symbolTable.getAcknowledgeOutChannel());

			/*
			 * Send acknowledgement to observer.
			 */
			PStatement statement = PStatement.send(ack);
			statement.addSendStmArg(PExpression.constant(symbolTable.getAckOutSendArgConstant()));
			return statement;
		}

		@Override
		public PStatement onStartTimer(boolean yield, UEvent timer) {

			@Nullable
			PStatement full = null;
			/* Check for full channel. */
			final PExpression eventQueue = PExpression.channel(symbolTable.getEventQueueChannel());
			if (symbolTable.getProperties().isMutex()) {
				full = symbolTable.checkFull(eventQueue);
			}
			final PExpression ack = PExpression.channel(symbolTable.getAcknowledgeInChannel());
			@Nullable
			PExpression sender = null;
			final PExpression timerExpr = PExpression.constant(symbolTable.getConstant(timer));
			/*
			 * Send event to event queue.
			 */
			PStatement send = PStatement.send(eventQueue);
			// The timer event is sent to this machine's own event queue with the sender set to
			// this object and empty values in every parameter slot, so it is received like any
			// external event.
			send.addSendStmArg(timerExpr);
			if (symbolTable.isObserved()) {
				/* Sender is self. */
				sender = symbolTable.getThisExpression();
				send.addSendStmArg(sender);
			}
			for (int i = 0; i < symbolTable.getMaxParameters(); i++) {
				send.addSendStmArg(PExpression.constant(symbolTable.getEmptyConstant()));
			}

			if (symbolTable.hasOperations()) {
				send.addSendStmArg(ack);
			}
			/*
			 * Update timed out variable.
			 */
			PStatement assignment = PStatement.assignment(
					PExpression.bracket(PExpression.variable(symbolTable.getTimedOutVariable()),
							PExpression.constant(symbolTable.getTimerConstant(timer))),
					PExpression.trueConst());

			/* Join statements. */
			PStatement result = PStatement.sequence(send, assignment);
			return full == null ? result : PStatement.sequence(full, result);
		}

		@Override
		public PStatement onStopTimer(UEvent timer) {
			/*
			 * Consume pending message.
			 */

			final PExpression eventQueue = PExpression.channel(symbolTable.getEventQueueChannel());

			final PExpression pollNoSideEffect = randomPollNonInternalQueue(eventQueue, timer);
			final PStatement receiveNoSideEffect = randomReceiveNonInternalQueue(eventQueue, timer);

			// The poll has no side effect and the random receive takes a matching message from any
			// position. With the else skip the whole statement never blocks, and the timed-out
			// flag is cleared afterwards in every case.
			PStatement ifStm = PStatement.sequence(PStatement.expression(pollNoSideEffect), receiveNoSideEffect);

			PStatement consume = PStatement.selection();
			consume.addBranch(ifStm);
			consume.setElseBranch(PStatement.skip());

			/*
			 * Update timed out variable.
			 */
			PStatement assignment = PStatement.assignment(
					PExpression.bracket(PExpression.variable(symbolTable.getTimedOutVariable()),
							PExpression.constant(symbolTable.getTimerConstant(timer))),
					PExpression.falseConst());

			return PStatement.sequence(consume, assignment);
		}

		/**
		 * Writes statements for adding an event to the internal queue.
		 * 
		 * @param event
		 *            - The event to add to the queue.
		 * @return the statement that adds the event to the internal queue.
		 */
		private PStatement addInternalEvent(UEvent event) {

			@Nullable
			PStatement send = null;

			final PExpression queue = PExpression.channel(symbolTable.getInternalQueueChannel());

			/* Check for full channel if in mutex mode. */
			if (symbolTable.getProperties().isMutex()) {
				// In mutex mode a full-channel check comes before the send to the internal queue.
				send = symbolTable.checkFull(queue);
			}
			PStatement statement = PStatement.send(queue);
			statement.addSendStmArg(PExpression.constant(symbolTable.getConstant(event)));

			return send == null ? statement : PStatement.sequence(send, statement);
		}

		/**
		 * Writes statements for removing an event from the internal queue.
		 * 
		 * @param event
		 *            - The event to remove from the queue.
		 * @return the statement that removes the event from the internal queue.
		 */
		private PStatement removeInternalEvent(UEvent event) {

			final PExpression queue = PExpression.channel(symbolTable.getInternalQueueChannel());

			// The random poll matches the event constant at any position in the queue. The message
			// is removed if it is present; otherwise the statement falls through to skip instead
			// of blocking.
			PExpression poll = PExpression.randomPollNoSideEffect(queue);
			poll.addPollNoSideEffectArg(PExpression.constant(symbolTable.getConstant(event)));

			PStatement receive = PStatement.randomReceive(queue);
			receive.addRecvStmArg(PExpression.constant(symbolTable.getConstant(event)));

			PStatement ifStm = PStatement.sequence(PStatement.expression(poll), receive);

			PStatement pStatement = PStatement.selection();
			pStatement.addBranch(ifStm);
			pStatement.setElseBranch(PStatement.skip());
			return pStatement;
		}

		/**
		 * Write state machine receive notification.
		 * 
		 * @return the receive notification statement
		 */
		private PStatement sendReceiveNotification() {

			/* Notify observer. */
			if (!symbolTable.isObserved()) {
				/* Object not observed. */
				return PStatement.skip();
			}

			PExpression receive = PExpression.constant(symbolTable.getReceivingConstant());
			PExpression stimulus = PExpression.variable(symbolTable.getStimulusVariable());
			PExpression sender = PExpression.variable(symbolTable.getSenderVariable());
			PExpression receiver = symbolTable.getThisExpression();
			List<PExpression> params = new ArrayList<>();

			for (int i = 0; i < symbolTable.getMaxParameters(); i++) {
				PExpression parameterIdx = PExpression.constant(PConstant.numeric(i));
				params.add(
						PExpression.bracket(PExpression.variable(symbolTable.getParametersVariable()), parameterIdx));
			}

			return UMLTranslator.getNotification(receive, sender, receiver, stimulus, params, symbolTable);
		}

		@SuppressWarnings("unused")
		private PExpression isBehaviouralGuard() {
			/* The event is behavioural if its type is lower or equal to the network events. */
			PExpression eventExpression = PExpression.variable(symbolTable.getStimulusVariable());
			/* Total number of network events. */
			PExpression networkEvents = PExpression.numeric(symbolTable.getNetworkEventsNumber());
			// An event counts as behavioural when its stimulus value is at most the number of
			// network events.
			return PExpression.binary(eventExpression, POperator.LE, networkEvents);
		}

		/**
		 * Polls the internal queue.
		 * 
		 * @return the poll statement.
		 */
		private PExpression pollInternalQueue() {
			final PExpression stimulus = PExpression.variable(symbolTable.getStimulusVariable());
			// The poll has no side effect, so testing the internal queue does not consume the
			// message; receiveInternalQueue takes it.
			PExpression poll = PExpression.pollNoSideEffect(PExpression.channel(symbolTable.getInternalQueueChannel()));
			poll.addPollNoSideEffectArg(stimulus);
			return poll;
		}

		/**
		 * Receives the internal queue.
		 * 
		 * @return the receive statement.
		 */
		private PStatement receiveInternalQueue() {
			final PExpression stimulus = PExpression.variable(symbolTable.getStimulusVariable());
			PStatement receive = PStatement.receive(PExpression.channel(symbolTable.getInternalQueueChannel()));
			receive.addRecvStmArg(stimulus);
			return receive;
		}

		/**
		 * Polls the event queue.
		 * 
		 * @param queue
		 *            - The queue to poll.
		 * 
		 * @return the poll statement.
		 */
		private PExpression pollNonInternalQueue(PExpression queue) {
			return pollNonInternalQueue(queue, false);
		}

		/**
		 * Polls the non-internal queue randomly for a timer's message.
		 * 
		 * @param queue
		 *            - The queue to poll.
		 * @param timer
		 *            - The timer.
		 * 
		 * @return the poll statement.
		 */
		private PExpression randomPollNonInternalQueue(PExpression queue, UEvent timer) {
			PExpression poll = PExpression.randomPollNoSideEffect(queue);
			getTimerMessage(timer).forEach(poll::addPollNoSideEffectArg);
			return poll;
		}

		/**
		 * The fields that match a timer's message: its constant, then _ for the other fields, so
		 * that no live variable is overwritten.
		 * 
		 * @param timer
		 *            - The timer.
		 * 
		 * @return the fields.
		 */
		private List<PExpression> getTimerMessage(UEvent timer) {
			List<PExpression> fields = new ArrayList<>();
			fields.add(PExpression.constant(symbolTable.getConstant(timer)));
			int others = (symbolTable.isObserved() ? 1 : 0) + symbolTable.getMaxParameters()
					+ (symbolTable.hasOperations() ? 1 : 0);
			for (int i = 0; i < others; i++) {
				fields.add(PExpression.variable(PVariable.uscore()));
			}
			return fields;
		}

		/**
		 * Polls the non-internal queue, optionally randomly.
		 * 
		 * @param queue
		 *            - The queue to poll.
		 * @param random
		 * 			  - Whether or not the branch is selected randomly.
		 * @return the poll statement.
		 */
		private PExpression pollNonInternalQueue(PExpression queue, boolean random) {
			// The argument layout must stay in step with receiveNonInternalQueue and with every
			// send to these queues; a field added in one place only breaks the match.
			final PExpression stimulus = PExpression.variable(symbolTable.getStimulusVariable());
			PExpression poll = random ? PExpression.randomPollNoSideEffect(queue) : PExpression.pollNoSideEffect(queue);
			poll.addPollNoSideEffectArg(stimulus);
			if (symbolTable.isObserved()) {
				poll.addPollNoSideEffectArg(PExpression.variable(symbolTable.getSenderVariable()));
			}
			for (int i = 0; i < symbolTable.getMaxParameters(); i++) {
				poll.addPollNoSideEffectArg(PExpression.bracket(
						PExpression.variable(symbolTable.getParametersVariable()),
						PExpression.constant(PConstant.numeric(i))));
			}

			if (symbolTable.hasOperations()) {
				poll.addPollNoSideEffectArg(PExpression.channel(symbolTable.getAcknowledgeOutChannel()));
			}
			return poll;
		}

		/**
		 * Receives the non-internal queue.
		 * 
		 * @param queue
		 *            - The queue to receive.
		 * 
		 * @return the receive statement.
		 */
		private PStatement receiveNonInternalQueue(PExpression queue) {
			return receiveNonInternalQueue(queue, false);
		}

		/**
		 * Randomly receives a timer's message from the non-internal queue.
		 * 
		 * @param queue
		 *            - The queue to receive.
		 * @param timer
		 *            - The timer.
		 * 
		 * @return the receive statement.
		 */
		private PStatement randomReceiveNonInternalQueue(PExpression queue, UEvent timer) {
			PStatement receive = PStatement.randomReceive(queue);
			getTimerMessage(timer).forEach(receive::addRecvStmArg);
			return receive;
		}

		/**
		 * Receives the non-internal queue, optionally randomly.
		 * 
		 * @param queue
		 *            - The queue to receive.
		 * @param random
		 * 			  - Whether or not the branch is selected randomly.
		 * @return the receive statement.
		 */
		private PStatement receiveNonInternalQueue(PExpression queue, boolean random) {
			final PExpression stimulus = PExpression.variable(symbolTable.getStimulusVariable());
			PStatement receive = random ? PStatement.randomReceive(queue) : PStatement.receive(queue);
			receive.addRecvStmArg(stimulus);
			if (symbolTable.isObserved()) {
				receive.addRecvStmArg(PExpression.variable(symbolTable.getSenderVariable()));

			}
			for (int i = 0; i < symbolTable.getMaxParameters(); i++) {
				receive.addRecvStmArg(PExpression.bracket(PExpression.variable(symbolTable.getParametersVariable()),
						PExpression.constant(PConstant.numeric(i))));
			}
			if (symbolTable.hasOperations()) {
				receive.addRecvStmArg(PExpression.channel(symbolTable.getAcknowledgeOutChannel()));
			}
			return receive;
		}

	}

}
