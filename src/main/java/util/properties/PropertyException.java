/*
 * Checked exception carrying parse and check failure messages for properties and groups.
 */
package util.properties;

import org.eclipse.jdt.annotation.NonNullByDefault;

@NonNullByDefault
public class PropertyException extends Exception {

  public PropertyException() {
    super();
  }

  public PropertyException(String message) {
    super(message);
  }

}
