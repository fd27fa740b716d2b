/*
 * Turns the Smile program of a state machine into Java. translate walks the statement tree with a
 * StatementTranslator, which builds Java block statements and passes every guard to an
 * ExpressionTranslator that renders it as a Java boolean expression string. Both translators read
 * variable names, constants and array indices from the class's ClassifierSymbolTable, and event
 * operations become calls on the object's event queue access. While it walks, the
 * StatementTranslator keeps a stack of enclosing loop labels, so break and success statements can
 * name their target loop.
 */
package translation.uml2java;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import javacode.JBlock;
import javacode.JBlockStatement;
import javacode.JBranch;
import javacode.JBreak;
import javacode.JChoice;
import javacode.JClass;
import javacode.JCode;
import javacode.JIfs;
import javacode.JLabel;
import javacode.JLoop;
import javacode.JMethod;
import javacode.JSequence;
import javacode.JWhile;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

import uml.UAction;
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
 * Translator from the State Machine intermediate language to Java: the Smile program of a class
 * becomes the run() method of its (Runnable) Java class. Events, completions and timers go through
 * the object's event queue (the runtime class EventQueue).
 */
@NonNullByDefault
public class SmileTranslator {

	private SmileTranslator() {
		/* empty constructor */
	}

	/**
	 * Adds the run() method holding the machine to the class of the symbol table.
	 */
	static void translate(SMachine machine, ClassifierSymbolTable symbolTable) {
		JClass jClass = symbolTable.getJClass();
		// The class becomes Runnable, so the generated run() can be handed to a thread; the
		// machine's whole statement tree becomes the body of this parameterless method.
		jClass.addImplementedInterface("Runnable");
		JBlock body = new JBlock(new StatementTranslator(symbolTable).statement(machine.getStatement()));
		jClass.addMethod(new JMethod("run", "public", "void", new ArrayList<>(), body));
	}

	/**
	 * A new expression translator per guard; it holds only the symbol table, so nothing carries
	 * over between guards.
	 */
	private static String translateGuard(SGuard guard, ClassifierSymbolTable symbolTable) {
		return guard.accept(new ExpressionTranslator(symbolTable));
	}

	/**
	 * Disjunction of the terms: false for none, parenthesised for several.
	 */
	private static String or(List<String> terms) {
		// An empty disjunction is false, so an equality test against no values or a match of no
		// events never holds, and its negation always does.
		if (terms.isEmpty()) {
			return "false";
		}
		// Example: terms [a, b] give (a || b); a lone term stays bare, and not() adds its own
		// parentheses when negating.
		return terms.size() == 1 ? terms.get(0) : "(" + String.join(" || ", terms) + ")";
	}

	private static String not(boolean positive, String expression) {
		// A negative literal wraps the whole expression, so !(x == A || x == B) negates the
		// disjunction rather than only its first term.
		return positive ? expression : "!(" + expression + ")";
	}

	/**
	 * Translator that generates Java expressions from guards.
	 */
	private static final class ExpressionTranslator implements SGuard.Visitor<String>, SLiteral.Visitor<String> {

		private ClassifierSymbolTable symbolTable;

		ExpressionTranslator(ClassifierSymbolTable symbolTable) {
			this.symbolTable = symbolTable;
		}

		@Override
		public String onBooleanConstant(boolean value) {
			return value ? "true" : "false";
		}

		@Override
		public String onEq(boolean positive, SVariable variable, Set<SValue> values) {
			// Each value becomes a comparison with the variable's name. The strings are sorted, so
			// the same value set always yields the same text whatever the set's iteration order.
			// Example: values B and A of variable s give (s == A || s == B).
			String name = symbolTable.getVariable(variable);
			return not(positive, or(values.stream().map(value -> name + " == " + symbolTable.getValue(value))
					.sorted().collect(Collectors.toList())));
		}

