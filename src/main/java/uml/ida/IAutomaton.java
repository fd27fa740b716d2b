/*
 * Models an automaton as mutable sets of lifelines, messages, variables, clocks, states,
 * transitions and timings, plus one optional initial state and the marked accepting and recurrence
 * states. Builders add states and transitions one at a time, or merge whole automata with
 * addAutomaton. Every getter returns the live field set rather than a copy, so changes made
 * through it change the automaton. The searches isAccepting, isRecurring and getReachableStates
 * all start at the initial state and follow the target of every branch of each outgoing
 * transition. reachable() uses that walk to prune the automaton in place, and declaration()
 * renders the result as text blocks.
 */
package uml.ida;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

import uml.interaction.UInteraction;
import uml.interaction.ULifeline;
import uml.interaction.UMessage;
import uml.interaction.UTiming;

import util.Pair;

/**
 * An automaton with lifelines, messages, variables, clocks, states and transitions.
 */
@NonNullByDefault
public class IAutomaton {
    /**
     * Both counters are static, so every automaton in the process shares them. Generated names
     * keep rising across instances: the first integer variable anywhere is v_1 and the next, in
     * any automaton, is v_2. As a result, generated names from two automata stay distinct when the
     * automata are merged.
     */
    private static int variableCount = 0;
    private static int clockCount = 0;

    /**
     * Builds a one-state automaton whose single state is both initial and accepting, with no
     * transitions, so isAccepting() answers true for it.
     */
    public static IAutomaton trivial() {
        IAutomaton automaton = new IAutomaton();
        IState initial = automaton.addState();
        automaton.setInitialState(initial);
        automaton.addAcceptingState(initial);
        return automaton;
    }

    /**
     * The automaton that accepts the runs of the interaction: its initial state starts the first
     * fragment, and the state after the last fragment is accepting.
     */
    public static IAutomaton interaction(UInteraction interaction) {
        return IFragmentTranslator.translate(interaction);
    }

    private Set<ULifeline> lifelines;

    private Set<UMessage> messages;

    private Set<IVariable> variables;

    private Set<IClock> clocks;

    /**
     * setInitialState, addAcceptingState and addRecurrenceState also add their state here, so
     * states marked through them are declared too; the remove methods leave the state in this set.
     */
    private Set<IState> states;

    /**
     * Stays null until setInitialState or addAutomaton supplies one; while it is null the searches
     * answer false or an empty set.
     */
    @Nullable
    private IState initialState;

    private Set<IState> acceptingStates;

    private Set<IState> recurrenceStates;

    private Set<ITransition> transitions;

    private Set<UTiming> timings;

    /**
     * Starts empty with no initial state; the collections are HashSets, so their iteration order,
     * and hence the order of declaration() output, follows hashing rather than insertion.
     */
    public IAutomaton() {
        lifelines = new HashSet<>();
        messages = new HashSet<>();
        variables = new HashSet<>();
        clocks = new HashSet<>();
        states = new HashSet<>();
        initialState = null;
        acceptingStates = new HashSet<>();
        recurrenceStates = new HashSet<>();
        transitions = new HashSet<>();
        timings = new HashSet<>();
    }

    /**
     * Merges the given automaton into this one.
     * 
     * @param automaton
     * @return this automaton updated
     */
    public IAutomaton addAutomaton(IAutomaton automaton) {
        // Unions each set of the other automaton into this one, sharing the same element objects
        // and leaving the argument untouched; duplicates collapse by the elements' own equality,
        // and no transition linking the two parts is added.
        lifelines.addAll(automaton.lifelines);
        messages.addAll(automaton.messages);
        variables.addAll(automaton.variables);
        clocks.addAll(automaton.clocks);
        states.addAll(automaton.states);
        acceptingStates.addAll(automaton.acceptingStates);
        recurrenceStates.addAll(automaton.recurrenceStates);
        transitions.addAll(automaton.transitions);
        timings.addAll(automaton.timings);
        // This automaton's initial state wins; the argument's initial state is taken only when
        // none is set yet, and otherwise it remains an ordinary state.
        if (initialState == null) {
            initialState = automaton.initialState;
        }
        return this;
    }

    /* Initial state */

    /**
     * Sets the initial state of this automaton.
     * 
     * @param state
     */
    public void setInitialState(IState state) {
        // Replacing the initial state keeps the previous one in states as a plain state.
        initialState = state;
        states.add(state);
    }

    @Nullable
    public IState getInitialState() {
        return initialState;
    }

    /**
     * With no initial state this answers false for every state.
     */
    public boolean isInitialState(IState state) {
        IState initialState = getInitialState();
        if (initialState == null) {
            return false;
        }
        return initialState.equals(state);
    }

    /* Accepting states */

    public void addAcceptingState(IState state) {
        acceptingStates.add(state);
        states.add(state);
    }

