/*
 * Represents a Promela expression as a tree of nodes, each tagged with a Kind that decides which
 * of its nullable fields are filled. Nodes are created only through the static factories, and
 * binary also folds away true/false operands of the CAND and COR operators. code() walks the tree
 * recursively to print source text, and uses precedes to decide where parentheses go. equals and
 * hashCode compare nodes by structure, which is how binary recognizes constant operands. RUN and
 * poll nodes start with a list that addRunArg and addPollNoSideEffectArg extend in place after
 * construction.
 */
package promela;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

import util.Objects;

@NonNullByDefault
public final class PExpression {

	/**
	 * Selects which fields a node uses and how code() prints it; the fields that a node's kind
	 * does not use stay null.
	 */
	enum Kind {
		CONST, VAR, DOT, CHAN, BRACKET, POLL_NO_SIDE_EFFECT, RANDOM_POLL_NO_SIDE_EFFECT, INCR, DECR, RUN, NULLARY, UNARY, BINARY, FUNCTION, CONDITIONAL, MACRO, REMOTEREF, UNCHECKED
	}

	enum PFunction {
		LEN, EMPTY, NEMPTY, NFULL, FULL, EVAL, ENABLED, PC_VALUE;
		/**
		 * Gives the call name that code() prints before the parenthesized operand of a FUNCTION
		 * node; every constant has its own case, so no current constant reaches the default
		 * branch.
		 */
		String getName() {
			switch (this) {
			case LEN:
				return "len";
			case EMPTY:
				return "empty";
			case NEMPTY:
				return "nempty";
			case NFULL:
				return "nfull";
			case FULL:
				return "full";
			case EVAL:
				return "eval";
			case ENABLED:
				return "enabled";
			case PC_VALUE:
				return "pc_value";
			default:
				return "[unknown]";
			}
		}
	}

	/**
	 * Fixed at construction; code(), precedes and equals all branch on it. For example, BINARY
	 * reads operator, leftExpression and rightExpression, while CONST reads only constant.
	 */
	private Kind kind;
	/**
	 * Set only for NULLARY, UNARY and BINARY nodes; precedes and isPrecedencePreserved dereference
	 * it for those kinds.
	 */
	private @Nullable POperator operator;
	private @Nullable PFunction function;
	private @Nullable PConstant constant = null;
	private @Nullable PVariable variable = null;
	private @Nullable PChannel channel = null;
	private @Nullable PMacro macro = null;

	/**
	 * Holds the array part of BRACKET, the left side of DOT and BINARY, the process index of
	 * REMOTEREF and the condition of CONDITIONAL.
	 */
	private @Nullable PExpression leftExpression = null;
	/**
	 * Holds the operand of UNARY, FUNCTION, INCR and DECR, the index of BRACKET, the right side of
	 * DOT and the value printed after the arrow in CONDITIONAL.
	 */
	private @Nullable PExpression innerExpression = null;
	/**
	 * Holds the right operand of BINARY, the referenced part of REMOTEREF and the value printed
	 * after the colon in CONDITIONAL.
	 */
	private @Nullable PExpression rightExpression = null;

	/**
	 * For RUN, the actual arguments in call order; for the two poll kinds, the channel first and
	 * then the polled values. Null for all other kinds.
	 */
	private @Nullable List<PExpression> args = null;

	/**
	 * Process name that code() prints for RUN and REMOTEREF nodes.
	 */
	private @Nullable String processType = null;
	private @Nullable String uncheckedString = null;

	/**
	 * Returns true when this node can be printed as an operand of other without parentheses. Two
	 * operator nodes defer to POperator.precedes. Poll, run, macro and unchecked nodes always ask
	 * for parentheses, and the remaining kinds (constants, variables, channels, brackets, dots,
	 * calls, conditionals, increments, remote refs) never do. code() calls it with other being the
	 * enclosing UNARY or BINARY node.
	 */
	private boolean precedes(PExpression other) {
		if ((this.kind == Kind.NULLARY || this.kind == Kind.UNARY || this.kind == Kind.BINARY)
				&& (other.kind == Kind.NULLARY || other.kind == Kind.UNARY || other.kind == Kind.BINARY)) {
			return Objects.requireNonNull(this.operator).precedes(Objects.requireNonNull(other.operator));
		}
		if (this.kind == Kind.POLL_NO_SIDE_EFFECT || this.kind == Kind.RANDOM_POLL_NO_SIDE_EFFECT//
				|| this.kind == Kind.RUN || this.kind == Kind.MACRO || this.kind == Kind.UNCHECKED) {
			return false;
		}
		return true;
	}

