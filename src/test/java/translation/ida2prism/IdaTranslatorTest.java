/*
 * Builds small interactions between two lifelines of one class, turns each into an automaton with
 * IAutomaton.interaction, translates that with IdaTranslator into PRISM text and checks the text
 * with regular expressions. The constructor sets up the shared model: class C with operations ping
 * and go(n : int), a collaboration and lifelines a and b. JUnit makes a new instance for each test
 * method, so every test starts from an empty interaction. guardState and the patterns pull state
 * numbers out of the generated commands, so the tests compare states without relying on their
 * exact numbering.
 */
package translation.ida2prism;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import uml.UClass;
import uml.UCollaboration;
import uml.UContext;
import uml.UExpression;
import uml.UModel;
import uml.UObject;
import uml.UOperation;
import uml.UParameter;
import uml.ida.IAutomaton;
import uml.interaction.UBasicFragment;
import uml.interaction.UInteraction;
import uml.interaction.UInteractionFragment;
import uml.interaction.UInteractionOperand;
import uml.interaction.ULifeline;
import uml.interaction.UMessage;
import uml.interaction.UTiming;

import util.Identifier;
import util.UnlimitedNatural;

class IdaTranslatorTest {
    private final UModel model = new UModel("m");
    private final UCollaboration collaboration = new UCollaboration("col", model);
    private final UInteraction interaction = new UInteraction("scenario", collaboration);
    private final ULifeline a;
    private final ULifeline b;

    /**
     * Operations must be added to C before messages name them, since messages refer to operations
     * only by identifier.
     */
    IdaTranslatorTest() {
        UClass c = model.addClass("C");
        UOperation ping = new UOperation("ping", c, false);
        c.addOperation(ping);
        UOperation go = new UOperation("go", c, false);
        go.addParameter(new UParameter("n", model.getInteger(), go));
        c.addOperation(go);
        model.addCollaboration(collaboration);
        a = interaction.addLifeline(new UObject("a", c));
        b = interaction.addLifeline(new UObject("b", c));
    }

    /**
     * Adds the message to the interaction and returns it; the caller still has to place it in a
     * fragment.
     */
    private UMessage message(String name, ULifeline from, String operation, List<UExpression> arguments, ULifeline to) {
        return interaction.addMessage(name, from, Identifier.id(operation), arguments, to);
    }

    /**
     * Wraps a single message in a basic fragment inside its own operand, the shape alt expects for
     * each alternative.
     */
    private static UInteractionOperand operand(UMessage message) {
        UBasicFragment basic = new UBasicFragment();
        basic.addMessage(message);
        UInteractionOperand operand = new UInteractionOperand();
        operand.addFragment(basic);
        return operand;
    }

    /**
     * Builds a new automaton from the interaction on each call and translates it in the
     * collaboration's context, returning only the declaration text.
     */
    private String prism() {
        return IdaTranslator.translate(IAutomaton.interaction(interaction), UContext.collaboration(collaboration))
                .declaration();
    }

    /** The numbers of the states in which a command labelled so may fire. */
    private static int guardState(String prism, String label) {
        // The label goes into the pattern unescaped, so it must not hold regex metacharacters;
        // only the first matching command is read.
        Matcher matcher = Pattern.compile("\\[" + label + "\\] state = (\\d+)").matcher(prism);
        assertTrue(matcher.find(), label + " in\n" + prism);
        return Integer.parseInt(matcher.group(1));
    }

    @Test
    void loopAfterMessageKeepsOrderAndAcceptsAtTheEnd() {
        // The send label checked below joins sender a, receiver b, operation go and the argument
        // 1.
        UMessage m1 = message("m1", a, "go", Arrays.asList(UExpression.intConst(1)), b);
        UMessage m2 = message("m2", b, "ping", Arrays.asList(), a);
        UBasicFragment first = new UBasicFragment();
        first.addMessage(m1);
        interaction.addFragment(first);
        UBasicFragment body = new UBasicFragment();
        body.addMessage(m2);
        interaction.addFragment(UInteractionFragment.loop(body, UnlimitedNatural.nat(1), UnlimitedNatural.nat(2)));
        // Requires rcv_m1 - snd_m1 <= 5, which shows up as the clock bound c_N <= 5 on the receive
        // command.
        interaction.addTiming(new UTiming(Arrays.asList(m1.getReceive()), Arrays.asList(m1.getSend()),
                UTiming.Order.LEQ, UExpression.intConst(5), UContext.collaboration(collaboration)));
        String prism = prism();

        assertTrue(prism.startsWith("pta"), prism);
        // The receive of m1 waits for its send (a boolean set to true), under the timing's clock
        Matcher send = Pattern.compile("\\[snd_a_b_go_1\\] state = (\\d+) & !(v_\\d+_0) -> 1.0:\\(\\2'=true\\)")
                .matcher(prism);
        assertTrue(send.find(), prism);
        // Reuses both groups: the receive fires in the same state, only after the send flag is
        // true, while its own flag v_N_1 is still false.
        assertTrue(Pattern.compile("\\[rcv_a_b_go_1\\] \\(state = " + send.group(1) + " & \\(!v_\\d+_1 & "
                + send.group(2) + "\\)\\) & c_\\d+ <= 5 ").matcher(prism).find(), prism);
        // The loop's body comes in another state than m1, counted up to 2, and m2 has no arguments
        int loop = guardState(prism, "snd_b_a_ping");
        // The loop body waits in another state than m1's.
        assertFalse(loop == Integer.parseInt(send.group(1)), prism);
        // The loop counter is bounded by the loop's maximum of 2.
        assertTrue(prism.contains("< 2"), prism);
        // The accepting end is neither of them
        Matcher finish = Pattern.compile("label \"finish\" = state = (\\d+);").matcher(prism);
        assertTrue(finish.find(), prism);
        // The finish label must name a state other than the loop's.
        assertFalse(Integer.parseInt(finish.group(1)) == loop, prism);
        assertTrue(IAutomaton.interaction(interaction).isAccepting());
    }

    @Test
    void alternativesAndUnboundedLoopRecur() {
        // Two ping messages without arguments, in opposite directions, so their labels differ only
        // in sender and receiver.
        UMessage m1 = message("m1", a, "ping", Arrays.asList(), b);
        UMessage m2 = message("m2", b, "ping", Arrays.asList(), a);
        interaction.addFragment(UInteractionFragment.alt(Arrays.asList(operand(m1), operand(m2))));
        UBasicFragment body = new UBasicFragment();
        body.addMessage(message("m3", a, "ping", Arrays.asList(), a));
        // A loop from 0 to infinity, whose head can be reached again from its body.
        interaction.addFragment(UInteractionFragment.loop(body, UnlimitedNatural.nat(0), UnlimitedNatural.infty()));
        IAutomaton automaton = IAutomaton.interaction(interaction);
        String prism = prism();

        // The two alternatives wait in different states
        assertFalse(guardState(prism, "snd_a_b_ping") == guardState(prism, "snd_b_a_ping"), prism);
        assertTrue(automaton.isAccepting());
        // The head of the unbounded loop is reached again from its body: a recurrence state
        assertEquals(1, automaton.getRecurrenceStates().size());
        assertTrue(automaton.isRecurring(), automaton.declaration());
        // Once there is a recurrence state, the recurrence label must not be the constant false.
        assertFalse(prism.contains("label \"recurrence\" = false"), prism);
    }
}