    /**
     * Only unmarks the state; it stays in states and keeps its transitions.
     */
    public void removeAcceptingState(IState state) {
        acceptingStates.remove(state);
    }

    public Set<IState> getAcceptingStates() {
        return acceptingStates;
    }

    public boolean isAcceptingState(IState state) {
        return acceptingStates.contains(state);
    }

    /* Recurrence states */

    public void addRecurrenceState(IState state) {
        recurrenceStates.add(state);
        states.add(state);
    }

    public void removeRecurrenceState(IState state) {
        recurrenceStates.remove(state);
    }

    public Set<IState> getRecurrenceStates() {
        return recurrenceStates;
    }

    public boolean isRecurrenceState(IState state) {
        return recurrenceStates.contains(state);
    }

    /* States */

    public IState addState() {
        IState state = new IState();
        states.add(state);
        return state;
    }

    public IState addState(String name) {
        IState state = new IState(name);
        states.add(state);
        return state;
    }

    public Set<IState> getStates() {
        return states;
    }

    public boolean hasState(IState state) {
        return getStates().contains(state);
    }

    /* Transitions */

    public ITransition addTransition(
        IState from, @Nullable ICondition guard, @Nullable IAction effect, IState to) {
        ITransition transition = new ITransition(from, null, guard, effect, to);
        transitions.add(transition);
        return transition;
    }

    public ITransition addTransition(
        IState from,
        @Nullable IEvent trigger,
        @Nullable ICondition guard,
        @Nullable IAction effect,
        IState to) {
        ITransition transition = new ITransition(from, trigger, guard, effect, to);
        transitions.add(transition);
        return transition;
    }

    /**
     * Builds a transition from a label and explicit branches, which the searches below read back
     * through getBranches().
     */
    public ITransition addTransition(IState from, ITransition.Label label, List<IBranch> branches) {
        ITransition transition = new ITransition(from, label, branches);
        transitions.add(transition);
        return transition;
    }

    public Set<ITransition> getTransitions() {
        return transitions;
    }

    /**
     * Scans every transition on each call, so the searches below, which call this once per visited
     * state, cost about states times transitions.
     */
    public Set<ITransition> getOutgoings(IState from) {
        Set<ITransition> outgoings = new HashSet<>();
        for (ITransition transition : getTransitions()) {
            if (transition.getFrom().equals(from)) {
                outgoings.add(transition);
            }
        }
        return outgoings;
    }

    /* Timings */

    /**
     * Adds the given timings into this automaton and returns the
     * resulting set of timings.
     * 
     * @param items
     * @return the timings updated
     */
    public Set<UTiming> addTimings(Collection<UTiming> items) {
        timings.addAll(items);
        return timings;
    }

    public Set<UTiming> getTimings() {
        return timings;
    }

    /* Lifelines */

    /**
     * Adds the given lifelines into this automaton and returns the
     * resulting set of lifelines.
     * 
     * @param items
     * @return the lifelines updated
     */
    public Set<ULifeline> addLifelines(Collection<ULifeline> items) {
        lifelines.addAll(items);
        return lifelines;
    }

    public Set<ULifeline> getLifelines() {
        return lifelines;
    }

    /* Messages */

    /**
     * Adds the given messages into this automaton and returns the
     * resulting set of messages.
     * 
     * @param items
     * @return the messages updated
     */
    public Set<UMessage> addMessages(Collection<UMessage> items) {
        messages.addAll(items);
        return messages;
    }

    public Set<UMessage> getMessages() {
        return messages;
    }

    /* Variables */

    public IVariable addIntegerVariable() {
        // Pre-increment makes the first generated name v_1; integer and bit-array variables draw
        // on the same counter, so the two kinds never share a generated name.
        IVariable variable = IVariable.integer("v_" + (++variableCount));
        this.variables.add(variable);
        return variable;
    }

    public IVariable addBitArrayVariable(int size) {
        IVariable variable = IVariable.bitArray("v_" + (++variableCount), size);
        variables.add(variable);
        return variable;
    }

    public void addVariables(Collection<IVariable> variables) {
        this.variables.addAll(variables);
    }

    public Set<IVariable> getVariables() {
        return variables;
    }

    /* Clocks */

    public IClock addClock() {
        // Clocks use their own counter, so c_ numbers advance independently of v_ numbers.
        IClock clock = new IClock("c_" + (++clockCount));
        clocks.add(clock);
        return clock;
    }

    public void addClocks(Collection<IClock> clocks) {
        this.clocks.addAll(clocks);
    }

    public Set<@NonNull IClock> getClocks() {
        return clocks;
    }

    /* Utilities */

    public boolean isAccepting() {
        // Answers false before any search runs when there is no initial state or no accepting
        // state at all.
        IState initialState = getInitialState();
        if (initialState == null || getAcceptingStates().isEmpty()) {
            return false;
        }
        return isAccepting(initialState, new HashSet<>());
    }

