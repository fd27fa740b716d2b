/*
 * Runs the timing Analysis on small interactions and compares the inconsistent occurrences of each
 * canonical difference-bound matrix. The constructor sets up one class, a collaboration and
 * lifelines a and b; the helpers add messages, basic fragments, operands and one-to-one timing
 * constraints to that shared interaction. An alternative gives one matrix per operand, a parallel
 * composition gives one matrix, and an operand without constraints is a consistent matrix of its
 * own. The inconsistencies helper gathers the results into a set of sets, so duplicate results
 * count once.
 */
package uml.interaction.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import uml.UClass;
import uml.UCollaboration;
import uml.UContext;
import uml.UExpression;
import uml.UModel;
import uml.UObject;
import uml.interaction.UBasicFragment;
import uml.interaction.UInteraction;
import uml.interaction.UInteractionFragment;
import uml.interaction.UInteractionOperand;
import uml.interaction.ULifeline;
import uml.interaction.UMessage;
import uml.interaction.UOccurrenceSpecification;
import uml.interaction.UStateInvariant;
import uml.interaction.UTiming;

import util.Identifier;

class AnalysisTest {

  private UInteraction interaction;
  private ULifeline a;
  private ULifeline b;

  AnalysisTest() {
    UModel model = new UModel("m");
    UClass c = model.addClass("C");
    UCollaboration collaboration = new UCollaboration("col", model);
    model.addCollaboration(collaboration);
    this.interaction = new UInteraction("scenario", collaboration);
    this.a = interaction.addLifeline(new UObject("a", c));
    this.b = interaction.addLifeline(new UObject("b", c));
  }

  /**
   * Every message calls go with no arguments; only the name and the direction differ.
   */
  private UMessage message(String name, ULifeline from, ULifeline to) {
    return interaction.addMessage(name, from, Identifier.id("go"), Arrays.asList(), to);
  }

  private UBasicFragment basic(UMessage... messages) {
    UBasicFragment fragment = new UBasicFragment();
    Arrays.asList(messages).forEach(fragment::addMessage);
    return fragment;
  }

  private UInteractionOperand operand(UInteractionFragment fragment) {
    UInteractionOperand operand = new UInteractionOperand();
    operand.addFragment(fragment);
    return operand;
  }

  /** upper - lower order bound */
  private void timing(UOccurrenceSpecification upper, UTiming.Order order, int bound, UOccurrenceSpecification lower) {
    interaction.addTiming(new UTiming(Arrays.asList(upper), Arrays.asList(lower), order, UExpression.intConst(bound),
        UContext.collaboration(interaction.getCollaboration())));
  }

  /**
   * Collecting into a set merges equal results, so Set.of(Set.of()) means every matrix is
   * consistent, however many there are.
   */
  private static Set<Set<UOccurrenceSpecification>> inconsistencies(Analysis analysis) {
    return analysis.getCanonicals().stream().map(DifferenceBoundMatrix::getInconsistencies).collect(Collectors.toSet());
  }

  @Test
  void consistentTimingsGiveNoInconsistentOccurrence() {
    UMessage m1 = message("m1", a, b);
    UMessage m2 = message("m2", b, a);
    // m2 may be sent only after m1 is received.
    m2.getSend().addPrerequisite(m1.getReceive());
    interaction.addFragment(basic(m1, m2));
    // rcv_m1 - snd_m1 <= (rcv_m1 - snd_m2) + (snd_m2 - rcv_m2) + (rcv_m2 - snd_m1) < 0 - 7 + 10 =
    // 3, which together with the lower bound 2 leaves a non-empty range.
    timing(m2.getReceive(), UTiming.Order.LEQ, 10, m1.getSend());
    timing(m1.getReceive(), UTiming.Order.GEQ, 2, m1.getSend());
    timing(m2.getReceive(), UTiming.Order.GT, 7, m2.getSend());

    Analysis analysis = new Analysis(interaction);
    assertEquals(Set.of(Set.of()), inconsistencies(analysis));
    // The closure tightens m1's transit through the order: below 10 - 7
    assertTrue(analysis.getCanonicals().iterator().next().toString().contains("rcv_m1 - snd_m1 < 3"));
  }

  @Test
  void contradictingTimingsNameTheInconsistentOccurrences() {
    // A message that must arrive before it is sent
    UMessage m1 = message("m1", a, b);
    interaction.addFragment(basic(m1));
    // snd_m1 - rcv_m1 > 0 contradicts the receive coming after the send.
    timing(m1.getSend(), UTiming.Order.GT, 0, m1.getReceive());
    assertEquals(Set.of(Set.of(m1.getSend(), m1.getReceive())), inconsistencies(new Analysis(interaction)));

    // Bounds that cannot both hold
    UMessage m2 = message("m2", b, a);
    // Both lists are cleared so that the second case starts without m1's fragment and timing.
    interaction.getTimings().clear();
    interaction.getFragments().clear();
    interaction.addFragment(basic(m2));
    timing(m2.getReceive(), UTiming.Order.LEQ, 2, m2.getSend());
    // rcv_m2 - snd_m2 <= 2 and >= 5 cannot both hold.
    timing(m2.getReceive(), UTiming.Order.GEQ, 5, m2.getSend());
    assertEquals(Set.of(Set.of(m2.getSend(), m2.getReceive())), inconsistencies(new Analysis(interaction)));
  }

  @Test
  void alternativesGiveOneMatrixEach() {
    UMessage m1 = message("m1", a, b);
    UMessage m2 = message("m2", a, b);
    interaction.addFragment(UInteractionFragment.alt(Arrays.asList(operand(basic(m1)), operand(basic(m2)))));
    // Constrains only the alternative with m1
    timing(m1.getReceive(), UTiming.Order.LT, 0, m1.getSend());

    Analysis analysis = new Analysis(interaction);
    // The m1 branch names both of its occurrences; the m2 branch has none.
    assertEquals(Set.of(Set.of(m1.getSend(), m1.getReceive()), Set.of()), inconsistencies(analysis));
    // The matrices are closed in place and stay members of their set
    assertTrue(analysis.getMatrices().containsAll(analysis.getCanonicals()));
  }

  @Test
  void operandsWithoutConstraintsLeaveTheirSiblings() {
    UMessage m1 = message("m1", a, b);
    // The timing is added before the fragment holding m1, and the analysis still applies it.
    timing(m1.getReceive(), UTiming.Order.LT, 0, m1.getSend());
    UInteractionOperand invariant = operand(new UStateInvariant(a, UExpression.trueConst()));

    // In parallel, the invariant's operand adds nothing, and the single matrix keeps m1's
    // inconsistency.
    interaction.addFragment(UInteractionFragment.par(Arrays.asList(operand(basic(m1)), invariant)));
    assertEquals(Set.of(Set.of(m1.getSend(), m1.getReceive())), inconsistencies(new Analysis(interaction)));

    // An alternative without constraints is a consistent run of its own
    interaction.getFragments().clear();
    // The same invariant operand, now as an alternative, is a run of its own with no
    // inconsistencies.
    interaction.addFragment(UInteractionFragment.alt(Arrays.asList(operand(basic(m1)), invariant)));
    assertEquals(new HashSet<>(Arrays.asList(Set.of(m1.getSend(), m1.getReceive()), Set.of())),
        inconsistencies(new Analysis(interaction)));
  }
}
