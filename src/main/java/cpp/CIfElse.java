package cpp;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A block of code in the form if (condition) statement1 else statement2.
 * Condition is a guard, statement1 is the statement/alternative corresponding to the first part,
 * statement2 is the statement/alternative corresponding to the second part.
 */
@NonNullByDefault
public class CIfElse extends CStatement {

  /**
   * Condition before the branch.
   */
  private String condition;

  /**
   * Statement corresponding to the then part.
   */
  private CStatement thenStatement;

  /**
   * Statement corresponding to the else part.
   */
  private @Nullable CStatement elseStatement;

  /**
   * Constructor of c++ if-else block
   */
  public CIfElse(String condition, CStatement thenStatement, @Nullable CStatement elseStatement) {
    this.condition = condition;
    this.thenStatement = thenStatement;
    // Null or empty else statements are dropped here, so no "else" is printed for them.
    if (elseStatement != null) {
      if (!elseStatement.isEmpty()) {
        this.elseStatement = elseStatement;
      }
    }
  }

  @Override
  public boolean isEmpty() {
    return false;
  }

  /**
   * Turns structure of if-else block to source code.
   * {@inheritDoc}
   */
  @Override
  public String statement(String indent, boolean atLineStart) {
    StringBuilder result = new StringBuilder();
    if (!atLineStart) {
      result.append("\n");
    }
    result.append(indent);
    result.append("if (");
    result.append(condition);
    result.append(") ");
    // The then part starts on the "if" line, so it is printed mid-line, and a block closes at the
    // if's indent.
    result.append(thenStatement.statement(indent + "  ", false));
    // The local copy lets the null analysis accept the nullable field after the check.
    CStatement elseStatement = this.elseStatement;
    if (elseStatement != null && !elseStatement.isEmpty()) {
      result.append("\n");
      result.append(indent);
      result.append("else ");
      // "else" goes on its own line at the if's indent, with its statement following mid-line.
      result.append(elseStatement.statement(indent + "  ", false));
    }
    return result.toString();
  }
  
}
