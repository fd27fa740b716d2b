/*
 * Builds a Promela system from a UML collaboration. translate gathers each distinct class that has
 * a state machine, in order of first appearance, and translates its machine once through
 * SmileTranslator with that class's StateMachineSymbolTable. The observer, if any, and the init
 * process are added after it. symbolTable.declare runs last, because translation registers
 * variables, channels and constants lazily as it goes. ActionTranslator and ExpressionTranslator
 * are visitors that turn UAL actions and expressions into Promela in a given context, and both
 * look symbols up in the same table. After translation, that ModelSymbolTable holds the mapping
 * RunTranslator uses to read runs back.
 */
package translation.uml2promela;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

import promela.PConstant;
import promela.PExpression;
import promela.POperator;
import promela.PProcess;
import promela.PStatement;
import promela.PSystem;
import promela.PVariable;

import uml.UAction;
import uml.UAttribute;
import uml.UBehavioural;
import uml.UClass;
import uml.UCollaboration;
import uml.UContext;
import uml.UExpression;
import uml.UObject;
import uml.UOperator;
import uml.USlot;
import uml.UStatual;
import uml.statemachine.UStateMachine;

/**
 * UML to Promela translator: one process per class with a state machine, run by the init process
 * for each object of the class in the collaboration.
 */
@NonNullByDefault
public class UMLTranslator {

	private UMLTranslator() {
	}

	/**
	 * Translates a UML collaboration to a Promela system.
	 */
	public static PSystem translate(UCollaboration collaboration) {
		return translate(new ModelSymbolTable(collaboration));
	}

	/**
	 * Translates the collaboration of a model symbol table, which then tells which process, variable
	 * and channel holds which object's state, attributes and events (for reading runs back).
	 */
	public static PSystem translate(ModelSymbolTable symbolTable) {
		UCollaboration collaboration = symbolTable.getCollaboration();
		PSystem system = PSystem.create();
		List<UClass> classes = new ArrayList<>();
		for (UObject object : collaboration.getObjects()) {
			// A class with many objects is listed once, so one proctype serves all its objects.
			if (object.getC1ass().getStateMachine() != null && !classes.contains(object.getC1ass())) {
				classes.add(object.getC1ass());
			}
		}
		for (UClass uClass : classes) {
			UStateMachine stateMachine = uClass.getStateMachine();
			// Checked again because getStateMachine may return null.
			if (stateMachine != null) {
				StateMachineSymbolTable table = symbolTable.getStateMachineSymbolTable(uClass);
				system.addProcess(SmileTranslator.translateMachine(stateMachine.getMachine(table.getProperties()), table));
			}
		}
		PProcess observer = symbolTable.isObserved() ? translateObserver(symbolTable) : null;
		if (observer != null) {
			system.addProcess(observer);
		}
		system.addProcess(translateCollaboration(collaboration, observer, symbolTable));
		// Must come after every process is built, since building them registers the symbols being
		// declared.
		symbolTable.declare(system);
		return system;
	}

	/**
	 * The init process: runs the process of each object with a state machine, passing its event
	 * queue, its id and the initial values of its attributes (from its slots, else the attributes'),
	 * then the observer if there is one.
	 */
	private static PProcess translateCollaboration(UCollaboration collaboration, @Nullable PProcess observer,
			ModelSymbolTable symbolTable) {
		PStatement runs = PStatement.skip();
		for (UObject object : collaboration.getObjects()) {
			UClass uClass = object.getC1ass();
			if (uClass.getStateMachine() == null) {
				continue;
			}
			StateMachineSymbolTable table = symbolTable.getStateMachineSymbolTable(uClass);
			PExpression id = PExpression.constant(symbolTable.getConstant(object));
			// Run arguments must match the process parameters: event queue, id, then the values
			// for getVariableParameters in the same order. With attributes int x, final int c and
			// bool[2] b, the arguments are queue, id, x, b[0], b[1].
			PExpression run = PExpression.run(table.getProcess().getName() + "").addRunArg(symbolTable.getEventQueue(id))
					.addRunArg(id);
			for (UAttribute attribute : table.getOrderedAttributes()) {
				if (attribute.isFinal() || attribute.isStatic()) {
					continue;
				}
				USlot slot = object.getSlot(attribute);
				for (int i = 0; i < StateMachineSymbolTable.getElementsNumber(attribute); i++) {
					// Each element uses the slot's value if the slot has one at that index, else
					// the attribute's initial value, each with its own context. With neither, the
					// empty constant is passed.
					UExpression value = slot != null && i < slot.getValues().size() ? slot.getValues().get(i)
							: attribute.getInitialValue(i);
					UContext context = slot != null && i < slot.getValues().size() ? slot.getValuesContext()
							: attribute.getInitialValuesContext();
					run.addRunArg(value == null ? PExpression.constant(symbolTable.getEmptyConstant())
							: translateExpression(value, context, table));
				}
			}
			// Runs are recorded in the same order as the run statements are built.
			symbolTable.addRun(object);
			runs = PStatement.sequence(runs, PStatement.expression(run));
		}
		if (observer != null) {
			// The observer is started after all object processes.
			runs = PStatement.sequence(runs, PStatement.expression(PExpression.run(observer.getName() + "")));
		}
		// atomic keeps any started process from running before all runs are issued.
		return PProcess.init(PStatement.atomic(runs));
	}

