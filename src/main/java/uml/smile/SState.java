/*
 * Models an over-approximation of a Smile machine's configurations along three dimensions: the
 * possible values of each variable, the events that may be pending, and the possible completion
 * status (false/true) of each completion state. Factory methods build the initial, fully unknown
 * or empty state. Each with* method copies the state and replaces one dimension, so callers can
 * chain them without changing the receiver's maps. withConstraint narrows a state by a guard,
 * using meet for conjunctions and join for disjunctions, and guard() turns a state back into a
 * guard. An empty set on a variable or completion state marks the whole state as inconsistent.
 */
package uml.smile;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

import uml.statemachine.UEvent;
import uml.statemachine.UState;

import util.Formatter;
import util.Maps;
import util.Sets;

/** A Smile representation of a predicate on the state of an UML state machine. */
@NonNullByDefault
public class SState {

	/**
	 * Supplies the variable domains, the event domain and the completion states that bound every
	 * dimension; equals and hashCode also compare it.
	 */
	private SMachine machine;
	/**
	 * Each variable maps to the set of values it may hold; an empty set for a variable with a
	 * nonempty domain means no configuration fits.
	 */
	private Map<SVariable,@NonNull Set<SValue>> variablesMap;
	/**
	 * Events that may be pending; an empty set means no event and is not treated as inconsistent.
	 */
	private Set<UEvent> uEvents;
	/**
	 * Each completion state maps to a subset of the booleans: {true} completed, {false} not
	 * completed, both unknown, empty inconsistent.
	 */
	private Map<UState,@NonNull Set<SValue>> uCompletionsMap;
	/**
	 * Shared two-element set used for an unknown completion status and returned as is by
	 * getBooleans.
	 */
	private final static Set<SValue> BOOLEANVALUES = Sets.elements(SValue.falseValue(),SValue.trueValue());

	/**
	 * Starts with empty maps, so callers fill every dimension themselves; getValues and
	 * getCompleteds read a missing key as an empty set.
	 */
	private SState(SMachine machine) {
		this.machine = machine;
		this.variablesMap = new HashMap<SVariable,@NonNull Set<SValue>>();
		this.uEvents = new HashSet<UEvent>();
		this.uCompletionsMap = new HashMap<UState,@NonNull Set<SValue>>();
	}

	/**
	 * Shallow copy: the maps and the event set are new, but the value sets stored in the maps are
	 * the same objects, so mutating one in place would affect every state holding it.
	 */
	private SState copy() {
		SState result = new SState(machine);
		result.variablesMap = new HashMap<SVariable,@NonNull Set<SValue>>(variablesMap);
		result.uEvents = new HashSet<UEvent>(uEvents);
		result.uCompletionsMap = new HashMap<UState,@NonNull Set<SValue>>(uCompletionsMap);
		return result;
	}
	
	/**
	 * Returns the initial state of the machine supplied.
	 * @param machine
	 */
	public static SState initial(SMachine machine) {
		SState result = new SState(machine);
		// Every variable starts at its single kind-specific initial value (a flag at false, a
		// state or transition variable at the empty value), and every completion state starts as
		// not completed.
		for (SVariable variable : machine.getVariables()) {
			result.variablesMap.put(variable, Sets.singleton(variable.getInitialValue()));
		}
		result.uEvents = new HashSet<UEvent>();
		for (UState uState : machine.getCompletionStates()) {
			result.uCompletionsMap.put(uState, Sets.singleton(SValue.falseValue()));				
		}
		return result;
	}

	/**
	 * Returns the most uninformative state, which is the 'true' condition.
	 * @param machine
	 */
	public static SState intermediate(SMachine machine) {
		SState result = new SState(machine);
		for (SVariable variable : machine.getVariables()) {
			// State variables may hold any value of their domain, while the other variables keep
			// their initial value; completion states may be either boolean.
			if (variable.isState()) {
				result.variablesMap.put(variable, machine.getVariableDomain(variable));
			} else {
				result.variablesMap.put(variable, Sets.singleton(variable.getInitialValue()));
			}
		}
		result.uEvents = new HashSet<UEvent>();
		for (UState uState : machine.getCompletionStates()) {
			result.uCompletionsMap.put(uState, BOOLEANVALUES);				
		}
		return result;
	}
	
	public SState empty() {
		// Keeps the machine but empties every dimension, giving the bottom element: it is
		// inconsistent as soon as some variable has a nonempty domain or the machine has a
		// completion state.
		SState result = copy();
		result.machine = machine;
		for (SVariable v : machine.getVariables()) {
			result.variablesMap.put(v, new HashSet<SValue>());
		}
		result.uEvents = new HashSet<UEvent>();
		for (UState uState : machine.getCompletionStates()) {
			result.uCompletionsMap.put(uState, new HashSet<SValue>());				
		}
		return result;		
	}

	/**
	 * Updates a variable with a new assignment (can be several constants when state is decorated)
	 * @param variable
	 * @param values
	 */
	public SState withAssignment(SVariable variable, @NonNull Set<SValue> values) {
		// The given set is stored without copying; an empty set makes the state inconsistent
		// whenever the variable's domain is nonempty.
		SState copy = this.copy();
		copy.variablesMap.put(variable, values);
		return copy;
	}
	
