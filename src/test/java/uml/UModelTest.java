/*
 * Builds a complete model through the API and compares its declaration with the expected text. The
 * model has class C with a sized attribute, a static array attribute, an operation with a body, a
 * reception and a hierarchical state machine, plus collaboration Sys with an object, a property
 * set by option and a test case. The expected string stops before the test case, whose text is
 * checked apart at its ends and then spliced back for the full comparison. The last part shows
 * that a parameter added to a reception shows up in its signal's declaration.
 */
package uml;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import uml.statemachine.UEvent;
import uml.statemachine.UPseudoState;
import uml.statemachine.URegion;
import uml.statemachine.UState;
import uml.statemachine.UStateMachine;
import uml.testcase.UObservable;
import uml.testcase.UTestCase;
import util.Identifier;
import util.properties.PropertyException;

class UModelTest {

  @Test
  void modelBuiltThroughTheApiDeclaresAsUteText() throws PropertyException {
    UModel model = new UModel("M");
    UClass c = model.addClass("C");
    UAttribute x = new UAttribute("x", model.getInteger(), 1, c);
    // The initial value is printed after the type, as "x : int = 1".
    x.addInitialValue(UExpression.intConst(1));
    c.addAttribute(x);
    UAttribute a = new UAttribute("a", model.getBoolean(), 2, c);
    // Static with size 2 prints as "static attribute a : boolean[2]", with no initial value.
    a.setStatic(true);
    c.addAttribute(a);
    UOperation op = new UOperation("op", c, false);
    op.addParameter(new UParameter("n", model.getInteger(), op));
    // The two actions in sequence print as two statements in the operation's body.
    op.addMethod(UAction.seq(UAction.assignment(Identifier.id("x"), UExpression.statual(Identifier.id("n"))),
        UAction.post(Identifier.id("x"), UAction.PostKind.INC)));
    c.addOperation(op);
    USignal s = new USignal("S", model);
    model.addSignal(s);
    UReception r = new UReception("s", s, c);
    c.addReception(r);
    UStateMachine machine = new UStateMachine(c);
    c.setStateMachine(machine);
    URegion main = machine.addRegion("main");
    UPseudoState init = main.addPseudoState("init", UPseudoState.Kind.INITIAL);
    UState on = main.addState("On");
    // A region of state On, so Busy is printed nested inside On.
    URegion sub = on.addRegion("sub");
    UState busy = sub.addState("Busy");
    // With no trigger, a true guard and a skip effect, the transition prints as a bare "init ->
    // On;" with no block.
    machine.addTransition(init, on, null, UExpression.trueConst(), UAction.skip());
    // The sub-region's initial state is created after Busy, and the expected text lists Busy
    // first; both are named through their owner, as On.init and On.Busy.
    machine.addTransition(sub.addPseudoState("init", UPseudoState.Kind.INITIAL), busy, null, UExpression.trueConst(),
        UAction.skip());
    // The trigger is the signal event of reception s, printed "trigger s();", with the guard x > 0
    // and the effect x--.
    machine.addTransition(on, main.addFinalState("end"), UEvent.signal(r),
        UExpression.binary(UExpression.statual(Identifier.id("x")), UOperator.GT, UExpression.intConst(0)),
        UAction.post(Identifier.id("x"), UAction.PostKind.DEC));

    UCollaboration collaboration = new UCollaboration("Sys", model);
    model.addCollaboration(collaboration);
    UObject o = new UObject("o", c);
    o.addSlot(new USlot(x, UExpression.intConst(5)));
    // A slot with a list of values prints as "a = { true, false };".
    o.addSlot(new USlot(a, List.of(UExpression.trueConst(), UExpression.falseConst())));
    collaboration.addObject(o);
    // The option is parsed and then committed; the collaboration block lists only mutex = true,
    // while the model block prints every property, mutex = false among them.
    collaboration.getProperties().parseByOption("--mutex");
    collaboration.getProperties().commit();
    UTestCase t = new UTestCase("T", collaboration);
    // The test case observes reception s on object o.
    t.addOccurrence(UObservable.occ(null, Identifier.id("s"), List.of(), o));

    String expected = "model M {\n" +
        "  properties {\n" +
        "    intMin = -10;\n" +
        "    intMax = 10;\n" +
        "    internalQueueCapacity = 5;\n" +
        "    externalQueueCapacity = 5;\n" +
        "    deferredQueueCapacity = 5;\n" +
        "    mutex = false;\n" +
        "    doubleChecks = false;\n" +
        "    cycleBased = false;\n" +
        "  }\n" +
        "\n" +
        "  class C {\n" +
        "    attribute x : int = 1;\n" +
        "    static attribute a : boolean[2];\n" +
        "\n" +
        "    operation op(n : int) {\n" +
        "      x = n;\n" +
        "      x++;\n" +
        "    }\n" +
        "    reception s();\n" +
        "\n" +
        "    behaviour {\n" +
        "      region main {\n" +
        "        initial init;\n" +
        "        state On {\n" +
        "          region sub {\n" +
        "            state Busy;\n" +
        "            initial init;\n" +
        "          }\n" +
        "        }\n" +
        "        final end;\n" +
        "      }\n" +
        "\n" +
        "      transitions {\n" +
        "        init -> On;\n" +
        "        On.init -> On.Busy;\n" +
        "        On -> end {\n" +
        "          trigger s();\n" +
        "          guard x > 0;\n" +
        "          effect {\n" +
        "            x--;\n" +
        "          }\n" +
        "        }\n" +
        "      }\n" +
        "    }\n" +
        "  }\n" +
        "\n" +
        "  collaboration Sys {\n" +
        "    properties {\n" +
        "      mutex = true;\n" +
        "    }\n" +
        "\n" +
        "    object o : C {\n" +
        "      x = 5;\n" +
        "      a = { true, false };\n" +
        "    }\n" +
        "\n";
    String testCase = t.declaration("    ");
    // Only the ends of the test case's text are fixed: its header at four spaces and its two
    // closing braces.
    assertTrue(testCase.startsWith("    test case T {\n") && testCase.endsWith("\n      }\n    }"), testCase);
    // The test case text is printed inside the collaboration, after its objects.
    assertEquals(expected + testCase + "\n  }\n}", model.declaration());

    // go is never added to the model, and the parameter n added to its reception shows up as a
    // field in go's declaration.
    USignal go = new USignal("go", model);
    UReception withParameter = new UReception("go", go, c);
    withParameter.addParameter(new UParameter("n", model.getInteger(), withParameter));
    assertEquals("  signal go {\n    n : int;\n  }", go.declaration("  "));
  }
}
