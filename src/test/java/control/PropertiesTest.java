/*
 * Exercises staged properties: parseByOption and parseByName only stage values, commit checks them
 * together and then applies them, and getCopy gives an instance with its own values but the same
 * checks. declarationOfDiffering prints only the properties whose values differ from another
 * instance.
 */
package control;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import util.properties.PropertyException;

class PropertiesTest {

  @Test
  void optionsStageAndCommitWithJointCheck() throws PropertyException {
    Properties properties = Properties.getDefault().getCopy();
    // Returns true for a known option; --ints sets both integer bounds at once.
    assertTrue(properties.parseByOption("--ints=-3,7"));
    assertTrue(properties.parseByOption("--mutex"));
    assertFalse(properties.parseByOption("--unknown=1"));
    assertEquals(-10, properties.getIntMin()); // staged only
    properties.commit();
    assertEquals(-3, properties.getIntMin());
    assertEquals(7, properties.getIntMax());
    assertTrue(properties.isMutex());

    // the joint check sees a member staged on its own; a failed commit keeps and unstages everything
    properties.parseByOption("--intMin=9");
    // intMin 9 exceeds the committed intMax 7, so the commit fails and neither value is applied,
    // not even the valid capacity 3.
    properties.parseByOption("--externalQueueCapacity=3");
    assertThrows(PropertyException.class, properties::commit);
    assertEquals(-3, properties.getIntMin());
    assertEquals(5, properties.getExternalQueueCapacity());
    properties.parseByOption("--internalQueueCapacity=0");
    assertThrows(PropertyException.class, properties::commit);
    // The failed commit unstaged the zero capacity, so this commit has nothing to check, succeeds
    // and leaves the capacity at 5.
    properties.commit();
    assertEquals(5, properties.getInternalQueueCapacity());
  }

  @Test
  void copiesAreIndependentAndDeclareTheirDifferences() throws PropertyException {
    Properties base = Properties.getDefault().getCopy();
    Properties copy = base.getCopy();
    assertEquals(base, copy);
    copy.parseByName("cycleBased = true");
    // An empty part before the comma leaves intMin alone and sets only intMax, to 20.
    copy.parseByOption("--ints=,20");
    copy.commit();
    assertFalse(base.isCycleBased());
    assertNotEquals(base, copy);
    assertEquals("  properties {\n    intMax = 20;\n    cycleBased = true;\n  }", copy.declarationOfDiffering(base, "  "));
    // the copy keeps the checks of the original
    copy.parseByOption("--ints=30");
    assertThrows(PropertyException.class, copy::commit);
    // The base still declares the defaults -10 and 10, untouched by the copy's changes.
    assertTrue(base.declaration("").startsWith("properties {\n  intMin = -10;\n  intMax = 10;\n"));
  }
}
