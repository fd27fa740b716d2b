package javacode;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * Java statement and code representation of SCCFG cases.
 */
@NonNullByDefault
public class JCase {
	private String label;
	private JBlockStatement blockStatement;

	public JCase(String label, JBlockStatement blockStatement) {
		this.label = label;
		this.blockStatement = blockStatement;
	}

	boolean isEmpty() {
		return blockStatement.isEmpty();
	}

	boolean isUnconditionalJump() {
		return blockStatement.isUnconditionalJump();
	}
	
	/**
	 * Gives the same result as isUnconditionalJump.
	 */
	boolean hasUnconditionalJump() {
		return blockStatement.isUnconditionalJump();
	}

	/**
	 * Returns the statement and code view of this case.
	 * 
	 * @param indent
	 * @param inBlock
	 * @return
	 */
	public String statement(String indent, boolean inBlock, boolean lastInBlock) {
		StringBuilder b = new StringBuilder();
		// Inside a block the case starts on a fresh line.
		if (inBlock) {
			b.append("\n");
		}
		b.append(indent);
		b.append("case ");
		b.append(label);
		b.append(": ");
		// The body follows "case label: " on the same line, so it is rendered as block contents
		// two spaces deeper. A JBlock then prints "{" right away and closes back at this indent.
		b.append(blockStatement.statement(indent + "  ", true, false));
		return b.toString();
	}

	public String statement() {
		return statement("", false, true);
	}

}
