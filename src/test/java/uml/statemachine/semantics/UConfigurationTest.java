/*
 * Builds one UML state machine in the constructor and keeps its parts in fields, then walks its
 * semantic configurations step by step. Starting from the pseudo configuration of the initial
 * vertex, single() follows the only maximal conflict-free set to its target. Time-outs and
 * completions are recorded through getTimedOut and getCompletion before the next step is taken.
 * JUnit creates a new instance for each test method, so each test gets a freshly built machine.
 * The other tests check forest substitution, and the compounds and least common ancestors that
 * UStateMachine computes.
 */
package uml.statemachine.semantics;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import control.Properties;
import uml.UAction;
import uml.UAttribute;
import uml.UClass;
import uml.UExpression;
import uml.UModel;
import uml.UOperator;
import uml.UReception;
import uml.USignal;
import uml.statemachine.UEvent;
import uml.statemachine.UPseudoState;
import uml.statemachine.URegion;
import uml.statemachine.UState;
import uml.statemachine.UStateMachine;
import uml.statemachine.UVertex;
import util.Identifier;

/**
 * A machine built as a model reader builds it: after(5) from A forks into the orthogonal regions
 * of C, a join leaves C for D, and go leads from D through a junction to E or F; stop leaves C and
 * is also a self-transition of the inner B1.
 */
class UConfigurationTest {
  UModel model = new UModel("M");
  UClass c = model.addClass("K");
  UStateMachine sm = new UStateMachine(c);
  /**
   * cs is the composite state C; each other field is named after its state.
   */
  UState a, cs, b1, b2, d, e, f;
  UVertex init;
  UExpression positive;
  UEvent go, stop;

  UConfigurationTest() {
    UAttribute x = new UAttribute("x", model.getInteger(), 1, c);
    c.addAttribute(x);
    go = UEvent.signal(reception("go"));
    stop = UEvent.signal(reception("stop"));
    c.setStateMachine(sm);

    URegion top = sm.addRegion("top");
    init = top.addPseudoState("i", UPseudoState.Kind.INITIAL);
    a = top.addState("A");
    cs = top.addState("C");
    cs.setEntryAction(UAction.assignment(Identifier.id("x"), UExpression.intConst(1)));
    URegion r1 = cs.addRegion("r1"), r2 = cs.addRegion("r2");
    b1 = r1.addState("B1");
    b2 = r2.addState("B2");
    UVertex fork = top.addPseudoState("f", UPseudoState.Kind.FORK);
    UVertex join = top.addPseudoState("j", UPseudoState.Kind.JOIN);
    d = top.addState("D");
    UVertex junction = top.addPseudoState("u", UPseudoState.Kind.JUNCTION);
    e = top.addState("E");
    f = top.addState("F");
    // positive is x > 0. It guards junction -> E and its negation guards junction -> F, so for any
    // x exactly one branch of go is enabled.
    positive = UExpression.binary(UExpression.statual(Identifier.id("x")), UOperator.GT, UExpression.intConst(0));

    UExpression t = UExpression.trueConst();
    UAction skip = UAction.skip();
    sm.addTransition(init, a, null, t, skip);
    // A leaves only on this after(5) time event. The test builds an equal event again, so
    // UEvent.time must compare by value.
    sm.addTransition(a, fork, UEvent.time(a, UExpression.intConst(5)), t, skip);
    sm.addTransition(fork, b1, null, t, skip);
    sm.addTransition(fork, b2, null, t, skip);
    sm.addTransition(b1, join, null, t, skip);
    sm.addTransition(b2, join, null, t, skip);
    sm.addTransition(join, d, null, t, skip);
    sm.addTransition(cs, f, stop, t, skip);
    sm.addTransition(b1, b1, stop, t, skip);
    sm.addTransition(d, junction, go, t, skip);
    sm.addTransition(junction, e, null, positive, skip);
    sm.addTransition(junction, f, null, UExpression.neg(positive), skip);
  }

  /**
   * Registers the signal on the model and the reception on class K, so that the go and stop events
   * belong to K.
   */
  UReception reception(String name) {
    USignal signal = new USignal(name, model);
    model.addSignal(signal);
    UReception reception = new UReception(name, signal, c);
    c.addReception(reception);
    return reception;
  }

  /**
   * Asserts that exactly one maximal conflict-free set leaves the configuration and returns its
   * target. When the count differs, the message shows the sets.
   */
  static UConfiguration single(UConfiguration configuration) {
    Set<UConflictFreeSet> sets = configuration.getOutgoingMaximalConflictFrees();
    assertEquals(1, sets.size(), sets.toString());
    return sets.iterator().next().getTarget(configuration);
  }

