/*
 * Models one Promela statement as a tagged node: the Kind chooses which optional fields matter,
 * and each static factory fills just those fields. Statements nest into trees through sequences,
 * atomic and d_step blocks, and if/do constructs whose alternatives are wrapped in the nested
 * Branch type. code(pad) walks the tree recursively to emit Promela text, writing labels first,
 * and Branch places the guard arrow and semicolons inside alternatives. Some factories (sequence,
 * selection, label) return or mutate an argument instead of building a new node, so one statement
 * object can end up shared by several trees.
 */
package promela;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

import util.Formatter;

public final class PStatement {

	// the kind of statement
	private @NonNull Kind kind;
	/**
	 * Only the fields used by this statement's kind are set and the rest stay null; code() reads
	 * the field for its kind without checking for null.
	 */
	private PVariable variable = null;
	private PChannel channel = null;
	private PMacro macro = null;
	private PInline inline = null;
	/**
	 * Holds the goto target for GOTO and the format string for PRINTF; it stays empty for every
	 * other kind.
	 */
	private String targetLabel = "";
	/**
	 * The operand of EXP, ASSERT, XR and XS, and the left side of ASSIGN; rightExpression is used
	 * only as the right side of ASSIGN.
	 */
	private PExpression leftExpression = null;
	private PExpression rightExpression = null;
	/**
	 * Labels are written before the statement, one per line. The list is mutable and is changed by
	 * label() and sequence().
	 */
	private List<String> labels = new ArrayList<>();
	/**
	 * The body of ATOMIC and D_STEP, or the first half of SEQUENCE; rightStatement is only the
	 * second half of SEQUENCE.
	 */
	private PStatement leftStatement = null;
	private PStatement rightStatement = null;
	/**
	 * For send and receive kinds the first element is the channel expression and the rest are
	 * message fields; for CALL and PRINTF it is the argument list.
	 */
	private List<PExpression> args = null;
	/**
	 * Filled only by selection() and repetition(); elseBranch, when set, is emitted after all
	 * ordinary branches.
	 */
	private List<Branch> branches = null;
	private Branch elseBranch = null;

	/**
	 * Creates a Statement with given kind.
	 *
	 * @param kind the predefined kind.
	 */
	private PStatement(@NonNull Kind kind) {
		this.kind = kind;
	}

	/*
	 * Static factory methods
	 */

	public static @NonNull PStatement skip() {
		return new PStatement(Kind.SKIP);
	}

	public static @NonNull PStatement varDecl(PVariable var) {
		PStatement result = new PStatement(Kind.VAR_DECL);
		result.variable = var;
		return result;
	}

	public static @NonNull PStatement chanDecl(PChannel channel) {
		PStatement result = new PStatement(Kind.CHAN_DECL);
		result.channel = channel;
		return result;
	}

	public static @NonNull PStatement assignment(PExpression lval, PExpression rval) {
		PStatement result = new PStatement(Kind.ASSIGN);
		result.leftExpression = lval;
		result.rightExpression = rval;
		return result;
	}

	public static @NonNull PStatement expression(PExpression exp) {
		PStatement result = new PStatement(Kind.EXP);
		result.leftExpression = exp;
		return result;
	}

	public static @NonNull PStatement assertion(PExpression assertion) {
		PStatement result = new PStatement(Kind.ASSERT);
		result.leftExpression = assertion;
		return result;
	}

	public static @NonNull PStatement elseStm() {
		return new PStatement(Kind.ELSE);
	}

	public static @NonNull PStatement breakStm() {
		return new PStatement(Kind.BREAK);
	}

	public static @NonNull PStatement gotoStm(String label) {
		PStatement result = new PStatement(Kind.GOTO);
		result.targetLabel = label;
		return result;
	}

	public static @NonNull PStatement gotoStm(PStatement ref) {
		PStatement result = new PStatement(Kind.GOTO);
		// Jumps to the first label of ref, so ref must already carry at least one label or get(0)
		// throws IndexOutOfBoundsException.
		result.targetLabel = ref.labels.get(0);
		return result;
	}

