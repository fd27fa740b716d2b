/*
 * Checks that BDD operations build canonical diagrams, so formulas that are logically equal
 * compare equal with assertEquals. Also tests quantification over one variable and over an
 * IntervalRange, and valuations of a multiplexer formula.
 */
package util.bdd;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class BDDTest {
   private final BDD x1 = BDD.varBDD(1), x2 = BDD.varBDD(2), x3 = BDD.varBDD(3);
   /** if x1 then x2 else x3 */
   private final BDD mux = BDD.or(BDD.and(x1, x2), BDD.and(BDD.not(x1), x3));

   @Test
   void combinationsAreCanonical() {
      // De Morgan and the derived operators give the very same nodes
      assertEquals(BDD.and(x1, x2), BDD.not(BDD.or(BDD.not(x1), BDD.not(x2))));
      assertEquals(BDD.nand(x1, x2), BDD.not(BDD.and(x1, x2)));
      assertEquals(BDD.xor(x1, x2), BDD.not(BDD.equiv(x1, x2)));
      assertEquals(BDD.implies(x1, x2), BDD.or(BDD.not(x1), x2));
      assertEquals(mux, BDD.ite(x1, x2, x3));
      assertTrue(BDD.or(x1, BDD.not(x1)).isTrue());
      assertTrue(BDD.and(x2, BDD.nor(x2, x3)).isFalse());
   }

   @Test
   void quantification() {
      // Quantifying x1 out of mux gives x2 when x1 is true and x3 when x1 is false; exists ORs
      // these two results into x2 or x3, and forall ANDs them.
      assertEquals(BDD.or(x2, x3), BDD.exists(1, mux));
      assertEquals(BDD.and(x2, x3), BDD.forall(1, mux));
      IntervalRange r = new IntervalRange(2);
      r.addVariable("x2");
      r.addVariable("x3");
      // x1 and (x2 xor x3) holds for some x2, x3 exactly when x1 holds, but no single x2, x3 pair
      // satisfies xor for every x2, x3, so forall yields false.
      assertEquals(x1, BDD.exists(r, BDD.and(x1, BDD.xor(x2, x3))));
      assertTrue(BDD.forall(r, BDD.and(x1, BDD.xor(x2, x3))).isFalse());
   }

   @Test
   void valuations() {
      Valuation sat = mux.satisfyingValuation();
      assertTrue(BDD.implies(sat.asBDD(), mux).isTrue());
      Valuation unsat = mux.falsifyingValuation();
      assertTrue(BDD.and(unsat.asBDD(), mux).isFalse());
      assertTrue(BDD.trueBDD().satisfyingValuation().isTrivial());
   }
}
