/*
 * Base of choice and loop statements: an ordered list of guarded branches and an optional else.
 * The factories build SChoice or SLoop, and the constructor sends every branch through addBranch
 * and the else through setElseStatement. Three rules hold: no branch has a false guard, no branch
 * shares its effect with the else, and at most one branch exists per effect. getAllBranches turns
 * the else into a branch guarded by the negation of every other guard. The constant and variable
 * queries and the determinism check read that view. make lets subclasses rebuild their own kind.
 */
package uml.smile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

import util.Sets;

@NonNullByDefault
public abstract class SBranching extends SControl {

	/**
	 * Order matters only for rendering; equals and hashCode compare the branches as a set.
	 */
	List<SBranch> branches = new ArrayList<>();
	@Nullable	SStatement	elseStatement;
	
	/**
	 * During construction the else is still null, so addBranch cannot compare against it.
	 * setElseStatement runs last and removes any branch whose effect equals the else.
	 */
	SBranching(Collection<SBranch> branches, @Nullable SStatement elseStatement) {
		for (SBranch branch : branches) addBranch(branch);
		if (elseStatement != null) setElseStatement(elseStatement);
	}
	
	abstract SBranching make(Collection<SBranch> branches, @Nullable SStatement elseStatement);
	
	public static SChoice choice(Collection<SBranch> branches, @Nullable SStatement elseStatement) {
		return new SChoice(branches, elseStatement);
	}

	public static SChoice choice(@NonNull SBranch... branches) {
		return choice(Arrays.asList(branches), null);
	}

	public static SChoice choice(Collection<SBranch> branches) {
		return choice(branches, null);
	}

	public static SChoice choice() {
		return choice(Sets.<SBranch>empty());
	}
	
	public static SLoop loop(Collection<SBranch> branches, @Nullable SStatement elseStatement) {
		return new SLoop(branches, elseStatement);
	}
	
	public static SLoop loop(Collection<SBranch> branches) {
		return loop(branches, null);
	}

	public static SLoop loop() {
		return loop(Sets.<SBranch>empty());
	}

	public SBranching addBranch(SBranch branch) {
		SGuard guard = branch.getGuard();
		if (guard.equals(SGuard.falseConst())) return this;
		SStatement effect = branch.getEffect();
		// A branch whose effect equals the else is dropped, and its guard is discarded with it.
		if (effect.equals(elseStatement)) return this;
		Set<SBranch> equals = branches.stream().filter((b) -> b.getEffect().equals(effect)).collect(Collectors.toSet());
		if (!equals.isEmpty()) {
			// branches with the same effect are merged into one with the disjunction of their guards
			branches.removeAll(equals);
			// The fold starts from false: with an existing guard g1 and a new g2 it builds
			// or(or(false, g1), g2). Set order is unspecified, so operand order may vary. The
			// merged branch moves to the end of the list.
			guard = Stream.concat(equals.stream().map(SBranch::getGuard), Stream.of(guard)).reduce(SGuard.falseConst(), SGuard::or);
			branches.add(SBranch.branch(guard, effect));
		} else {
			branches.add(SBranch.branch(guard, effect));
		}
		return  this;
	}
	
	public SBranching addBranches(Collection<SBranch> branches) {
		for (SBranch branch : branches) addBranch(branch);
		return this;
	}
	
	public SBranching setElseStatement(SStatement elseStatement) {
		// Replaces any previous else and removes branches that now duplicate it, keeping the rule
		// that no branch shares the else's effect.
		Set<SBranch> equals = branches.stream().filter((b) -> b.getEffect().equals(elseStatement)).collect(Collectors.toSet());
		if (!equals.isEmpty()) {
			branches.removeAll(equals);
		}
		this.elseStatement = elseStatement;
		return this;
	}
	
	/**
	 * Picks the least complex branch, the earliest on ties. It becomes the else only if its guard
	 * structurally equals the conjunction of the negated remaining guards, so that it holds exactly
	 * when none of them does; otherwise, or with no branches, nothing changes.
	 */
	SBranching reconstructElse() {
		if (elseStatement != null) return this; //Already has an else statement, nothing to do here.
		@Nullable SBranch elseBranch = branches.stream().sorted((b1, b2) -> b1.getComplexity() - b2.getComplexity()).findFirst().orElse(null);
		List<SBranch> newBranches = branches.stream().filter((b) -> !b.equals(elseBranch)).collect(Collectors.toList());
		// With remaining guards a and b, the cheapest branch's guard must equal and({neg(a),
		// neg(b)}) exactly. A logically equivalent but differently built guard does not qualify.
		if (elseBranch != null && elseBranch.getGuard().equals(SGuard.and(newBranches.stream().map(b -> SGuard.neg(b.getGuard())).collect(Collectors.toSet())))) {
			return make(newBranches, elseBranch.getEffect());
		} else return this;
	}
	
	public SGuard getElseGuard() {
		// Folds from true; with no branches the result is trueConst, so the else always applies.
		return branches.stream().map(b -> SGuard.neg(b.getGuard())).reduce(SGuard.trueConst(), SGuard::and);
	}
	