	/**
	 * The observer: takes the notifications in as they come.
	 */
	private static PProcess translateObserver(ModelSymbolTable symbolTable) {
		PStatement receive = PStatement.receive(PExpression.channel(symbolTable.getObserverChannel()));
		// Four header fields (kind, sender, receiver, stimulus) plus the padded parameters, as
		// getNotification sends them, all received into "_" and discarded.
		for (int i = 0; i < 4 + symbolTable.getMaxParameters(); i++) {
			receive.addRecvStmArg(PExpression.variable(PVariable.uscore()));
		}
		PProcess observer = PProcess.proctype(symbolTable.uniqueIdentifier("observe", null));
		// The "end" label lets the endless receive loop count as a valid end state.
		observer.setStatement(PStatement.label("end", PStatement.repetition(receive)));
		return observer;
	}

	/**
	 * Translates an action in a context to a statement.
	 */
	public static PStatement translateAction(UAction action, UContext context, StateMachineSymbolTable symbolTable) {
		return action.accept(new ActionTranslator(symbolTable, context));
	}

	/**
	 * Translates an expression in a context.
	 */
	public static PExpression translateExpression(UExpression expression, UContext context,
			StateMachineSymbolTable symbolTable) {
		return expression.accept(new ExpressionTranslator(symbolTable, context));
	}

	/**
	 * Notifies the observer of an event sent or received.
	 */
	public static PStatement getNotification(PExpression kind, PExpression sender, PExpression receiver,
			PExpression stimulus, List<PExpression> params, StateMachineSymbolTable symbolTable) {
		PExpression observer = PExpression.channel(symbolTable.getModelSymbolTable().getObserverChannel());
		PStatement send = PStatement.send(observer);
		send.addSendStmArg(kind);
		send.addSendStmArg(sender);
		send.addSendStmArg(receiver);
		send.addSendStmArg(stimulus);
		send.addSendStmArgs(params);
		// In mutex mode the send waits for room without holding the mutex.
		return symbolTable.getProperties().isMutex() ? PStatement.sequence(symbolTable.checkFull(observer), send)
				: send;
	}

	/**
	 * UAL-to-Promela actions translator.
	 */
	private static class ActionTranslator implements UAction.InContextVisitor<PStatement> {

		private StateMachineSymbolTable symbolTable;
		private UContext context;

		ActionTranslator(StateMachineSymbolTable symbolTable, UContext context) {
			this.symbolTable = symbolTable;
			this.context = context;
		}

		private PStatement translate(UAction action) {
			return action.accept(this);
		}

		private PExpression translate(UExpression expression) {
			return translateExpression(expression, this.context, this.symbolTable);
		}

		@Override
		public UContext getContext() {
			return this.context;
		}

		@Override
		public PStatement onSkip() {
			return PStatement.skip();
		}

		@Override
		public PStatement onChoice(UAction left, UAction right) {
			PStatement choice = PStatement.selection();
			choice.addBranch(translate(left));
			choice.addBranch(translate(right));
			return choice;
		}

		@Override
		public PStatement onParallel(UAction left, UAction right) {
			// There is no in-process parallel composition in Promela, so the action is rewritten
			// into its interleaving normal form and translated again.
			return translate(UAction.par(left, right).getInterleavingNormalForm());
		}

		@Override
		public PStatement onSequential(UAction left, UAction right) {
			return PStatement.sequence(translate(left), translate(right));
		}

		@Override
		public PStatement onConditional(UExpression condition, UAction thenAction, @Nullable UAction elseAction) {
			PStatement conditional = PStatement.selection();
			conditional.addBranch(translate(condition), translate(thenAction));
			// An else branch is always set, skip when none is given, so the selection never blocks
			// when the condition is false.
			conditional.setElseBranch(elseAction == null ? PStatement.skip() : translate(elseAction));
			return conditional;
		}