	/**
	 * Returns whether a set of additional parentheses around this expression is
	 * not required, i.e. whether its operator priority is at least 14.
	 */
	boolean isPrecedencePreserved() {
		// Only operator nodes carry a priority; every other kind skips the test and counts as
		// preserved.
		if (this.kind == Kind.NULLARY || this.kind == Kind.UNARY || this.kind == Kind.BINARY) {
			return Objects.requireNonNull(this.operator).getPriority() >= 14;
		}
		return true;
	}

	/**
	 * Private, so nodes come only from the factories, each of which fills the fields its kind
	 * reads in code().
	 */
	private PExpression(Kind kind) {
		this.kind = kind;
	}

	/**
	 * Returns a fresh node on each call; binary recognizes it by structural equals rather than
	 * identity, because two trueConst() results are distinct objects.
	 */
	public static PExpression trueConst() {
		PExpression expr = new PExpression(Kind.NULLARY);
		expr.operator = POperator.TRUE;
		return expr;
	}

	public static PExpression falseConst() {
		PExpression expr = new PExpression(Kind.NULLARY);
		expr.operator = POperator.FALSE;
		return expr;
	}

	public static PExpression numeric(int v) {
		return constant(PConstant.numeric(v));
	}

	public static PExpression constant(PConstant pconstant) {
		PExpression expr = new PExpression(Kind.CONST);
		expr.constant = pconstant;
		return expr;
	}

	public static PExpression variable(PVariable var) {
		PExpression expr = new PExpression(Kind.VAR);
		expr.variable = var;
		return expr;
	}

	public static PExpression channel(PChannel channel) {
		PExpression expr = new PExpression(Kind.CHAN);
		expr.channel = channel;
		return expr;
	}

	public static PExpression bracket(PExpression left, PExpression inner) {
		PExpression expr = new PExpression(Kind.BRACKET);
		expr.leftExpression = left;
		expr.innerExpression = inner;
		return expr;
	}

	/**
	 * Wraps the variable in a VAR node, so bracket(a, i) prints as a[i] through the VAR and
	 * BRACKET cases of code().
	 */
	public static PExpression bracket(PVariable var, PExpression inner) {
		return bracket(variable(var), inner);
	}

	public static PExpression dot(PExpression left, PExpression inner) {
		PExpression expr = new PExpression(Kind.DOT);
		expr.leftExpression = left;
		expr.innerExpression = inner;
		return expr;
	}

	public static PExpression increment(PExpression inner) {
		PExpression expr = new PExpression(Kind.INCR);
		expr.innerExpression = inner;
		return expr;
	}

	public static PExpression decrement(PExpression inner) {
		PExpression expr = new PExpression(Kind.DECR);
		expr.innerExpression = inner;
		return expr;
	}

	public static PExpression unaryMinus(PExpression inner) {
		PExpression expr = new PExpression(Kind.UNARY);
		expr.operator = POperator.UMIN;
		expr.innerExpression = inner;
		return expr;
	}

	public static PExpression bitComplement(PExpression inner) {
		PExpression expr = new PExpression(Kind.UNARY);
		expr.operator = POperator.BNOT;
		expr.innerExpression = inner;
		return expr;
	}

	public static PExpression not(PExpression inner) {
		PExpression expr = new PExpression(Kind.UNARY);
		expr.operator = POperator.NOT;
		expr.innerExpression = inner;
		return expr;
	}

	// simplify expression
	public static PExpression binary(PExpression left, POperator op, PExpression right) {
		// For CAND, a true operand is dropped and a false left operand collapses the whole node.
		// So and(trueConst(), x) returns x itself, and and(falseConst(), x) returns a new false
		// constant. A false right operand is not folded, so and(x, falseConst()) stays a BINARY
		// node. The checks run in order, so and(trueConst(), falseConst()) returns the right
		// operand.
		if (op == POperator.CAND) {
			if (trueConst().equals(left)) {
				return right;
			} else if (trueConst().equals(right)) {
				return left;
			} else if (falseConst().equals(left)) {
				return falseConst();
			}
		}
		// COR mirrors this: a false operand is dropped and a true left operand yields a new true
		// constant, so or(falseConst(), x) returns x.
		if (op == POperator.COR) {
			if (falseConst().equals(left)) {
				return right;
			} else if (falseConst().equals(right)) {
				return left;
			} else if (trueConst().equals(left)) {
				return trueConst();
			}
		}
		// Any other operator, or operands that matched no rule above, produce a plain BINARY node
		// with no further folding.
		PExpression expr = new PExpression(Kind.BINARY);
		expr.operator = op;
		expr.leftExpression = left;
		expr.rightExpression = right;
		return expr;
	}