	public Set<SBranch> getAllBranches() {
		// A HashSet, so list order is lost, and an else branch equal to an existing branch
		// collapses into it.
		Set<SBranch> allBranches = new HashSet<>(branches);
		SStatement elseStatement = this.elseStatement;
		if (elseStatement != null) {
			allBranches.add(SBranch.branch(getElseGuard(), elseStatement));
		}
		return allBranches;
	}
	
	@Override
	boolean isEmpty() {
		return false;
	}

	@Override
	int getComplexity() {
		// One more than the deepest part: branches of complexity 2 and 3 and an else of 1 give 4.
		// With no branches and no else the result is 1.
		return Math.max(branches.stream().map(b -> b.getComplexity()).reduce(0, Math::max), elseStatement != null ? elseStatement.getComplexity() : 0) + 1;
	}
	
	@Override
	public Set<SPrimitive> getPrimitives() {
		Set<SPrimitive> primitives = new HashSet<>();
		for (SBranch branch : branches) primitives.addAll(branch.getPrimitives());
		SStatement elseStatement = this.elseStatement;
		if (elseStatement != null) primitives.addAll(elseStatement.getPrimitives());
		return primitives;
	}

	@Override
	public Set<SConstant> getConstants() {
		return getAllBranches().stream().map(b -> b.getConstants()).reduce(Sets.<SConstant>empty(), Sets::union);
	}

	@Override
	public Set<SConstant> getConstantsAssigned(Collection<SVariable> variables) {
		return getAllBranches().stream().map(b -> b.getConstantsAssigned(variables)).reduce(Sets.<SConstant>empty(), Sets::union);
	}
	
	@Override
	Set<SVariable> getAssignedVariables() {
		return getAllBranches().stream().map(b -> b.getAssignedVariables()).reduce(Sets.<SVariable>empty(), Sets::union);
	}
	
	@Override
	Set<SVariable> getUsedVariables() {
		return getAllBranches().stream().map(b -> b.getUsedVariables()).reduce(Sets.<SVariable>empty(), Sets::union);
	}
	
	@Override
	public SBranching replace(Collection<SCommand> commands, SCommand newEffect) {
		for (SBranch branch : branches) branch.replace(commands, newEffect);
		SStatement elseStatement = this.elseStatement;
		if (elseStatement != null) elseStatement.replace(commands, newEffect);
		return this;
	}
	
	public boolean isDeterministic(SState state) {
		// Counts guards, including the derived else guard, that are true in the state. Two or more
		// true guards make the statement nondeterministic there.
		return getAllBranches().stream().map(b -> b.getGuard()).filter((g) -> g.isTrue(state)).count() <= 1;
	}
	
	@Override
	public SStatement getSimplified() {
		// Collected into a Set, so order is lost; make sends them back through addBranch, which
		// merges branches whose simplified effects became equal.
		Set<SBranch> branches = this.branches.stream().map(b -> b.getSimplified()).collect(Collectors.toSet());
		@Nullable SStatement elseStatement = this.elseStatement;
		if (elseStatement != null) {
			return make(branches, elseStatement.getSimplified());
		} else {
			// Only without an else does this try to recover one from a branch whose guard negates
			// all the others.
			return make(branches, null).reconstructElse();
		}
	}
	
	public static interface Visitor<T> {

		T onChoice(List<SBranch> branches, @Nullable SStatement elseStatement);
		
		T onLoop(List<SBranch> branches, @Nullable SStatement elseStatement);
	
	}

	abstract <T> T accept(Visitor<T> visitor);
	
	@Override
	public <T> T accept(SControl.Visitor<T> visitor) {
		return accept((Visitor<T>)visitor);
	}
	
	/**
	 * The opening text opens, then each branch and the else go on their own lines. The ending
	 * text plus ";" closes.
	 */
	String declaration(String indent, String opening, String ending) {
		StringBuilder ret = new StringBuilder();
		
		ret.append(opening);
		
		for (SBranch branch : branches) {
			ret.append("\n");
			ret.append(indent);
			ret.append(branch.declaration(indent));
		}
		
		SStatement elseStatement = this.elseStatement;
		if (elseStatement != null) {
			ret.append("\n");
			ret.append(indent);
			ret.append(":: else ->");
			ret.append("\n");
			ret.append(indent);
			ret.append("   ");
			// The else body uses the same three-space offset as a branch effect, so all
			// alternatives line up.
			ret.append(elseStatement.declaration(indent + "   "));
		}
		ret.append("\n");
		ret.append(indent);
		ret.append(ending);
		ret.append(";");
		return ret.toString();
	}
	
	@Override
	public int hashCode() {
		// Built over a HashSet so that it matches equals, which ignores branch order.
		return Objects.hash(new HashSet<>(branches), elseStatement);
	}

	@Override
	public boolean equals(@Nullable Object other) {
		if (other == null) return false;
		try {
			SBranching otherBranching = (SBranching)other;
			return Objects.equals(new HashSet<>(branches), new HashSet<>(otherBranching.branches)) && Objects.equals(elseStatement, otherBranching.elseStatement);
		} catch (ClassCastException e) {
			return false;
		}
	}

	@Override
	public String toString() {
		return declaration();
	}

}