	public SState withAssignment(SVariable variable, SValue value) {
		return withAssignment(variable, Sets.singleton(value));
	}
	
	public SState withUnknownAssignment(SVariable variable) {
		// Widens the variable back to its whole domain, discarding what was known about it.
		return withAssignment(variable, machine.getVariableDomain(variable));
	}

	/**
	 * Updates the set of possible events.
	 * @param events
	 */
	public SState withEvents(Set<UEvent> events) {
		SState copy = this.copy();
		// Copies the argument so later changes to the caller's set do not reach this state.
		copy.uEvents = new HashSet<UEvent>(events);
		return copy;				
	}

	public SState withEvent(UEvent event) {
		return withEvents(Sets.singleton(event));
	}

	public SState withNoEvent() {
		return withEvents(new HashSet<UEvent>());
	}

	public SState withSomeEvent() {
		return withEvents(machine.getEventDomain());
	}

	/**
	 * Updates the state with the best estimate of the domain of all state variables but with no additional information (such constraints or completion information).
	 */
	public SState withSomeState() {
		SState result = copy();
		SGuard defaultGuard = SGuard.falseConst();
		for (SVariable variable : machine.getVariables()) {
			if (variable.isState()) {
				Set<SValue> values = machine.getVariableDomain(variable);
				// Keeps only the domain values whose constant is a vertex with a null vertex kind,
				// dropping values that have no constant and constants of any other kind.
				result.variablesMap.put(variable, values.stream().filter(
						cv -> {
							SConstant c = cv.getConstant();
								return (c!=null) &&
										(c.getKind() == SConstant.Kind.VERTEX) &&
										(c.getVertex().getKind() == null);
							}).collect(Collectors.toSet())
				);
				// Builds a disjunction stating that at least one state variable differs from the
				// empty constant; with no state variable the guard stays the false constant.
				defaultGuard = SGuard.or(defaultGuard, SGuard.literal(SLiteral.neq(variable, SConstant.empty())));
			}
		}
		return result.withConstraint(defaultGuard);
	}

	/**
	 * Updates the completion status for an UML state with a new information.
	 * @param uState
	 * @param bs
	 */
	private SState withCompleted(UState uState, Set<SValue> bs) {
		// Stores the given boolean set directly, so {true}, {false} or both select completed,
		// uncompleted or unknown.
		SState result = copy();
		result.uCompletionsMap.put(uState, bs);
		return result;
	}

	public SState withCompleted(UState uState) {
		return withCompleted(uState, Sets.singleton(SValue.trueValue()));
	}

	public SState withUncompleted(UState uState) {
		return withCompleted(uState, Sets.singleton(SValue.falseValue()));
	}

	public SState withUnknownCompleted(UState uState) {
		return withCompleted(uState, BOOLEANVALUES);
	}

	/**
	 * Updates the state with a given constraint.
	 * @param constraint
	 */
	public SState withConstraint(SGuard constraint) {
		// Dispatches on the guard's shape. A true constant keeps this state and a false one yields
		// empty(). An equality literal intersects the variable's current values with the listed
		// set, or with the domain minus that set when negated: with domain {A,B,C}, current {A,B}
		// and a negated literal on {B}, the result is {A}. Event matches and completion literals
		// narrow the same way. A conjunction meets both refined states. A disjunction joins them,
		// unless one side is false in this state, in which case only the other side is applied.
		// Any other shape leaves the state unchanged.
		return constraint.new Cases<SState>()
			.literal(literal->
				literal.new Cases<SState>()
				.constant(b ->
					b?
						this:
						empty() // if a constraint 'false' then the state is empty.
				)
				.eq((b,v,set)->
					withAssignment(v,
							Sets.intersection(
									getValues(v),
									b? set : Sets.difference(machine.getVariableDomain(v),set)
							)
					)
				)
				.match((b,set)->
					withEvents(Sets.intersection(
							getEvents(),
							b? set : Sets.difference(machine.getEventDomain(),set)
					))
				)
				.completed((b,uState)->
					withCompleted(uState, 
							Sets.intersection(getCompleteds(uState),
									b? Sets.singleton(SValue.trueValue()) : Sets.singleton(SValue.falseValue())
							)
					)
				)
				.otherwise(()->this)
				.apply()
			)
			.and((lhs,rhs)-> withConstraint(lhs).meet(withConstraint(rhs)))
			.or((lhs,rhs)->
				lhs.isFalse(this)? withConstraint(rhs) :
					rhs.isFalse(this)? withConstraint(lhs) :
						withConstraint(lhs).join(withConstraint(rhs))
			)
			.otherwise(()->this)
			.apply();
	}

	/** Least upper bound (union of knowledge over each dimension) */
	public SState join(SState rhs) {
		// Unions each dimension, so the result admits every configuration admitted by either side;
		// for example, x in {A} joined with x in {B} gives x in {A,B}.
		SState result = this.copy();
		result.variablesMap = Maps.combine(this.variablesMap, rhs.variablesMap, Sets::union);
		// Adding in place only touches the result, because copy() gave it its own event set.
		result.uEvents.addAll(rhs.uEvents);
		result.uCompletionsMap = Maps.combine(this.uCompletionsMap,rhs.uCompletionsMap,Sets::union);
		return result;
	}

