/*
 * Renders a C++ while loop with a trimmed condition string and one body statement indented two
 * spaces deeper.
 */
package cpp;

import org.eclipse.jdt.annotation.NonNullByDefault;

@NonNullByDefault
public class CWhile extends CStatement {
    private String condition;
    private CStatement statement; 

    public CWhile( String condition, CStatement statement ) {
        this.condition = condition.trim();
        this.statement = statement;
    }

    @Override
    public boolean isEmpty() {
        // The loop always reports itself as non-empty, so an enclosing sequence keeps it whatever
        // its body holds.
        return false;
    }

    @Override
    public String statement( String indent, boolean first ) {
        StringBuilder sb = new StringBuilder();
        if( ! first ) { sb.append("\n"); }
        sb.append(indent);
        sb.append("while");
        sb.append(" (");
        sb.append(condition);
        sb.append(") ");
        // The body is rendered with first set to false and an indent two spaces deeper than the
        // loop.
        sb.append( statement.statement(indent+"  ",false));
        return sb.toString();
    }
}
