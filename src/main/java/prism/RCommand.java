package prism;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;

import util.Formatter;

/**
 * Represents PRISM commands.
 */
@NonNullByDefault
public class RCommand {
    
    private String label;
    private RExpression guard;
    private List<RBranch> branches = new ArrayList<>();
    
    /**
     * Creates a new command with given label, guard expression and
     * list of branches.
     * 
     * @param label
     * @param guard
     * @param branchList
     */
    public RCommand(String label, RExpression guard, List<RBranch> branchList) {
        this.label = label;
        this.guard = guard;
        // The branches are copied into this command's own list, so later changes to branchList do
        // not affect it.
        this.branches.addAll(branchList);
    }
    
    /**
     * Creates a new command with given label, guard expression and
     * sequence of branches.
     * 
     * @param label
     * @param guard
     * @param branches
     */
    public RCommand(String label, RExpression guard, @NonNull RBranch... branches) {
        this.label = label;
        this.guard = guard;
        this.branches.addAll(Arrays.asList(branches));
    }
    
    /**
     * Root parser method.
     * 
     * @return  Declaration as a string.
     * */
    public String declaration() {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        builder.append(this.label);
        builder.append("] ");
        builder.append(this.guard.expression());
        builder.append(" -> ");
        // With no branches, "true" is printed as the update part, so the command still has the
        // form "[label] guard -> true;".
        if (this.branches.isEmpty()) {
            builder.append("true");
        } else {
            // Each branch is rendered as "rate:updates", and several branches are joined with " +
            // ".
            builder.append(Formatter.separated(this.branches, b -> b.declaration(), " + "));
        }
        builder.append(";");
        return builder.toString();
    }
}
