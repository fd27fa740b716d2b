/*
 * Renders one if statement, with an optional else, as Java source text. The constructor keeps the
 * else only when it is non-null and non-empty. statement() then has the then part and the else
 * part render themselves two spaces deeper.
 */
package javacode;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

@NonNullByDefault
public class JIfElse extends JStatement {
  private String condition; private JStatement thenStatement;
  private @Nullable JStatement elseStatement= null;
  
  public JIfElse(String condition, JStatement thenStatement, @Nullable JStatement elseStatement) {
    this.condition= condition;
    this.thenStatement= thenStatement;
    // Dropping an empty else here means statement() never prints an "else" with nothing after it.
    if (!(elseStatement == null || elseStatement.isEmpty())) {
      this.elseStatement= elseStatement;
    }
  }
  
  @Override boolean isEmpty()           { return false; }
  @Override boolean isUnconditionalJump(){ return false; }
  
  @Override
  public String statement(String indent, boolean leading, boolean trailing) {
    StringBuilder sb= new StringBuilder();
    if (leading) sb.append("\n");
    sb.append(indent);
    sb.append("if (");
    sb.append(condition);
    sb.append(") ");
    sb.append(thenStatement.statement(indent+"  ",true,false));
    // The field is copied to a local so that the null check holds for the nullness analysis.
    JStatement elseStatement= this.elseStatement;
    if (elseStatement != null && ! elseStatement.isEmpty()) {
      sb.append("\n");
      sb.append(indent);
      sb.append("else ");
      sb.append(elseStatement.statement(indent+"  ",true,false));
    }
    return sb.toString();
  }
}