	public static PExpression eq(PExpression left, PExpression right) {
		return binary(left, POperator.EQ, right);
	}

	public static PExpression and(PExpression left, PExpression right) {
		return binary(left, POperator.CAND, right);
	}

	public static PExpression or(PExpression left, PExpression right) {
		return binary(left, POperator.COR, right);
	}

	/**
	 * Starts with an empty argument list; callers append arguments with addRunArg, and code() then
	 * prints run name(a, b).
	 */
	public static PExpression run(String process) {
		PExpression expr = new PExpression(Kind.RUN);
		expr.processType = process;
		expr.args = new ArrayList<PExpression>();
		return expr;
	}

	/**
	 * code() prints this node as name[process]:ref.
	 */
	public static PExpression remoteRef(String name, PExpression process, PExpression ref) {
		PExpression expr = new PExpression(Kind.REMOTEREF);
		expr.processType = name;
		expr.leftExpression = process;
		expr.rightExpression = ref;
		return expr;
	}

	private static PExpression fun(PFunction fun, PExpression inner) {
		PExpression expr = new PExpression(Kind.FUNCTION);
		expr.function = fun;
		expr.innerExpression = inner;
		return expr;
	}

	public static PExpression len(PExpression expression) {
		return fun(PFunction.LEN, expression);
	}

	public static PExpression empty(PExpression expression) {
		return fun(PFunction.EMPTY, expression);
	}

	public static PExpression nempty(PExpression expression) {
		return fun(PFunction.NEMPTY, expression);
	}

	public static PExpression nfull(PExpression expression) {
		return fun(PFunction.NFULL, expression);
	}

	public static PExpression full(PExpression expression) {
		return fun(PFunction.FULL, expression);
	}

	public static PExpression eval(PExpression expression) {
		return fun(PFunction.EVAL, expression);
	}

	public static PExpression enabled(PExpression expression) {
		return fun(PFunction.ENABLED, expression);
	}

	public static PExpression pc_value(PExpression expression) {
		return fun(PFunction.PC_VALUE, expression);
	}

	// (left -> inner : right)
	public static PExpression conditional(PExpression left, PExpression inner, PExpression right) {
		PExpression expr = new PExpression(Kind.CONDITIONAL);
		expr.leftExpression = left;
		expr.innerExpression = inner;
		expr.rightExpression = right;
		return expr;
	}

	/**
	 * The channel is stored as the first element of args, which code() reads before the ?[, so the
	 * list of a poll node is never empty.
	 */
	public static PExpression pollNoSideEffect(PExpression channel) {
		PExpression expr = new PExpression(Kind.POLL_NO_SIDE_EFFECT);
		expr.args = new ArrayList<PExpression>();
		expr.args.add(channel);
		return expr;
	}

	public static PExpression randomPollNoSideEffect(PExpression channel) {
		PExpression expr = new PExpression(Kind.RANDOM_POLL_NO_SIDE_EFFECT);
		expr.args = new ArrayList<PExpression>();
		expr.args.add(channel);
		return expr;
	}

	public static PExpression macro(PMacro mac) {
		PExpression expr = new PExpression(Kind.MACRO);
		expr.macro = mac;
		return expr;
	}

	/**
	 * Appends in place and returns this for chaining, as in run("P").addRunArg(x).addRunArg(y). On
	 * any kind other than RUN the call changes nothing. Appending changes the results of hashCode
	 * and equals, because args takes part in both.
	 */
	public PExpression addRunArg(PExpression expr) {
		if (this.kind == Kind.RUN) {
			List<PExpression> myArgs = this.args;
			if (myArgs != null) {
				myArgs.add(expr);
			}
		}
		return this;
	}

	/**
	 * Same in-place append for both poll kinds; the values follow the channel and are printed
	 * comma-separated inside the brackets.
	 */
	public PExpression addPollNoSideEffectArg(PExpression expr) {
		if (this.kind == Kind.POLL_NO_SIDE_EFFECT || this.kind == Kind.RANDOM_POLL_NO_SIDE_EFFECT) {
			List<PExpression> myArgs = this.args;
			if (myArgs != null) {
				myArgs.add(expr);
			}
		}
		return this;
	}

