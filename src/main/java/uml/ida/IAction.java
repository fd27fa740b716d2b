/*
 * Represents actions as a tagged tree: each static factory sets the kind plus only the fields that
 * kind uses, and no method of the class changes them afterwards. seq joins two actions while
 * dropping null and skip operands, so a sequence never holds a skip child directly. Callers
 * process actions through accept, which passes the stored fields of the action's kind to the
 * matching Visitor method. equals and toString follow the same per-kind layout.
 */
package uml.ida;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

import util.Objects;

@NonNullByDefault
public class IAction {
	/**
	 * Decides which of the remaining fields are set; the unused ones stay null, or 0 for offset.
	 */
	private Kind kind;

	private @Nullable IVariable variable;
	/**
	 * Array index, used only by SETARRAY and RESETARRAY.
	 */
	private int offset;
	private @Nullable IClock clock;
	private @Nullable IExpression expression;
	private @Nullable IAction leftAction;
	private @Nullable IAction rightAction;

	private IAction(Kind kind){
		this.kind = kind;
	}

	public static IAction skip(){
		return new IAction(Kind.SKIP);
	}

	public static IAction assign(IVariable variable, IExpression expression){
		IAction result = new IAction(Kind.ASSIGN);
		result.variable = variable;
		result.expression = expression;
		return result;
	}

	public static IAction reset(IVariable variable){
		IAction result = new IAction(Kind.RESET);
		result.variable = variable;
		return result;
	}

	public static IAction inc(IVariable variable){
		IAction result = new IAction(Kind.INC);
		result.variable = variable;
		return result;
	}

	public static IAction dec(IVariable variable){
		IAction result = new IAction(Kind.DEC);
		result.variable = variable;
		return result;
	}

	/**
	 * Overloads reset(IVariable) and reset(IClock); the extra offset selects RESETARRAY, which is
	 * rendered as a single indexed slot set to 0.
	 */
	public static IAction reset(IVariable variable, int offset){
		IAction result = new IAction(Kind.RESETARRAY);
		result.variable = variable;
		result.offset = offset;
		return result;
	}

	public static IAction set(IVariable variable, int offset){
		IAction result = new IAction(Kind.SETARRAY);
		result.variable = variable;
		result.offset = offset;
		return result;
	}

	public static IAction reset(IClock clock ){
		IAction result = new IAction(Kind.RESETCLOCK);
		result.clock = clock;
		return result;
	}

	/**
	 * Examples: seq(null, null) and seq(skip, null) give a new skip, seq(skip, a) and seq(a, skip)
	 * give a, and only two non-skip operands produce a SEQ node, so the result is never null.
	 */
	public static IAction seq(@Nullable IAction s1, @Nullable IAction s2){
		if (s1 == null || s1.kind == Kind.SKIP){
			return s2==null ? IAction.skip() : s2;
		}
		if (s2 == null || s2.kind == Kind.SKIP){
			return s1;
		}

		IAction result=new IAction(Kind.SEQ);
		result.leftAction = s1;
		result.rightAction = s2;
		return result;
	}

	/**
	 * A SEQ node counts as skip only if both sides do, checked recursively; every other kind
	 * except SKIP gives false.
	 */
	public boolean isSkip() {
		if (kind == Kind.SKIP) {
			return true;
		}

		if (kind == Kind.SEQ) {
			return Objects.requireNonNull(leftAction).isSkip() && Objects.requireNonNull(rightAction).isSkip();
		}

		return false;
	}

	/**
	 * The three onReset overloads are told apart by their argument types: a variable, a variable
	 * with an offset, or a clock.
	 */
	public <T> T accept(Visitor<T> visitor){
		switch (kind){
			case SKIP: return visitor.onSkip();
			case ASSIGN: return visitor.onAssign(Objects.requireNonNull(variable), Objects.requireNonNull(expression));
			case RESET: return visitor.onReset(Objects.requireNonNull(variable));
			case INC: return visitor.onInc(Objects.requireNonNull(variable));
			case DEC: return visitor.onDec(Objects.requireNonNull(variable));
			case SETARRAY: return visitor.onSet(Objects.requireNonNull(variable),offset);
			case RESETARRAY: return visitor.onReset(Objects.requireNonNull(variable), offset);
			case RESETCLOCK: return visitor.onReset(Objects.requireNonNull(clock));
			case SEQ: return visitor.onSeq(Objects.requireNonNull(leftAction), Objects.requireNonNull(rightAction));
			default: throw new IllegalStateException("Unknown Ida action");
		}
	}

