package uml;

import java.util.function.Function;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;

import util.Formatter;

/**
 * A UReception is a UBehavioural that is associated with a single signal.
 */
@NonNullByDefault
public class UReception extends UBehavioural {

  /** event type that triggers this reception */
  private USignal signal;

  /**
   * Create a new reception with the given name and defining signal
   *
   * @param name
   *          name of the reception
   * @param signal
   *          signal to be mapped to this reception
   * @param uc
   *          class that the reception belongs to
   */
  public UReception(String name, USignal signal, UClass uc) {
    super(name, uc);
    this.signal = signal;
    // Constructing a reception registers it on its signal as a side effect. USignal.declaration
    // prints the parameters of the first reception registered this way, so construction order
    // decides what a signal declares. Each further reception for the same signal adds another
    // entry.
    this.signal.addReception(this);
  }

  /**
   * @param operationFunction
   *          function indicating how to treat operations
   * @param receptionFunction
   *          function indicating how to treat receptions
   * @return the result of the given function appied to this reception (ignoring the
   *         given {@code operationFunction})
   */
  @Override
  @NonNullByDefault({})
  public <T> T cases(@NonNull Function<@NonNull UOperation, T> operationFunction,
      @NonNull Function<@NonNull UReception, T> receptionFunction) {
    // Only receptionFunction is applied. operationFunction is never called for a reception.
    return receptionFunction.apply(this);
  }

  /**
   * @return signal for a reception
   */
  public USignal getSignal() {
    return signal;
  }

  @Override
  public void addParameter(UParameter parameter) {
    super.addParameter(parameter);
  }

  /*
   * Declaration
   */

  @Override
  public String declaration(String prefix) {
    StringBuilder builder = new StringBuilder();
    final String sep = ", ";

    builder.append(prefix);
    builder.append("reception ");
    builder.append(getName());
    builder.append("(");
    builder.append(Formatter.separated(getParameters(), parameter -> parameter.declaration(), sep));
    builder.append(")");
    // Without methods, the reception is written as a bare signature ending in ";". Otherwise its
    // methods are indented two spaces deeper inside braces.
    if (getMethods().isEmpty()) {
      builder.append(";");
    } else {
      builder.append(" {").append("\n");
      builder.append(Formatter.separated(getMethods(), method -> method.declaration(prefix + "  "), "\n"));
      builder.append("\n");
      builder.append(prefix).append("}");
    }
    return builder.toString();
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("Reception [name = ");
    builder.append(getName());
    builder.append(", signal = ");
    builder.append(getSignal().getName());
    builder.append(", parameters = (");
    // Parameters are listed as "name : Type" separated by ", ", with no leading separator.
    String sep = "";
    for (UParameter parameter : getParameters()) {
      builder.append(sep);
      builder.append(parameter.getName()).append(" : ").append(parameter.getClassifier().getName());
      sep = ", ";
    }
    builder.append(")");
    builder.append("]");
    return builder.toString();
  }

}
