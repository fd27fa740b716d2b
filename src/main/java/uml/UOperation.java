package uml;

import java.util.function.Function;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;

import util.Formatter;

/**
 * A UOperation is a UBehavioural which is not a signal reception.
 */
@NonNullByDefault
public class UOperation extends UBehavioural {

  /** static modifier */
  private boolean isStatic = false;

  /**
   * Create a new operation with given name in the given class.
   *
   * @param name     operation name
   * @param uc       class that the operation belongs to
   * @param isStatic whether the operation is static
   */
  public UOperation(String name, UClass uc, boolean isStatic) {
    super(name, uc);
    this.isStatic = isStatic;
  }

  /**
   * @param operationFunction
   *          function indicating how to treat operations
   * @param receptionFunction
   *          function indicating how to treat receptions
   * @return the result of the given function appied to this operation (ignoring the
   *         given {@code receptionFunction})
   */
  @Override
  @NonNullByDefault({})
  public <T> T cases(@NonNull Function<@NonNull UOperation, T> operationFunction,
      @NonNull Function<@NonNull UReception, T> receptionFunction) {
    // Only operationFunction is applied. receptionFunction is never called for an operation.
    return operationFunction.apply(this);
  }

  @Override
  public boolean isStatic() {
    return isStatic;
  }

  /*
   * Declaration
   */

  @Override
  public String declaration(String prefix) {
    StringBuilder builder = new StringBuilder();
    final String sep = ", ";

    builder.append(prefix);
    // The static keyword precedes the operation keyword.
    if (isStatic) {
      builder.append("static ");
    }
    builder.append("operation ");
    builder.append(getName());
    builder.append("(");
    // Parameters are written as "name : Type" without the prefix, separated by ", ".
    builder.append(Formatter.separated(getParameters(), parameter -> parameter.declaration(), sep));
    builder.append(")");
    // Without methods, the operation is written as a bare signature ending in ";". Otherwise each
    // method is indented two spaces deeper, methods are separated by single newlines, and the
    // closing brace returns to prefix.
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
    builder.append("Operation [name = ");
    builder.append(getName());
    builder.append(", #parameters = ");
    builder.append(getParameters().size());
    builder.append(", isStatic = ");
    builder.append(isStatic);
    builder.append("]");
    return builder.toString();
  }
}
