/*
 * Builds UML state machines by hand or reads one from an XMI file, translates each through
 * getMachine into a guarded-command program, and checks the printed text of that program.
 * program() supplies a shared fixture. branches() cuts the text into the bodies of the branches
 * whose guard lines contain given fragments. assertReacts() checks that each such body contains
 * given statements as an ordered subsequence. The checks therefore depend only on the printed
 * form: the ":: guard" branch syntax, indentation as nesting, and the exact spelling of each
 * statement.
 */
package uml.smile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import uml.UAction;
import uml.UClass;
import uml.UExpression;
import uml.UModel;
import uml.UReception;
import uml.USignal;
import uml.parser.xmi.XMIReader;
import uml.statemachine.UEvent;
import uml.statemachine.UFinalState;
import uml.statemachine.UPseudoState;
import uml.statemachine.URegion;
import uml.statemachine.UState;
import uml.statemachine.UStateMachine;
import util.Identifier;
import util.Objects;

class SMachineTest {

	/**
	 * Builds the action "variable = value" used for entry, exit and effect actions; the program
	 * prints these as blocks such as "{ a = 1; }".
	 */
	private static UAction assign(String variable, int value) {
		return UAction.assignment(Identifier.id(variable), UExpression.intConst(value));
	}

	/**
	 * Off -start-> Serving.Replying; Off -break-> Broken (a region without initial);
	 * Serving (entry a = 1, exit a = 3) with Ready (exit b = 1) -ping / b = 2-> Replying (entry
	 * a = 2, defers ping) -completion-> Ready, Ready -quit-> Done; Serving -stop-> Done (final).
	 */
	private static String program() {
		UModel model = new UModel("m");
		UClass server = model.addClass("Server");
		UEvent[] events = new UEvent[5];
		// The order matters because the transitions below refer to events by index: events[0] is
		// start, events[1] break, events[2] ping, events[3] quit and events[4] stop.
		String[] names = { "start", "break", "ping", "quit", "stop" };
		for (int i = 0; i < names.length; i++)
			events[i] = UEvent.signal(new UReception(names[i], new USignal(names[i], model), server));
		UStateMachine machine = new UStateMachine(server);
		URegion top = machine.addRegion("top");
		UPseudoState init = top.addPseudoState("init", UPseudoState.Kind.INITIAL);
		UState off = top.addState("Off");
		UState broken = top.addState("Broken");
		// B is the only vertex of Broken's region, with no initial pseudostate and no incoming
		// transition, so entering Broken can reach no state there and must yield "fail;".
		broken.addRegion("r").addState("B");
		UState serving = top.addState("Serving");
		serving.setEntryAction(assign("a", 1));
		serving.setExitAction(assign("a", 3));
		UFinalState done = top.addFinalState("Done");
		URegion inner = serving.addRegion("inner");
		UPseudoState innerInit = inner.addPseudoState("init", UPseudoState.Kind.INITIAL);
		UState ready = inner.addState("Ready");
		ready.setExitAction(assign("b", 1));
		UState replying = inner.addState("Replying");
		replying.setEntryAction(assign("a", 2));
		// Because Replying defers ping, a ping that arrives while Replying is active is expected
		// to print as "defer;" rather than as a transition.
		replying.addDeferrableEvent(events[2]);
		UExpression t = UExpression.trueConst();
		machine.addTransition(init, off, null, t, UAction.skip());
		machine.addTransition(off, replying, events[0], t, UAction.skip());
		machine.addTransition(off, broken, events[1], t, UAction.skip());
		machine.addTransition(innerInit, ready, null, t, UAction.skip());
		machine.addTransition(ready, replying, events[2], t, assign("b", 2));
		machine.addTransition(replying, ready, null, t, UAction.skip());
		machine.addTransition(ready, done, events[3], t, UAction.skip());
		machine.addTransition(serving, done, events[4], t, UAction.skip());

		// Every test reads this rendered string rather than the S* objects, so a change in
		// printing breaks the tests even when the semantics stay the same.
		return machine.getMachine(model.getProperties()).getStatement().declaration();
	}