	// text emitted verbatim into the generated code
	public static PExpression unchecked(String name) {
		// code() prints the string as given, and precedes makes any enclosing operator wrap it in
		// parentheses.
		PExpression expr = new PExpression(Kind.UNCHECKED);
		expr.uncheckedString = name;
		return expr;
	}

	/**
	 * Renders the node and its children recursively as Promela text. Only UNARY and BINARY add
	 * parentheses, based on precedes. CONDITIONAL always wraps itself, and the other kinds print
	 * their children bare.
	 */
	public String code() {
		StringBuilder str = new StringBuilder();
		switch (this.kind) {
		case NULLARY: {
			POperator op = Objects.requireNonNull(this.operator);
			str.append(op.getName());
			break;
		}
		case UNARY: {
			POperator op = Objects.requireNonNull(this.operator);
			PExpression inner = Objects.requireNonNull(this.innerExpression);
			str.append(op.getName());
			// For example, not(x) with x a VAR prints the name right after the operator, because
			// VAR nodes always precede; not(run("P")) prints its operand inside parentheses.
			if (inner.precedes(this)) {
				str.append(inner.code());
			} else {
				str.append("(");
				str.append(inner.code());
				str.append(")");
			}
			break;
		}
		case BINARY: {
			POperator op = Objects.requireNonNull(this.operator);
			PExpression left = Objects.requireNonNull(this.leftExpression);
			PExpression right = Objects.requireNonNull(this.rightExpression);
			// No spaces are added around the operator, so any spacing must come from its name.
			// When the left operand is itself an operator node, POperator.precedes decides whether
			// it is wrapped.
			if (left.precedes(this)) {
				str.append(left.code());
			} else {
				str.append("(");
				str.append(left.code());
				str.append(")");
			}
			str.append(op.getName());
			if (right.precedes(this)) {
				str.append(right.code());
			} else {
				str.append("(");
				str.append(right.code());
				str.append(")");
			}
			break;
		}
		case CONST: {
			PConstant cst = Objects.requireNonNull(this.constant);
			str.append(cst.getName());
			break;
		}
		case VAR: {
			PVariable var = Objects.requireNonNull(this.variable);
			str.append(var.getName());
			break;
		}
		case CHAN: {
			PChannel chan = Objects.requireNonNull(this.channel);
			str.append(chan.getName());
			break;
		}
		case BRACKET: {
			PExpression left = Objects.requireNonNull(this.leftExpression);
			PExpression inner = Objects.requireNonNull(this.innerExpression);
			str.append(left.code()).append('[').append(inner.code()).append(']');
			break;
		}
		case DOT: {
			PExpression left = Objects.requireNonNull(this.leftExpression);
			PExpression inner = Objects.requireNonNull(this.innerExpression);
			str.append(left.code()).append('.').append(inner.code());
			break;
		}
		case FUNCTION: {
			PFunction fun = Objects.requireNonNull(this.function);
			PExpression inner = Objects.requireNonNull(this.innerExpression);
			str.append(fun.getName()).append('(').append(inner.code()).append(')');
			break;
		}
		case POLL_NO_SIDE_EFFECT: {
			List<PExpression> myArgs = Objects.requireNonNull(this.args);
			Iterator<PExpression> it = myArgs.iterator();
			// The first element is the channel, so pollNoSideEffect(c).addPollNoSideEffectArg(v)
			// prints c?[v], and a poll with no values prints c?[].
			str.append(it.next().code()).append('?').append('[');
			String sep = "";
			while (it.hasNext()) {
				str.append(sep).append(it.next().code());
				sep = ",";
			}
			str.append(']');
			break;
		}
		case RANDOM_POLL_NO_SIDE_EFFECT: {
			List<PExpression> myArgs = Objects.requireNonNull(this.args);
			Iterator<PExpression> it = myArgs.iterator();
			// Same layout as the plain poll, but with ?? before the bracket.
			str.append(it.next().code()).append("??").append('[');
			String sep = "";
			while (it.hasNext()) {
				str.append(sep).append(it.next().code());
				sep = ",";
			}
			str.append(']');
			break;
		}
		case REMOTEREF: {
			String name = Objects.requireNonNull(this.processType);
			PExpression left = Objects.requireNonNull(this.leftExpression);
			PExpression right = Objects.requireNonNull(this.rightExpression);
			str.append(name).append('[').append(left.code()).append("]:").append(right.code());
			break;
		}
		// Always parenthesized, so it can sit inside any operator without precedes adding more
		// parentheses.
		case CONDITIONAL: {
			PExpression left = Objects.requireNonNull(this.leftExpression);
			PExpression inner = Objects.requireNonNull(this.innerExpression);
			PExpression right = Objects.requireNonNull(this.rightExpression);
			str.append("(").append(left.code()).append(" -> ").append(inner.code()).append(" : ").append(right.code())
					.append(")");
			break;
		}
		case INCR: {
			str.append(Objects.requireNonNull(this.innerExpression).code()).append("++");
			break;
		}
		case DECR: {
			str.append(Objects.requireNonNull(this.innerExpression).code()).append("--");
			break;
		}
		case RUN: {
			String name = Objects.requireNonNull(this.processType);
			List<PExpression> myArgs = Objects.requireNonNull(this.args);
			// Arguments are separated by a comma and a space, unlike the poll cases, which use a
			// bare comma.
			str.append("run").append(' ').append(name).append('(');
			Iterator<PExpression> it = myArgs.iterator();
			String sep = "";
			while (it.hasNext()) {
				str.append(sep).append(it.next().code());
				sep = ", ";
			}
			str.append(')');
			break;
		}
		case MACRO: {
			str.append(Objects.requireNonNull(this.macro).getName());
			break;
		}
		case UNCHECKED: {
			str.append(Objects.requireNonNull(this.uncheckedString));
			break;
		}
		}
		return str.toString();
	}