		@Override
		public String onMatch(boolean positive, Set<UEvent> events) {
			// A completion event of several states is matched by the completion event of any of
			// them.
			List<String> terms = new ArrayList<>();
			for (UEvent event : events) {
				// Only completions of more than one state are split; a completion of a single
				// state, like any other event, is compared as one constant.
				if (event.isCompletion() && event.getStates().size() > 1) {
					for (UState state : event.getStates()) {
						terms.add(symbolTable.getStimulusAccess() + " == " + symbolTable.getConstant(UEvent.completion(state)));
					}
				} else {
					terms.add(symbolTable.getStimulusAccess() + " == " + symbolTable.getConstant(event));
				}
			}
			return not(positive, or(terms));
		}

		@Override
		public String onIsCompleted(boolean positive, UState state) {
			// The completed flags form an array indexed by the state's completion number; a plain
			// ! suffices for negation because an array access needs no parentheses.
			return (positive ? "" : "!") + symbolTable.getCompletedVariable() + "[" + symbolTable.getCompletionNumber(state) + "]";
		}

		@Override
		public String onIsTimedOut(boolean positive, UEvent timer) {
			// Same array scheme as completions, indexed by the timer number; onStartTimer sets
			// this element and onStopTimer clears it.
			return (positive ? "" : "!") + symbolTable.getTimedOutVariable() + "[" + symbolTable.getTimerNumber(timer) + "]";
		}

		@Override
		public String onExternal(boolean positive, UExpression expression, UContext context) {
			// External guards are translated by UMLTranslator in their own context and then
			// negated as a whole when needed.
			return not(positive, UMLTranslator.translateExpression(expression, context, symbolTable));
		}

		@Override
		public String onLiteral(SLiteral literal) {
			return literal.accept(this);
		}

		@Override
		public String onAnd(SGuard left, SGuard right) {
			// Binary connectives are always parenthesised, so nested guards keep their structure
			// without relying on Java precedence.
			return "(" + left.accept(this) + " && " + right.accept(this) + ")";
		}

		@Override
		public String onOr(SGuard left, SGuard right) {
			return "(" + left.accept(this) + " || " + right.accept(this) + ")";
		}
	}

	/**
	 * Translator that generates Java statements from Smile statements.
	 */
	private static final class StatementTranslator implements SStatement.Visitor<JBlockStatement> {

		private ClassifierSymbolTable symbolTable;

		/** Labels of the enclosing loops, the innermost on top. */
		private Stack<JLabel> loops = new Stack<>();

		StatementTranslator(ClassifierSymbolTable symbolTable) {
			this.symbolTable = symbolTable;
		}

		JBlockStatement statement(SStatement statement) {
			return statement.accept(this);
		}

		/**
		 * Builds a whole statement calling a method on the object's event queue: queue("defer()")
		 * gives the queue access followed by .defer();
		 */
		private String queue(String call) {
			return symbolTable.getEventQueueAccess() + "." + call + ";";
		}

		@Override
		public JBlockStatement onSkip() {
			// An empty sequence adds no code.
			return new JSequence();
		}

		/**
		 * Success leaves the outermost loop, after which the machine ends.
		 */
		@Override
		public JBlockStatement onSuccess() {
			// At top level there is no loop to leave, so success returns from run(). Inside loops
			// it breaks to the bottom element of the stack, the outermost label, not the
			// innermost.
			return loops.isEmpty() ? new JCode("return;") : new JBreak(loops.firstElement());
		}

		@Override
		public JBlockStatement onFail() {
			// The assertion only fires when the JVM runs with assertions enabled; otherwise the
			// statement has no effect.
			return new JCode("assert false;");
		}

		/**
		 * Waits until the guard holds; a guard that holds is skipped.
		 */
		@Override
		public JBlockStatement onAwait(SGuard guard) {
			// A guard equal to the true constant needs no loop. Any other guard becomes a busy
			// wait that repeats Thread.onSpinWait while the negated guard holds: guard x == 1
			// loops on !(x == 1).
			if (guard.equals(SGuard.trueConst())) {
				return new JSequence();
			}
			return new JWhile("!(" + translateGuard(guard, symbolTable) + ")", new JCode("Thread.onSpinWait();"));
		}