    /**
     * Depth-first search for an accepting state reachable from state. visited is shared across the
     * whole search, so each state is entered at most once and cycles terminate. Example: with s0
     * to s1, s1 to s0 and s1 accepting, s0 is marked visited, then s1 is entered and returns true.
     */
    private boolean isAccepting(IState state, Set<IState> visited) {
        visited.add(state);
        if (isAcceptingState(state)) {
            return true;
        }
        for (ITransition transition : getOutgoings(state)) {
            for (IBranch branch : transition.getBranches()) {
                // Skipping targets already in visited is what stops the search from looping on
                // cycles.
                if (!visited.contains(branch.getTo()) && isAccepting(branch.getTo(), visited)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Looks for a cycle through a recurrence state that can be reached from the initial state;
     * answers false at once with no initial state or no recurrence states.
     */
    public boolean isRecurring() {
        IState initial = getInitialState();
        if (initial == null || getRecurrenceStates().isEmpty()) {
            return false;
        }
        return isRecurring(initial, new Stack<>(), null, new HashSet<>());
    }

    /**
     * Nested depth-first search. A null recurrenceState marks the outer search over reachable
     * states; a non-null one marks an inner search seeded at that recurrence state, which succeeds
     * when a branch leads back to the seed. visited pairs each state with its search level, so a
     * state seen by the outer search can still be entered by an inner one, while inner visits are
     * shared across all seeds.
     */
    private boolean isRecurring(
        IState state, Stack<IState> stack, @Nullable IState recurrenceState,
        Set<Pair<IState, Boolean>> visited) {
        // stack holds the states on the current path, pushed on entry and popped only on a false
        // return.
        stack.push(state);
        visited.add(new Pair<>(state, recurrenceState != null));
        for (ITransition transition : getOutgoings(state)) {
            for (IBranch branch : transition.getBranches()) {
                // Example: with s0 to s1, s1 to s1 and s1 recurrent, the outer search visits s0
                // and s1 and skips the self-loop as already seen. It then seeds an inner search at
                // s1, whose self-loop reaches the seed and returns true.
                if (recurrenceState != null && branch.getTo().equals(recurrenceState)) {
                    return true;
                }
                // The key uses the current level, so an inner search ignores states that only the
                // outer search has seen.
                if (!visited.contains(new Pair<>(branch.getTo(), recurrenceState != null))) {
                    if (isRecurring(branch.getTo(), stack, recurrenceState, visited)) {
                        return true;
                    }
                }
            }
        }
        // The inner search starts from a recurrence state only during the outer search, once all
        // of its successors have been explored.
        if (recurrenceState == null && isRecurrenceState(state)) {
            if (isRecurring(state, stack, state, visited)) {
                return true;
            }
        }
        stack.pop();
        return false;
    }

    /**
     * Returns an empty set when no initial state is set; otherwise it returns the initial state
     * and every state reachable through branch targets.
     */
    public Set<IState> getReachableStates() {
        Set<IState> states = new HashSet<>();
        IState initialState = getInitialState();
        if (initialState == null) {
            return states;
        }
        return getReachableStates(initialState, states);
    }

    /**
     * Adds the state before exploring its branches, so a cycle back to it returns at once; the
     * same set object is passed down and returned, and the reassignment only keeps that reference.
     */
    private Set<IState> getReachableStates(IState state, Set<IState> visited) {
        if (visited.contains(state)) {
            return visited;
        }
        visited.add(state);
        for (ITransition transition : getOutgoings(state)) {
            for (IBranch branch : transition.getBranches()) {
                visited = getReachableStates(branch.getTo(), visited);
            }
        }
        return visited;
    }

    public IAutomaton reachable() {
        // Prunes in place: states becomes the reachable set, so with no initial state every state
        // and then every transition is dropped.
        states = getReachableStates();
        // Keeps a transition when its source is reachable; its branch targets are then reachable
        // as well, since the reachable walk followed every branch.
        transitions = transitions.stream()
                .filter(x ->
                states.contains(x.getFrom()))
                .collect(Collectors.toSet());
        // Markings of dropped states are removed too. Lifelines, messages, variables, clocks,
        // timings and the initial state are left as they were. These fields are replaced by new
        // sets, so sets taken earlier from the getters no longer track the automaton.
        acceptingStates = acceptingStates.stream().filter(x -> states.contains(x)).collect(Collectors.toSet());
        recurrenceStates = recurrenceStates.stream().filter(x -> states.contains(x)).collect(Collectors.toSet());
        return this;
    }

    /**
     * Gets the string representation of this automaton as declaration.
     */
    public String declaration() {
        StringBuilder builder = new StringBuilder();
        // blockSeparator is empty before the first emitted block and a newline after it, so the
        // non-empty blocks end up separated by one blank line.
        String blockSeparator = "";
        builder.append("automaton {\n");
        // The lifeline, clock, state, accepting and recurrent blocks join items with a comma and
        // newline and end with a semicolon. Example: states a and b print as "    a,\n    b;" in
        // set order. Messages and variables go one per line with no terminator.
        if (!lifelines.isEmpty()) {
            builder.append(blockSeparator);
            String itemSeparator = "";
            builder.append("  lifelines {\n");
            for (ULifeline lifeline : lifelines) {
                builder.append(itemSeparator);
                builder.append("    ");
                builder.append(lifeline.getName());
                itemSeparator = ",\n";
            }
            builder.append(";\n  }\n");
            blockSeparator = "\n";
        }
        if (!messages.isEmpty()) {
            builder.append(blockSeparator);
            String itemSeparator = "";
            builder.append("  messages {\n");
            for (UMessage message : messages) {
                builder.append(itemSeparator);
                builder.append("    ");
                builder.append(message.toString());
                itemSeparator = "\n";
            }
            builder.append("\n  }\n");
            blockSeparator = "\n";
        }
        if (!variables.isEmpty()) {
            builder.append(blockSeparator);
            String itemSeparator = "";
            builder.append("  variables {\n");
            for (IVariable variable : variables) {
                builder.append(itemSeparator);
                builder.append("    ");
                builder.append(variable.declaration());
                itemSeparator = "\n";
            }
            builder.append("\n  }\n");
            blockSeparator = "\n";
        }
        if (!clocks.isEmpty()) {
            builder.append(blockSeparator);
            String itemSeparator = "";
            builder.append("  clocks {\n");
            for (IClock clock : clocks) {
                builder.append(itemSeparator);
                builder.append("    ");
                builder.append(clock.getName());
                itemSeparator = ",\n";
            }
            builder.append(";\n  }\n");
            blockSeparator = "\n";
        }
        if (!states.isEmpty()) {
            builder.append(blockSeparator);
            String itemSeparator = "";
            builder.append("  states {\n");
            for (IState state : states) {
                builder.append(itemSeparator);
                builder.append("    ");
                builder.append(state.getName());
                itemSeparator = ",\n";
            }
            builder.append(";\n  }\n");
            blockSeparator = "\n";
        }
        // Copying the nullable field into a local lets null analysis accept the getName() call
        // after the check.
        IState initial = initialState;
        if (initial != null) {
            builder.append(blockSeparator);
            builder.append("  initial {\n");
            builder.append("    ");
            builder.append(initial.getName());
            builder.append(";\n  }\n");
            blockSeparator = "\n";
        }
        if (!acceptingStates.isEmpty()) {
            builder.append(blockSeparator);
            String itemSeparator = "";
            builder.append("  accepting {\n");
            for (IState state : acceptingStates) {
                builder.append(itemSeparator);
                builder.append("    ");
                builder.append(state.toString());
                itemSeparator = ",\n";
            }
            builder.append(";\n  }\n");
            blockSeparator = "\n";
        }
        if (!recurrenceStates.isEmpty()) {
            builder.append(blockSeparator);
            String itemSeparator = "";
            builder.append("  recurrent {\n");
            for (IState state : recurrenceStates) {
                builder.append(itemSeparator);
                builder.append("    ");
                builder.append(state.toString());
                itemSeparator = ",\n";
            }
            builder.append(";\n  }\n");
            blockSeparator = "\n";
        }
        if (!transitions.isEmpty()) {
            builder.append(blockSeparator);
            String itemSeparator = "";
            builder.append("  transitions {\n");
            for (ITransition transition : transitions) {
                builder.append(itemSeparator);
                builder.append("    ");
                builder.append(transition.declaration("    "));
                // Transitions are separated by a blank line, and each receives the same indent
                // string for its own inner lines.
                itemSeparator = "\n\n";
            }
            builder.append("\n  }\n");
            // Resetting to empty keeps a blank line out before the closing brace after
            // transitions. When no transitions exist, the last block's separator still adds one:
            // states {a} with initial a ends in "  }\n\n}".
            blockSeparator = "";
        }
        builder.append(blockSeparator);
        builder.append("}");
        return builder.toString();
    }

    /**
     * Short summary listing the initial, accepting and recurrence states, all states and
     * transitions, but not lifelines, messages, variables, clocks or timings.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Automaton [initial state = ");
        builder.append(initialState);
        builder.append(", accepting states = ");
        builder.append(acceptingStates);
        builder.append(", recurrence states = ");
        builder.append(recurrenceStates);
        builder.append(", states = ");
        builder.append(states);
        builder.append(", transitions = ");
        builder.append(transitions);
        builder.append("]");
        return builder.toString();
    }
}
