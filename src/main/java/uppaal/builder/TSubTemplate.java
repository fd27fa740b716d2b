package uppaal.builder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

import uppaal.TAnnotation;
import uppaal.TClock;
import uppaal.TConstant;
import uppaal.TGuard;
import uppaal.TInvariant;
import uppaal.TState;
import uppaal.TSynchronisation;
import uppaal.TTemplate;
import uppaal.TTransition;
import uppaal.TUpdate;
import uppaal.TVariable;

import util.Objects;

/**
 * Represents a process fragment that be multiple instantiations
 * to create a complete {@link TTemplate} component.
 */
@NonNullByDefault
public class TSubTemplate {
    /**
     * Implementations of StateProducer are used to get states from a TTemplate.
     */
    public static interface StateProducer extends TTemplate.StateProducer {
        /**
         * Gets the entry (new) state to a sub-process.
         * 
         * @param committed Whether the entry state should be committed.
         * @param urgent Whether the entry state should be urgent.
         * @return New TState
         */
        TState getEntryState(boolean committed, boolean urgent);

        /**
         * Gets the exit (new) state to a sub-process.
         * 
         * @return New TState
         */
        TState getExitState();

        /**
         * Gets the variables that needs to be kept in order to keep channel
         * synchronizer functional.
         * Similar to when a process waits for a channel synchronizer.
         * 
         * @return Collection of communication variables.
         */
        Collection<TVariable> getCommunicationVariables();
    }

    private List<TConstant> constants = new ArrayList<>();
    private List<TVariable> variables = new ArrayList<>();
    private List<TClock> clocks = new ArrayList<>();
    private List<TState> states = new ArrayList<>();
    private List<TTransition> transitions = new ArrayList<>();
    private TState entry;
    /**
     * Null means the fragment has no exit state.
     */
    private @Nullable TState exit;
    /**
     * Every state in states has a key in both maps; addState sets it and removeState drops it. The
     * sets are replaced on change, never edited in place.
     */
    private Map<TState, Set<TTransition>> incomings = new HashMap<>();
    private Map<TState, Set<TTransition>> outgoings = new HashMap<>();

    /**
     * Creates a new TSubTemplate.
     * 
     * @param entry Entry-state of the process.
     * @param exit Exit-state of the process.
     */
    public TSubTemplate(TState entry, @Nullable TState exit) {
        // Entry is added first. If exit equals entry, the second addState does nothing and both
        // fields refer to the same state.
        addState(entry);
        this.entry = entry;
        if (exit != null) {
            addState(exit);
            this.exit = exit;
        }
    }

    /**
     * Adds a constant to the template if it does not exist.
     * 
     * @param constant TConstant.
     */
    public void addConstant(TConstant constant) {
        if (!constants.contains(constant)) {
            constants.add(constant);
        }
    }

    /**
     * Adds constants to the template if they do not exist.
     * 
     * @param newConstants Collection of TConstant.
     */
    public void addConstants(Collection<TConstant> newConstants) {
        for (TConstant constant : newConstants) {
            addConstant(constant);
        }
    }

    /**
     * Returns all constants.
     * 
     * @return Collection of TConstant.
     */
    public Collection<TConstant> getConstants() {
        // Returns the internal list; changes made through it skip the duplicate check.
        return constants;
    }

    /**
     * Adds a variable to the template if it does not exist.
     * 
     * @param variable TVariable.
     */
    public void addVariable(TVariable variable) {
        if (!variables.contains(variable)) {
            variables.add(variable);
        }
    }

    /**
     * Adds variables to the template if they do not exist.
     * 
     * @param newVariables Collection of TVariable.
     */
    public void addVariables(Collection<TVariable> newVariables) {
        for (TVariable variable : newVariables) {
            addVariable(variable);
        }
    }

    /**
     * Returns all variables.
     * 
     * @return Collection of TVariable.
     */
    public Collection<TVariable> getVariables() {
        return variables;
    }

    /**
     * Adds a clock to the template if it does not exist.
     * 
     * @param clock TClock.
     */
    public void addClock(TClock clock) {
        if (!clocks.contains(clock)) {
            clocks.add(clock);
        }
    }

    /**
     * Adds clocks to the template if they do not exist.
     * 
     * @param newClocks Collection of TClock.
     */
    public void addClocks(Collection<TClock> newClocks) {
        for (TClock clock : newClocks) {
            addClock(clock);
        }
    }

    /**
     * Returns all clocks.
     * 
     * @return Collection of TClock.
     */
    public Collection<TClock> getClocks() {
        return clocks;
    }

    /**
     * Adds a state to the sub process if the state does not exists.
     * Otherwise return the state in the sub process.
     * 
     * @param name Name of the state.
     * @return Added or existing state.
     */
    public TState addState(String name) {
        return addState(new TState(name));
    }
    
    /**
     * Adds a state to the sub process if the state does not exists.
     * Otherwise return the state in the sub process.
     * 
     * @param name Name of the state.
     * @param invariants Invariants for state.
     * @return Added or existing state.
     */
    public TState addState(String name, List<TInvariant> invariants) {
        TState newState =  new TState(name);
        newState.addInvariants(invariants);
        return addState(newState);
    }

