/*
 * Builds a probabilistic timed automaton with RSystem.pta and one module and compares the rendered
 * declaration. Expressions come from the static helpers of RExpression, updates from RUpdate, and
 * each RCommand pairs a guard with branches weighted by probability. The output order differs from
 * the order of the calls: constants print before the module even though they are added after it,
 * and variables print in the order given to addVariables rather than the order of creation.
 */
package prism;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static prism.RExpression.*;

import org.junit.jupiter.api.Test;

/**
 * Renders a PRISM model as IdaTranslator builds it: constants, one module with variables, a clock
 * and commands whose branches update them, and labels.
 */
class RSystemTest {

	@Test
	void rendersModuleWithConstantsClockLabelsAndUpdates() {
		RSystem system = RSystem.pta();
		RModule module = new RModule("Interaction");
		system.addModule(module);
		RConstant empty = new RConstant(RDataType.intType(), "empty", intConst(0));
		RConstant object = new RConstant(RDataType.intType(), "o1", intConst(1));
		RVariable state = RVariable.integer("state", intConst(0), intConst(2), intConst(0));
		RVariable n = RVariable.integer("n", intConst(0), intConst(10), intConst(0));
		// The initial value can be a constant and renders by name, as init empty.
		RVariable sender = RVariable.integer("sender", intConst(0), intConst(1), access(empty));
		RClock x = new RClock("x");
		module.addCommand(new RCommand("go",
				and(and(eq(access(state), intConst(0)), geq(access(x), intConst(2))), lt(access(n), intConst(10))),
				new RBranch(0.5, RUpdate.assign(state, intConst(1)), RUpdate.assign(sender, access(object)), RUpdate.reset(x)),
				new RBranch(0.5, RUpdate.inc(n), RUpdate.assign(state, intConst(0)))));
		// An empty action name renders as an unlabelled [] command.
		module.addCommand(new RCommand("",
				and(and(eq(access(state), intConst(1)), neg(leq(access(n), intConst(0)))), neg(eq(access(sender), access(empty)))),
				new RBranch(RUpdate.assign(n, arithmetical(access(n), ROperator.SUB, intConst(1))),
						RUpdate.assign(state, intConst(2)))));
		module.addVariables(n, sender, state);
		module.addClock(x);
		system.addConstant(empty);
		system.addConstant(object);
		// falseConst in the disjunction is left out of the output, leaving state = 2.
		system.addLabel(new RLabel("finish", or(falseConst(), eq(access(state), intConst(2)))));
		system.addLabel(new RLabel("recurrence", or(eq(access(state), intConst(0)), eq(access(state), intConst(1)))));

		assertEquals("""
				pta

				const int empty = 0;
				const int o1 = 1;
				module Interaction
				  n : [0..10] init 0;
				  sender : [0..1] init empty;
				  state : [0..2] init 0;

				  x : clock;

				  [go] (state = 0 & x >= 2) & n < 10 -> 0.5:(state'=1) & (sender'=o1) & (x'=0) + 0.5:(n'=n + 1) & (state'=0);
				  [] (state = 1 & n > 0) & sender != empty -> 1.0:(n'=n - 1) & (state'=2);
				endmodule

				label "finish" = state = 2;
				label "recurrence" = state = 0 | state = 1;
				""", system.declaration());
	}
}