	public static @NonNull PStatement send(PExpression exp) {
		PStatement result = new PStatement(Kind.SEND);
		// The single expression given is the channel; message fields are appended afterwards with
		// addSendStmArg.
		result.args = new ArrayList<>();
		result.args.add(exp);
		return result;
	}

	public static @NonNull PStatement sortedSend(PExpression exp) {
		PStatement result = new PStatement(Kind.SORTEDSEND);
		result.args = new ArrayList<>();
		result.args.add(exp);
		return result;
	}

	public static @NonNull PStatement receive(PExpression exp) {
		PStatement result = new PStatement(Kind.RECV);
		result.args = new ArrayList<>();
		result.args.add(exp);
		return result;
	}

	public static @NonNull PStatement randomReceive(PExpression exp) {
		PStatement result = new PStatement(Kind.RANDOMRECV);
		result.args = new ArrayList<>();
		result.args.add(exp);
		return result;
	}

	public static @NonNull PStatement atomic(PStatement statement) {
		PStatement result = new PStatement(Kind.ATOMIC);
		result.leftStatement = statement;
		return result;
	}

	public static @NonNull PStatement d_step(PStatement statement) {
		PStatement result = new PStatement(Kind.D_STEP);
		result.leftStatement = statement;
		return result;
	}

	public static @NonNull PStatement selection() {
		PStatement result = new PStatement(Kind.SEL);
		result.branches = new LinkedList<>();
		return result;
	}

	@NonNullByDefault
	public static PStatement selection(Collection<PStatement> collection, @Nullable PStatement el) {
		// A single branch with no else is returned as the statement itself instead of being
		// wrapped in if ... fi. For example, selection([s], null) returns s.
		if (el == null && collection != null && collection.size() == 1) {
			return collection.iterator().next();
		}
		PStatement result = selection();
		// Each element becomes a plain branch, kept in the collection's iteration order.
		result.addBranches(collection);
		if (null != el) {
			result.setElseBranch(el);
		}
		return result;
	}

	public static @NonNull PStatement selection(PStatement br, PStatement el) {
		if (br == null) {
			// A null br yields an if that holds only the else branch. If el is also null, the if
			// has no branches and code() prints a single skip alternative.
			return selection(new LinkedList<>(), el);
		} else {
			@NonNull Collection<PStatement> collection = new ArrayList<>();
			collection.add(br);
			return selection(collection, el);
		}
	}

	@NonNullByDefault
	public static PStatement selection(Collection<PStatement> collection) {
		return selection(collection, null);
	}

	public static @NonNull PStatement repetition() {
		PStatement result = new PStatement(Kind.REP);
		result.branches = new LinkedList<Branch>();
		return result;
	}

	@NonNullByDefault
	public static PStatement repetition(PStatement branch) {
		PStatement result = new PStatement(Kind.REP);
		result.branches = new LinkedList<Branch>();
		result.branches.add(Branch.branch(branch));
		return result;
	}

	public static @NonNull PStatement sequence(@Nullable PStatement left, @Nullable PStatement right) {
		// Sequencing simplifies so that no needless skip nodes build up: a missing side is
		// dropped, and a skip on the left is dropped after its labels move onto the right.
		if ((left == null) && (right == null)) {
			return skip();
		}
		if ((left != null) && (right == null)) {
			return left;
		}
		if ((left == null) && (right != null)) {
			return right;
		}
		// By this point each of the three branches above has returned, so both sides are non-null.
		assert (left != null && right != null);
		// This mutates right. For example, sequence(label("L", skip()), x) returns x itself, now
		// labelled L.
		if (left.kind == Kind.SKIP) {
			if (!left.labels.isEmpty()) {
				right.labels.addAll(left.labels);
			}
			return right;
		}
		// A labelled skip on the right is kept so that its labels still have a statement to attach
		// to.
		if (right.kind == Kind.SKIP && right.labels.isEmpty()) {
			return left;
		}
		PStatement result = new PStatement(Kind.SEQUENCE);
		result.leftStatement = left;
		result.rightStatement = right;
		return result;
	}

	public static @NonNull PStatement branch(PExpression exp, PStatement statement) {
		// The guard expression comes first; when statement is null, only the guard statement is
		// returned.
		return PStatement.sequence(PStatement.expression(exp), statement);
	}

