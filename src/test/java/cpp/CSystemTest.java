/*
 * Builds CClass trees from attributes, methods and statement objects and compares the header from
 * CSystem and the definitions from CClass with exact text, down to indentation and trailing
 * spaces. Statements nest: a method holds variables and block statements, loops and choices hold
 * branches, and asStatement turns a sequence into a single if or else arm. The smaller tests each
 * pin one case of the renderer: a static attribute, an empty loop and a static array.
 */
package cpp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Renders a C++ class as the translators build it: attributes, a constructor, and a method body of
 * nested blocks, loops and branches. The expected text passes g++ -fsyntax-only.
 */
class CSystemTest {

	@Test
	void rendersClassWithNestedMethodBody() {
		CClass c = new CClass("Counter");
		c.addAttribute(new CAttribute("count", "int", "0", "private"));
		// Public visibility puts the method under public: in the header, while the private
		// attribute stays in the section before it.
		CMethod m = new CMethod("step", "int", Arrays.asList(new CParameter("n", "int")), "public");
		m.addVariable(new CVariableDeclaration("i", "int", "0"));
		// Initialisation, condition and update are given as text and rendered as written.
		CFor f = new CFor("int k = 0", "k < n", "k++");
		f.addBlockStatement(new CIfElse("k % 2 == 0", new CSequence(new CCode("count++;")).asStatement(),
				new CSequence(new CCode("count--;"), new CBreak()).asStatement()));
		m.addBlockStatement(f);
		CLoop loop = new CLoop();
		loop.addBranch(new CBranch("i < n", new CCode("i++;")));
		// A branch with an empty condition renders as the final else; CLoop wraps its branches in
		// while (true), so the loop ends only through this break.
		loop.addBranch(new CBranch("", new CBreak()));
		m.addBlockStatement(loop);
		// CIfs with a null else part renders a plain if.
		m.addBlockStatement(new CWhile("i > 0", new CBlock(new CCode("i--;"), new CIfs("i == 3", new CCode("continue;"), null))));
		m.addBlockStatement(new CSwitch("count", Arrays.asList(new CCase("0", new CCode("return 0;")),
				new CCase("1", new CSequence(new CCode("count = 2;"), new CBreak()))), new CCode("break;")));
		// CChoice renders its branches as an if followed by else arms, with no loop around them,
		// unlike CLoop.
		CChoice choice = new CChoice();
		choice.addBranch(new CBranch("count > 10", new CCode("count = 10;")));
		choice.addBranch(new CBranch("count < 0", new CCode("count = 0;")));
		m.addBlockStatement(choice);
		m.addBlockStatement(new CCode("return count;"));
		c.addMethod(m);
		CSystem system = new CSystem();
		system.addClass(c);

		// The header guard comes from the upper-cased class name with _HH, and a constructor is
		// declared although none was added.
		assertEquals("""
				#ifndef COUNTER_HH
				#define COUNTER_HH

				class Counter {
				    int count;
				  public:
				    Counter();
				    int step(int n);
				};

				#endif /*COUNTER_HH*/
				""", system.getHeaderFile(c, ""));
		// \s keeps the space after each case label and after the final else, which a text block
		// would otherwise strip from the line end.
		assertEquals("""
				Counter::Counter() {
				  count = 0;
				}

				int Counter::step(int n) {
				  int i = 0;

				  for (int k = 0; k < n; k++) {
				    if (k % 2 == 0) {
				      count++;
				    }
				    else {
				      count--;
				      break;
				    }
				  }
				  while (true) {
				    if (i < n) {
				      i++;
				    }
				    else {
				      break;
				    }
				  }
				  while (i > 0) {
				    i--;
				    if (i == 3) {
				      continue;
				    }
				  }
				  switch (count) {
				    case 0:\s
				      return 0;
				    case 1:\s
				      count = 2;
				      break;
				    default:\s
				    break;
				  }
				  if (count > 10) {
				    count = 10;
				  }
				  else\s
				    if (count < 0) {
				      count = 0;
				    }
				  return count;
				}
				""", c.getDefinitions());
	}

	/** A static attribute is initialised once, in its definition, and not again by each constructor. */
	@Test
	void staticAttributeIsNotResetByTheConstructor() {
		CClass c = new CClass("Counter");
		c.addAttribute(new CAttribute("total", "int", "5", "public static"));
		// The static attribute gets one definition line with its value, and the constructor body
		// stays empty.
		assertEquals("int Counter::total = 5;\n\nCounter::Counter() {\n}\n", c.getDefinitions());
	}

	/** A loop without branches still opens the brace it closes. */
	@Test
	void loopWithoutBranchesIsBraced() {
		assertEquals("while (true) {\n}", new CLoop().statement("", true));
	}

	/** A static array is declared with its initial values in braces. */
	@Test
	void staticArrayInitialValuesAreBraced() {
		// The size 2 goes in brackets and the values in braces, separated by comma and space.
		assertEquals("int a[2] = { 1, 2 };", new CArrayAttribute("a", "int", List.of("1", "2"), "static", 2).declaration());
	}
}
