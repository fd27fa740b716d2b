/*
 * Renders a C++ switch over an expression string, with each case and then an optional default
 * branch inside braces, two spaces deeper than the switch keyword.
 */
package cpp;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

@NonNullByDefault
public class CSwitch extends CStatement {
    private String expression;
    /**
     * The cases are copied into this list, so later changes to the caller's list do not affect the
     * output.
     */
    private List<CCase> cases  = new ArrayList<>();
    private @Nullable CBlockStatement defaultBlockStatement;

    public CSwitch( String expression, List<CCase> cases, @Nullable CBlockStatement defaultBlockStatement ) {
        this.expression = expression;
        this.cases.addAll(cases);
        this.defaultBlockStatement = defaultBlockStatement;
    }

    @Override
    public boolean isEmpty() {
        // The switch always reports itself as non-empty, so a CSequence keeps it even when it has
        // no cases and no default.
        return false;
    }

    @Override
    public String statement( String indent, boolean first ) {
        StringBuilder sb = new StringBuilder();
        if( ! first ) { sb.append("\n"); }
        sb.append(indent);
        sb.append("switch");
        sb.append(" (");
        sb.append(expression);
        sb.append(") {\n");
        String indent2 = indent + "  ";
        String delimiter = "";
        for( CCase cCase : cases ) {
            sb.append(delimiter);
            // Cases get first set to true so they add no leading new line. The delimiter supplies
            // the new line between them.
            sb.append(cCase.statement(indent2,true));
            delimiter = "\n";
        }
        // The nullable field is copied into a local so the null check also covers the later call.
        CBlockStatement defaultBlockStatement = this.defaultBlockStatement;
        if( defaultBlockStatement != null ) {
            sb.append(delimiter);
            sb.append(indent2);
            sb.append("default");
            sb.append(": ");
            sb.append(defaultBlockStatement.statement(indent2, false));
        }
        // Removing the two added spaces makes indent3 equal to indent, so the closing brace lines
        // up with switch.
        String indent3 = indent2.substring(0,indent2.length()-2);
        sb.append("\n");
        sb.append(indent3);
        sb.append("}");
        return sb.toString();
    }
}