	public static @NonNull PStatement exclusiveRead(PExpression var) {
		PStatement result = new PStatement(Kind.XR);
		result.leftExpression = var;
		return result;
	}

	public static @NonNull PStatement exclusiveSend(PExpression var) {
		PStatement result = new PStatement(Kind.XS);
		result.leftExpression = var;
		return result;
	}

	public static @NonNull PStatement call(PInline inline, List<PExpression> args) {
		PStatement result = new PStatement(Kind.CALL);
		result.inline = inline;
		result.args = new ArrayList<>();
		// The arguments are copied into a new list, so later changes to the caller's list do not
		// reach this statement.
		result.args.addAll(args);
		return result;
	}

	public static @NonNull PStatement macro(PMacro macro) {
		PStatement result = new PStatement(Kind.MACRO);
		result.macro = macro;
		return result;
	}

	public static @NonNull PStatement printf(String format, List<PExpression> args) {
		PStatement result = new PStatement(Kind.PRINTF);
		// The format string is stored in targetLabel and later printed between quotes exactly as
		// given.
		result.targetLabel = format;
		result.args = new ArrayList<>();
		result.args.addAll(args);
		return result;
	}

	@NonNullByDefault
	public static PStatement label(String label, PStatement statement) {
		// Mutates and returns the same statement; adding a label it already has does nothing.
		if (!statement.labels.contains(label)) {
			statement.labels.add(label);
		}
		return statement;
	}

	/*
	 * Add to internal collections
	 */

	public @NonNull PStatement addSendStmArg(PExpression arg) {
		// Appends only to a send that already holds its channel; on any other statement the call
		// does nothing and still returns this for chaining.
		if ((this.kind == Kind.SEND || this.kind == Kind.SORTEDSEND) && (this.args != null) && (this.args.size() > 0)) {
			this.args.add(arg);
		}
		return this;
	}

	@NonNullByDefault
	public PStatement addSendStmArgs(List<PExpression> args) {
		for (PExpression pExpression : args) {
			addSendStmArg(pExpression);
		}
		return this;
	}

	public @NonNull PStatement addRecvStmArg(PExpression arg) {
		// As for sends: only receives that already hold their channel accept extra fields, and
		// other statements ignore the call.
		if ((this.kind == Kind.RECV || this.kind == Kind.RANDOMRECV) && (this.args != null) && (this.args.size() > 0)) {
			this.args.add(arg);
		}
		return this;
	}

	public @NonNull PStatement addBranch(PStatement statement) {
		// Valid only on statements built by selection() or repetition(), since branches is null
		// for every other kind.
		this.branches.add(Branch.branch(statement));
		return this;
	}

	public @NonNull PStatement addBranch(PExpression exp, PStatement statement) {
		// Stores the branch as the guard followed by the statement, so the guard is printed with "
		// ->" after it.
		PStatement st = PStatement.sequence(PStatement.expression(exp), statement);
		this.branches.add(Branch.branch(st));
		return this;
	}

	@NonNullByDefault
	public PStatement addBranches(Collection<PStatement> statements) {
		for (PStatement pStatement : statements) {
			addBranch(pStatement);
		}
		return this;
	}

	public @NonNull PStatement setElseBranch(PStatement statement) {
		// Replaces any earlier else branch instead of adding a second one.
		this.elseBranch = Branch.elseBranch(statement);
		return this;
	}

	/*
	 * Code generation methods
	 */

