package uml;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * UStatual represents an entity in the UML model that can be interpreted as an expression (like an
 * object, a parameter or an attribute).
 */
@NonNullByDefault
public abstract class UStatual extends UTypedElement {

  /**
   * Create a new instance of the given type with given name
   *
   * @param name the name of the new instance
   */
  public UStatual(String name) {
    super(name);
  }

  /**
   * Case distinction over the kinds of statual.
   *
   * @param attributeFunction
   *          function indicating how to treat attributes as cases
   * @param parameterFunction
   *          function indicating how to treat parameters as cases
   * @param objectFunction
   *          function indicating how to treat objects as cases
   * @return the (pure) result obtained by doing cases on a statual
   */
  @NonNullByDefault({})
  public abstract <T> T cases(@NonNull Function<@NonNull UAttribute, T> attributeFunction,
      @NonNull Function<@NonNull UParameter, T> parameterFunction, @NonNull Function<@NonNull UObject, T> objectFunction);

  /**
   * Each kind of statual decides whether it is constant and whether it is static.
   */
  public abstract boolean isConstant();

  public abstract boolean isStatic();

  /**
   * By default a statual has no dependencies. A new mutable set is returned on each call, so a
   * caller may add to it without affecting other callers.
   */
  public Set<UStatual> getDependencies(UContext context) {
    return new HashSet<UStatual>();
  };
}