		@Override
		public JBlockStatement onBreak() {
			// Break targets the innermost enclosing loop. It must occur inside a loop, since
			// Stack.peek throws EmptyStackException on an empty stack.
			return new JBreak(loops.peek());
		}

		@Override
		public JBlockStatement onAtomic(SStatement body) {
			// The atomic body is translated as is; no synchronisation is added around it.
			return statement(body);
		}

		@Override
		public JBlockStatement onSequential(SStatement head, SStatement tail) {
			JSequence sequence = new JSequence();
			sequence.addBlockStatement(statement(head));
			sequence.addBlockStatement(statement(tail));
			return sequence;
		}

		@Override
		public JBlockStatement onChoice(List<SBranch> branches, @Nullable SStatement elseBranch) {
			// A choice gets a fresh label but is not pushed on the loop stack, so a break inside a
			// choice leaves the enclosing loop.
			return new JChoice(symbolTable.getLabel("choice"), branches(branches), elseBranch(elseBranch));
		}

		@Override
		public JBlockStatement onLoop(List<SBranch> branches, @Nullable SStatement exitBranch) {
			JLabel label = symbolTable.getLabel("loop");
			// The label is pushed before the branches and the exit branch are translated, so their
			// breaks name this loop. Popping afterwards restores the stack for the statements that
			// follow.
			loops.push(label);
			JLoop loop = new JLoop(label, branches(branches), elseBranch(exitBranch));
			loops.pop();
			return loop;
		}

		private List<JBranch> branches(List<SBranch> branches) {
			// onBranch always returns a JBranch, which makes the cast hold.
			return branches.stream().map(branch -> (JBranch) onBranch(branch.getGuard(), branch.getEffect()))
					.collect(Collectors.toList());
		}

		private @Nullable JBranch elseBranch(@Nullable SStatement elseBranch) {
			// A missing else or exit branch stays null; a present one becomes an unguarded branch.
			return elseBranch == null ? null : JBranch.unguarded(statement(elseBranch));
		}

		@Override
		public JBlockStatement onBranch(SGuard guard, SStatement effect) {
			return JBranch.guarded(translateGuard(guard, symbolTable), statement(effect));
		}

		@Override
		public JBlockStatement onAssignment(SVariable variable, SValue value) {
			return new JCode(symbolTable.getVariable(variable) + " = " + symbolTable.getValue(value) + ";");
		}

		@Override
		public JBlockStatement onAssignment(SVariable variable, SVariable other) {
			return new JCode(symbolTable.getVariable(variable) + " = " + symbolTable.getVariable(other) + ";");
		}

		@Override
		public JBlockStatement onExternal(UAction action, UContext context) {
			return UMLTranslator.translateAction(action, context, symbolTable);
		}

		/**
		 * Takes an internal or deferred event; else the completion of a home state that the
		 * machine rests in; else waits for a signal, call or time event.
		 */
		@Override
		public JBlockStatement onFetch(Set<UState> homes) {
			// The result has three levels. fetchQueued() is tried first; only if it returns false
			// are the home states checked, and the first whose vertex variable holds that state
			// fetches its completion. Otherwise fetchExternal() is called. With no homes, the
			// middle level is dropped.
			JBlockStatement external = new JCode(queue("fetchExternal()"));
			if (!homes.isEmpty()) {
				List<JBranch> completions = new ArrayList<>();
				for (UState state : homes) {
					String guard = symbolTable.getVertexVariable(state) + " == " + symbolTable.getConstant(SConstant.vertex(state));
					// With double checks on, the guard also requires the state's completed flag,
					// e.g. the vertex test && completed[3].
					if (symbolTable.getProperties().doDoubleChecks()) {
						guard = guard + " && " + symbolTable.getCompletedVariable() + "[" + symbolTable.getCompletionNumber(state) + "]";
					}
					completions.add(JBranch.guarded(guard,
							new JCode(queue("fetchCompletion(" + symbolTable.getConstant(UEvent.completion(state)) + ")"))));
				}
				external = new JIfs(completions, JBranch.unguarded(external));
			}
			// The else part is null: when fetchQueued() returns true nothing more is done.
			return new JIfs("!" + symbolTable.getEventQueueAccess() + ".fetchQueued()", external, null);
		}

