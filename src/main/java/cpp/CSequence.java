/*
 * Groups block statements into a flat run printed one after another at the same indent, with no
 * braces of its own.
 */
package cpp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;

@NonNullByDefault
public class CSequence extends CBlockStatement {
    private List<@NonNull CBlockStatement> blockStatements = new ArrayList<>();

    public CSequence( @NonNull CBlockStatement... blockStatements ) {
        // The varargs array is copied into a new ArrayList because Arrays.asList alone is
        // fixed-size and addBlockStatement must be able to append.
        this.blockStatements =  new ArrayList<>(Arrays.asList(blockStatements));
    }

    public void addBlockStatement( CBlockStatement blockStatement ) {
        blockStatements.add(blockStatement);
    }

    /**
     * Each member is converted through asStatement into a new list, so changing that list does not
     * change the sequence.
     */
    public List<@NonNull CStatement> getStatements() {
        return blockStatements.stream()
            .map((b) -> b.asStatement())
            .collect(Collectors.toList());
    }

    @Override
    public boolean isEmpty() {
        return super.isEmpty() && blockStatements.stream().allMatch((b) -> b.isEmpty());
    }

    @Override
    public String statement( String indent, boolean first ) {
        StringBuilder sb = new StringBuilder();
        // Only the first non-empty member receives the caller's first flag, and every later member
        // gets false.
        boolean f = first;
        for( CBlockStatement blockStatement : blockStatements.stream().filter((b) -> ! b.isEmpty()).collect(Collectors.toList()) ) {
            sb.append(blockStatement.blockStatement(indent, f, false));
            f = false;
        }
        return sb.toString();
    }
}