    private TState addState(TState state) {
        // A state already present keeps its existing incoming and outgoing sets.
        if (!states.contains(state)) {
            states.add(state);
            incomings.put(state, new HashSet<>());
            outgoings.put(state, new HashSet<>());
        }

        return state;
    }

    private void addStates(List<TState> newStates) {
        for (TState state : newStates) {
            addState(state);
        }
    }

    private void removeState(TState state) {
        // Each adjacent transition is removed from the other endpoint's set and from the
        // transition list before the state's own map keys go.
        removeTransitions(getIncomings(state));
        incomings.remove(state);
        removeTransitions(getOutgoings(state));
        outgoings.remove(state);
        states.remove(state);
    }

    private void changeState(TState oldState, TState newState) {
        if (oldState.equals(newState)) {
            return;
        }

        addState(newState);

        List<TTransition> removals = new ArrayList<>();
        List<TTransition> additions = new ArrayList<>();
        // Replacements are collected first and applied after the loop. Removing from or adding to
        // the transitions list while iterating it would throw a ConcurrentModificationException.
        for (TTransition transition : getTransitions()) {
            if (transition.getSource().equals(oldState)
                    || transition.getTarget().equals(oldState)) {
                TTransition newTransition = exchange(transition, oldState,
                        newState, oldState, newState);
                removals.add(transition);
                additions.add(newTransition);
            }
        }
        removeTransitions(removals);
        addTransitions(additions);

        // By now no transition touches oldState, so this only drops it from the state list and
        // from both maps.
        removeState(oldState);

        // Both checks run, so a state that is entry and exit at once is replaced in both roles.
        if (oldState.equals(entry)) {
            entry = newState;
        }

        if (oldState.equals(exit)) {
            exit = newState;
        }
    }

    /**
     * Returns all states.
     * 
     * @return List of TState.
     */
    public List<TState> getStates() {
        // Returns the internal list; adding or removing through it bypasses the incoming and
        // outgoing maps.
        return states;
    }

    /**
     * Adds a transition to the sub process.
     * 
     * @param sourceState Source of the transition.
     * @param targetState Target of the transition.
     * @param guard Guard of the transition.
     * @param synchronisation Synchronization of the transition.
     * @param updates List of TUpdate.
     * @return Added transition.
     */
    public TTransition addTransition(TState sourceState, TState targetState,
            @Nullable TGuard guard, @Nullable TSynchronisation synchronisation,
            List<TUpdate> updates) {
        // A null update list becomes an empty one.
        return addTransition(new TTransition(sourceState, targetState, guard,
                synchronisation,
                updates == null ? new ArrayList<TUpdate>() : updates));
    }

    /**
     * Adds a transition to the sub process.
     * 
     * @param sourceState Source of the transition.
     * @param targetState Target of the transition.
     * @param guards List of TGuard.
     * @param synchronisation Synchronization of the transition.
     * @param updates List of TUpdate.
     * @return Added transition.
     */
    public TTransition addTransition(TState sourceState, TState targetState,
            List<TGuard> guards, @Nullable TSynchronisation synchronisation,
            List<TUpdate> updates) {
        return addTransition(new TTransition(sourceState, targetState, guards,
                synchronisation,
                updates == null ? new ArrayList<TUpdate>() : updates));
    }

    /**
     * Adds a transition to the sub process if the transition does not exist.
     * 
     * @param transition TTransition
     * @return Added or existing transition.
     */
    public TTransition addTransition(TTransition transition) {
        // If an equal transition is already present, nothing changes and the argument is returned.
        if (transitions.contains(transition)) {
            return transition;
        }

        TState sourceState = transition.getSource();
        addState(sourceState);
        TState targetState = transition.getTarget();
        addState(targetState);

        transitions.add(transition);

        // The set is copied and the copy is put back instead of being changed in place. A set
        // handed out by getIncomings or getOutgoings is therefore never changed afterwards. This
        // lets removeState and optimiseState loop over it while transitions are removed without a
        // ConcurrentModificationException, including when a transition is a self-loop on that
        // state.
        Set<TTransition> sourceOutgoings = new HashSet<>(outgoings.get(sourceState));
        sourceOutgoings.add(transition);
        outgoings.put(sourceState, sourceOutgoings);

        Set<TTransition> targetIncomings = new HashSet<>(incomings.get(targetState));
        targetIncomings.add(transition);
        incomings.put(targetState, targetIncomings);

        return transition;
    }

    private void addTransitions(Collection<TTransition> newTransitions) {
        for (TTransition transition : newTransitions) {
            addTransition(transition);
        }
    }

