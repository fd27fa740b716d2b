/*
 * Represents one guarded alternative: a guard and the effect run when it holds. Queries either
 * read only the effect or combine guard and effect. The combined ones are getConstants and
 * getUsedVariables. replace and replaceTopLevelBreaks change the effect in place. propagate,
 * merge, partiallyEvaluate, getSimplified and changed cycles return new branches instead. execute
 * runs the effect only under the guard as a constraint, and returns an empty state when the guard
 * can only be false.
 */
package uml.smile;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

import util.Sets;

@NonNullByDefault
public class SBranch {
	
	private SGuard guard;
	private SStatement effect;
	
	private SBranch(SGuard guard, SStatement effect) {
		this.guard = guard;
		this.effect = effect;
	}

	public static SBranch branch(SGuard guard, SStatement effect) {
		return new SBranch(guard, effect);
	}
	
	public SGuard getGuard() {
		return guard;
	}
	
	public SStatement getEffect() {
		return effect;
	}
	
	int getComplexity() {
		return effect.getComplexity();
	}
	
	@Nullable SStatement getResumption(SPrimitive primitive, SVariable variable) {
		return effect.getResumption(primitive, variable);
	}
	
	SBranch getCycle(SVariable variable) {
		SStatement cycle = effect.getCycle(variable);
		// Identity comparison: if the effect returns itself, this branch is reused instead of
		// copied.
		if (cycle != effect) return SBranch.branch(guard, cycle);
		return this;
	}

	public Set<SPrimitive> getPrimitives() {
		return effect.getPrimitives();
	}
	
	public Set<SConstant> getConstants() {
		Set<SConstant> constants = new HashSet<>();
		constants.addAll(guard.getConstants());
		constants.addAll(effect.getConstants());
		return constants;
	}
	
	public Set<SConstant> getConstantsAssigned(Collection<SVariable> variables) {
		return effect.getConstantsAssigned(variables);
	}
	
	Set<SVariable> getAssignedVariables() {
		return effect.getAssignedVariables();
	}
	
	/**
	 * Includes variables read by the guard, which getAssignedVariables leaves out.
	 */
	Set<SVariable> getUsedVariables() {
		Set<SVariable> usedVariables = new HashSet<>();
		usedVariables.addAll(guard.getVariables());
		usedVariables.addAll(effect.getUsedVariables());
		return usedVariables;
	}
	
	public List<SCommand> getUnusedAssignments(List<SCommand> preceding, List<SCommand> unused) {
		Set<SVariable> guardVariables = guard.getVariables();
		// assignments to variables read by the guard are not passed on as unused
		return effect.getUnusedAssignments(preceding.stream().filter((command) -> Sets.intersection(guardVariables, command.getAssignedVariables()).equals(Sets.empty())).collect(Collectors.toList()), unused);
	}
	
	public SBranch replace(Collection<SCommand> commands, SCommand newEffect) {
		effect.replace(commands, newEffect);
		return this;
	}
	
	public SBranch replaceTopLevelBreaks(SCommand newEffect) {
		effect.replaceTopLevelBreaks(newEffect);
		return this;
	}

	public SBranch propagate(SGuard outerGuard) {
		// The outer guard comes first in the conjunction; the effect object is shared, not copied.
		return SBranch.branch(SGuard.and(outerGuard, guard), effect);
	}

	SBranch merge(SStatement newEffect) {
		// The new effect runs after the existing one, in sequence, under the same guard.
		return SBranch.branch(guard, SControl.seq(effect, newEffect));
	}

	public SState execute(SState state) {
		// Pruned only when the guard's possible values are exactly {false}; a guard that may still
		// be true or false goes on.
		if (guard.evaluate(state).equals(Sets.singleton(SValue.falseValue()))) return state.empty();
		SState myState = state.withConstraint(guard);
		// The guard can be individually possible yet contradict constraints already in the state;
		// that case also yields an empty state.
		if (myState.isInconsistent()) return myState.empty();
		return effect.execute(myState);
	}

	public SBranch partiallyEvaluate(SState state) {
		SGuard partialGuard = guard.reduce(state);
		// The effect is evaluated under the reduced guard added as a constraint, so it can use
		// what the guard implies.
		return SBranch.branch(partialGuard, effect.partiallyEvaluate(state.withConstraint(partialGuard)));
	}
	
	public SBranch getSimplified() {
		return SBranch.branch(guard, effect.getSimplified());
	}
	
	public static interface Visitor<T> {
		
		T onBranch(SGuard guard, SStatement effect);
		
	}
	
	public <T> T accept(Visitor<T> visitor) {
		return visitor.onBranch(guard, effect);
	}

	public <T> T accept(SStatement.Visitor<T> visitor) {
		return accept((Visitor<T>)visitor);
	}

	public String declaration(String indent) {
		StringBuilder result = new StringBuilder();
		result.append(":: ");
		result.append(guard.toString());
		result.append(" ->");
		// The effect starts on the next line, three spaces deeper, which is the width of ":: ".
		result.append("\n" + indent + "   ");
		result.append(effect.declaration(indent + "   "));
		return result.toString();
	}

	public String declaration() {
		return declaration("");
	}

	@Override
	public int hashCode() {
		return Objects.hash(guard, effect);
	}

	@Override
	public boolean equals(@Nullable Object other) {
		if (other == null) return false;
		try {
			SBranch otherBranch = (SBranch)other;
			return Objects.equals(guard, otherBranch.guard) && Objects.equals(effect, otherBranch.effect);
		} catch (ClassCastException e) {
			return false;
		}
	}

	@Override
	public String toString() {
		return declaration();
	}
	
}
