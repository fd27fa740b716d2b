/*
 * Renders a labelled "while (true)" loop whose body is a list of branches followed by a closing
 * else branch. Any branch without an unconditional jump, the else included, gets a continue to the
 * loop's own label appended. Every path through the body therefore either jumps away or restarts
 * the loop. The label must be assigned before addBranch runs, because addBranch builds that
 * continue from it.
 */
package javacode;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

@NonNullByDefault
public class JLoop extends JBlockStatement {
  private JLabel label;
  private List<@NonNull JBranch> branches= new ArrayList<>();
  private JBranch elseStatement;
  /**
   * Holds the value from the latest branch, else included, that already ended in a jump; branches
   * that get a continue appended leave it unchanged.
   */
  private boolean isUnconditionalJump= false;
  
  public JLoop(JLabel label, List<@NonNull JBranch> branches, @Nullable JBranch elseBranch) {
    this.label= label;
    for (JBranch branch:branches) {
      this.addBranch(branch);
    }
    JBranch modifiedElse;
    // With no else, the body ends in an unguarded continue to this loop's label.
    if (elseBranch== null) {
      modifiedElse= JBranch.unguarded(JCycle.blockStatement(new JContinue(this.label)));
    }else if (!elseBranch.hasUnconditionalJump()) {
      modifiedElse= elseBranch.getExtended(new JContinue(this.label));
    } else {
      modifiedElse= elseBranch;
      isUnconditionalJump= elseBranch.isUnconditionalJump();
    }
    this.elseStatement= modifiedElse;
  }
  
  public void addBranch(JBranch branch) {
    JBranch modifiedBranch;
    if (!branch.hasUnconditionalJump()) {
      modifiedBranch= branch.getExtended(new JContinue(this.label));
    } else {
      modifiedBranch= branch;
      isUnconditionalJump= branch.isUnconditionalJump();
    }
    this.branches.add(modifiedBranch);
  }
  
  @Override boolean isEmpty(){ return false; }
  @Override boolean isUnconditionalJump(){ return isUnconditionalJump; }
  
  @Override
  public String statement(String indent, boolean leading, boolean trailing) {
    StringBuilder sb= new StringBuilder();
    String ind= indent+"  ";
    if (leading) sb.append("\n");
    sb.append(indent);
    // The label prints its name, so the label "L1" gives "L1:" on a line of its own above "while
    // (true) {".
    sb.append(label+":\n");
    sb.append(indent);
    sb.append("while (true) {\n");
    for (JBranch branch:branches) {
      sb.append(branch.statement(ind,false,false));
      sb.append("\n");
    }
    sb.append(elseStatement.statement(ind,false,false));
    sb.append("\n");
    sb.append(indent);
    sb.append("}");
    return sb.toString();
  }
  
}