    private void removeTransition(TTransition transition) {
        TState sourceState = transition.getSource();
        // As in addTransition, the stored set is replaced by a changed copy and never edited in
        // place. The source and target must already have keys in both maps, which addState
        // creates.
        Set<TTransition> sourceOutgoings = new HashSet<>(outgoings.get(sourceState));
        sourceOutgoings.remove(transition);
        outgoings.put(sourceState, sourceOutgoings);

        TState targetState = transition.getTarget();
        Set<TTransition> targetIncomings = new HashSet<>(incomings.get(targetState));
        targetIncomings.remove(transition);
        incomings.put(targetState, targetIncomings);

        transitions.remove(transition);
    }

    private void removeTransitions(Collection<TTransition> removals) {
        for (TTransition transition : removals) {
            removeTransition(transition);
        }
    }

    /**
     * Returns all transitions.
     * 
     * @return Collection of TTransition.
     */
    public Collection<TTransition> getTransitions() {
        // Returns the internal list; changes made through it bypass the incoming and outgoing
        // maps.
        return transitions;
    }

    /**
     * Adds another sub process to this.
     * 
     * @param subProcess Additional sub process.
     */
    public void addSubProcess(TSubTemplate subProcess) {
        // Everything goes through the checking helpers, so nothing already here is added again.
        this.addConstants(subProcess.getConstants());
        this.addVariables(subProcess.getVariables());
        this.addClocks(subProcess.getClocks());
        this.addStates(subProcess.getStates());
        this.addTransitions(subProcess.getTransitions());
    }

    private void changeEntry(TState newEntry) {
        changeState(this.getEntry(), newEntry);
    }

    /**
     * Get the entry-state of the process.
     * 
     * @return TState.
     */
    public TState getEntry() {
        return entry;
    }

    private void changeExit(TState newExit) {
        TState oldExit = this.exit;
        if (oldExit == null) {
            return;
        }
        changeState(oldExit, newExit);
    }

    /**
     * Get the exit-state of the process. If the process has no defined
     * exit-state, return {@code null}.
     * 
     * @return TState.
     */
    public @Nullable TState getExit() {
        return exit;
    }

    private Set<TTransition> getIncomings(TState state) {
        Set<TTransition> result = incomings.get(state);
        // An unknown state gets a fresh empty set that is not stored, so callers can iterate
        // without a null check.
        return result != null ? result : new HashSet<TTransition>();
    }

    private Set<TTransition> getOutgoings(TState state) {
        Set<TTransition> result = outgoings.get(state);
        return result != null ? result : new HashSet<TTransition>();
    }

