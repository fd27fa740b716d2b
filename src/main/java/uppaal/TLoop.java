/*
 * Represents a loop statement over a condition and a body block. It renders as a for loop when an
 * initial or step assignment is present, and as a while loop otherwise.
 */
package uppaal;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

@NonNullByDefault
public class TLoop implements TStatement {

  private TVariable.@Nullable Assign before;
  private TExpression condition;
  private TVariable.@Nullable Assign after;
  private TBlock block;

  private TLoop( TExpression condition, TBlock block ) {
    this.condition = condition;
    this.block = block;
  }

  // Initialiser

  public static TLoop loop( TExpression condition, TBlock block ) {
    return new TLoop( condition, block );
  }

  public static TLoop loop( TVariable.Assign before, TExpression condition, TBlock block, TVariable.Assign after ) {
    TLoop loop = new TLoop( condition, block );
    loop.before = before;
    loop.after = after;
    return loop;
  }

  // Statement

  @Override
  public String statement( String indent ) {
    StringBuilder builder = new StringBuilder();
    // Either optional part alone selects the for form, and a missing part leaves its slot empty. A
    // loop with only an after assignment therefore renders as for (; condition; step) followed by
    // the block.
    if ( before != null || after != null ) {
      builder.append( "for (" );
      if ( before != null ) {
        builder.append( before.expression() );
      }
      builder.append( "; " );
      builder.append( condition.expression() );
      builder.append( "; " );
      if ( after != null ) {
        builder.append( after.expression() );
      }
    } else {
      builder.append( "while (" );
      builder.append( condition.expression() );
    }
    builder.append( ") " );
    builder.append( block.statement( indent ) );
    return builder.toString();
  }

}
