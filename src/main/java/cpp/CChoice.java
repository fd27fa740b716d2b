package cpp;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * A choice between branches as part of an "if" statement
 */
@NonNullByDefault
public class CChoice extends CBlockStatement {
	/**
	 * Branch statements
	 */
	private List<@NonNull CBranch> branches = new ArrayList<>();

	@Override
	public boolean isEmpty() {
		return super.isEmpty() && branches.stream().allMatch(CBranch::isEmpty);
	}

	/**
	 * Add a branch to the choice
	 * 
	 * @param branch
	 *            Branch to add
	 */
	public void addBranch(CBranch branch) {
		this.branches.add(branch);
	}

	/**
	 * Generate representation of this block statement
	 * 
	 * @param indent     Indentation, if the method call is considered to be at line
	 *                   start
	 * @param atLineStart     Is the call at the start of the line?
	 * 
	 * @return The complete block construct of branches.
	 */
	@Override
	public String statement(String indent, boolean atLineStart) {

		StringBuilder completeBodyBuilder = new StringBuilder();

		// Add the non-empty branches, chained with "else"
		String prefix = "";
		String newIndent = indent;
		boolean branchAtLineStart = atLineStart;
		// Empty branches are removed before chaining so that no dangling "else" is printed. If
		// none remain, the result is an empty string.
		for (CBranch branch : branches.stream().filter(v -> !v.isEmpty()).collect(Collectors.toList())) {
			completeBodyBuilder.append(prefix);
			completeBodyBuilder.append(branch.statement(newIndent, branchAtLineStart));
			// Each later branch puts "else " on a new line at the previous branch's indent,
			// followed by its own "if" on the next line two spaces deeper. Nesting therefore
			// deepens with every branch.
			prefix = "\n" + newIndent + "else ";
			newIndent += "  ";
			branchAtLineStart = false;
		}

		// Return collection of branches as string
		return completeBodyBuilder.toString();
	}
}
