package cpp;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A chain of "if" branches with an optional "else" statement
 */
@NonNullByDefault
public class CIfs extends CStatement {

	/**
	 * Branches
	 */
	private List<CBranch> branches = new ArrayList<>();

	/**
	 * Otherwise statement
	 */
	private @Nullable CStatement elseStatement;

	/**
	 * Create a new branch statement
	 * 
	 * @param branches
	 *            Branches
	 * @param elseBranch
	 *            Guard-less branch, which may be null if we have no fallback
	 */
	public CIfs(List<CBranch> branches, @Nullable CBranch elseBranch) {
		this.branches.addAll(branches);
		if (elseBranch != null) {
			// Empty fallbacks are discarded so that no bare "else" is printed.
			if (!elseBranch.isEmpty()) {
				this.elseStatement = elseBranch;
			}
		}
	}

	/**
	 * Create a new branch statement
	 * 
	 * @param guard
	 *            Guard of the first branch
	 * @param statement
	 *            Statement of the first branch
	 * @param elseStatement
	 *            Fallback statement, which may be null
	 */
	public CIfs(String guard, CBlockStatement statement, @Nullable CStatement elseStatement) {
		this.branches.add(new CBranch(guard, statement));
		if (elseStatement != null) {
			if (!elseStatement.isEmpty()) {
				this.elseStatement = elseStatement;
			}
		}
	}

	/**
	 * Create a new branch statement
	 * 
	 * @param branch
	 *            First branch
	 * @param elseStatement
	 *            Fallback statement, which may be null
	 */
	public CIfs(CBranch branch, @Nullable CStatement elseStatement) {
		this.branches.add(branch);
		if (elseStatement != null) {
			if (!elseStatement.isEmpty()) {
				this.elseStatement = elseStatement;
			}
		}
	}

	@Override
	public boolean isEmpty() {
		CStatement elseStatement = this.elseStatement;
		// A guarded branch is never empty, so this holds only when all branches are guard-less and
		// blank and the fallback is absent or empty.
		return branches.stream().allMatch(CBranch::isEmpty)
				&& (elseStatement == null || elseStatement.isEmpty());
	}

	/**
	 * Generate output statement.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public String statement(String indent, boolean atLineStart) {
		StringBuilder completeBodyBuilder = new StringBuilder();
		if (!atLineStart) {
			completeBodyBuilder.append("\n");
		}
		String prefix = "";
		for (CBranch branch : branches) {
			completeBodyBuilder.append(prefix);
			// Every branch prints at line start with the same indent. From the second on, " else "
			// ends the previous line and the next "if" starts a new one, e.g. "} else " then "if
			// (b) {".
			completeBodyBuilder.append(branch.statement(indent, true));
			prefix = " else \n";
		}
		CStatement elseStatement = this.elseStatement;
		if (elseStatement != null && !elseStatement.isEmpty()) {
			completeBodyBuilder.append("\n");
			completeBodyBuilder.append(indent);
			completeBodyBuilder.append("else ");
			// The fallback follows on a new line as "else", printed mid-line with two more spaces
			// of indent.
			completeBodyBuilder.append(elseStatement.statement(indent + "  ", false));
		}

		return completeBodyBuilder.toString();
	}

}
