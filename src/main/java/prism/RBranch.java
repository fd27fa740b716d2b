package prism;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;

import util.Formatter;

/**
 * Represents branches of PRISM commands.
 */
@NonNullByDefault
public class RBranch {
    
    /**
     * Stored as a primitive, so a null Double passed to the constructor fails on unboxing rather
     * than being kept.
     */
    private double rate;
    private List<RUpdate> updates = new ArrayList<>();
    
    /**
     * Creates a new branch with given rate and sequence of updates.
     * 
     * @param rate
     * @param updateList
     */
    public RBranch(Double rate, List<RUpdate> updateList) {
        this.rate = rate;
        // The updates are copied into this branch's own list, so later changes to the caller's
        // list do not affect it.
        this.updates.addAll(updateList);
    }

    /**
     * Creates a new branch with given sequence of updates. The rate of the branch is 1.
     * 
     * @param updateList
     */
    public RBranch(List<RUpdate> updateList) {
        // The default rate of 1.0 is printed as "1.0", because the rate is a double.
        this(1.0, updateList);
    }
    
    /**
     * Creates a new branch with given rate and sequence of updates.
     * 
     * @param rate
     * @param updates
     */
    public RBranch(Double rate, @NonNull RUpdate... updates) {
        this(rate, Arrays.asList(updates));
    }
    
    /**
     * Creates a new branch with given sequence of updates. The rate of the branch is 1.
     * 
     * @param updates
     */
    public RBranch(@NonNull RUpdate... updates) {
        this(1.0, updates);
    }


    /**
     * Root parser method.
     * 
     * @return  Declaration as a string
     * */
    public String declaration() {
        StringBuilder builder = new StringBuilder();
        builder.append(this.rate);
        builder.append(":");
        // The rate comes first, then the update declarations, each passed through
        // Formatter.parenthesised and joined with " & ". For example, a rate of 0.5 with two
        // updates gives "0.5:" followed by both updates joined by " & ".
        builder.append(Formatter.separated(this.updates, u -> Formatter.parenthesised(u.declaration()), " & "));
        return builder.toString();
    }
}