	public @NonNull String code(String pad) {
		StringBuilder builder = new StringBuilder();
		// Each label ends with a newline plus pad, so the statement itself starts at the
		// indentation of the current line.
		for (String label : this.labels) {
			builder.append(label + ":");
			builder.append("\n" + pad);
		}
		switch (kind) {
		case SKIP: {
			builder.append("skip");
			return builder.toString();
		}
		case VAR_DECL: {
			builder.append(this.variable.declaration());
			return builder.toString();
		}
		case CHAN_DECL: {
			builder.append(this.channel.declaration());
			return builder.toString();
		}
		case ASSIGN: {
			builder.append(this.leftExpression.code());
			builder.append(" = ");
			builder.append(this.rightExpression.code());
			return builder.toString();
		}
		case EXP: {
			builder.append(this.leftExpression.code());
			return builder.toString();
		}
		case ASSERT: {
			builder.append("assert");
			builder.append("(");
			builder.append(this.leftExpression.code());
			builder.append(")");
			return builder.toString();
		}
		case ELSE: {
			builder.append("else");
			return builder.toString();
		}
		case BREAK: {
			builder.append("break");
			return builder.toString();
		}
		case GOTO: {
			builder.append("goto");
			builder.append(" ");
			builder.append(this.targetLabel);
			return builder.toString();
		}
		case SEND: {
			Iterator<PExpression> iterator = this.args.iterator();
			// The factories always put the channel first, so next() is safe. For example, args [c,
			// x, y] produces "c!x,y".
			PExpression first = iterator.next();
			builder.append(first.code());
			builder.append("!");
			String comma = "";
			while (iterator.hasNext()) {
				builder.append(comma);
				builder.append(iterator.next().code());
				comma = ",";
			}
			return builder.toString();
		}
		case SORTEDSEND: {
			Iterator<PExpression> iterator = this.args.iterator();
			PExpression first = iterator.next();
			builder.append(first.code());
			builder.append("!!");
			String comma = "";
			while (iterator.hasNext()) {
				builder.append(comma);
				builder.append(iterator.next().code());
				comma = ",";
			}
			return builder.toString();
		}
		case RECV: {
			Iterator<PExpression> iterator = this.args.iterator();
			PExpression first = iterator.next();
			builder.append(first.code());
			builder.append("?");
			String comma = "";
			while (iterator.hasNext()) {
				builder.append(comma);
				builder.append(iterator.next().code());
				comma = ",";
			}
			return builder.toString();
		}
		case RANDOMRECV: {
			Iterator<PExpression> iterator = this.args.iterator();
			PExpression first = iterator.next();
			builder.append(first.code());
			builder.append("??");
			String comma = "";
			while (iterator.hasNext()) {
				builder.append(comma);
				builder.append(iterator.next().code());
				comma = ",";
			}
			return builder.toString();
		}
		case ATOMIC: {
			// The body is indented two spaces deeper than pad, and the closing brace returns to
			// pad.
			String pad2 = pad + "  ";
			builder.append("atomic");
			builder.append(" {\n");
			builder.append(pad2);
			builder.append(this.leftStatement.code(pad2));
			builder.append("\n");
			builder.append(pad);
			builder.append("}");
			return builder.toString();
		}
		case D_STEP: {
			String pad2 = pad + "  ";
			builder.append("d_step");
			builder.append(" {\n");
			builder.append(pad2);
			builder.append(this.leftStatement.code(pad2));
			builder.append("\n");
			builder.append(pad);
			builder.append("}");
			return builder.toString();
		}
		case SEL: {
			builder.append("if");
			// Each branch goes on its own line at pad, with the else branch last. With neither, a
			// single ":: skip" is emitted so the if is never empty.
			if (!this.branches.isEmpty() || this.elseBranch != null) {
				for (Branch branch : this.branches) {
					builder.append("\n");
					builder.append(pad);
					builder.append(branch.code(pad));
				}
				if (this.elseBranch != null) {
					builder.append("\n");
					builder.append(pad);
					builder.append(this.elseBranch.code(pad));
				}
			} else {
				builder.append("\n");
				builder.append(pad);
				builder.append(Branch.branch().code());
			}
			builder.append("\n");
			builder.append(pad);
			builder.append("fi");
			return builder.toString();
		}
		case REP: {
			builder.append("do");
			// Same layout as SEL, including the ":: skip" filler when there are no branches.
			if (!this.branches.isEmpty() || this.elseBranch != null) {
				for (Branch branch : this.branches) {
					builder.append("\n");
					builder.append(pad);
					builder.append(branch.code(pad));
				}
				if (this.elseBranch != null) {
					builder.append("\n");
					builder.append(pad);
					builder.append(this.elseBranch.code(pad));
				}
			} else {
				builder.append("\n");
				builder.append(pad);
				builder.append(Branch.branch().code());
			}
			builder.append("\n");
			builder.append(pad);
			builder.append("od");
			return builder.toString();
		}
		case SEQUENCE: {
			// Both halves use the same pad, so a chain of sequences prints one statement per line,
			// each ended by ";" except the last.
			builder.append(this.leftStatement.code(pad));
			builder.append(";\n");
			builder.append(pad);
			builder.append(this.rightStatement.code(pad));
			return builder.toString();
		}
		case XR: {
			builder.append("xr");
			builder.append(" ");
			builder.append(this.leftExpression.code());
			return builder.toString();
		}
		case XS: {
			builder.append("xs");
			builder.append(" ");
			builder.append(this.leftExpression.code());
			return builder.toString();
		}
		case CALL: {
			builder.append(this.inline.getName());
			// The inline's name is followed by its argument codes as formatted by Formatter.tuple.
			builder.append(Formatter.tuple(this.args, PExpression::code));
			return builder.toString();
		}
		case MACRO: {
			builder.append(this.macro.getName());
			return builder.toString();
		}
		case PRINTF: {
			builder.append("printf");
			builder.append("(\"");
			builder.append(this.targetLabel);
			builder.append("\", ");
			// The arguments follow the quoted format, separated by ", ".
			builder.append(Formatter.separated(this.args, (expression) -> expression.code(), ", "));
			builder.append(")");
			return builder.toString();
		}
		default:
			// Every Kind has a case above, so this branch returns only the labels.
			return builder.toString();
		}
	}

