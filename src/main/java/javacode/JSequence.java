/*
 * Holds block statements in order and renders them back to back. The sequence counts as a jump
 * when any member jumps and as empty when all members are empty, so an empty list counts as empty.
 */
package javacode;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * JSequence represents a sequence of JBlockStatements, printed one after another.
 * Empty statements are not added.
*/
@NonNullByDefault
public class JSequence extends JBlockStatement {
  private List<JBlockStatement> blockStatements= new ArrayList<>();

  public JSequence() {}
  /**
   * The varargs constructor adds each argument as given, without the emptiness check that
   * addBlockStatement applies.
   */
  public JSequence(@NonNull JBlockStatement...blockStatements) {
    for (JBlockStatement stat: blockStatements) { this.blockStatements.add(stat);}
  }
  
  public void addBlockStatement(JBlockStatement stat) {
    if (!stat.isEmpty())blockStatements.add(stat);
  }
  
  @Override
  public boolean isUnconditionalJump() {
    return blockStatements.stream().anyMatch(stat -> stat.isUnconditionalJump());
  }

  @Override
  public boolean isEmpty() {
    return blockStatements.stream().allMatch(stat -> stat.isEmpty());
  }

  @Override
  public String statement(String indent, boolean leading, boolean trailing) {
    StringBuilder sb= new StringBuilder();
    for (JBlockStatement stat: blockStatements) {
      sb.append(stat.statement(indent, leading,trailing));
      // Only the first member uses the caller's leading and trailing flags; later members start on
      // a new line and none ends with one.
      leading= true; trailing=false;
    }
    return sb.toString();
  }
}
