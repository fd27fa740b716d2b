/*
 * Checks three groups of UExpression and UAction behaviour. Conjunction and negation fold the
 * constants true and false, returning the other operand itself where one is neutral. Names in an
 * expression are typed against a context (class, operation or model), where an operation's
 * parameter hides a class attribute of the same name, and operations are looked up by parameter
 * and return types. Sequences and parallel actions drop skip, and a parallel action's interleaving
 * normal form is the choice between both orders.
 */
package uml;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import util.Identifier;

class UExpressionTest {

  @Test
  void guardsFoldConstants() {
    UExpression g = UExpression.binary(UExpression.statual(Identifier.id("x")), UOperator.LT, UExpression.intConst(3));
    // assertSame checks identity: and with true returns g itself, not an equal copy.
    assertSame(g, UExpression.and(UExpression.trueConst(), g));
    assertSame(g, UExpression.and(g, UExpression.trueConst()));
    assertEquals(UExpression.falseConst(), UExpression.and(g, UExpression.falseConst()));
    // the guard of a compound whose higher-priority sibling is always enabled
    assertEquals(UExpression.falseConst(), UExpression.and(UExpression.trueConst(), UExpression.neg(UExpression.trueConst())));
    assertEquals(UExpression.trueConst(), UExpression.neg(UExpression.falseConst()));
    // The negated comparison is printed in parentheses, the plain identifier y without them.
    assertEquals("!(x < 3) && y", UExpression.and(UExpression.neg(g), UExpression.statual(Identifier.id("y"))).toString());
  }

  @Test
  void namesResolveInContext() {
    UModel model = new UModel("M");
    UClass c = model.addClass("C");
    UAttribute x = new UAttribute("x", model.getInteger(), 1, c);
    c.addAttribute(x);
    UOperation op = new UOperation("op", c, false);
    op.addParameter(new UParameter("x", model.getBoolean(), op));
    c.addOperation(op);
    UExpression e = UExpression.binary(UExpression.statual(Identifier.id("x")), UOperator.PLUS, UExpression.intConst(1));
    // In the class context x is the int attribute, so x + 1 is an integer.
    assertEquals(model.getIntegerType(), e.getType(UContext.c1ass(c)));
    // the parameter hides the attribute
    assertTrue(e.getType(UContext.behavioural(op)).isError());
    // The model context has no x at all, so the type is an error.
    assertTrue(e.getType(UContext.model(model)).isError());
    // The lookup matches the argument types ([boolean]) and the return type (void); with int as
    // the argument type it finds nothing and returns null.
    assertSame(op, UContext.c1ass(c).getBehavioural(c, Identifier.id("op"), List.of(model.getBooleanType()), model.getVoidType()));
    assertNull(UContext.c1ass(c).getBehavioural(c, Identifier.id("op"), List.of(model.getIntegerType()), model.getVoidType()));
  }

  @Test
  void actionsDropSkipsAndInterleave() {
    UAction a = UAction.post(Identifier.id("x"), UAction.PostKind.INC);
    UAction b = UAction.assignment(Identifier.id("y"), UExpression.intConst(1));
    // Every skip is dropped, at any depth of seq and par, leaving a itself.
    assertSame(a, UAction.seq(UAction.seq(UAction.skip(), UAction.par(UAction.skip(), a)), UAction.skip()));
    assertTrue(UAction.par(UAction.skip(), UAction.skip()).isSkip());
    // par(a, b) becomes a choice of both orders: a then b, or b then a.
    UAction nf = UAction.par(a, b).getInterleavingNormalForm();
    assertEquals(UAction.choice(UAction.seq(a, b), UAction.seq(b, a)), nf);
    assertEquals("{ x++; y = 1; } [] { y = 1; x++; }", nf.toString());
  }
}
