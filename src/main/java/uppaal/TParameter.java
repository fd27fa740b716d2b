/*
 * Something that has a name and renders as a formal parameter declaration.
 */
package uppaal;

import org.eclipse.jdt.annotation.NonNullByDefault;

// TParameter

@NonNullByDefault
public interface TParameter {

  public String getName();

  public String parameter();

}
