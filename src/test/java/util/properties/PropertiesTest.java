/*
 * Tests staged property values: parseByOption and parseByName store a pending value that getValue
 * does not show until commit, and abort discards it. A PropertyGroup splits a comma list among its
 * members and runs its joint check at commit. getCopy records each original-to-copy pair in a map.
 */
package util.properties;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PropertiesTest {
   /**
    * Builds an IntegerProperty whose check accepts every value, so only parsing can reject input.
    */
   private static IntegerProperty integer(String name, int value) {
      return new IntegerProperty(name, "the " + name, "", value) {
         @Override
         public void check(Integer v) throws PropertyException {
         }
      };
   }

   private final IntegerProperty min = integer("min", 0), max = integer("max", 9);
   private final PropertyGroup range = new PropertyGroup("range", "a range", "r", min, max) {
      @Override
      public void check(List<Object> values) throws PropertyException {
         if ((Integer)values.get(0) > (Integer)values.get(1))
            throw new PropertyException("min above max");
      }
   };

   @Test
   void options() throws PropertyException {
      BooleanProperty flag = new BooleanProperty("flag", "a flag", "f", false);
      StringProperty file = new StringProperty("file", "a file", "", "x") {
         @Override
         public void check(String v) throws PropertyException {
         }
      };
      assertFalse(flag.parseByOption("--other"));
      // Option names match regardless of case, and the value after = is trimmed before commit.
      assertTrue(flag.parseByOption("--FLAG"));
      assertTrue(file.parseByOption("--file= out.ute "));
      assertFalse(flag.getValue());
      flag.commit();
      file.commit();
      assertTrue(flag.getValue());
      assertEquals("out.ute", file.getValue());
      assertTrue(file.parseByOption("--file"));
      file.commit();
      assertEquals("", file.getValue());
      assertThrows(PropertyException.class, () -> min.parseByOption("--min=x"));
      // abort drops the pending 4, so commit keeps the earlier value 0.
      assertTrue(min.parseByName("min = 4"));
      min.abort();
      min.commit();
      assertEquals(0, min.getValue());
   }

   @Test
   void groupsCheckJointly() throws PropertyException {
      assertTrue(range.parseByOption("-r=3,5"));
      range.commit();
      assertEquals(List.of(3, 5), List.of(min.getValue(), max.getValue()));
      // An empty field keeps that member's current value, so min stays 3 above the new max 1; the
      // joint check then fails at commit and max stays 5.
      assertTrue(range.parseByOption("--range=,1"));
      assertThrows(PropertyException.class, range::commit);
      assertEquals(5, max.getValue());
      range.abort();
      assertTrue(range.parseByOption("--range=4"));
      range.commit();
      assertEquals(List.of(4, 5), List.of(min.getValue(), max.getValue()));
      // Too many fields, or no value at all, are rejected while parsing.
      assertThrows(PropertyException.class, () -> range.parseByOption("--range=1,2,3"));
      assertThrows(PropertyException.class, () -> range.parseByOption("--range"));
   }

   @Test
   void copiesAreIndependentAndKeepChecks() throws PropertyException {
      Map<Property<?>, Property<?>> copies = new HashMap<>();
      PropertyGroup copy = range.getCopy(copies);
      assertEquals(range, copy);
      copy.parseByOption("--range=7,8");
      copy.commit();
      // Commits on the copy change only the copied members, and the copy keeps the
      // min-not-above-max check.
      assertEquals(0, min.getValue());
      assertEquals(7, copies.get(min).getValue());
      copy.parseByOption("--range=9,1");
      assertThrows(PropertyException.class, copy::commit);
   }
}
