/*
 * Renders a try block with one catch clause; when no catch block is given, the catch block is an
 * empty one. The statement is empty exactly when its try block is empty, and it is never an
 * unconditional jump.
 */
package javacode;

import org.eclipse.jdt.annotation.NonNullByDefault;

/*
 * try block 
 * catch (exceptionDeclaration) catch block
 */
@NonNullByDefault
public class JTryCatch extends JStatement {
  private JBlock tryBlock;
  private String exceptionDeclaration;
  private JBlock catchBlock;
  
  public JTryCatch(JBlock tryBlock, String exceptionDeclaration, JBlock catchBlock) {
    this.tryBlock= tryBlock;
    this.exceptionDeclaration= exceptionDeclaration;
    this.catchBlock= catchBlock;
  }
  
  public JTryCatch(JBlock tryBlock, String exceptionDeclaration) {
    this(tryBlock, exceptionDeclaration, new JBlock());
  }
  
  @Override boolean isEmpty() { return tryBlock.isEmpty(); }
  @Override boolean isUnconditionalJump() { return false; }
  
  @Override
  public String statement(String indent, boolean leading, boolean trailing) {
    StringBuilder sb= new StringBuilder();
    if (leading) sb.append("\n");
    sb.append(indent);
    sb.append("try ");
    // Both blocks render two spaces deeper, each starting on a new line, and "catch" goes on its
    // own line at the statement's indent.
    sb.append(tryBlock.statement(indent+"  ",true,false));
    sb.append("\n");
    sb.append(indent);
    sb.append("catch (");
    sb.append(exceptionDeclaration);
    sb.append(") ");
    sb.append(catchBlock.statement(indent+"  ",true,false));
    return sb.toString();
  }
}
