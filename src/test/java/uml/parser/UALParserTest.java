/*
 * Checks the action-language parser. Printed expressions and actions parse back to the same text,
 * missing parentheses, braces and final semicolons are filled in on print, and values and
 * invocations parse to their parts. Syntax errors raise UModelException whose message quotes the
 * failing text between a backquote and an apostrophe.
 */
package uml.parser;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import uml.UModelException;

class UALParserTest {

  /**
   * Every kind of expression and action reads back from its printed form.
   */
  @Test
  void readsWhatToStringPrints() throws UModelException {
    // Each string is already in printed form, so parsing it and printing it back must give the
    // same text.
    for (String text : new String[] { "x + (1 * 2)", "(x - y) - z", "-1", "-x", "!(a && b) || c", "a[i + 1] >= 3",
        "c ? 1 : (x == null)", "\"hi\"", "this != null", "true && false" }) {
      assertEquals(text, UALParser.expression(text).toString());
    }
    for (String text : new String[] { "skip;", "x = 1; y++;", "a[2]--; a[i] = 0;", "if (x < 1) { x = 2; } else { o.m(1, 2); }",
        "{ x = 1; } [] { x = 2; }", "{ a(); } || { b[1].c(x); }", "assert(x > 0);" }) {
      assertEquals(text, UALParser.action(text).toString());
    }
  }

  @Test
  void precedenceAndShortForms() throws UModelException {
    // Precedence is made explicit: multiplication binds tighter, and && binds tighter than ||,
    // which binds tighter than the conditional.
    assertEquals("x + (1 * 2)", UALParser.expression("x + 1 * 2").toString());
    assertEquals("(a || (b && c)) ? 1 : 2", UALParser.expression("a || b && c ? 1 : 2").toString());
    // Blank input is the empty action, printed as skip.
    assertEquals("skip;", UALParser.action("  ").toString());
    // An unbraced if body takes only the next statement, and the missing final semicolon is
    // accepted.
    assertEquals("if (a) { x = 1; } y = 2;", UALParser.action("if (a) x = 1; y = 2").toString());
    // Braces are the input form of a value list, which prints as a bracketed list.
    assertEquals("[1, 2]", UALParser.values("{1, 2}").toString());
    // getFirst is the invoked name without its target and getSecond the arguments; a bare name has
    // none.
    assertEquals("ping", UALParser.invocation("s.ping(0)").getFirst().toString());
    assertEquals("[]", UALParser.invocation("go").getSecond().toString());
  }

  @Test
  void syntaxErrorsNameTheText() {
    for (String text : new String[] { "x <", "x = = 1", "x y", "a[1", "x = 1 #" }) {
      UModelException e = assertThrows(UModelException.class, () -> UALParser.action(text));
      // The message holds the whole text between ` and '.
      assertTrue(e.getMessage().contains("`" + text + "'"), e.getMessage());
    }
    assertThrows(UModelException.class, () -> UALParser.expression("x < "));
    // An assignment is an action, not an expression.
    assertThrows(UModelException.class, () -> UALParser.expression("x = 1"));
  }
}
