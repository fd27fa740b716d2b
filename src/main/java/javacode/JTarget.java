/*
 * Pairs a label with a cycle and prints them as "case label:" with the cycle two spaces deeper on
 * a new line. The matches methods compare a goto or a plain string against that label.
 */
package javacode;

import org.eclipse.jdt.annotation.NonNullByDefault;

@NonNullByDefault
public class JTarget extends JCycle {
  private JCycle cycle;
  
  public JTarget(String label, JCycle cycle) {
    super(label);
    this.cycle= cycle;
  }
  public JTarget getExtended(JBlockStatement stat) {
    // Extending leaves this target unchanged and returns a new one whose cycle runs the old cycle
    // followed by the given statement.
    return new JTarget(this.label, JCycle.sequential(this.cycle, JCycle.blockStatement(stat)));
  }
  boolean matches(JGoto g) { return g.matches(this.label); }
  boolean matches(String s) { return this.label.equals(s); }

  @Override boolean isEmpty()           { return false; }
  @Override boolean isUnconditionalJump(){ return cycle.isUnconditionalJump(); }

  @Override
  public String statement(String indent, boolean leading, boolean trailing) {
    StringBuilder sb= new StringBuilder();
    String ind= indent+"  ";
    if (leading) sb.append("\n");
    sb.append(indent);
    sb.append("case ");
    sb.append(this.label);
    sb.append(":");
    sb.append(cycle.statement(ind, true,false));
    return sb.toString();
  }

}
