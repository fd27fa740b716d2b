/*
 * Contract for code that renders itself as a statement at a given indent.
 */
package uppaal;

import org.eclipse.jdt.annotation.NonNullByDefault;

@NonNullByDefault
public interface TStatement {

  public String statement( String indent );

}
