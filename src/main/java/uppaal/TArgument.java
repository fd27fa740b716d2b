package uppaal;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * The Uppaal argument interface is used by all Uppaal elements that can be used
 * as arguments of other language elements as, for example, channel bindings.
 */
@NonNullByDefault
public interface TArgument {
  /**
   * Method to obtain a string to use in the Uppaal XML, when being used as an
   * argument.
   */
  public String argument();
}
