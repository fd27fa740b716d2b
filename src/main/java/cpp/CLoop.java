/*
 * Builds C++ text for an endless while (true) loop whose body is made of branches. A single
 * non-empty branch follows the loop header directly, and several branches are chained with else
 * inside braces.
 */
package cpp;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;

@NonNullByDefault
public class CLoop extends CBlockStatement {
    private List<@NonNull CBranch> branches = new ArrayList<>();

    public CLoop() {
    }

    @Override
    public boolean isEmpty() {
        // The loop counts as empty only if the inherited state is empty and every branch is empty.
        // With no branches at all, the allMatch check is true.
        return super.isEmpty() && branches.stream().allMatch((b) -> b.isEmpty()); }

    public void addBranch(CBranch branch) {
        branches.add(branch);
    }

    @Override
    public String statement(String indent, boolean first) {
        StringBuilder sb = new StringBuilder();
        String indent2 = indent + "  ";
        if( ! first ) { sb.append("\n"); }
        sb.append(indent);
        sb.append("while");
        sb.append(" (");
        sb.append("true");
        sb.append(") ");
        // Empty branches are dropped before counting. With zero non-empty branches, the else path
        // prints just an empty pair of braces.
        List<CBranch> bs = branches.stream().filter((b) -> ! b.isEmpty()).collect(Collectors.toList());
        if( bs.size() == 1 ) {
            sb.append(bs.iterator().next().statement(indent2,false));
        } else {
            sb.append("{");
            String prefix = "";
            for( CBranch branch : bs ) {
                sb.append(prefix);
                sb.append(branch.statement(indent2,false));
                // Each later branch starts on a new line with else. Its indent grows by two more
                // spaces, so a third branch sits four spaces deeper than the first.
                prefix = "\n" + indent2 + "else ";
                indent2 = indent2 + "  ";
            }
            sb.append("\n");
            sb.append(indent);
            sb.append("}");
        }
        return sb.toString();
    }

}
