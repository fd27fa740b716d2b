package uml.smile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

import util.Sets;

/**
 * Base of the Smile syntax tree. Every transformation returns a statement and leaves this one
 * unchanged.
 */
@NonNullByDefault
public abstract class SStatement {
	
	/** This is true iff the command is skip. */
	abstract boolean isEmpty();
	
	/** Captures all the primitive commands that occur in the statement. */
	public abstract Set<SPrimitive> getPrimitives();
	
	/** Captures and returns all the constants that occur in the statement. */
	public abstract Set<SConstant> getConstants();		
	
	/** Captures and returns all the constants that are assigned to one of the variables supplied. */
	public abstract Set<SConstant> getConstantsAssigned(Collection<SVariable> vars);
	
	/** Captures all the variables that occur in the statement (both read and written). */
	public Set<SVariable> getVariables() {
		return Sets.union(getAssignedVariables(),getUsedVariables());
	}

	/** Returns the statement in which all the supplied commands have been replaced with the one supplied. */
	public abstract SStatement replace(Collection<SCommand> oldCommands, SCommand newCommand);
	
	/** Replaces any top-level break (ie., those not occurring inside an embedding loop) with the command supplied. */
	public abstract SStatement replaceTopLevelBreaks(SCommand newCommand);

	/**
	 * Propagates the constraint recursively down the implicit branch structure, extracting all the flattened sequences of commands with multiple outgoing branches.
	 * @param constraint
	 */
	Set<SBranch> propagate(SGuard constraint) {
		// A false constraint gives no branch at all. Any other constraint gives one branch that
		// guards this whole statement.
		if (constraint.equals(SGuard.falseConst())) {
			return new HashSet<SBranch>();
		} else {
			return Sets.singleton(SBranch.branch(constraint, this));
		}
	}

	/**
	 * Merge with another statement.
	 * @param that
	 */
	SStatement merge(SStatement that) {
		// By default, merging appends that statement after this one in a sequence.
		return SControl.seq(this, that);
	}

	/**
	 * Retrieves the resumption command when an final state in the statement is terminated and the event supplied is matched.
	 * @param finalState
	 * @param event
	 * @return null if no such command is found. 
	 */
	public abstract @Nullable SStatement getResumption(SPrimitive finalState, SVariable event);
	
	/**
	 * Pack the statement in a cycle occurring over the event supplied.
	 * @param event
	 */
	public abstract SStatement getCycle(SVariable event);
	
	/** Captures and returns all the variables that are on left hand-side of some assignment in the statement. */
	abstract Set<SVariable> getAssignedVariables();
	
	/** Captures and returns all the variables that are read in the statement. */
	abstract Set<SVariable> getUsedVariables();
	
	/**
	 * Returns all assignments that are overwritten before they can be read.
	 */
	public List<SCommand> getOverwrittenAssignments() {
		ArrayList<SCommand> result = new ArrayList<SCommand>();
		// The search starts with an empty path, because nothing runs before the top-level
		// statement.
		getUnusedAssignments(new ArrayList<SCommand>(), result);		
		return result;
	}
	
	/**
	 * Computes unused assignments and pushes them to the result list.
	 * @param path the commands that occurred before the statement
	 * @param result the list collecting the unused assignments
	 */
	public abstract List<SCommand> getUnusedAssignments(
			List<SCommand> path, 
			List<SCommand> result);	

	
	/**
	 * Returns the original statement in which the useless commands have been eliminated.
	 * @param initialState
	 */
	public SStatement removeUselessCommands(SState initialState) {
		// The initial state is not used in this method.
		List<SCommand> oldCommands = getOverwrittenAssignments();
		if (oldCommands.isEmpty()) {
			// Returning the same instance lets simplify() see the fixpoint through equals.
			return this;
		} else {
			// Overwritten assignments become skips, and getSimplified() then collapses those
			// skips.
			SStatement partialResult = this.replace(oldCommands,SCommand.skip());
			return partialResult.getSimplified();
		}
	}
	

	/**
	 * A syntax tree visitor for commands. 
	 */
	public interface Visitor<T> 
	extends 
	SCommand.Visitor<T>, 
	SPrimitive.Visitor<T>, 
	SControl.Visitor<T>, 
	SBranch.Visitor<T> { }
	
	/** Visitor pattern. */
	public abstract <T> T accept(Visitor<T> visitor);	
	
	/**
	 * Executes the statement in a concrete state.
	 * @param state
	 */
	public abstract SState execute(SState state);

	/**
	 * Returns true if, by assumption that the current statement "follows" a continuation, it necessarily terminates in the execution.
	 * @param state
	 */
	public abstract boolean isTerminating(SState state);
	
	/**
	 * Returns true if, by assumption that the current statement "follows" a continuation, it necessarily breaks out of the enclosing loop.
	 * @param state
	 */
	public abstract boolean isBreaking(SState state);
	
	/**
	 * Partially evaluates the statement, eliminating provable infeasible branches.
	 * @param state
	 */
	public abstract SStatement partiallyEvaluate(SState state);
	
	/**
	 * Returns the collapsed representation statement.
	 */
	public abstract SStatement getSimplified();
	
	
	/**
	 * Returns a measure of the complexity of the structure statement.
	 */
	abstract int getComplexity();
	
	/**
	 * Simplifies the statement and removes any useless commands.
	 * @param initialState
	 */
	public final SStatement simplify(SState initialState) {
		// The loop stops only when removing useless commands changes nothing after partial
		// evaluation. Each round starts again from the same initial state.
		SStatement result = this;
		while (true) {
			SStatement lastResult = result.partiallyEvaluate(initialState);
			SStatement nextResult = lastResult.removeUselessCommands(initialState);
			if (lastResult.equals(nextResult)) {
				// fixpoint has been reached
				return lastResult;
			} else {
				// re-do another round of simplification after trimming out the useless parts
				result = nextResult;
			}
		}
	}
		
	/**
	 * Returns the Smile code resulting from a recursive traversal of the syntax tree.
	 * @param indent
	 */
	public abstract String declaration(String indent); 
	
	/**
	 * Smile code without any indent.
	 */
	public String declaration() {
		// Also used by toString(), so printing a statement produces its Smile code.
		return declaration("");
	}
	
	@Override
	public String toString() {
		return declaration();
	}
	
	
}
