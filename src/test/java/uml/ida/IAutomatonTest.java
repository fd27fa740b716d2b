/*
 * Checks that an automaton is recurring only when a recurrence state lies on a cycle reachable
 * from the initial state. The graph has the cycle a -> b -> a plus an edge a -> c that leads
 * nowhere, so marking c is not enough and marking b is.
 */
package uml.ida;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class IAutomatonTest {

    @Test
    void recurrenceStateOnACycleIsFoundWhereverTheCycleIsEntered() {
        IAutomaton automaton = new IAutomaton();
        IState a = automaton.addState("a");
        IState b = automaton.addState("b");
        IState c = automaton.addState("c");
        automaton.setInitialState(a);
        automaton.addTransition(a, null, null, b);
        automaton.addTransition(b, null, null, a);
        automaton.addTransition(a, null, null, c);
        automaton.addRecurrenceState(c);
        // c is reachable but on no cycle
        assertFalse(automaton.isRecurring());
        // b's only successor is visited before b is left
        automaton.addRecurrenceState(b);
        // b lies on the cycle a -> b -> a.
        assertTrue(automaton.isRecurring());
    }
}
