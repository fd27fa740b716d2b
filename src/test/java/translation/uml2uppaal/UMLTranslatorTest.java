package translation.uml2uppaal;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import uml.UAttribute;
import uml.UClass;
import uml.UCollaboration;
import uml.UExpression;
import uml.UModel;
import uml.UObject;
import uml.UReception;
import uml.USignal;
import uml.USlot;
import uml.interaction.UBasicFragment;
import uml.interaction.UInteraction;
import uml.interaction.UInteractionFragment;
import uml.interaction.UInteractionOperand;
import uml.interaction.UMessage;
import util.Identifier;
import util.UnlimitedNatural;

class UMLTranslatorTest {

  /** Objects a and b of a class C without a state machine, b's x given by a slot. */
  private static UInteraction interaction(UModel model) {
    USignal go = new USignal("go", model);
    model.addSignal(go);
    UClass c = model.addClass("C");
    c.addReception(new UReception("go", go, c));
    // The argument 1 gives a single value; UModelTest prints a size of 2 as boolean[2].
    UAttribute x = new UAttribute("x", model.getInteger(), 1, c);
    c.addAttribute(x);
    UCollaboration collaboration = new UCollaboration("col", model);
    model.addCollaboration(collaboration);
    UObject a = new UObject("a", c);
    UObject b = new UObject("b", c);
    // b's slot value 3 is passed as the constructor argument in "b := C(objB, 3);".
    b.addSlot(new USlot(x, UExpression.intConst(3)));
    collaboration.addObject(a);
    collaboration.addObject(b);
    return new UInteraction("i", collaboration);
  }

  /**
   * The objects start with their slot values, a class without a state machine takes its events
   * and announces their reception, and the observer sees a message received only after it is sent, in a loop of two passes.
   */
  @Test
  void observerFollowsTheInteraction() {
    UInteraction interaction = interaction(new UModel("m"));
    // Lifelines follow the collaboration's object order: index 0 is a, index 1 is b.
    var a = interaction.addLifeline(interaction.getCollaboration().getObjects().get(0));
    var b = interaction.addLifeline(interaction.getCollaboration().getObjects().get(1));
    // The message carries the signal go with no arguments, from a to b.
    UMessage m = interaction.addMessage("m", a, Identifier.id("go"), List.of(), b);
    UBasicFragment basic = new UBasicFragment();
    basic.addMessage(m);
    // Minimum and maximum are both 2, so the loop makes exactly two passes.
    interaction.addFragment(UInteractionFragment.loop(basic, UnlimitedNatural.nat(2), UnlimitedNatural.nat(2)));

    String system = UMLTranslator.translate(interaction).declaration();
    assertTrue(system.contains("b := C(objB, 3);"), system);
    assertTrue(system.contains("idle -> received { sync toStateMachine[self]?; }"), system);
    assertTrue(system.contains("received -> idle { sync observeReceive!; }"), system);
    // the announced message is copied, as the guards see comm before the sender sets it
    assertTrue(system.contains("{ sync observeReceive?; assign message = comm, sending = false; }"), system);
    // The receive is seen only while no announcement is pending, before it was seen, after the
    // send, and only for a message from a to b with id go.
    assertTrue(system.contains("guard !sending && !rcv_m && snd_m && message.sender == objA && message.receiver == objB "
        + "&& message.id == go; assign rcv_m = true;"), system);
    // two passes over the basic fragment, each resetting what has been seen
    assertTrue(system.split("assign snd_m = false, rcv_m = false").length == 3, system);
  }

  @Test
  void negatedFragmentsCannotBeObserved() {
    UInteraction interaction = interaction(new UModel("m"));
    // An empty operand is enough: translate refuses any negated fragment.
    interaction.addFragment(UInteractionFragment.not(new UInteractionOperand()));
    assertThrows(IllegalStateException.class, () -> UMLTranslator.translate(interaction));
  }
}