		@Override
		public PStatement onAssertion(UExpression expression) {
			return PStatement.assertion(translate(expression));
		}

		@Override
		public PStatement onSelfInvocation(UBehavioural behavioural, List<UExpression> arguments) {
			return invoke(this.symbolTable.getThisExpression(), behavioural, arguments);
		}

		@Override
		public PStatement onInvocation(UStatual reference, UBehavioural behavioural, List<UExpression> arguments) {
			return invoke(translateStatual(reference, this.symbolTable), behavioural, arguments);
		}

		@Override
		public PStatement onArrayInvocation(UAttribute reference, UExpression index, UBehavioural behavioural,
				List<UExpression> arguments) {
			return invoke(PExpression.bracket(this.symbolTable.getVariable(reference), translate(index)), behavioural,
					arguments);
		}

		@Override
		public PStatement onAssignment(UAttribute reference, UExpression value) {
			return PStatement.assignment(PExpression.variable(this.symbolTable.getVariable(reference)), translate(value));
		}

		@Override
		public PStatement onArrayAssignment(UAttribute reference, UExpression index, UExpression value) {
			return PStatement.assignment(PExpression.bracket(this.symbolTable.getVariable(reference), translate(index)),
					translate(value));
		}

		@Override
		public PStatement onPost(UAttribute reference, UAction.PostKind kind) {
			return post(PExpression.variable(this.symbolTable.getVariable(reference)), kind);
		}

		@Override
		public PStatement onArrayPost(UAttribute reference, UExpression index, UAction.PostKind kind) {
			return post(PExpression.bracket(this.symbolTable.getVariable(reference), translate(index)), kind);
		}

		private static PStatement post(PExpression variable, UAction.PostKind kind) {
			return PStatement.expression(kind == UAction.PostKind.DEC ? PExpression.decrement(variable)
					: PExpression.increment(variable));
		}

		/**
		 * Sends the event of the behavioural to the receiver's queue (stimulus, sender if observed,
		 * arguments padded with empty, own acknowledgement channel if there are operations), notifies
		 * the observer and, for an operation of another object, waits for the acknowledgement; in mutex
		 * mode the mutex is given up while waiting.
		 */
		private PStatement invoke(PExpression receiver, UBehavioural behavioural, List<UExpression> arguments) {
			ModelSymbolTable model = this.symbolTable.getModelSymbolTable();
			PExpression queue = model.getEventQueue(receiver);
			PExpression stimulus = PExpression.constant(model.getConstant(behavioural));
			List<PExpression> params = new ArrayList<>();
			// Arguments are padded with the empty constant up to the model maximum; with a maximum
			// of 3 and one argument, the params are arg0, empty, empty.
			for (int i = 0; i < this.symbolTable.getMaxParameters(); i++) {
				params.add(i < arguments.size() ? translate(arguments.get(i))
						: PExpression.constant(this.symbolTable.getEmptyConstant()));
			}
			PStatement send = PStatement.send(queue);
			send.addSendStmArg(stimulus);
			if (this.symbolTable.isObserved()) {
				send.addSendStmArg(this.symbolTable.getThisExpression());
			}
			send.addSendStmArgs(params);
			if (this.symbolTable.hasOperations()) {
				// The own ackIn channel is sent only when the model has operations, matching
				// getAcknowledgeInChannel's declaration rule.
				send.addSendStmArg(PExpression.channel(this.symbolTable.getAcknowledgeInChannel()));
			}
			boolean mutex = this.symbolTable.getProperties().isMutex();
			// In mutex mode, checkFull comes before the send so a full queue is never waited on
			// while holding the mutex.
			PStatement result = mutex ? PStatement.sequence(this.symbolTable.checkFull(queue), send) : send;
			if (this.symbolTable.isObserved()) {
				result = PStatement.sequence(result, getNotification(PExpression.constant(model.getSendingConstant()),
						this.symbolTable.getThisExpression(), receiver, stimulus, params, this.symbolTable));
			}
			// Only operations wait for an acknowledgement, and not when the receiver expression
			// equals the own id expression; a receiver written any other way still waits.
			if (behavioural.cases(operation -> true, reception -> false) && !receiver.equals(this.symbolTable.getThisExpression())) {
				PStatement receive = PStatement.receive(PExpression.channel(this.symbolTable.getAcknowledgeInChannel()));
				receive.addRecvStmArg(PExpression.variable(PVariable.uscore()));
				// In mutex mode the mutex is given up while waiting, so the callee can run and
				// acknowledge, then taken back.
				PStatement await = mutex ? PStatement.sequence(this.symbolTable.exitMutex(),
						PStatement.sequence(receive, this.symbolTable.enterMutex())) : receive;
				result = PStatement.sequence(result, await);
			}
			return result;
		}
	}

