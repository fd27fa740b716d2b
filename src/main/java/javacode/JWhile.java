/*
 * Renders a while loop from a trimmed condition string and a body statement, which prints two
 * spaces deeper on a new line. The loop is never empty and never reported as an unconditional
 * jump, because its condition may be false.
 */
package javacode;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * while (condition) statement
 */
@NonNullByDefault
public class JWhile extends JStatement {
  private String condition; private JStatement statement;
  
  public JWhile(String condition, JStatement statement) {
    this.condition= condition.trim();
    this. statement= statement;
  }
  
  @Override boolean isEmpty()           { return false; }
  @Override boolean isUnconditionalJump(){ return false; }

  
  @Override
  public String statement(String indent, boolean leading, boolean trailing) {
    StringBuilder sb= new StringBuilder();
    if (leading) sb.append("\n");
    sb.append(indent);
    sb.append("while (");
    sb.append(condition);
    sb.append(") ");
    sb.append(statement.statement(indent+"  ",true,false));
    return sb.toString();
  }
  
  
}
