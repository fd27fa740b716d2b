package javacode;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * Sporadic additional Code.
 */
@NonNullByDefault
public class JCode extends JStatement {
	private String code = "";

	public JCode(String code) {
		// Trimmed, so whitespace-only code counts as empty.
		this.code = code.trim();
	}

	/**
	 * Returns whether this code is empty.
	 *
	 * @return whether this code is empty.
	 */
	@Override
	boolean isEmpty() {
		return code.equals("");
	}

	@Override
	boolean isUnconditionalJump() {
		// The code text is never inspected, so it is never treated as a jump, even if it contains
		// break or return.
		return false;
	}

	@Override
	public String statement(String indent, boolean inBlock, boolean lastInBlock) {
		StringBuilder b = new StringBuilder();
		// Inside a block the code starts on a fresh line.
		if (inBlock) {
			b.append("\n");
		}
		b.append(indent);
		b.append(code);
		return b.toString();
	}

}