	@Override
	public int hashCode() {
		// Hashes a subset of what equals compares, leaving out kind, operator and function, so
		// equal nodes still hash alike. As a result, trueConst() and falseConst() hash to the same
		// value even though they are unequal.
		return java.util.Objects.hash(constant, variable, channel, leftExpression, innerExpression, rightExpression,
				args, macro, uncheckedString);
	}

	@Override
	public boolean equals(@Nullable Object obj) {
		if (obj == null) {
			return false;
		}
		try {
			// Any argument that is not a PExpression makes the cast throw, and the catch turns
			// that into false. Children are compared recursively, and operator and function are
			// compared by identity.
			PExpression e = (PExpression) obj;
			return java.util.Objects.equals(constant, e.constant) && java.util.Objects.equals(variable, e.variable)
					&& java.util.Objects.equals(channel, e.channel)
					&& java.util.Objects.equals(leftExpression, e.leftExpression)
					&& java.util.Objects.equals(innerExpression, e.innerExpression)
					&& java.util.Objects.equals(rightExpression, e.rightExpression)
					&& java.util.Objects.equals(args, e.args) && java.util.Objects.equals(macro, e.macro)
					&& java.util.Objects.equals(uncheckedString, e.uncheckedString) && this.kind == e.kind
					&& this.operator == e.operator && this.function == e.function;
		} catch (ClassCastException ex) {
			return false;
		}
	}

	@Override
	public String toString() {
		// Debug form that lists the kind, the named fields that are set, and the child nodes
		// through their own toString, so a deep tree yields a long nested string.
		StringBuilder sb = new StringBuilder();
		sb.append("Expression");
		sb.append(" [kind = ").append(this.kind);
		POperator operator = this.operator;
		if (operator != null) {
			sb.append(", operator = ").append(operator.getName());
		}
		PFunction function = this.function;
		if (function != null) {
			sb.append(", function = ").append(function.getName());
		}
		PConstant constant = this.constant;
		if (constant != null) {
			sb.append(", constant = ").append(constant.getName());
		}
		PVariable variable = this.variable;
		if (variable != null) {
			sb.append(", variable = ").append(variable.getName());
		}
		PChannel channel = this.channel;
		if (channel != null) {
			sb.append(", channel = ").append(channel.getName());
		}
		sb.append(", leftExpression = ").append(this.leftExpression);
		sb.append(", innerExpression = ").append(this.innerExpression);
		sb.append(", rightExpression = ").append(this.rightExpression);
		sb.append(", args = ").append(this.args);
		sb.append(", macro = ").append(this.macro);
		sb.append(", uncheckedString = ").append(this.uncheckedString);
		sb.append("]");
		return sb.toString();
	}

}