	/**
	 * Translates a statual: the variable of an attribute, the current event's argument for a
	 * parameter, the id of an object.
	 */
	private static PExpression translateStatual(UStatual statual, StateMachineSymbolTable symbolTable) {
		// A parameter reads the current event's argument from the params array at its number; an
		// object becomes its id constant.
		return statual.cases(attribute -> PExpression.variable(symbolTable.getVariable(attribute)),
				parameter -> PExpression.bracket(symbolTable.getParametersVariable(),
						PExpression.numeric(parameter.getNumber())),
				object -> PExpression.constant(symbolTable.getModelSymbolTable().getConstant(object)));
	}

	/**
	 * UAL-to-Promela expression translator.
	 */
	private static class ExpressionTranslator implements UExpression.InContextVisitor<PExpression> {

		private StateMachineSymbolTable symbolTable;
		private UContext context;

		ExpressionTranslator(StateMachineSymbolTable symbolTable, UContext context) {
			this.symbolTable = symbolTable;
			this.context = context;
		}

		private PExpression translate(UExpression expression) {
			return expression.accept(this);
		}

		@Override
		public UContext getContext() {
			return this.context;
		}

		@Override
		public PExpression onBooleanConstant(boolean value) {
			return value ? PExpression.trueConst() : PExpression.falseConst();
		}

		@Override
		public PExpression onIntegerConstant(int value) {
			return PExpression.constant(PConstant.numeric(value));
		}

		@Override
		public PExpression onStringConstant(String value) {
			throw new IllegalStateException("Strings cannot be translated to Promela: \"" + value + "\"");
		}

		@Override
		public PExpression onNull() {
			// null becomes the empty constant, the same value an unset object reference holds,
			// which RunTranslator reads back as null.
			return PExpression.constant(this.symbolTable.getEmptyConstant());
		}

		@Override
		public PExpression onThis() {
			return this.symbolTable.getThisExpression();
		}

		@Override
		public PExpression onStatual(UStatual statual) {
			return translateStatual(statual, this.symbolTable);
		}

		@Override
		public PExpression onArray(UAttribute array, UExpression index) {
			return PExpression.bracket(this.symbolTable.getVariable(array), translate(index));
		}

		@Override
		public PExpression onConditional(UExpression condition, UExpression thenExpression, UExpression elseExpression) {
			return PExpression.conditional(translate(condition), translate(thenExpression), translate(elseExpression));
		}

		@Override
		public PExpression onUnary(UOperator operator, UExpression argument) {
			switch (operator) {
			case NEG:
				return PExpression.not(translate(argument));
			case UMINUS:
				return PExpression.unaryMinus(translate(argument));
			// Any other unary operator leaves the argument unchanged.
			default:
				return translate(argument);
			}
		}

		@Override
		public PExpression onArithmetical(UExpression left, UOperator operator, UExpression right) {
			return PExpression.binary(translate(left), getOperator(operator), translate(right));
		}

		@Override
		public PExpression onRelational(UExpression left, UOperator operator, UExpression right) {
			return PExpression.binary(translate(left), getOperator(operator), translate(right));
		}

		@Override
		public PExpression onJunctional(UExpression left, UOperator operator, UExpression right) {
			return PExpression.binary(translate(left), getOperator(operator), translate(right));
		}

		private static POperator getOperator(UOperator operator) {
			switch (operator) {
			case PLUS:
				return POperator.PLUS;
			case MINUS:
				return POperator.MINUS;
			case MULT:
				return POperator.TIMES;
			case DIV:
				return POperator.DIV;
			case MOD:
				return POperator.MOD;
			case LT:
				return POperator.LT;
			case LEQ:
				return POperator.LE;
			case EQ:
				return POperator.EQ;
			case NEQ:
				return POperator.NE;
			case GEQ:
				return POperator.GE;
			case GT:
				return POperator.GT;
			case AND:
				// AND and OR map to CAND and COR; any operator not listed here throws.
				return POperator.CAND;
			case OR:
				return POperator.COR;
			default:
				throw new IllegalStateException("Operator " + operator.getName() + " is not binary.");
			}
		}
	}
}