    // Committed locations with one incoming transition and one outgoing transition can be optimised away.
    private boolean optimiseState(TState state,
            Collection<TVariable> communicationVariables) {
        // We should not remove the entry state since it represents the incoming transitions that are outside this process fragment.
        if (state.isInitial() || getEntry().equals(state)) {
            return false;
        }

        Set<TTransition> incomings = getIncomings(state);
        Set<TTransition> outgoings = getOutgoings(state);

        {
            // No incomings means state is not reachable and can be removed.
            boolean remove = incomings.size() == 0;
            // Removing an unreachable state can leave its successors without incoming transitions;
            // optimise picks those up in a later pass.
            if (remove) {
                removeTransitions(outgoings);
                removeState(state);
                return true;
            }
        }

        boolean committed = state.isCommitted();
        if (!committed) {
            return false;
        }

        {
            // Once a committed state have one incoming and one outgoing,
            // the states and transitions can be optimised away.
            if (!(incomings.size() == 1 && outgoings.size() == 1)) {
                return false;
            }

            TTransition incoming = incomings.iterator().next();
            TTransition outgoing = outgoings.iterator().next();

            // Folding only happens when the predecessor of the state is itself committed or
            // initial; otherwise the state stays.
            if (!(incoming.getSource().isCommitted()
                    || incoming.getSource().isInitial())) {
                return false;
            }

            // When the incoming transition synchronises, the outgoing one is folded only if it has
            // no guard, no synchronisation and no update touching a communication variable. Such
            // updates would otherwise become part of the synchronising step.
            if (incoming.getSynchronisation() != null) {
                boolean remove = outgoing.getGuards().isEmpty()
                        && outgoing.getSynchronisation() == null
                        && outgoing.getUpdates().stream().noneMatch(
                                (TUpdate update) -> update.affects(communicationVariables));
                if (!remove) {
                    return false;
                }
            }

            {
                boolean remove = outgoing.getGuards().isEmpty()
                        && outgoing.getSynchronisation() == null;
                if (remove) {
                    // Copy all updates from outgoing transition to incoming transition.
                    incoming.addUpdates(outgoing.getUpdates());

                    TTransition newTransition = exchange(incoming,
                            incoming.getSource(), incoming.getSource(),
                            incoming.getTarget(), outgoing.getTarget());

                    removeTransition(incoming);
                    addTransition(newTransition);

                    removeTransition(outgoing);
                    removeState(state);
                    return true;
                }
            }

            {
                // This block is reached only when the incoming transition has no synchronisation.
                // With one, the check above either returned false or required an outgoing
                // transition without guard or synchronisation, which the previous block always
                // folds. So setting the outgoing synchronisation never replaces one on the
                // incoming transition. The incoming transition must have no updates, because the
                // outgoing guards move in front of them. A guard is evaluated before the updates
                // of its own transition, but originally these guards saw the values after those
                // updates. An outgoing receive is never folded here.
                TSynchronisation oSynchronisation = outgoing.getSynchronisation();
                boolean remove = incoming.getUpdates().isEmpty()
                        && (oSynchronisation == null
                                || !oSynchronisation.isReceive());
                if (remove) {
                    incoming.addGuards(outgoing.getGuards());
                    if (oSynchronisation != null) {
                        incoming.setSynchronisation(oSynchronisation);
                    }
                    incoming.addUpdates(outgoing.getUpdates());

                    TTransition newTransition = exchange(incoming,
                            incoming.getSource(), incoming.getSource(),
                            incoming.getTarget(), outgoing.getTarget());

                    removeTransition(incoming);
                    addTransition(newTransition);

                    removeTransition(outgoing);
                    removeState(state);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Optimise the sub process. Removes states that can be proved safe to remove.
     * 
     * @param communicationVariables Variables whose updates must be kept apart from synchronisations.
     */
    public void optimise(Collection<TVariable> communicationVariables) {
        boolean change = true;
        while (change) {
            change = false;

            // optimiseState changes the states list, so the scan stops at the first change and
            // starts again from the top. The loop ends after a full pass with no change. Each
            // successful call removes one state, so the number of passes is the number of removed
            // states plus one.
            for (TState state : getStates()) {
                change = optimiseState(state, communicationVariables);
                if (change) {
                    break;
                }
            }
        }
    }

    /**
     * Concatenates {@link TSubTemplate} {@code t1} and {@link TSubTemplate}
     * {@code t2} to a new {@link TSubTemplate} 't' by setting the entry-state
     * of {@code t} to the entry-state of {@code t1} and exit-state of {@code t} 
     * to the exit-state of {@code t2}, including all states, transitions,
     * constants, variables and clocks of {@code t1} and {@code t2}.
     * The exit-state of {@code t1} is replaced by the entry-state of {@code t2}.
     * If the entry-state of {@code t1} is also the exit-state of {@code t1},
     * then the entry-state of {@code t2} is the entry-state of {@code t}.
     * States of {@code t} that gets changed due to concatenation are registered
     * in the map {@code concatenationChanges} so the original states, which the
     * new state is based on can be registered with the new states.
     * 
     * @param t1 The sub process that should be executed ahead of {@code t2}.
     * @param t2 The sub process that should be executed after {@code t1}.
     * @param concatenationChanges Name changes that happen due to the
     *                             concatenating of two sub processes.
     * @return {@link TSubTemplate}
     */
    public static TSubTemplate seq(TSubTemplate t1, TSubTemplate t2,
            Map<TState, TState> concatenationChanges) {
        // When t1's entry is also its exit, t2's entry becomes the entry of the result. A null t1
        // exit never equals the entry.
        TState entry = t1.getEntry().equals(t1.getExit()) ? t2.getEntry()
                : t1.getEntry();
        // A null t2 exit gives a result without exit.
        TState exit = t2.getExit();
        TSubTemplate subProcess = new TSubTemplate(entry, exit);

        // Add all constants, variables and clocks of sub-processes into new process.
        subProcess.addVariables(t1.getVariables());
        subProcess.addClocks(t1.getClocks());
        subProcess.addConstants(t1.getConstants());
        subProcess.addVariables(t2.getVariables());
        subProcess.addClocks(t2.getClocks());
        subProcess.addConstants(t2.getConstants());

        // Add all states of first sub-process to new process.
        for (TState state : t1.getStates()) {
            // t1's exit is left out; every transition into it is redirected to t2's entry below.
            if (!state.equals(t1.getExit())) {
                subProcess.addState(state);
            }
        }
        // Add all transitions of first sub-process to new process.
        // BUT! All target states that are exit state of the first sub-process,
        // but not the entry state of the second sub-process, is changed.
        for (TTransition transition : t1.getTransitions()) {
            // Endpoints equal to t1's entry become the chosen entry, which differs only when t1's
            // entry is its exit. Endpoints equal to t1's exit become t2's entry.
            TTransition newTransition = exchange(transition, t1.getEntry(),
                    entry, t1.getExit(), t2.getEntry());
            subProcess.addTransition(newTransition);
        }

        // Add all states of second sub-process to new process.
        for (TState state : t2.getStates()) {
            subProcess.addState(state);
        }
        // Add all transitions of second sub-process to new process unchanged.
        for (TTransition transition : t2.getTransitions()) {
            subProcess.addTransition(transition);
        }

        // If the entry state of first sub-process is not committed, then the new sub-process should also not have a committed entry state.
        if (!t1.getEntry().isCommitted()) {
            // This changes the shared state object, which is t2's entry when t1's entry is its
            // exit.
            entry.setCommitted(false);
        }

        // Store all new states.
        if (!(t1.getEntry().equals(entry))) {
            concatenationChanges.put(t1.getEntry(), entry);
        }
        TState t1Exit = t1.getExit();
        if (t1Exit != null) {
            // The exit state of the first sub-process is only stored when it differs from the entry state of the second.
            if (!t1Exit.equals(t2.getEntry())) {
                concatenationChanges.put(t1Exit, t2.getEntry());
            }
        }

        return subProcess;
    }

    /**
     * Creates a new {@link TSubTemplate} {@code t} so that {@code t1} and {@code t2}
     * are branched together into {@code t} by setting the entry-state of {@code t} 
     * to the entry-state of {@code t1}, and exit-state of {@code t}
     * to the exit-state of {@code t2}.
     * The exit-state of {@code t1} is replaced by the entry-state of {@code t2}.
     * States of {@code t} that gets changed due to branching are registered
     * in the map {@code transformedStates} so the original states, which the
     * new states are based on can be registered with the new states.
     * 
     * @param t1 Sub-process of branch 1.
     * @param t2 Sub-process of branch 2.
     * @param transformedStates State translations from sub-process to the branched sub-process.
     * @return {@link TSubTemplate}
     */
    public static TSubTemplate branch(TSubTemplate t1,
            TSubTemplate t2, Map<TState, TState> transformedStates) {
        return TSubTemplate.seq(t1, t2, transformedStates);
    }

    /**
     * Create a new {@link TSubTemplate} as an alternative choices between 
     * the sub-processes in {@code alternatives} by setting the new entry-state to
     * the first entry-sate that has a exit-state that is not {@code null}.
     * If there are no exit-state of any of the sub-processes, then the new sub-process
     * will not have an exit-state.
     * States of the sub-processes in {@code alternatives} that gets changed due to 
     * being alternatives are registered in the map {@code transformedStates} so the 
     * original states, which the new states are based on can be registered with the new states.
     * 
     * @param alternatives Sub-processes that are possible execution choices.
     * @param transformedStates State translations from sub-process to the alternatives sub-processes.
     * @return {@link TSubTemplate}
     */
    public static TSubTemplate choice(List<TSubTemplate> alternatives,
            Map<TState, TState> transformedStates) {
        TState entry = null;
        TState exit = null;
        TSubTemplate subProcess;

        // Find the first index that has an exit-state != null and use the entry-state as the entry-state for the resulting sub-process.
        int firstExitIndex = -1;
        for (int i = 0; i < alternatives.size(); i++) {
            if (alternatives.get(i).getExit() != null) {
                firstExitIndex = i;
                break;
            }
        }

        // firstExitIndex stays -1 when no alternative has an exit. The else branch then calls
        // get(0), so an empty list throws IndexOutOfBoundsException; onChoice checks for this
        // before calling.
        int index;
        if (firstExitIndex >= 0) {
            // Only this sub-process will not be changed. Other sub-process are merged ito this sub-process.
            TSubTemplate firstSubProcess = alternatives.get(firstExitIndex);
            entry = firstSubProcess.getEntry();
            exit = Objects.requireNonNull(firstSubProcess.getExit());
            subProcess = new TSubTemplate(entry, exit);

            // Add all states and transitions of all sub-processes to the new process. With entry-state and exit-state being the same.
            for (index = 0; index < alternatives.size(); index++) {
                TSubTemplate alternative = alternatives.get(index);

                if (index == firstExitIndex) {
                    // Direct state and transitions from sub-process, no name-change.
                    for (TState state : alternative.getStates()) {
                        subProcess.addState(state);
                    }
                    for (TTransition transition : alternative.getTransitions()) {
                        subProcess.addTransition(transition);
                    }
                } else {
                    // Internal sub-process state are kept. But the entry and exit state of each sub-process is substituted for the resulting sub-process.
                    for (TState state : alternative.getStates()) {
                        if (!state.equals(alternative.getEntry())
                                && !state.equals(alternative.getExit())) {
                            subProcess.addState(state);
                        }
                    }
                    for (TTransition transition : alternative.getTransitions()) {
                        // An alternative with no exit gives a null s3, so only its entry is merged
                        // and its paths without exit stay as they are.
                        TTransition newTransition = exchange(transition,
                                alternative.getEntry(), entry,
                                alternative.getExit(), exit);
                        subProcess.addTransition(newTransition);
                    }

                    // Note name change.
                    if (!alternative.getEntry().equals(entry)) {
                        transformedStates.put(alternative.getEntry(), entry);
                    }
                    TState alternativeExit = alternative.getExit();
                    if (alternativeExit != null && exit != null
                            && !alternativeExit.equals(exit)) {
                        transformedStates.put(alternativeExit, exit);
                    }
                }

            }
        } else {
            // Build a new sub-process out of all alternative sub-processes.
            entry = alternatives.get(0).getEntry();
            subProcess = new TSubTemplate(entry, null);

            for (index = 0; index < alternatives.size(); index++) {
                TSubTemplate alternative = alternatives.get(index);

                // Internal sub-process state are kept. But the entry state of each sub-process is substituted for the resulting sub-process.
                for (TState state : alternative.getStates()) {
                    if (!state.equals(alternative.getEntry())) {
                        subProcess.addState(state);
                    }
                }
                for (TTransition transition : alternative.getTransitions()) {
                    // s3 and s4 are the same state here, so only the entry is substituted.
                    TTransition newTransition = exchange(transition,
                            alternative.getEntry(), entry, alternative.getExit(),
                            alternative.getExit());
                    subProcess.addTransition(newTransition);
                }

                // Note name change.
                if (!alternative.getEntry().equals(entry)) {
                    transformedStates.put(alternative.getEntry(), entry);
                }
            }
        }

        // Variables, clocks and constants must also be carried over to the new process.
        // Also default committed or not properties of the entry and exit state must also be considered.
        for (TSubTemplate alternative : alternatives) {
            // The merged entry stays committed only if every alternative's entry is committed.
            // Likewise, the merged exit stays committed only if every alternative that has an exit
            // has a committed one.
            if (!alternative.getEntry().isCommitted()) {
                subProcess.getEntry().setCommitted(false);
            }

            TState alternativeExit = alternative.getExit();
            TState subProcessExit = subProcess.getExit();
            if (subProcessExit != null && alternativeExit != null
                    && !alternativeExit.isCommitted()) {
                subProcessExit.setCommitted(false);
            }

            subProcess.addVariables(alternative.getVariables());
            subProcess.addClocks(alternative.getClocks());
            subProcess.addConstants(alternative.getConstants());
        }

        return subProcess;
    }

    /**
     * Create a new {@link TSubTemplate} as a looping over the sub-processes in {@code processes}
     * where the exit-state of each sub-process is changed to the entry-state of the first
     * sub-process in {@code processes}, which is also the entry-state of the new
     * resting subprocess.
     * The {@code TSubTemplate} treats the specified initial state as the final state.
     * States of the sub-processes in {@code processes} that gets changed due to 
     * being in a loop with another sub-process are registered in the map {@code transformedStates}
     * so the original states, which the new states are based on can be registered with the new states.
     * 
     * @param processes State changes of a sub-process to the alternatives sub-processes.
     * @param initial Initial state.
     * @param transformedStates State translations from sub-process to the alternatives sub-processes.
     * @return {@link TSubTemplate}
     */
    public static TSubTemplate loop(List<TSubTemplate> processes, TState initial,
            Map<TState, TState> transformedStates) {
        // Take the entry-state of the first process as the entry-state of the resulting process.
        Iterator<TSubTemplate> iterator = processes.iterator();
        // processes must not be empty; next() throws NoSuchElementException otherwise.
        TSubTemplate firstProcess = iterator.next();
        TState entry = firstProcess.getEntry();
        // The given initial state becomes the exit of the result, while every sub-process exit is
        // redirected back to entry.
        TSubTemplate subProcess = new TSubTemplate(entry, initial);

        // Copy first sub-process.
        for (TState state : firstProcess.getStates()) {
            if (!state.equals(firstProcess.getExit())) {
                subProcess.addState(state);
            }
        }

        for (TTransition transition : firstProcess.getTransitions()) {
            TState oldExit = firstProcess.getExit();
            TTransition transitionNew = exchange(transition, entry, entry,
                    oldExit, entry);
            subProcess.addTransition(transitionNew);

            // The renaming is recorded once per transition, always with the same value. A
            // sub-process with no transitions records nothing.
            if (oldExit != null && !oldExit.equals(entry)) {
                // Note the name change.
                transformedStates.put(oldExit, entry);
            }
        }

        while (iterator.hasNext()) {
            TSubTemplate subTemplate = iterator.next();

            // Resting sub-processes must be added without entry state and exit-state.
            for (TState state : subTemplate.getStates()) {
                if (!state.equals(subTemplate.getEntry())
                        && !state.equals(subTemplate.getExit())) {
                    subProcess.addState(state);
                }
            }

            for (TTransition transition : subTemplate.getTransitions()) {
                // Change all source and target state that are entry state or exit state.
                TState subTemplateExit = subTemplate.getExit();
                TTransition transitionNew = exchange(transition,
                        subTemplate.getEntry(), entry, subTemplateExit, entry);
                subProcess.addTransition(transitionNew);

                // As above, recorded only when the sub-process has transitions.
                if (!subTemplate.getEntry().equals(entry)) {
                    transformedStates.put(subTemplate.getEntry(), entry);
                }

                if (subTemplateExit != null && !subTemplateExit.equals(entry)) {
                    transformedStates.put(subTemplateExit, entry);
                }
            }
        }

        // Variables, clocks and constants must also be carried over to the new process.
        // Also default committed or not properties of the entry and exit state must also be considered.
        for (TSubTemplate template : processes) {
            // entry stays committed only if every sub-process entry is committed; the exit check
            // below follows the same rule.
            if (!template.getEntry().isCommitted()) {
                entry.setCommitted(false);
            }

            TState exitSubProcess = subProcess.getExit();
            TState exitTemplate = template.getExit();
            if (exitSubProcess != null && exitTemplate != null
                    && !exitTemplate.isCommitted()) {
                exitSubProcess.setCommitted(false);
            }

            subProcess.addVariables(template.getVariables());
            subProcess.addClocks(template.getClocks());
            subProcess.addConstants(template.getConstants());
        }

        return subProcess;
    }

    /**
     * Makes a new {@link TSubTemplate} out of a sub-process by changing
     * states of a sub-process according to {@code transformedStates}.
     * 
     * @param subProcess
     * @param transformedStates
     * @return
     */
    public static TSubTemplate map(TSubTemplate subProcess,
            Map<TState, TState> transformedStates) {
        // For each state in sub-process to be mapped:
        // If the state is a key in transformedStates map:
        // Use it in the new sub-process instead of the old state.

        TState subTemplateEntry = transformedStates.get(subProcess.getEntry());
        if (subTemplateEntry == null) {
            subTemplateEntry = subProcess.getEntry();
        }

        TState subTemplateExit = null;
        // The lookup is skipped for a missing exit, since some Map implementations throw
        // NullPointerException on a null key.
        if (subProcess.exit != null) {
            subTemplateExit = transformedStates.get(subProcess.getExit());
        }
        if (subTemplateExit == null) {
            subTemplateExit = subProcess.getExit();
        }

        TSubTemplate subProcessTransformed = new TSubTemplate(subTemplateEntry,
                subTemplateExit);

        // Variables, clocks and constants must also be carried over to the new process.
        subProcessTransformed.addVariables(subProcess.getVariables());
        subProcessTransformed.addClocks(subProcess.getClocks());
        subProcessTransformed.addConstants(subProcess.getConstants());

        for (TState state : subProcess.getStates()) {
            // A state with a mapping is replaced by its mapped state, so two states mapped to the
            // same state end up as one.
            TState newState = transformedStates.get(state);
            if (newState == null) {
                // State not being changed.
                subProcessTransformed.addState(state);
            } else {
                // State being changed.
                subProcessTransformed.addState(newState);
            }
        }

        for (TTransition transition : subProcess.getTransitions()) {
            TState source = transformedStates.get(transition.getSource());
            if (source == null) {
                source = transition.getSource();
            }

            TState target = transformedStates.get(transition.getTarget());
            if (target == null) {
                target = transition.getTarget();
            }

            // Built directly rather than through exchange, which would map a source again when it
            // is mapped to this transition's target.
            TTransition newTransition = new TTransition(source, target,
                    transition.getGuards(), transition.getSynchronisation(),
                    transition.getUpdates());
            subProcessTransformed.addTransition(newTransition);
        }

        return subProcessTransformed;
    }

    /**
     * Creates a new {@link TTransition} with the updated source and target
     * according to {@code s1} and {@code s2}.
     * 
     * @param transition TTransition.
     * @param s1         TState. Original source or target that should be changed.
     * @param s2         TState. New source or target that should be used instead.
     * @param s3         TState. Original source or target that should be changed.
     * @param s4         TState. New source or target that should be used instead.
     * @return TTransition.
     */
    public static TTransition exchange(TTransition transition, TState s1,
            TState s2, @Nullable TState s3, @Nullable TState s4) {
        TState source = transition.getSource();
        if (source.equals(s1)) {
            source = s2;
        }
        // The second rule is applied to the result of the first, so a state renamed from s1 to s2
        // is renamed again if s2 equals s3. For example, with s1 = A, s2 = B, s3 = B and s4 = C, a
        // source A becomes C. A null s4 turns the second rule off, and a null s3 matches nothing.
        if (source.equals(s3) && s4 != null) {
            source = s4;
        }

        TState target = transition.getTarget();
        if (target.equals(s1)) {
            target = s2;
        }
        if (target.equals(s3) && s4 != null) {
            target = s4;
        }

        // Only the endpoints differ. Guards, synchronisation and updates are taken from the
        // getters of the given transition.
        return new TTransition(source, target,
                transition.getGuards(), transition.getSynchronisation(),
                transition.getUpdates());
    }

    /**
     * Applies a list of annotations to a single transition.
     */
    private static final class TransitionDecorator
            implements TAnnotation.Visitor {
        private TTransition transition;

        /**
         * Creates a transition decorator for the specified transition.
         * @param transition
         */
        TransitionDecorator(TTransition transition) {
            this.transition = transition;
        }
        
        /**
         * Processes a list of annotations for this transition.
         * @param annotations
         */
        void process(List<TAnnotation> annotations) {
            // Annotations apply in list order. Guards and updates accumulate, and a later
            // synchronisation replaces an earlier one.
            for (TAnnotation annotation: annotations) {
                annotation.accept(this);
            }
        }

        /**
         * Adds a guard to the transition.
         */
        @Override
        public void onGuard(TGuard guard) {
            transition.addGuard(guard);
        }
    
        /**
         * Sets the synchronization of the transition.
         */
        @Override
        public void onSynchronisation(TSynchronisation synchronisation) {
            transition.setSynchronisation(synchronisation);
        }
    
        /**
         * Adds an update to the transition.
         */
        @Override
        public void onUpdate(TUpdate update) {
            transition.addUpdate(update);
        }
    }
    
    private static final class AnnotationNetTranslator
            implements TNet.Visitor<TSubTemplate> {
        private TTemplate.StateProducer stateProducer;

        /**
         * Creates an annotation net translator. 
         * @param stateProducer
         */
        AnnotationNetTranslator(TTemplate.StateProducer stateProducer) {
            this.stateProducer = stateProducer;
        }

        /**
         * Process a net to a sub-template.
         * @param net
         * @return
         */
        TSubTemplate process(TNet net) {
            return net.accept(this);
        }

        private TSubTemplate atomicSequence(List<TAnnotation> annotations, @Nullable TState target) {
            // Transitions should be atomic. No other process may effect this process.
            // This is done by making the source state of the transition committed.
        
            TState source = stateProducer.getNewState();
            // With a target, the result has no exit and ends in target; without one, a fresh exit
            // state is made.
            TState exit = target == null ? stateProducer.getNewState() : null;
            TState residingTarget = target != null ? target
                    : Objects.requireNonNull(exit);

            TSubTemplate result = new TSubTemplate(source, exit);

            if (target != null) {
                result.addState(target);
            }

            TTransition transition = new TTransition(source, residingTarget);
            result.addTransition(transition);

            TransitionDecorator transitionDecorator = new TransitionDecorator(transition);
            transitionDecorator.process(annotations);

            // The decision depends on the synchronisation set by the annotations, so it must come
            // after process. Any other synchronisation leaves the source's committed flag
            // untouched.
            TSynchronisation sync = transition.getSynchronisation();
            if (sync == null
                    || sync != null && sync.isSend()) {
                // Transitions without synchronisation or with a send synchronisation
                // are made atomic by making the source committed.
                transition.getSource().setCommitted(true);
            }

            return result;
        }
        
        @Override
        public TSubTemplate onTransition(List<TAnnotation> annotations) {
            return atomicSequence(annotations, null);
        }
        
        @Override
        public TSubTemplate onTransition(List<TAnnotation> annotations, TState target) {
            return atomicSequence(annotations, target);
        }

        @SuppressWarnings("null")
        @Override
        public TSubTemplate onSequence(List<TNet> nets) {
            if (nets == null || nets.size() == 0) {
                // An empty or missing list becomes one unannotated transition from a new committed
                // state to a new exit state.
                return atomicSequence(new ArrayList<>(), null);
            }

            Iterator<TNet> iterator = nets.iterator();
            TSubTemplate result = process(iterator.next());
            while (iterator.hasNext()) {
                TSubTemplate right = process(iterator.next());
                // Renaming the left exit to the right entry first makes seq join the two parts
                // directly, with no exit redirection. If the left part has no exit, changeExit
                // does nothing.
                result.changeExit(right.getEntry());
                result = seq(result, right, new HashMap<>());
            }

            return result;
        }

        @Override
        public TSubTemplate onChoice(List<TNet> nets) {
            if (nets == null || nets.size() == 0) {
                return atomicSequence(new ArrayList<>(), null);
            }

            List<TSubTemplate> processes = new ArrayList<>();
            for (TNet net: nets) {
                processes.add(process(net));
            }
            
            return choice(processes, new HashMap<>());
        }
        
        @Override
        public TSubTemplate onSubTemplate(TSubTemplate subTemplate) {
            // Already translated - just use it!
            return subTemplate;
        }
    }
    
    /**
     * Generates a {@link TSubTemplate} out of {@link TNet} source with optimization.
     * @param source AnnotationNet
     * @param stateProducer StateProducer generates new states.
     * @return TSubTemplate
     */
    public static TSubTemplate annotationNet(TNet source, StateProducer stateProducer) {
        AnnotationNetTranslator translator = new AnnotationNetTranslator(stateProducer);
        TSubTemplate subProcess = translator.process(source);

        // Builds a uniform exit and entry state and uses the StateProducer to generate target and source sate.
        TState oldEntry = subProcess.getEntry();
        // The new entry keeps the committed and urgent flags of the one it replaces. Entry and
        // exit are replaced before optimise, which never removes the entry.
        subProcess.changeEntry(stateProducer.getEntryState(oldEntry.isCommitted(), oldEntry.isUrgent()));
        if (subProcess.exit != null) {
            subProcess.changeExit(stateProducer.getExitState());
        }

        // Optimise the sub process to remove irrelevant states.
        subProcess.optimise(stateProducer.getCommunicationVariables());

        return subProcess;
    }

    @Override
    public String toString() {
        // Renders this fragment through a temporary TTemplate and returns that template's
        // declaration text.
        TTemplate tTemplate = new TTemplate("");
        tTemplate.addSubProcess(this);
        return tTemplate.declaration();
    }
}
