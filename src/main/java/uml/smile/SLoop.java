package uml.smile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

import util.Lists;
import util.Pair;
import util.Sets;

/**
 * Models a Smile loop (do ... od) over guarded branches and an optional else
 * statement.
 */
@NonNullByDefault
public class SLoop extends SBranching {

	SLoop(Collection<SBranch> branches, @Nullable SStatement elseStatement) {
		super(branches, elseStatement);
	}

	@Override
	SLoop make(Collection<SBranch> branches, @Nullable SStatement elseStatement) {
		return new SLoop(branches, elseStatement);
	}

	/**
	 * Every branch and the else start from the same preceding list and fill their own assigning
	 * list.
	 */
	@Override
	public List<SCommand> getUnusedAssignments(List<SCommand> preceding, List<SCommand> unused) {
		SStatement elseStatement = this.elseStatement;
		Set<SVariable> used = this.getUsedVariables();

		// Preceding statement that are assigning ---------------------------------------------------------------------------------
		List<SCommand> precedingAssigning = preceding;

		// Computing branch after ---------------------------------------------------------------------------------
		List<List<SCommand>> branchAfter = new ArrayList<>();
		List<List<SCommand>> branchAssigning = new ArrayList<>();
		for (SBranch branch : this.branches){
			List<SCommand> assigning = new ArrayList<>();
			branchAssigning.add(assigning);
			branchAfter.add(branch.getUnusedAssignments(precedingAssigning, assigning));
		}
		// The else counts as one more path alongside the branches.
		if (elseStatement != null){
			List<SCommand> elseAssigning = new ArrayList<>();
			branchAssigning.add(elseAssigning);
			branchAfter.add(elseStatement.getUnusedAssignments(precedingAssigning, elseAssigning));
		}

		// Computing unused---------------------------------------------------------------------------------
		unused.addAll(
			branchAssigning.stream()
				.map(assigning -> assigning.stream().filter(command -> preceding.stream().noneMatch(stm -> command == stm)).collect(Collectors.toList()))
				.reduce(Lists.empty(), Lists::append));
		// The first call adds assignments the branches overwrote within themselves. The second
		// adds a preceding assignment only when every path overwrote it. If one path may read it,
		// it stays pending.
		unused.addAll(
			precedingAssigning.stream()
				.filter(command -> branchAssigning.stream().allMatch(assigning -> assigning.stream().anyMatch(stm -> command == stm)))
				.collect(Collectors.toList()));

		// Assignments made inside the loop stay pending only if the loop body reads none of their
		// variables, since a later iteration would consume them. They must also be neither unused
		// nor already preceding.
		List<SCommand> afterStatements = branchAfter.stream().map(after -> after.stream().filter(
			// Remove precedingAssigning
			command ->
				// Check whether the command is used in loop not whether it is last assignment to a variable in preceding
				Sets.intersection(used, command.getAssignedVariables()).equals(Sets.empty()) &&
				unused.stream().noneMatch(stm -> command == stm) &&
				preceding.stream().noneMatch(stm -> command == stm))
			.collect(Collectors.toList()))
			.reduce(Lists.empty(), Lists::append);

		// A preceding assignment survives only if every path left it pending.
		afterStatements.addAll(precedingAssigning.stream()
				.filter(command -> unused.stream().noneMatch(stm -> command == stm) &&
					branchAfter.stream().allMatch(after -> after.stream().anyMatch(stm -> command == stm))).collect(Collectors.toList()));

		return afterStatements;
	}

	@Override
	public SLoop replaceTopLevelBreaks(SCommand replacement) {
		// Do nothing
		return this;
	}

	@Override
	public @Nullable SStatement getResumption(SPrimitive primitive, SVariable variable) {
		// The first branch with a resumption wins. The else is tried only if no branch has one.
		SStatement stm = null;
		for (SBranch branch : this.branches) {
			stm = branch.getResumption(primitive, variable);
			if (stm != null) {
				break;
			}
		}
		if (stm == null && this.elseStatement != null) {
			stm = this.elseStatement.getResumption(primitive, variable);
		}

		if (stm != null) {
			// The resumption clears the flag, runs stm with top-level breaks turned into flag =
			// true, re-enters this loop only while the flag is false, and clears the flag
			// afterwards.
			SStatement init = SCommand.assign(variable, SValue.falseValue());
			SCommand other = SCommand.assign(variable, SValue.trueValue());

			SStatement enabler = init.merge(stm.replaceTopLevelBreaks(other));

			return
				SControl.seq(enabler,
					SControl.ifThen(
						SGuard.literal(SLiteral.eq(variable, false)),
						this),
					SCommand.assign(variable, SValue.falseValue()));

		} else {
			return null;
		}
	}

