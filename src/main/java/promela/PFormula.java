/*
 * Models a linear temporal logic formula as a tree whose leaves are PMacro terms and whose inner
 * nodes carry one Operator. Static factories build TERM, UNARY or BINARY nodes. code renders the
 * tree with every operand in parentheses, using the spellings from Operator.getOp, and getMacros
 * gathers the macros the formula refers to. equals compares structure recursively.
 */
package promela;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

import util.Objects;

@NonNullByDefault
public class PFormula {

	/**
	 * TERM reads only macro, UNARY reads op and left, and BINARY reads op, left and right.
	 */
	enum Kind {
		TERM, UNARY, BINARY
	}

	enum Operator {
		ALWAYS, SOMETIME, UNTIL, NEG, AND, OR, IMPLY;

		/**
		 * Binary operators carry spaces on both sides and prefix operators a trailing space, so
		 * code() can concatenate them directly with the parenthesized operands.
		 */
		String getOp() {
			switch (this) {
			case ALWAYS:
				return "[] ";
			case SOMETIME:
				return "<> ";
			case UNTIL:
				return " U ";
			case NEG:
				return "! ";
			case AND:
				return " && ";
			case OR:
				return " || ";
			case IMPLY:
				return " -> ";
			default:
				return "[unknown]";
			}

		}
	}

	private Kind kind;
	private @Nullable PMacro macro = null;
	private @Nullable PFormula left = null;
	private @Nullable Operator op;
	private @Nullable PFormula right = null;

	private PFormula(Kind kind) {
		this.kind = kind;
	}

	public static PFormula term(PMacro m) {
		PFormula f = new PFormula(Kind.TERM);
		f.macro = m;
		return f;
	}

	// [](left)
	public static PFormula always(PFormula left) {
		PFormula f = new PFormula(Kind.UNARY);
		f.op = Operator.ALWAYS;
		f.left = left;
		return f;
	}

	// <>(left)
	public static PFormula sometime(PFormula left) {
		PFormula f = new PFormula(Kind.UNARY);
		f.op = Operator.SOMETIME;
		f.left = left;
		return f;
	}

	public static PFormula until(PFormula left, PFormula right) {
		PFormula f = new PFormula(Kind.BINARY);
		f.left = left;
		f.op = Operator.UNTIL;
		f.right = right;
		return f;
	}

	public static PFormula neg(PFormula left) {
		PFormula f = new PFormula(Kind.UNARY);
		f.op = Operator.NEG;
		f.left = left;
		return f;
	}

	public static PFormula and(PFormula left, PFormula right) {
		PFormula f = new PFormula(Kind.BINARY);
		f.left = left;
		f.op = Operator.AND;
		f.right = right;
		return f;
	}

	public static PFormula or(PFormula left, PFormula right) {
		PFormula f = new PFormula(Kind.BINARY);
		f.left = left;
		f.op = Operator.OR;
		f.right = right;
		return f;
	}

	public static PFormula imply(PFormula left, PFormula right) {
		PFormula f = new PFormula(Kind.BINARY);
		f.left = left;
		f.op = Operator.IMPLY;
		f.right = right;
		return f;
	}

	/**
	 * Collects recursively into a fresh HashSet, so a macro used several times appears once; for
	 * example, and(term(p), always(term(p))) yields {p}.
	 */
	public Set<PMacro> getMacros() {
		Set<PMacro> macros = new HashSet<PMacro>();
		switch (kind) {
		case TERM:
			macros.add(Objects.requireNonNull(this.macro));
			break;
		case UNARY:
			macros.addAll(Objects.requireNonNull(this.left).getMacros());
			break;
		case BINARY:
			macros.addAll(Objects.requireNonNull(this.left).getMacros());
			macros.addAll(Objects.requireNonNull(this.right).getMacros());
			break;
		}
		return macros;
	}

	/**
	 * The line prefix is written only before this node, because children are rendered with code(),
	 * which passes an empty prefix. Operands are always parenthesized regardless of precedence:
	 * until(term(p), term(q)) prints (p) U (q), and always(term(p)) prints [] (p).
	 */
	public String code(String line) {
		StringBuilder str = new StringBuilder();
		str.append(line);
		switch (this.kind) {
		case TERM: {
			str.append(Objects.requireNonNull(this.macro).getName());
			break;
		}
		case UNARY: {
			Operator myOp = Objects.requireNonNull(this.op);
			PFormula myLeft = Objects.requireNonNull(this.left);
			str.append(myOp.getOp()).append('(').append(myLeft.code()).append(')');
			break;
		}
		case BINARY: {
			Operator myOp = Objects.requireNonNull(this.op);
			PFormula myLeft = Objects.requireNonNull(this.left);
			PFormula myRight = Objects.requireNonNull(this.right);
			str.append('(').append(myLeft.code()).append(')').append(myOp.getOp()).append('(').append(myRight.code())
					.append(')');
			break;
		}
		}
		return str.toString();
	}

	public String code() {
		return code("");
	}

	@Override
	public int hashCode() {
		// Uses a subset of the fields that equals compares, leaving out kind and op, so always(f)
		// and sometime(f) share a hash but are unequal.
		return java.util.Objects.hash(macro, left, right);
	}

	@Override
	public boolean equals(@Nullable Object obj) {
		if (obj == null) {
			return false;
		}
		try {
			// An argument that is not a PFormula makes the cast fail, and the catch returns false.
			PFormula e = (PFormula) obj;
			return this.kind == e.kind && java.util.Objects.equals(macro, e.macro)
					&& java.util.Objects.equals(left, e.left) && java.util.Objects.equals(right, e.right)
					&& this.op == e.op;
		} catch (ClassCastException ex) {
			return false;
		}
	}

	public String toString() {
		return "Formula " + code();
	}
}
