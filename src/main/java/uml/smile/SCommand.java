/*
 * Represents one primitive Smile statement as a tagged value: a kind, plus whichever of variable,
 * value, other variable or guard that kind uses, filled in only by the static factories. Each
 * analysis method switches on the kind. Assignments come in two forms, told apart by whether value
 * is non-null, and execute, accept, declaration and partiallyEvaluate all rely on that test.
 * replace mutates the fields in place, so every statement holding this object sees the change, and
 * equals and hashCode change with it.
 */
package uml.smile;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

import util.Objects;
import util.Sets;

/**
 * Models a primitive Smile command: skip, break, await or an assignment.
 */
@NonNullByDefault
public class SCommand extends SStatement {

	enum Kind {
		SKIP, BREAK, AWAIT, ASSIGN
	};

	private Kind							kind;
	/**
	 * Target of an assignment; set only for ASSIGN.
	 */
	private @Nullable SVariable				variable;
	/**
	 * On an assignment, the factories set exactly one of value and otherVariable: value for the
	 * value form, otherVariable for copying another variable.
	 */
	private @Nullable SValue				value;
	private @Nullable SVariable				otherVariable;
	/**
	 * Set only for AWAIT.
	 */
	private @Nullable SGuard				guard;

	private SCommand(Kind kind) {
		this.kind = kind;
	}

	/**
	 * Shallow copy: the new command shares the same variable, value and guard objects.
	 */
	private SCommand(SCommand other) {
		this.kind = other.kind;
		this.variable = other.variable;
		this.value = other.value;
		this.otherVariable = other.otherVariable;
		this.guard = other.guard;
	}

	public static SCommand skip() {
		return new SCommand(Kind.SKIP);
	}

	public static SCommand breakStm() {
		return new SCommand(Kind.BREAK);
	}

	public static SCommand await(SGuard guard) {
		SCommand command = new SCommand(Kind.AWAIT);
		command.guard = guard;
		return command;
	}

	public static SCommand assign(SVariable variable, SValue value) {
		SCommand command = new SCommand(Kind.ASSIGN);
		command.variable = variable;
		command.value = value;
		return command;
	}

	/**
	 * Wraps the constant with SValue.constant, so the command takes the value form.
	 */
	public static SCommand assign(SVariable variable, SConstant value) {
		return assign(variable, SValue.constant(value));
	}

	public static SCommand assign(SVariable variable, SVariable other) {
		SCommand command = new SCommand(Kind.ASSIGN);
		command.variable = variable;
		command.otherVariable = other;
		return command;
	}

	@Override
	boolean isEmpty() {
		// Only skip counts as empty, so SControl.seq drops it from sequences; break is kept.
		return this.kind == Kind.SKIP;
	}

	@Override
	int getComplexity() {
		// Skip costs 0; every other kind costs 1.
		return this.kind == Kind.SKIP ? 0 : 1;
	}

	@Override
	public Set<SPrimitive> getPrimitives() {
		return Sets.empty();
	}

	@Override
	public Set<SConstant> getConstants() {
		Set<SConstant> result = new HashSet<>();

		switch (this.kind) {
			case SKIP:
			case BREAK:
				{
					// Does not apply
				} break;

			// For a copy assignment value is null, so nothing is added.
			case ASSIGN:
				{
					SValue value = this.value;
					if (value != null) {
						result.addAll(value.getConstants());
					}
				} break;

			case AWAIT:
				// Returns the guard's own set rather than the local result.
				return Objects.requireNonNull(this.guard).getConstants();
		}

		return result;
	}

	@Override
	public Set<SConstant> getConstantsAssigned(Collection<SVariable> variables) {
		Set<SConstant> result = new HashSet<>();

		switch (this.kind) {
			case SKIP:
			case BREAK:
			case AWAIT:
				{
					// Does not apply
				} break;

			case ASSIGN:
				{
					SValue value = this.value;
					// Counts only the value form, and only when the target is among the given
					// variables; for example x = c with variables {x} yields {c}, and with {y}
					// yields {}.
					if (value != null && variables.contains(this.variable)) {
						result.addAll(value.getConstants());
					}
				} break;
		}

		return result;
	}

	@Override
	public @Nullable SStatement getResumption(SPrimitive primitive, SVariable variable) {
		// A command holds no primitive to resume at, so the result is always null.
		return null;
	}

	@Override
	public SStatement getCycle(SVariable variable) {
		// SLoop.getCycle compares the result by identity to detect a change, so returning this
		// means unchanged.
		return this;
	}