	/**
	 * The bodies (trimmed lines up to the next branch at the same depth) of all the branches whose
	 * guard holds all the literals supplied; there must be one at least.
	 */
	private static List<List<String>> branches(String program, String... literals) {
		List<List<String>> result = new ArrayList<>();
		// A guard is recognised by a line that starts with "::" once trimmed, and every literal
		// must occur on that same line; a guard wrapped over two lines would not match.
		String[] lines = program.split("\n");
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			boolean matches = line.trim().startsWith("::");
			for (String literal : literals)
				matches &= line.contains(literal);
			if (matches) {
				// The body is every following line indented deeper than the "::". It stops at the
				// first line at the same or lesser depth, such as the next sibling branch. An
				// empty line also ends the body, because indexOf("") is 0.
				int indent = line.indexOf("::");
				List<String> body = new ArrayList<>();
				for (int j = i + 1; j < lines.length && lines[j].indexOf(lines[j].trim()) > indent; j++)
					body.add(lines[j].trim());
				result.add(body);
			}
		}
		// Failing when nothing matched keeps a mistyped literal from letting assertReacts pass
		// with no branches checked.
		assertFalse(result.isEmpty(), "no branch for " + List.of(literals) + " in\n" + program);
		return result;
	}

	/** Every such branch does the statements supplied in this order. */
	private static void assertReacts(String program, List<String> guard, String... statements) {
		// Every matching branch is checked, so a guard fragment that matches several branches
		// demands the same statements in all of them.
		for (List<String> body : branches(program, guard.toArray(new String[0]))) {
			int last = -1;
			for (String statement : statements) {
				// Searching only after the previous match lets other statements sit between the
				// expected ones, as long as the order holds. Example: with body [chosen;, x;, { b
				// = 1; }], "chosen;" gives next 0 and last 0; "{ b = 1; }" is then found at index
				// 1 of the sublist, so last becomes 0 + 1 + 1 = 2.
				int next = body.subList(last + 1, body.size()).indexOf(statement);
				assertTrue(next >= 0, statement + " missing or out of order in " + body);
				// next is counted from last + 1, so this step turns it back into an absolute index
				// into body.
				last += next + 1;
			}
		}
	}

	@Test
	void reactsToTriggers() {
		String program = program();
		// The trigger-free transition from init to Off is taken during initialisation, so region0
		// already holds Off before the loop begins.
		assertTrue(program.startsWith("initialisation;\nregion0 = <Off>;\ndo\n"), program);
		// exit of the inner state, effect, entry, target, completion of the target
		assertReacts(program, List.of("region1 == <Serving.Ready>", "match({ ping })"),
				"chosen;", "{ b = 1; }", "{ b = 2; }", "{ a = 2; }", "region1 = <Serving.Replying>;",
				"complete(true, Serving.Replying);");
		// a transition from the inner state leaves the inner state first, then its container
		assertReacts(program, List.of("region1 == <Serving.Ready>", "match({ quit })"),
				"chosen;", "{ b = 1; a = 3; }", "region0 = <Done>;", "region1 = <empty>;");
		// the active inner state is left first also when the transition leaves its container
		assertReacts(program, List.of("region1 == <Serving.Ready>", "match({ stop })"),
				"chosen;", "{ b = 1; }", "{ a = 3; }", "region0 = <Done>;");
		// entering a nested state enters its container first
		assertReacts(program, List.of("match({ start })"),
				"chosen;", "{ a = 1; a = 2; }", "region0 = <Serving>;", "region1 = <Serving.Replying>;",
				"complete(true, Serving.Replying);");
		// a region entered without an initial vertex
		assertReacts(program, List.of("match({ break })"), "fail;");
	}

	@Test
	void defersCompletesAndTerminates() {
		String program = program();
		assertReacts(program, List.of("region1 == <Serving.Replying>", "match({ ping })"), "defer;");
		// Replying's completion is matched as its own event and guarded by completed(...); taking
		// it clears that completion flag before Ready is set.
		assertReacts(program, List.of("match({ completion_Serving_Replying })", "completed(Serving.Replying)"),
				"chosen;", "uncomplete(Serving.Replying);", "region1 = <Serving.Ready>;");
		// The literal includes ":: " and " ->", so it selects only a guard made of exactly that
		// one condition.
		assertReacts(program, List.of(":: region0 == <Done> ->"), "success;");
	}

	@Test
	void translatesTheExampleModel() throws Exception {
		UModel model = XMIReader.read("examples/pingpong.xmi");
		String server = Objects.requireNonNull(model.getC1ass("Server")).getStateMachine().getMachine(model.getProperties())
				.getStatement().declaration();
		// The expected text shows one assignment block followed by the initial states of both
		// regions, all before the loop.
		assertTrue(server.startsWith("initialisation;\n{ received = 0; }\nregion0 = <Serving>;\nregion1 = <Serving.Ready>;\ndo\n"), server);
		assertReacts(server, List.of("region1 == <Serving.Ready>", "match({ ping })"),
				"chosen;", "{ received = n; }", "region1 = <Serving.Replying>;", "startTimer(false, after_Serving_Replying_1);");
		assertReacts(server, List.of("match({ after_Serving_Replying_1 })"),
				"chosen;", "stopTimer(after_Serving_Replying_1);", "{ client.pong(received); }", "region1 = <Serving.Ready>;");
		// the call is acknowledged; leaving the composite state stops the timer of its active state
		assertReacts(server, List.of("region1 == <Serving.Replying>", "match({ stop })"),
				"chosen;", "acknowledge;", "{ stopped = true; }", "stopTimer(after_Serving_Replying_1);", "region0 = <Done>;",
				"region1 = <empty>;");
		assertReacts(server, List.of(":: region0 == <Done> ->"), "success;");

		String client = Objects.requireNonNull(model.getC1ass("Client")).getStateMachine().getMachine(model.getProperties())
				.getStatement().declaration();
		// The fragments [n >= MAX] and [n < MAX] tell apart the two branches that share the pong
		// trigger in Waiting.
		assertReacts(client, List.of("region0 == <Waiting>", "match({ pong })", "[n >= MAX]"),
				"chosen;", "{ server.stop(); }", "region0 = <Done>;");
		assertReacts(client, List.of("region0 == <Waiting>", "match({ pong })", "[n < MAX]"),
				"chosen;", "{ count = n + 1; server.ping(count); }");
	}

	/**
	 * A branch under the negated conjunction of two other guards runs also when one of them holds,
	 * so it is no else; a copy between variables that may hold different values is kept.
	 */
	@Test
	void simplifyingKeepsWhatMayDiffer() throws Exception {
		SVariable a = SVariable.flag("a"), b = SVariable.flag("b");
		SGuard ga = SGuard.literal(SLiteral.eq(a, true)), gb = SGuard.literal(SLiteral.eq(b, true));
		SStatement choice = SBranching.choice(SBranch.branch(ga, SCommand.assign(b, SValue.falseValue())),
				SBranch.branch(gb, SCommand.assign(a, SValue.falseValue())),
				SBranch.branch(SGuard.neg(SGuard.and(ga, gb)), SCommand.skip())).getSimplified();
		// Only the printed text is checked: the word "else" must not appear anywhere in it.
		assertFalse(choice.declaration().contains("else"), choice.declaration());

		UModel model = XMIReader.read("examples/pingpong.xmi");
		SMachine server = model.getC1ass("Server").getStateMachine().getMachine(model.getProperties());
		Set<SValue> both = Set.of(SValue.falseValue(), SValue.trueValue());
		// Starting from the server's initial state, a and b may each be false or true. Neither
		// side of a = b is therefore known, and the assignment cannot be folded to a constant.
		SState state = SState.initial(server).withAssignment(a, both).withAssignment(b, both);
		assertEquals(SCommand.assign(a, b), SCommand.assign(a, b).partiallyEvaluate(state));
	}

	/**
	 * P's regions: X1 -go-> X2 and Y; X2 and Y join into Done. The join waits for X2 as well.
	 */
	@Test
	void joinsOnlyWhenAllSourcesAreActive() {
		UModel model = new UModel("m");
		UClass c = model.addClass("C");
		UEvent go = UEvent.signal(new UReception("go", new USignal("go", model), c));
		UStateMachine machine = new UStateMachine(c);
		URegion top = machine.addRegion("top");
		UState p = top.addState("P");
		URegion r1 = p.addRegion("r1"), r2 = p.addRegion("r2");
		UState x1 = r1.addState("X1"), x2 = r1.addState("X2"), y = r2.addState("Y");
		UPseudoState join = top.addPseudoState("j", UPseudoState.Kind.JOIN);
		UExpression t = UExpression.trueConst();
		machine.addTransition(top.addPseudoState("i", UPseudoState.Kind.INITIAL), p, null, t, UAction.skip());
		machine.addTransition(r1.addPseudoState("i", UPseudoState.Kind.INITIAL), x1, null, t, UAction.skip());
		machine.addTransition(r2.addPseudoState("i", UPseudoState.Kind.INITIAL), y, null, t, UAction.skip());
		machine.addTransition(x1, x2, go, t, UAction.skip());
		machine.addTransition(x2, join, null, t, UAction.skip());
		machine.addTransition(y, join, null, t, UAction.skip());
		machine.addTransition(join, top.addFinalState("Done"), null, t, UAction.skip());
		String program = machine.getMachine(model.getProperties()).getStatement().declaration();
		// The join's completion event is named after both source states. Its branch is guarded by
		// X2 being the active state of region1.
		assertReacts(program, List.of("region1 == <P.r1.X2>", "match({ completion_P_r1_X2_P_r2_Y })"),
				"chosen;", "uncomplete(P.r1.X2);", "region0 = <Done>;");
		// No line pairs X1 being active with that completion event, so the join is never offered
		// while r1 is still in X1.
		assertFalse(program.lines().anyMatch(line -> line.contains("<P.r1.X1>") && line.contains("completion_P_r1_X2")),
				program);
	}
}