		/**
		 * The attributes are initialised by their declarations and setters before the thread starts.
		 */
		@Override
		public JBlockStatement onInitialisation() {
			return new JSequence();
		}

		/**
		 * Sets the completed flag, and queues the completion event when the state has more
		 * outgoing completions than waits.
		 */
		@Override
		public JBlockStatement onComplete(boolean withEvents, UState state) {
			JSequence result = new JSequence();
			// Only states the completion tree counts as completion states get code; for others the
			// result is an empty sequence.
			if (symbolTable.getCompletionTree().isCompletionState(state)) {
				// withEvents governs only the flag; the queue call below depends solely on the
				// state's outgoing transitions.
				if (withEvents) {
					result.addBlockStatement(new JCode(symbolTable.getCompletedVariable() + "["
							+ symbolTable.getCompletionNumber(state) + "] = true;"));
				}
				// Example: a state with two outgoing completions and one wait queues its
				// completion event; with equal counts it queues none.
				if (state.getOutgoingCompletions().size() > state.getOutgoingWaits().size()) {
					result.addBlockStatement(new JCode(queue("complete(" + symbolTable.getConstant(UEvent.completion(state)) + ")")));
				}
			}
			return result;
		}

		@Override
		public JBlockStatement onUncomplete(UState state) {
			JSequence result = new JSequence();
			if (symbolTable.getCompletionTree().isCompletionState(state)) {
				result.addBlockStatement(new JCode(symbolTable.getCompletedVariable() + "["
						+ symbolTable.getCompletionNumber(state) + "] = false;"));
				// The flag is always cleared, but the queued completion is withdrawn only under
				// onComplete's count test and when some outgoing completion is a join.
				if (state.getOutgoingCompletions().size() > state.getOutgoingWaits().size() && state.hasOutgoingJoinCompletion()) {
					result.addBlockStatement(new JCode(queue("uncomplete(" + symbolTable.getConstant(UEvent.completion(state)) + ")")));
				}
			}
			return result;
		}

		@Override
		public JBlockStatement onChosen() {
			return new JCode(queue("chosen()"));
		}

		@Override
		public JBlockStatement onDefer() {
			return new JCode(queue("defer()"));
		}

		@Override
		public JBlockStatement onAcknowledge() {
			return new JCode(queue("acknowledge()"));
		}

		@Override
		public JBlockStatement onStartTimer(boolean yield, UEvent timer) {
			// The delay expression is translated in the class's own context.
			String delay = UMLTranslator.translateExpression(timer.getDelay(), symbolTable.getContext(), symbolTable);
			// The queue call comes first, then the timer's timed-out flag is set to true.
			return new JSequence(new JCode(queue("startTimer(" + symbolTable.getConstant(timer) + ", " + delay + ")")),
					new JCode(symbolTable.getTimedOutVariable() + "[" + symbolTable.getTimerNumber(timer) + "] = true;"));
		}

		@Override
		public JBlockStatement onStopTimer(UEvent timer) {
			// Stopping mirrors starting: the queue call, then the timer's flag is cleared.
			return new JSequence(new JCode(queue("stopTimer(" + symbolTable.getConstant(timer) + ")")),
					new JCode(symbolTable.getTimedOutVariable() + "[" + symbolTable.getTimerNumber(timer) + "] = false;"));
		}
	}
}
