/*
 * Base of single statements, each of which returns itself from getStatement.
 */
package javacode;

import org.eclipse.jdt.annotation.NonNullByDefault;

@NonNullByDefault
public abstract class JStatement extends JBlockStatement {
  @Override
  public JStatement getStatement() {
    return this;
  }
  
  
}