	@Override
	public int hashCode(){
		// Hashes only the operand references; any two actions that equals accepts share a kind and
		// therefore have the same null fields, so equal actions hash alike.
		return java.util.Objects.hash(variable,clock,leftAction,rightAction);
	}

	@Override
	public boolean equals(@Nullable Object obj){
		if (obj == null){
			return false;
		}
		try {
			final IAction o = (IAction)obj; // cast the class to this classname
			// The kinds must match first; each case then compares only the fields its factory
			// sets.
			if (kind != o.kind) {
				return false;
			}
			switch (kind){
				case SKIP: return true;
				case ASSIGN: return java.util.Objects.equals(variable, o.variable) && java.util.Objects.equals(expression,o.expression);
				case INC:
				case DEC:
				case RESET: return java.util.Objects.equals(variable, o.variable);
				case SETARRAY:
				case RESETARRAY: return java.util.Objects.equals(variable, o.variable) && offset==o.offset;
				case SEQ: return java.util.Objects.equals(leftAction, o.leftAction) && java.util.Objects.equals(rightAction, o.rightAction);
				case RESETCLOCK: return java.util.Objects.equals(clock, o.clock);
				default: return false;
			}
		} catch(ClassCastException e) {
			return false;
		}
	}

	@Override
	public String toString() {
		// Sample output: "x = 0;", "c++;", "a[2] = 1;" for SETARRAY, and for SEQ the texts of both
		// sides joined by a space.
		StringBuilder sb=new StringBuilder();
		switch (kind) {
			case SKIP: {
				sb.append(";");
				break;
			}
			case ASSIGN: {
				sb.append(Objects.requireNonNull(variable).getName());
				sb.append(" = ");
				sb.append(Objects.requireNonNull(expression).toString());
				sb.append(";");
				break;
			}
			case RESET: {
				sb.append(Objects.requireNonNull(variable).getName());
				sb.append(" = 0;");
				break;
			}
			case INC: {
				sb.append(Objects.requireNonNull(variable).getName());
				sb.append("++;");
				break;
			}
			case DEC: {
				sb.append(Objects.requireNonNull(variable).getName());
				sb.append("--;");
				break;
			}
			case SETARRAY: {
				sb.append(Objects.requireNonNull(variable).getName());
				sb.append("[");
				sb.append(offset);
				sb.append("]");
				sb.append(" = 1;");
				break;
			}
			case RESETARRAY: {
				sb.append(Objects.requireNonNull(variable).getName());
				sb.append("[");
				sb.append(offset);
				sb.append("]");
				sb.append(" = 0;");
				break;
			}
			case RESETCLOCK: {
				sb.append(Objects.requireNonNull(clock).getName());
				sb.append(" = 0;");
				break;
			}
			case SEQ: {
				sb.append(Objects.requireNonNull(leftAction).toString());
				sb.append(" ");
				sb.append(Objects.requireNonNull(rightAction).toString());
			}
		}

		return sb.toString();
	}

	/**
	 * One callback per kind; accept supplies the kind's stored fields as the arguments.
	 */
	public interface Visitor<T>{
		T onSkip();
		T onAssign(IVariable variable, IExpression expression);
		T onReset(IVariable variable);
		T onInc(IVariable variable);
		T onDec(IVariable variable);
		T onSet(IVariable variable, int offset);
		T onReset(IVariable variable, int offset);
		T onReset(IClock clock );
		T onSeq(IAction s1, IAction s2);
	}

	enum Kind{
		SKIP,
		ASSIGN,
		RESET,
		INC,
		DEC,
		RESETARRAY,
		SETARRAY,
		RESETCLOCK,
		SEQ
	}}