	@NonNullByDefault
	public String code() {
		return code("");
	}

	/*
	 * Object methods
	 */

	@Override
	public int hashCode() {
		// kind is left out of the hash. This stays consistent with equals, because equal
		// statements agree on all hashed fields. Hashing recurses through nested statements and
		// branches, so its cost grows with tree size.
		return Objects.hash(variable, channel, leftExpression, rightExpression, labels, targetLabel, leftStatement,
				rightStatement, args, branches, elseBranch, inline, macro);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		} else {
			try {
				// Any non-PStatement object fails the cast and compares unequal. Otherwise
				// equality is structural and recurses through the whole tree.
				PStatement other = (PStatement) obj;
				return kind == other.kind && Objects.equals(variable, other.variable)
						&& Objects.equals(channel, other.channel)
						&& Objects.equals(leftExpression, other.leftExpression)
						&& Objects.equals(rightExpression, other.rightExpression) && Objects.equals(labels, other.labels)
						&& Objects.equals(targetLabel, other.targetLabel)
						&& Objects.equals(leftStatement, other.leftStatement)
						&& Objects.equals(rightStatement, other.rightStatement) && Objects.equals(args, other.args)
						&& Objects.equals(branches, other.branches) && Objects.equals(elseBranch, other.elseBranch)
						&& Objects.equals(inline, other.inline) && Objects.equals(macro, other.macro);
			} catch (ClassCastException e) {
				return false;
			}
		}
	}

	@Override
	public String toString() {
		// Nested statements and branches are printed recursively through their own toString.
		StringBuffer buffer = new StringBuffer();
		buffer.append("Statement");
		buffer.append(" [kind = ");
		buffer.append(kind);
		buffer.append(", variable = ");
		buffer.append(variable);
		buffer.append(", channel = ");
		buffer.append(channel);
		buffer.append(", leftExpression = ");
		buffer.append(leftExpression);
		buffer.append(", rightExpression = ");
		buffer.append(rightExpression);
		buffer.append(", labels = ");
		buffer.append(labels);
		buffer.append(", targetLabel = ");
		buffer.append(targetLabel);
		buffer.append(", leftStatement = ");
		buffer.append(leftStatement);
		buffer.append(", rightStatement = ");
		buffer.append(rightStatement);
		buffer.append(", args = ");
		buffer.append(args);
		buffer.append(", branches = ");
		buffer.append(branches);
		buffer.append(", elseBranch = ");
		buffer.append(elseBranch);
		buffer.append(", inline = ");
		buffer.append(inline);
		buffer.append(", macro = ");
		buffer.append(macro);
		buffer.append("]");
		return buffer.toString();
	}

	/*
	 * Inner types
	 */

	/**
	 * An enumeration of kinds of Statement. Each tag represents a different type of
	 * Statement.
	 */
	enum Kind {
		/**
		 * Each factory creates exactly one of these kinds, and code() has a case for every one of
		 * them.
		 */
		SKIP, VAR_DECL, CHAN_DECL, ASSIGN, EXP, ASSERT, ELSE, BREAK, GOTO, SEND, SORTEDSEND, RECV, RANDOMRECV, ATOMIC, D_STEP, SEL, REP, SEQUENCE, XR, XS, CALL, MACRO, PRINTF
	}

	/**
	 * Wraps one statement as a ":: " alternative of an if or do. A guard is not stored separately;
	 * it is the leftmost statement of a sequence.
	 */
	final static class Branch {

		// the statement of this branch
		private PStatement statement = null;

		/**
		 * Creates a Branch.
		 */
		private Branch() {
			// use static factory methods.
		}

		/**
		 * Static factory method for empty branch.
		 *
		 * @return a Branch.
		 */
		private static @NonNull Branch branch() {
			Branch result = new Branch();
			// Used only to print the ":: skip" filler for an if or do with no branches.
			result.statement = PStatement.skip();
			return result;
		}

		/**
		 * Static factory method.
		 *
		 * @param statement the statement.
		 * @return a Branch.
		 */
		private static @NonNull Branch branch(PStatement statement) {
			Branch result = new Branch();
			result.statement = statement;
			return result;
		}

		/**
		 * Static factory method.
		 *
		 * @param statement the statement.
		 * @return a Branch.
		 */
		private static @NonNull Branch elseBranch(PStatement statement) {
			Branch result = new Branch();
			// Prefixes the body with else, so codeStm prints "else ->" before it. With a null
			// body, sequence returns the bare else.
			result.statement = PStatement.sequence(PStatement.elseStm(), statement);
			return result;
		}

		/*
		 * Getters
		 */

		PStatement getStatement() {
			return statement;
		}

		/*
		 * Code generation methods
		 */

		private static @NonNull String codeStm(PStatement statement, boolean colon, String pad, String pad2) {
			// A non-sequence prints as is, with " ->" added only when colon is true, meaning it is
			// the leftmost part of an enclosing sequence and therefore the guard.
			StringBuilder builder = new StringBuilder();
			if (statement.kind != Kind.SEQUENCE) {
				String arrow = colon ? " ->" : "";
				builder.append(statement.code(pad) + arrow);
				return builder.toString();
			}
			// The left part is printed with colon true, so the deepest leftmost statement gets "
			// ->". The right part follows on a new line at pad2, with ";" added when this sequence
			// is itself a left part. For example, sequence(sequence(g, a), b) prints "g ->", then
			// "a;", then "b".
			builder.append(codeStm(statement.leftStatement, true, pad, pad2));
			String semicolon = colon ? ";" : "";
			builder.append("\n" + pad2 + statement.rightStatement.code(pad2) + semicolon);
			return builder.toString();
		}

		private @NonNull String code(String pad) {
			StringBuilder builder = new StringBuilder();
			builder.append(":: ");
			// Three spaces line up continuation lines with the text after ":: ".
			builder.append(codeStm(getStatement(), false, pad + "   ", pad + "   "));
			return builder.toString();
		}

		@NonNullByDefault
		private String code() {
			// Prints with no extra indentation; code() of an empty if or do uses this for its
			// filler branch.
			return code("");
		}

		/*
		 * Object methods
		 */

		@Override
		public int hashCode() {
			return Objects.hash(statement);
		}

		@Override
		public boolean equals(@Nullable Object obj) {
			if (obj == null) {
				return false;
			} else {
				try {
					// Any non-Branch object fails the cast and compares unequal; otherwise
					// branches compare by their statements.
					Branch other = (Branch) obj;
					return Objects.equals(statement, other.statement);
				} catch (ClassCastException e) {
					return false;
				}
			}
		}

		@Override
		public String toString() {
			StringBuffer buffer = new StringBuffer();
			buffer.append("Branch");
			buffer.append(" [statement = ");
			buffer.append(statement);
			buffer.append("]");
			return buffer.toString();
		}
	}
}
