/*
 * Renders an if / else-if chain as Java text. Each JBranch prints its own guarded part, branches
 * are joined by " else " and a newline, and a final else is printed only when one is stored and it
 * is not empty. The three constructors build the branch list from a ready list, from a condition
 * with a block, or from a single branch, and each of them discards a null or empty else. isEmpty
 * and isUnconditionalJump fold over all branches together with the else.
 */
package javacode;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * if (condition1) statement1
 * else if(condition2) statement2
 * else if (condition3) statement3
 * ...
 * else statement (optional)
 * 
 */
@NonNullByDefault
public class JIfs extends JStatement {
  private List<JBranch> branches= new ArrayList<JBranch>();
  private @Nullable JStatement elseStatement= null;
  
  /**
   * if (branch1.condition) branch1.statement
   * elseif (branch2.condition) branch2.statement
   * ...
   * finalIfElse, if its cycle is not empty
   */
  public JIfs(List<JBranch> branches, @Nullable JBranch finalIfElse) {
    this.branches.addAll(branches);
    // A final branch whose cycle is empty adds no else; otherwise only its statement is kept as
    // the else part.
    if (!(finalIfElse==null || finalIfElse.hasEmptyCycle())) {
      this.elseStatement= finalIfElse.getStatement();
    }
  }
  
  /**
   * if (condition) block
   * else elseStatement;
   */
  public JIfs(String condition, JBlockStatement block, @Nullable JStatement elseStatement) {
    // The block is wrapped as a cycle inside a guarded branch, so the result is a one-branch
    // chain.
    this.branches.add(JBranch.guarded(condition, block.asJCycle()));
    if (!(elseStatement == null || elseStatement.isEmpty())) {
      this.elseStatement= elseStatement;
    }
  }
  
  /**
   * if ... branch
   * else elseStatement, if elseStatement not empty
   */
  public JIfs(JBranch branch, @Nullable JStatement elseStatement) {
    this.branches.add(branch);
    if (!(elseStatement == null || elseStatement.isEmpty())) {
      this.elseStatement= elseStatement;
    }
  }

  @Override
  boolean isEmpty(){
    JStatement elseStmt= this.elseStatement;
    return branches.stream().allMatch(branch -> branch.isEmpty()) && (elseStmt==null || elseStmt.isEmpty());
  }

  @Override
  boolean isUnconditionalJump(){
    JStatement elseStmt= this.elseStatement;
    // Without an else, control passes the chain when no condition holds, so it is no jump even if
    // every branch jumps.
    if (elseStmt==null) return false;
    return branches.stream().allMatch(branch -> branch.isUnconditionalJump()) && elseStmt.isUnconditionalJump();
  }
  
  @Override
  public String statement(String indent, boolean leadingEOL, boolean trailingEOL) {
    StringBuilder sb= new StringBuilder();
    if (leadingEOL) {sb.append("\n");}
    // The separator is empty before the first branch and " else \n" after it, so three branches
    // render as "b1 else \nb2 else \nb3".
    String separator= "";
    for (JBranch branch:branches) {
      sb.append(separator);
      // Every branch gets the caller's indent with no newlines of its own; only the else part is
      // indented two more spaces.
      sb.append(branch.statement(indent, false,false));
      separator= " else \n";
    }
    JStatement elseStmt= this.elseStatement;
    if (elseStmt != null && !elseStmt.isEmpty()) {
      sb.append("\n");
      sb.append(indent);
      sb.append("else ");
      sb.append(elseStmt.statement(indent+"  ",true,false));
    }
    return sb.toString();
  }
}
