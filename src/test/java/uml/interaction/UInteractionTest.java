/*
 * Checks that a model declaration prints a collaboration's interaction with its lifelines,
 * messages, an opt fragment and a timing constraint.
 */
package uml.interaction;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import uml.UClass;
import uml.UCollaboration;
import uml.UContext;
import uml.UExpression;
import uml.UModel;
import uml.UObject;

import util.Identifier;

class UInteractionTest {

  @Test
  void collaborationDeclaresItsInteractions() {
    UModel model = new UModel("m");
    UClass c = model.addClass("C");
    UCollaboration collaboration = new UCollaboration("col", model);
    model.addCollaboration(collaboration);
    UInteraction interaction = new UInteraction("scenario", collaboration);
    ULifeline a = interaction.addLifeline(new UObject("a", c));
    ULifeline b = interaction.addLifeline(new UObject("b", c));
    UMessage m1 = interaction.addMessage("m1", a, Identifier.id("go"), Arrays.asList(UExpression.intConst(1)), b);
    UBasicFragment basic = new UBasicFragment();
    basic.addMessage(m1);
    UInteractionOperand operand = new UInteractionOperand();
    operand.addFragment(basic);
    // opt wraps a single operand holding the basic fragment.
    interaction.addFragment(UInteractionFragment.opt(operand));
    // Receive minus send of m1 at most 5, printed as "timing rcv_m1 - snd_m1 <= 5;".
    interaction.addTiming(new UTiming(Arrays.asList(m1.getReceive()), Arrays.asList(m1.getSend()), UTiming.Order.LEQ,
        UExpression.intConst(5), UContext.collaboration(collaboration)));

    // Inside a basic fragment each message appears as its send and receive occurrences, with the
    // receive printed "after" its send.
    assertTrue(model.declaration().contains(String.join("\n",
        "    interaction scenario {",
        "      lifeline a;",
        "      lifeline b;",
        "      message m1 : a -> b.go(1);",
        "      opt {",
        "        basic {",
        "          snd_m1;",
        "          rcv_m1 after snd_m1;",
        "        }",
        "      }",
        "      timing rcv_m1 - snd_m1 <= 5;",
        "    }")), model.declaration());
  }
}
