package uml;

import java.util.function.Function;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * A UParameter is a UStatual that is a local variable of a specific UBehavioural.
 */
@NonNullByDefault
public class UParameter extends UStatual {

  /** operation/reception that this parameter is defined in */
  private UBehavioural owner;

  /** classifier of this parameter */
  private UClassifier classifier;

  /**
   * @param name   the name of the parameter
   * @param classifier the classifier of the parameter
   * @param owner the operation/reception that the parameter belongs to
   */
  public UParameter(String name, UClassifier classifier, UBehavioural owner) {
    super(name);
    this.classifier = classifier;
    this.owner = owner;
  }

  /**
   * @param attributeFunction
   *          function indicating how to treat attributes
   * @param parameterFunction
   *          function indicating how to treat parameters
   * @param objectFunction
   *          function indicating how to treat objects
   * @return the result of the given function appied to this parameter (ignoring the given
   *         {@code attributeFunction} and {@code objectFunction})
   */
  @Override
  @NonNullByDefault({})
  public <T> T cases(@NonNull Function<@NonNull UAttribute, T> attributeFunction,
      @NonNull Function<@NonNull UParameter, T> parameterFunction, @NonNull Function<@NonNull UObject, T> objectFunction) {
    // Only parameterFunction is applied. The attribute and object functions are never called for a
    // parameter.
    return parameterFunction.apply(this);
  }

  /**
   * Returns the operation/reception that this parameter belongs to.
   */
  public UBehavioural getOwner() {
    return owner;
  }

  /**
   * Returns the classifier of this parameter.
   */
  public UClassifier getClassifier() {
    return classifier;
  }

  @Override
  public UType getType() {
    // The type is always a simple type over the classifier given at construction.
    return UType.simple(classifier);
  }

  /**
   * Parameters are never constant and never static.
   */
  @Override
  public boolean isConstant() {
    return false;
  }

  @Override
  public boolean isStatic() {
    return false;
  }

  /**
   * Returns the index of this parameter within the owning operation/reception (starting from 0).
   */
  public int getNumber() {
    // Zero-based, unlike signal numbers in UModel, which start from 1. indexOf matches with equals
    // and gives -1 when this parameter was never added to its owner's list. A parameter listed
    // twice gets its first index.
    return getOwner().getParameters().indexOf(this);
  }

  /*
   * Declaration
   */

  public String declaration(String prefix) {
    StringBuilder builder = new StringBuilder();
    builder.append(prefix).append(getName());
    builder.append(" : ");
    builder.append(classifier.getName());
    return builder.toString();
  }

  public String declaration() {
    return this.declaration("");
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("Parameter [name = ");
    builder.append(getName());
    builder.append(", classifier = ");
    builder.append(classifier.getName());
    builder.append("]");
    return builder.toString();
  }

}