	@Override
	Set<SVariable> getAssignedVariables() {
		switch (this.kind) {
			case ASSIGN:
				return Sets.singleton(Objects.requireNonNull(this.variable));

			case SKIP:
			case BREAK:
			case AWAIT:
			default:
				return Sets.empty();
		}
	}

	@Override
	Set<SVariable> getUsedVariables() {
		switch (this.kind) {
			case ASSIGN:
				{
					// Only the copy form reads a variable; a value-form assignment reports none.
					SVariable other = this.otherVariable;
					if (other != null) {
						return Sets.singleton(other);
					} else {
						return Sets.empty();
					}
				}

			case AWAIT:
				return Objects.requireNonNull(this.guard).getVariables();

			case SKIP:
			case BREAK:
			default:
				return Sets.empty();
		}
	}

	@Override
	public List<SCommand> getUnusedAssignments(List<SCommand> preceding, List<SCommand> unused) {
		switch (this.kind) {
			case SKIP:
			case BREAK:
			default:
				// Skip and break pass the pending list through unchanged.
				return preceding;

			case ASSIGN: {
					// Preceding assignments to the same variable are overwritten
					// and become unused; assignments to the read variable are
					// consumed here
					Set<SVariable> others = this.otherVariable != null
							? Sets.singleton(this.otherVariable)
							: Sets.empty();
					unused.addAll(
						preceding.stream()
							.filter(command -> command.getAssignedVariables().contains(this.variable))
							.collect(Collectors.toList()));
					List<SCommand> other = preceding.stream()
						.filter(command ->
							unused.stream().noneMatch(stm -> command == stm) &&
							Sets.intersection(others, command.getAssignedVariables()).isEmpty()).collect(Collectors.toList());
					other.add(this);
					return other;
				}

			// Nothing is marked unused and the await itself is not added; it only drops pending
			// assignments whose variables the guard reads.
			case AWAIT: {
					// Preceding assignments to variables read by the guard are
					// consumed here
					Set<SVariable> used = Objects.requireNonNull(this.guard).getVariables();
					return preceding.stream().filter(
							command -> Sets.intersection(used, command.getAssignedVariables()).isEmpty())
							.collect(Collectors.toList());
				}
		}
	}

	@Override
	public SCommand replace(Collection<SCommand> commands, SCommand replacement) {
		// Matches by identity, not equals, so an equal but distinct command is not rewritten.
		boolean found = commands.stream().anyMatch(c -> this == c);

		if (found) {
			// Overwrites this object instead of returning the replacement, so every parent holding
			// it sees the new command.
			this.kind = replacement.kind;
			this.variable = replacement.variable;
			this.value = replacement.value;
			this.otherVariable = replacement.otherVariable;
			this.guard = replacement.guard;
		}

		return this;
	}

	@Override
	public SCommand replaceTopLevelBreaks(SCommand replacement) {
		if (this.kind == Kind.BREAK) {
			// Passes a singleton of itself, so the identity test in replace always matches.
			return this.replace(Sets.singleton(this), replacement);
		} else {
			return this;
		}
	}

	public interface Visitor<T> {

		T onSkip();

		T onBreak();

		T onAwait(SGuard guard);

		T onAssignment(SVariable variable, SValue value);

		T onAssignment(SVariable variable, SVariable other);
	}

	public <T> T accept(Visitor<T> visitor) {
		switch (this.kind){
			case SKIP:
				return visitor.onSkip();

			case BREAK:
				return visitor.onBreak();

			case AWAIT:
				return visitor.onAwait(Objects.requireNonNull(this.guard));

			case ASSIGN:
				// A non-null value selects the value overload; otherwise otherVariable must be
				// set.
				if (this.value != null){
					return visitor.onAssignment(
						Objects.requireNonNull(this.variable),
						Objects.requireNonNull(this.value));
				} else {
					return visitor.onAssignment(
						Objects.requireNonNull(this.variable),
						Objects.requireNonNull(this.otherVariable));
				}
		}
		// Reached only if a Kind constant has no case above.
		throw new IllegalStateException("Unknown Smile command kind.");
	}

	@Override
	public <T> T accept(SStatement.Visitor<T> visitor) {
		// The visitor must also implement SCommand.Visitor, or the cast throws ClassCastException.
		return this.accept((Visitor<T>) visitor);
	}

	@Override
	public SState execute(SState state) {
		switch (this.kind) {
			case SKIP:
			case BREAK:
			default:
			{
				return state;
			}

			case AWAIT:
			{
				// Await does not block here; it narrows the state by its guard.
				return state.withConstraint(Objects.requireNonNull(this.guard));
			}

			case ASSIGN:
			{
				SVariable variable = Objects.requireNonNull(this.variable);
				if (this.value != null) {
					return state.withAssignment(variable, this.value);
				} else {
					// The copy form assigns the whole set of values that the other variable may
					// hold in this state.
					return state.withAssignment(variable, state.getValues(Objects.requireNonNull(this.otherVariable)));
				}
			}
		}
	}

