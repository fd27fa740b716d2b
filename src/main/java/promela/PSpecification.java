package promela;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * Data structure for the specification of a model with macros.
 */
@NonNullByDefault
public class PSpecification {

  /** The collection of constraints (or properties) for this model. */
  private List<PFormula> formulae = new ArrayList<>();

  //
  // PUBLIC METHODS
  //
  private PSpecification() {}

  public static PSpecification create() {
    return new PSpecification();
  }

  public PSpecification addFormula(PFormula f) {
    formulae.add(f);
    return this;
  }

  /**
   * Returns the source code of this specification.
   * @param ind indent level
   */
  public String code(String ind) {
    StringBuilder sb = new StringBuilder();

    // Process "specification"
    boolean punctuated = false;
    // Process "specification": declarations for macro
    Set<PMacro> ms = formulae
        .stream()
        .map(f -> f.getMacros())
        .flatMap(set -> set.stream())
        .collect(Collectors.toSet());
    // punctuated records that text has already been written, so a blank line separates the macro
    // block from the notes.
    if (!ms.isEmpty()) {
      punctuated = true;
      for (PMacro m : ms) {
        // The indent is written here and also passed on to the macro, which uses it only for
        // continuation lines.
        sb.append(ind);
        sb.append(m.code(ind));
        sb.append("\n");
      }
    }
    if (!formulae.isEmpty()) {
      // if there were declarations for macros before this
      if (punctuated) {
        sb.append("\n");
      }
      punctuated = true;

      // Process "specification": notes
      sb.append("#ifdef NOTES\n");
      for (PFormula f : formulae) {
        sb.append(ind);
        sb.append(f.code(ind));
        sb.append("\n");
      }
      sb.append("#endif\n");
    }

    return sb.toString();
  }

  /**
   * Returns the source code of this specification.
   */
  public String code() {
    return this.code("");
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("Specification");
    builder.append(" [formulae = ");
    builder.append(formulae);
    builder.append("]");
    return builder.toString();
  }

}
