/*
 * Holds a named test case of a collaboration: an unordered set of observables and an ordered test
 * sequence of observables. The constructor registers the new test case with its collaboration.
 * Properties start as a lazily made copy of the collaboration's properties. getType validates
 * every observable against a context, and declaration renders the test case as indented text.
 */
package uml.testcase;

import control.Properties;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

import uml.UCollaboration;
import uml.UContext;
import uml.UElement;
import uml.UType;

import util.Formatter;

@NonNullByDefault
public class UTestCase extends UElement {
  private UCollaboration uCollaboration;
  /**
   * Being a hash set, equal observables are kept once and iteration order is not the insertion
   * order.
   */
  private Set<UObservable> observables = new HashSet<>();
  /**
   * Unlike the observables set, the sequence keeps the order of addOccurrence calls and keeps
   * repeats.
   */
  private List<UObservable> testSequence = new LinkedList<>();
  private @Nullable Properties properties = null;

  public UTestCase(String name, UCollaboration uCollaboration) {
    super(name);
    this.uCollaboration = uCollaboration;
    // Constructing a test case has the side effect of adding it to the collaboration, before any
    // observables are added.
    this.uCollaboration.addTestCase(this);
  }

  public UCollaboration getCollaboration() {
    return uCollaboration;
  }

  /**
   * The set itself is returned, so callers that change it change this test case.
   */
  public Set<UObservable> getObservables() {
    return observables;
  }

  public void addObservable(UObservable observable) {
    observables.add(observable);
  }

  public List<UObservable> getTestSequence() {
    return testSequence;
  }

  public void addOccurrence(UObservable observable) {
    testSequence.add(observable);
  }

  /**
   * The first call copies the collaboration's properties and keeps the copy, so later edits to the
   * returned object persist. Changes made to the collaboration's properties after that first call
   * are not seen here.
   */
  public Properties getProperties() {
    @Nullable
    Properties properties = this.properties;
    if (properties != null) return properties;
    Properties copy = getCollaboration().getProperties().getCopy();
    this.properties = copy;
    return copy;
  }

  /**
   * Checks the set first and the sequence second, and returns the first error found; with no error
   * it returns the meta type "Test case".
   */
  public UType getType(UContext context) {
    for (UObservable observable : observables) {
      UType type = observable.getType(context);
      if (type.isError()) return type;
    }
    for (UObservable observable : testSequence) {
      UType type = observable.getType(context);
      if (type.isError()) return type;
    }
    return UType.meta("Test case");
  }

  public String declaration(String indent) {
    StringBuilder builder = new StringBuilder();

    String inner = indent + "  ";
    String inner2 = inner + "  ";

    String separator;
    boolean printedProperties = false;

    // Test case
    builder.append(indent);
    builder.append("test case " + getName() + " {\n");

    // Test case properties
    if (!getProperties().equals(getCollaboration().getProperties())) {
      builder.append(getProperties()
          .declarationOfDiffering(getCollaboration().getProperties(), inner));
      printedProperties = true;
    }
    if (printedProperties) {
      builder.append("\n\n");
    }

    // Observables
    builder.append(inner);
    builder.append("observables {");
    separator = inner2;
    // The first entry follows the brace after inner2 spaces, and each later one is preceded by a
    // comma and a new line. For example, with indent "" two entries print as "  observables {
    // occ(...),\n    disp(...)\n  }".
    for (UObservable observable : getObservables()) {
      builder.append(separator);
      builder.append(observable.declaration());
      separator = ",\n" + inner2;
    }
    builder.append("\n");
    builder.append(inner);
    builder.append("}");

    if (true) {
      builder.append("\n\n");
    }

    // Test sequence
    builder.append(inner);
    builder.append("sequence {");
    separator = inner2;
    // Entries print in sequence order, whereas the observables above follow the hash set's
    // iteration order.
    for (UObservable observable : getTestSequence()) {
      builder.append(separator);
      builder.append(observable.declaration());
      separator = ",\n" + inner2;
    }
    builder.append("\n");
    builder.append(inner);
    builder.append("}\n");

    builder.append(indent);
    builder.append("}");
    return builder.toString();
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("Test case [name = ");
    builder.append(getName());
    builder.append(", observables = ");
    builder.append(Formatter.set(observables, observable -> observable.getName()));
    builder.append("]");
    return builder.toString();
  }
}
