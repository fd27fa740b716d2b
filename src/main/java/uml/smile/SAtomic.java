/*
 * Wraps exactly one statement and marks it atomic. Queries on primitives, constants, variables,
 * complexity and execution pass straight to the wrapped statement. Transformations that build a
 * new statement (resumption, cycle, partial evaluation, simplification) wrap their result in
 * atomic again, so the marking survives. replace and replaceTopLevelBreaks instead change the
 * wrapped statement in place and return this wrapper. Equality and hash depend only on the wrapped
 * statement.
 */
package uml.smile;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

@NonNullByDefault
public class SAtomic extends SControl {

	private SStatement statement;

	SAtomic(SStatement statement) {
		this.statement = statement;
	}

	@Override
	boolean isEmpty() {
		// Reports non-empty even when the wrapped statement is empty.
		return false;
	}

	@Override
	int getComplexity() {
		return statement.getComplexity();
	}

	@Override
	public Set<SPrimitive> getPrimitives() {
		return statement.getPrimitives();
	}

	@Override
	public Set<SConstant> getConstants() {
		return statement.getConstants();
	}

	@Override
	public Set<SConstant> getConstantsAssigned(Collection<SVariable> variables) {
		return statement.getConstantsAssigned(variables);
	}

	@Override
	public SStatement replace(Collection<SCommand> commands, SCommand replacement) {
		// The inner call's return value is not used; only changes it makes in place reach this
		// wrapper.
		statement.replace(commands, replacement);
		return this;
	}

	@Override
	public SStatement replaceTopLevelBreaks(SCommand replacement) {
		statement.replaceTopLevelBreaks(replacement);
		return this;
	}

	@Override
	public @Nullable SStatement getResumption(SPrimitive primitive, SVariable variable) {
		SStatement resumption = statement.getResumption(primitive, variable);
		// A null resumption means the wrapped statement offers none, and it is passed on as null
		// rather than wrapped.
		if (resumption != null) return atomic(resumption);
		return null;
	}

	@Override
	public SStatement getCycle(SVariable variable) {
		return SControl.atomic(statement.getCycle(variable));
	}

	@Override
	Set<SVariable> getAssignedVariables() {
		return statement.getAssignedVariables();
	}

	@Override
	Set<SVariable> getUsedVariables() {
		return statement.getUsedVariables();
	}

	@Override
	public List<SCommand> getUnusedAssignments(List<SCommand> preceding, List<SCommand> unused) {
		return statement.getUnusedAssignments(preceding, unused);
	}

	@Override
	public <T> T accept(SControl.Visitor<T> visitor) {
		// The visitor gets the inner statement, not this wrapper.
		return visitor.onAtomic(statement);
	}


	@Override
	public <T> T accept(SStatement.Visitor<T> visitor) {
		// The cast selects the SControl overload above, so statement visitors also reach onAtomic.
		return accept((SControl.Visitor<T>)visitor);
	}

	@Override
	public SState execute(SState state) {
		// Execution is exactly that of the wrapped statement; the atomic marking does not alter
		// the resulting state.
		return statement.execute(state);
	}

	@Override
	public boolean isTerminating(SState state) {
		return statement.isTerminating(state);
	}

	@Override
	public boolean isBreaking(SState state) {
		return statement.isBreaking(state);
	}

	@Override
	public SStatement partiallyEvaluate(SState state) {
		return SControl.atomic(statement.partiallyEvaluate(state));
	}

	@Override
	public SStatement getSimplified() {
		return SControl.atomic(statement.getSimplified());
	}

	@Override
	public String declaration(String indent) {
		StringBuilder ret = new StringBuilder();
		ret.append("atomic {\n");
		ret.append(indent);
		ret.append("  ");
		// The inner text starts two spaces deeper; with indent "  " it is preceded by four spaces,
		// and the closing brace by two.
		ret.append(statement.declaration(indent + "  "));
		ret.append("\n");
		ret.append(indent);
		ret.append("}");
		return ret.toString();
	}

	@Override
	public int hashCode() {
		// Matches equals, which compares only the wrapped statement.
		return statement.hashCode();
	}

	@Override
	public boolean equals(@Nullable Object other) {
		if (other == null) return false;
		try {
			SAtomic otherSAtomic;
			otherSAtomic = (SAtomic)other;
			return Objects.equals(statement, otherSAtomic.statement);
		} catch (ClassCastException e) {
			return false;
		}
	}

	@Override
	public String toString() {
		return declaration();
	}

}
