/*
 * Renders a switch over an expression string with a list of JCase entries and an optional default.
 * Cases are rendered two spaces deeper and separated by newlines. A default, when set, follows the
 * cases and is printed even if it is empty. The closing brace returns to the caller's indent.
 */
package javacode;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

@NonNullByDefault
public class JSwitch extends JStatement {
  private String expression;
  private List<JCase> cases= new ArrayList<>();
  private @Nullable JBlockStatement defaultBlockStatement;

  public JSwitch(String expression, List<JCase> cases, @Nullable JBlockStatement defaultBlockStatement) {
    this.expression= expression;
    this.cases.addAll(cases);
    this.defaultBlockStatement= defaultBlockStatement;
  }

  @Override boolean isEmpty()           { return false; }
  @Override boolean isUnconditionalJump(){ 
    JBlockStatement defaultStatement= this.defaultBlockStatement;
    // With no default, an unmatched value passes the switch, so it is no jump.
    return cases.stream().allMatch(caze -> caze.isUnconditionalJump()) &&
            ( defaultStatement != null && defaultStatement.isUnconditionalJump());
  }
  
  @Override
  public String statement(String indent, boolean leading, boolean trailing) {
    StringBuilder sb= new StringBuilder();
    if (leading) sb.append("\n");
    sb.append(indent);
    sb.append("switch (");
    sb.append(expression);
    sb.append(") {\n");
    String ind= indent+"  ";
    // The separator stays empty until after the first case, so no blank line opens the body and
    // the default starts on a new line after the last case.
    String separator= "";
    for(JCase caze:cases) {
      sb.append(separator);
      sb.append(caze.statement(ind, false,false));
      separator= "\n";
    }
    JBlockStatement defBlockStatement= this.defaultBlockStatement;
    if (defBlockStatement != null) {
      sb.append(separator);
      // The default label gets no indent of its own; its block is rendered at case depth and
      // starts on a new line.
      sb.append("default: ");
      sb.append(defBlockStatement.statement(ind,true,false));
    }
    // Cutting the two added spaces restores the caller's indent for the closing brace.
    ind= ind.substring(0, ind.length()-2);
    sb.append("\n");
    sb.append(ind);
    sb.append("}");
    return sb.toString();
  }
}
