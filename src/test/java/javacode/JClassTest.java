/*
 * Builds JClass trees and compares the rendered Java with exact text. A loop and a choice both
 * render as labelled while (true) statements: the loop ends its unguarded branch with continue,
 * the choice ends with break, so it passes at most once. A JCycle renders gotos as a switch over
 * gotoVar inside a labelled loop; backpatch runs after the cycle is built and is given the jumps
 * that target it, so each jump becomes an assignment to gotoVar and a continue.
 */
package javacode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Renders a Java class as the translators build it: a parameterised method whose body holds a
 * labelled loop, a labelled choice and a cycle left by a goto. The expected text compiles with javac.
 */
class JClassTest {

	@Test
	void rendersLabelledLoopsJumpsAndParameters() {
		JClass c = new JClass("demo", "Worker", "public");
		c.addAttribute(new JAttribute("count", "int", "0", "private"));
		JBlock body = new JBlock();
		// The cycle below writes gotoVar as its jump state, so the method body declares it.
		body.addVariable(new JVariableDeclaration("gotoVar", "int", "0"));
		body.addBlockStatement(new JLoop(new JLabel("loop"), Arrays.asList(
				JBranch.guarded("count >= n", new JBreak(new JLabel("loop"))),
				JBranch.guarded("stop", new JSequence(new JCode("count++;"), new JContinue(new JLabel("loop"))))),
				JBranch.unguarded(new JCode("count += 2;"))));
		body.addBlockStatement(new JChoice(new JLabel("choice"),
				Arrays.asList(JBranch.guarded("count > 10", new JCode("count = 10;"))), null));
		// The target name "1" becomes case 1 of the switch and the value the jump assigns to
		// gotoVar.
		JGoto jump = new JGoto("1");
		JCycle cycle = JCycle.sequential(JCycle.blockStatement(new JCode("count--;")), JCycle.target(new JTarget("1",
				JCycle.blockStatement(new JIfElse("count > 0", new JSequence(new JCode("count--;"), jump).getStatement(), null)))));
		// Entering the cycle sets gotoVar to 0, so case 0 runs first and falls through into case
		// 1; the jump sets gotoVar to 1 and continues, re-entering at case 1 only.
		cycle.backpatch("cycle", new HashSet<>(Arrays.asList(jump)));
		body.addBlockStatement(cycle);
		body.addBlockStatement(new JCode("return count;"));
		c.addMethod(new JMethod("run", "public", "int",
				Arrays.asList(new JParameter("n", "int"), new JParameter("stop", "boolean")), body));

		assertEquals("""
				package demo;


				public class Worker {
				  private int count = 0;

				  public int run(int n, boolean stop) {
				    int gotoVar = 0;

				    loop:
				    while (true) {
				      if (count >= n) {
				        break loop;
				      }
				      if (stop) {
				        count++;
				        continue loop;
				      }
				      count += 2;
				      continue loop;
				    }
				    choice:
				    while (true) {
				      if (count > 10) {
				        count = 10;
				        break choice;
				      }
				      break choice;
				    }
				    gotoVar = 0;
				    cycle:
				    while (true) {
				      switch (gotoVar) {
				        case 0:
				          count--;
				        case 1:
				          if (count > 0) {
				            count--;
				            gotoVar = 1;
				            continue cycle;
				          }
				      }
				      break cycle;
				    }
				    return count;
				  }
				}
				""", c.declaration());
	}

	/** A value no case matches passes a switch without default, so the choice breaks after it. */
	@Test
	void switchWithoutDefaultIsNoJump() {
		JLabel label = new JLabel("choice");
		JChoice choice = new JChoice(label, List.of(),
				JBranch.unguarded(new JSwitch("n", List.of(new JCase("0", new JBreak(label))), null)));
		assertTrue(choice.statement().endsWith("}\n  break choice;\n}"), choice.statement());
	}
}