  @Test
  void configurationsOfForkJoinTimeAndJunction() {
    UConfiguration initial = UConfiguration.create(new UVertexForest(List.of(UVertexTree.simple(init))));
    assertTrue(initial.isInitial() && initial.isPseudo());

    UConfiguration inA = single(initial);
    assertEquals(Set.of(a), inA.getVertices());
    // A has only a time-triggered transition, so before any time-out no conflict-free set is
    // enabled.
    assertTrue(inA.getOutgoingMaximalConflictFrees().isEmpty());
    UEvent after = UEvent.time(a, UExpression.intConst(5));
    assertEquals(Set.of(after), inA.getTimeOutables());

    // the fork enters C with both regions; C's entry action runs
    UConfiguration timedOut = inA.getTimedOut(after);
    // Only the first set from the iterator is examined here.
    UConflictFreeSet fork = timedOut.getOutgoingMaximalConflictFrees().iterator().next();
    assertEquals(Set.of(cs, b1, b2), fork.getEnteredVertices());
    assertEquals(cs.getEntryAction(), fork.getEntryAction());
    UConfiguration inC = fork.getTarget(timedOut);
    assertEquals(Set.of(cs, b1, b2), inC.getVertices());
    assertFalse(inC.isPseudo());

    // stop: the inner self-transition of B1 has priority over the one leaving C
    UConfiguration stopped = single(inC);
    // The B1 self-transition leads back to the same vertices, so the target equals inC.
    assertEquals(inC, stopped);

    // the join waits for the completion of both B1 and B2
    assertEquals(Set.of(UEvent.completion(b1), UEvent.completion(b2)), inC.getCompletables());
    // Both completions must be recorded, one after the other, before the join is enabled.
    UConfiguration completed = inC.getCompletion(UEvent.completion(b1)).getCompletion(UEvent.completion(b2));
    Set<UConflictFreeSet> sets = completed.getOutgoingMaximalConflictFrees();
    // The stop transitions may also yield sets here, so the join is picked out by its completion
    // trigger.
    UConflictFreeSet joining = sets.stream().filter(s -> s.getTrigger().isCompletion()).findAny().get();
    UCompoundTransition join = joining.getCompounds().iterator().next();
    assertTrue(join.isJoin());
    assertEquals(UEvent.completion(Set.of(b1, b2)), join.getTrigger());
    assertEquals(Set.of(cs, b1, b2), join.getExitedVertices());
    UConfiguration inD = joining.getTarget(completed);
    assertEquals(Set.of(d), inD.getVertices());

    // go: one alternative per junction branch, with the branch guards
    Set<UConflictFreeSet> alternatives = inD.getOutgoingMaximalConflictFrees();
    assertEquals(Set.of(Set.of(e), Set.of(f)),
        alternatives.stream().map(s -> s.getTarget(inD).getVertices()).collect(Collectors.toSet()));
    assertEquals(Set.of(positive, UExpression.neg(positive)),
        alternatives.stream().map(s -> s.getGuard()).collect(Collectors.toSet()));
  }

  @Test
  void substitutingAForestReplacesEveryRegionItAffects() {
    // C with B1 and B2 as simple subtrees, the same shape the fork entered.
    UVertexForest inC = new UVertexForest(List.of(UVertexTree.hierarchical(cs, List.of(UVertexTree.simple(b1), UVertexTree.simple(b2)))));
    UVertexForest completions = new UVertexForest(List.of(UVertexTree.completed(UVertexTree.simple(b1)),
        UVertexTree.completed(UVertexTree.simple(b2))));
    // Substituting the two completed leaves marks both B1 and B2 as completed in the single
    // resulting forest.
    assertTrue(inC.getSubstituted(completions).isCompleted(Set.of(b1, b2)));
  }

  @Test
  void compoundsOfTheMachine() {
    // i->A, A->fork (one tree with two branches), the join (listed by B1 and B2), C->F, B1->B1,
    // D->junction (two)
    assertEquals(7, sm.getCompounds().size());
    // The join is one compound listed under both its sources, so every compound leaving B2 also
    // leaves B1.
    assertTrue(b1.getOutgoingCompounds().containsAll(b2.getOutgoingCompounds()));
    // B1 and B2 lie in different regions of C, so the region they share is the top region, the one
    // that contains A.
    assertEquals(UStateMachine.leastCommonAncestorRegion(b1, b2), a.getContainer());
    assertSame(cs, UStateMachine.leastReflexiveCommonAncestorVertex(Set.of(b1, b2)));
    // Only B1 and B2 lead into a trigger-free join, and they are exactly the completion states
    // reported.
    assertEquals(Set.of(b1, b2), sm.getMachine(Properties.getDefault()).getCompletionStates());
  }
}