	/** Greatest lower bound (intersection over each dimension) */
	public SState meet(SState rhs) {
		// Intersects each dimension; an empty intersection on any variable or completion state
		// makes the result inconsistent.
		SState result = this.copy();
		result.variablesMap = Maps.combine(this.variablesMap, rhs.variablesMap, Sets::intersection);
		result.uEvents = Sets.intersection(this.uEvents, rhs.uEvents);
		result.uCompletionsMap = Maps.combine(this.uCompletionsMap, rhs.uCompletionsMap,Sets::intersection);
		return result;
	}

	/** Implication test. Note that an inconsistent state is subsumed by any state**/
	public boolean subsumes(SState rhs) {
		// This state subsumes rhs when joining adds nothing: with x in {A,B} here and x in {A} in
		// rhs, the join equals this and the test is true.
		return rhs.isInconsistent() || this.join(rhs).equals(this);
	}

	public Set<SValue> getValues(SVariable variable) {
		// An absent variable reads as a fresh empty set, the same as an unsatisfiable one.
		Set<SValue> result = variablesMap.get(variable);
		return (result == null)? new HashSet<SValue>() : result;
	}

	public Set<UEvent> getEvents() {		
		return uEvents;
	}

	public Set<SValue> getBooleans() {		
		return BOOLEANVALUES;
	}

	public Set<SValue> getCompleteds(UState uState) {
		Set<SValue> result = uCompletionsMap.get(uState);
		return (result == null)? new HashSet<SValue>() : result;
	}

	public boolean isInconsistent() {
		// A variable only counts when its domain is nonempty, so an empty domain with no values
		// stays consistent; events are not checked, and each completion state needs at least one
		// boolean.
		for (SVariable v : machine.getVariables()) {
			Set<SValue> values = variablesMap.get(v);		
			if ((values == null || values.isEmpty()) && !machine.getVariableDomain(v).isEmpty()) {
				return true;
			}
		}
		for (UState uState : machine.getCompletionStates()) {
			Set<SValue> values = uCompletionsMap.get(uState);
			if (values == null || values.isEmpty() ) {
				return true;
			}
		}
		return false;
	} 

	public SGuard guard() {
		if (this.isInconsistent()) {
			return SGuard.falseConst();
		} else {

			SGuard guard = SGuard.trueConst();

			// Constrain each variable whose values are not its whole domain
			for (SVariable v : machine.getVariables()) {
				Set<SValue> vals = variablesMap.get(v);
				// Only a nonempty proper subset of the domain adds an equality literal, since the
				// full domain carries no information.
				if (vals != null && !vals.isEmpty() && !vals.equals(machine.getVariableDomain(v))) {
					guard = SGuard.and(guard, SGuard.literal(SLiteral.eq(v,vals)));			
				}
			}

			// Put the event on the event variable
			if (!uEvents.isEmpty() && !uEvents.equals(machine.getEventDomain())) {
				// An empty event set adds no conjunct, so it yields the same guard as the full
				// event domain.
				guard = SGuard.and(guard, SGuard.literal(SLiteral.match(uEvents)));
			}

			for (UState uState : machine.getCompletionStates()) {
				Set<SValue> vals = uCompletionsMap.get(uState);
				// Only a decided status contributes: {false} becomes a negated completion literal
				// and {true} a positive one, while both values add nothing.
				if (vals != null && vals.size() == 1) {
					guard = SGuard.and(guard, ((SValue.falseValue().equals(vals.iterator().next()))?
							SGuard.neg(SGuard.literal(SLiteral.isCompleted(uState))) : 
								SGuard.literal(SLiteral.isCompleted(uState))));			
				}
			}

			return guard;
		}
	}

	
	@Override
	public int hashCode() {
		// Hashes the same four components that equals compares, keeping the two consistent.
		return Objects.hash(machine, variablesMap, uEvents, uCompletionsMap);
	}
	
	@Override
	public boolean equals(@Nullable Object other) {
		if (other ==  null) {
			return false;
		} else {
			// A non-SState argument ends in the caught ClassCastException and compares unequal.
			try {
				SState that = (SState) other;
				return Objects.equals(this.machine, that.machine) &&
					   Objects.equals(this.variablesMap, that.variablesMap) &&
					   Objects.equals(this.uEvents, that.uEvents) &&
					   Objects.equals(this.uCompletionsMap, that.uCompletionsMap);
			} catch (ClassCastException e) {
				return false;
			}
		}	
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append(machine.getName());
		result.append(": variables = ");
		result.append(Formatter.map(variablesMap, v -> v.getName(), Formatter::set));
		result.append(", events = ");
		result.append(Formatter.set(uEvents));
		result.append(", completions = ");
		// Completion states are printed by their identifier rather than their name.
		result.append(Formatter.map(uCompletionsMap, s->s.getIdentifier().toString(), Formatter::set));
		return result.toString();
	}
	
}