	@Override
	public boolean isTerminating(SState state) {
		switch (this.kind) {
			case SKIP:
			case BREAK:
			case ASSIGN:
			default:
			{
				return true;
			}
			case AWAIT:
			{
				// Terminates only when the guard evaluates to exactly {true}; a result of {true,
				// false} counts as not terminating.
				return
					Objects.requireNonNull(this.guard).evaluate(state).equals(
						Sets.singleton(SValue.trueValue()));
			}
		}
	}

	@Override
	public boolean isBreaking(SState state) {
		switch (this.kind) {
			case BREAK:
				return true;

			case SKIP:
			case AWAIT:
			case ASSIGN:
			default:
				return false;
		}
	}

	@Override
	public SStatement partiallyEvaluate(SState state) {
		switch (this.kind) {

			// Returns a fresh copy, so a later in-place replace on the result leaves this command
			// untouched.
			case SKIP:
			case BREAK:
			default:
				{
					// Is already reduced to skip/break
					return new SCommand(this);
				}

			case AWAIT:
				{
					// The guard is reduced against the state first, and the remaining await keeps
					// the reduced guard.
					SGuard reduced = Objects.requireNonNull(this.guard).reduce(state);

					// If the guard statically evaluates to true, the await
					// terminates immediately and can be replaced by a skip
					// command
					if (reduced.evaluate(state).equals(Sets.singleton(SValue.trueValue()))){
						return SCommand.skip();
					} else {
						return SCommand.await(reduced);
					}
				}

			case ASSIGN:
				{
					SVariable variable = Objects.requireNonNull(this.variable);

					// Either form becomes skip when the variable already holds exactly the one
					// value assigned.
					if (this.value != null){
						SValue value = this.value;

						// If the assignment does not add any new value
						// information, it can be replaced by a skip command
						if (state.getValues(variable).equals(
							Sets.singleton(value))) {
							return SCommand.skip();
						} else {
							return new SCommand(this);
						}

					} else {
						// Becomes skip only when both sides hold the same single value: x in {a}
						// and y in {a} gives skip, but x and y both in {a, b} stays, since the
						// copy can still change x.
						SVariable other = Objects.requireNonNull(this.otherVariable);

						// If the assignment does not add any new value
						// information, it can be replaced by a skip command
						if (state.getValues(variable).equals(
							state.getValues(other)) && state.getValues(other).size() == 1) {
							return SCommand.skip();
						} else {
							return new SCommand(this);
						}
					}

				}
		}
	}

	@Override
	public SStatement getSimplified() {
		// A command has nothing to simplify, so this returns a copy.
		return new SCommand(this);
	}

	@Override
	public String declaration(String tab) {
		StringBuilder builder = new StringBuilder();

		switch (this.kind) {
			case SKIP:
				builder.append(";");
				break;

			case BREAK:
				builder.append("break;");
				break;

			case AWAIT:
				builder.append("await(");
				// The guard is written through its toString.
				builder.append(this.guard);
				builder.append(");");
				break;

			case ASSIGN:
				builder.append(Objects.requireNonNull(this.variable).getName());
				builder.append(" = ");
				// The target is written by getName, the right-hand side through toString.
				builder.append((this.value != null
								? Objects.requireNonNull(this.value)
								: Objects.requireNonNull(this.otherVariable)));
				builder.append(";");
				break;
		}

		return builder.toString();
	}

	@Override
	public int hashCode() {
		// Hashes all five fields; replace mutates them, so a command stored in a hashed set can no
		// longer be found after replace.
		return java.util.Objects.hash(
			this.kind,
			this.variable,
			this.value,
			this.otherVariable,
			this.guard);
	}

	@Override
	public boolean equals(@Nullable Object object) {
		if (object == null) {
			return false;
		} else {
			try {
				// Any object that is not an SCommand makes the cast throw, which is caught and
				// gives false.
				SCommand other = (SCommand) object;
				return this.kind == other.kind
						&& java.util.Objects.equals(this.variable, other.variable)
						&& java.util.Objects.equals(this.value, other.value)
						&& java.util.Objects.equals(this.otherVariable, other.otherVariable)
						&& java.util.Objects.equals(this.guard, other.guard);
			} catch (ClassCastException e) {
				return false;
			}
		}
	}

	@Override
	public String toString() {
		return this.declaration();
	}
}
