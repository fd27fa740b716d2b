/*
 * Builds Smile control statements through static factories that simplify as they go. Sequencing
 * drops empty operands, and if-then-else collapses when the guard is the true or false constant.
 * Conditionals become a choice with one guarded branch and an else statement.
 */
package uml.smile;

import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;

import util.Sets;

/**
 * Models the Smile control statements: atomic blocks, sequential composition
 * and branching.
 */
@NonNullByDefault
public abstract class SControl extends SStatement {

	public static SStatement atomic(SStatement body) {
		return new SAtomic(body);
	}

	public static SStatement seq(SStatement lhs, SStatement rhs) {
		// For example, seq(skip, x = a) returns x = a itself, with no SSeq node.
		if (lhs.isEmpty()) {
			return rhs;
		} else {
			if (rhs.isEmpty()) {
				return lhs;
			} else {
				return new SSeq(lhs, rhs);
			}
		}
	}

	public static SStatement seq(@NonNull SStatement... ss) {
		// The fold starts from skip, so no arguments yields skip, and the first real statement
		// replaces it at once.
		SStatement seq = SCommand.skip();
		for (SStatement s : ss) {
			seq = seq(seq, s);
		}
		return seq;
	}

	public static SStatement seq(List<SStatement> ss) {
		SStatement seq = SCommand.skip();
		for (SStatement s : ss) {
			seq = seq(seq, s);
		}
		return seq;
	}

	public static SStatement ifThenElse(SGuard guard, SStatement thenStatement, SStatement elseStatement) {
		// [guard] -> thenStatement [] else -> elseStatement
		if (guard.equals(SGuard.trueConst())){
			return thenStatement;
		} else if (guard.equals(SGuard.falseConst())){
			return elseStatement;
		} else {
			return SBranching.choice(
				Sets.singleton(SBranch.branch(guard, thenStatement)),
				elseStatement);
		}
	}

	public static SStatement ifThen(SGuard guard, SStatement thenStatement) {
		return ifThenElse(guard, thenStatement, SCommand.skip());
	}

	/**
	 * Unlike the guard overload, this one never checks for a constant guard and always builds a
	 * choice.
	 */
	public static SStatement ifThen(SBranch branch) {
		// [guard] -> thenStatement
		return SBranching.choice(
				Sets.singleton(branch),
				SCommand.skip());
	}

	public interface Visitor<T> extends SBranching.Visitor<T> {

		T onAtomic(SStatement body);

		T onSequential(SStatement lhs, SStatement rhs);
	}

	abstract <T> T accept(Visitor<T> visitor);

	@Override
	public <T> T accept(SStatement.Visitor<T> visitor) {
		// The visitor must also implement SControl.Visitor, or the cast throws ClassCastException.
		return this.accept((Visitor<T>) visitor);
	}
}