	@Override
	public SStatement getCycle(SVariable variable) {
		boolean diff = false;

		ArrayList<SBranch> cycledBranches = new ArrayList<>();
		for (SBranch branch : this.branches) {
			SBranch cycledBranch = branch.getCycle(variable);
			if (cycledBranch != branch) {
				diff = true;
				// Only changed branches get a break appended, so they leave the rebuilt loop.
				cycledBranches.add(cycledBranch.merge(SCommand.breakStm()));
			} else {
				cycledBranches.add(branch);
			}
		}

		SStatement elseStatement = this.elseStatement != null ? this.elseStatement.getCycle(variable) : null;
		if (elseStatement != this.elseStatement) {
			diff = true;
			// Reached only when the else changed, which means it is non-null.
			elseStatement = elseStatement.merge(SCommand.breakStm());
		}

		if (!diff) {
			return this;
		} else {
			return SBranching.loop(cycledBranches, elseStatement);
		}
	}


	@Override
	public <T> T accept(SBranching.Visitor<T> visitor) {
		return visitor.onLoop(this.branches, this.elseStatement);
	}

	@Override
	public SState execute(SState state) {

		// Only states after at least one iteration are joined. If the first step is already
		// subsumed, the result is state.empty().
		Set<SState> seen = Sets.empty();
		Set<SState> out = Sets.empty();
		SChoice loopStm = SBranching.choice(this.branches, this.elseStatement);
		SState current = state;

		// Executing the loop until it diverges or a fixed point is reached
		while (true) {
			seen.add(current);
			SState next = loopStm.execute(current);

			// If a state is re-encountered, the iteration is stopped and the
			// union of all reachable states is determined
			if (seen.stream().anyMatch(s -> s.subsumes(next))) {
				return out.stream()
						.reduce(state.empty(), (s0, s1) -> s0.join(s1));
			}

			out.add(next);
			current = next;
		}
	}

	@Override
	public boolean isTerminating(SState state) {

		Set<SState> seen = new HashSet<>();
		SChoice loopStm = SBranching.choice(this.branches, this.elseStatement);
		SState current = state;

		// Executing the loop
		while (true) {
			// A breaking body proves termination. A subsumed state reached without breaking means
			// divergence.
			if (loopStm.isBreaking(current)) {
				return true;
			} else {
				seen.add(current);
				SState next = loopStm.execute(current);

				// If a state is re-encountered, the iteration is stopped and
				// the
				// loop diverges
				if (seen.stream().anyMatch(s -> s.subsumes(next))) {
					return false;
				}
				current = next;
			}
		}

	}

	@Override
	public boolean isBreaking(SState state) {
		// A loop consumes its own breaks, so it never breaks an enclosing statement.
		return false;
	}

	@Override
	public SStatement partiallyEvaluate(SState state) {

		// One pair per iteration, in order: the state on entry and the body reduced against it.
		List<Pair<SState, SStatement>> partiality = new ArrayList<>();
		SChoice loop = SBranching.choice(this.branches, this.elseStatement);
		SState current = state;

		// Partially evaluating
		while (true) {
			// Partially evaluating the loop
			SStatement reduced = loop.partiallyEvaluate(current);

			partiality.add(new Pair<SState, SStatement>(current, reduced));

			// If a breaking statement is encountered the traversal stops
			if (reduced.isBreaking(current)) {
				break;
			} else {
				SState next = reduced.execute(current);
				// If a state is re-encountered, the iteration is stopped
				if (partiality.stream().map(Pair::getFirst).anyMatch(s -> s.subsumes(next))) {
					break;
				} else {
					current = next;
				}
			}
		}

		// If the last statement is inconsistent the loop was proven to not
		// terminate
		if (partiality.size() == 0
				|| Lists.last(partiality).getSecond().execute(Lists.last(partiality).getFirst()).isInconsistent()) {
			// An inconsistent final state means the loop cannot terminate, shown as an await that
			// never passes.
			return SCommand.await(SGuard.falseConst());
		} else if (Lists.last(partiality).getSecond().isBreaking(Lists.last(partiality).getFirst())) {
			// If the loop was proven to terminate return its partial evaluation
			return partiality.stream().map(Pair::getSecond)
					.map(s -> s.replaceTopLevelBreaks(SCommand.skip()))
					.reduce(SCommand.skip(), SStatement::merge);

		} else {
			// Else there is some remaining condition on the state for the loop
			// to terminate
			SState joined = partiality.stream().map(Pair::getFirst).reduce(state.empty(),
					(state0, state1) -> state0.join(state1));

			// Each reduced body is restricted by its entry state's guard relative to the join of
			// all entry states. The results are merged into one loop.
			return SBranching.loop(partiality.stream().map(p -> {
								SGuard add = p.getFirst().guard().reduce(joined);
								return p.getSecond().propagate(add);
							})
							.reduce(Sets.empty(), Sets::union));
		}
	}



	@Override
	public String declaration(String tab) {
		// Printed as a do ... od block.
		return super.declaration(tab, "do", "od");
	}

	@Override
	public boolean equals(@Nullable Object object){
		if( object == null){
			return false;
		} else{
			try{
				SLoop other = (SLoop) object;
				// Only another SLoop can be equal, and then SBranching decides.
				return super.equals(other);
			} catch(ClassCastException e){
				return false;
			}
		}
	}
}
