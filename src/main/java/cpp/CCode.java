package cpp;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * C++ statement or other construct comprising a body of code
 */
@NonNullByDefault
public class CCode extends CStatement {
	/**
	 * Code of statement
	 */
	private String code = "";

	/**
	 * Create a new statement
	 * 
	 * @param code Code of the statement
	 */
	public CCode(String code) {
		// Trimming makes whitespace-only code empty, and any leading indentation is replaced by
		// the indent argument.
		this.code = code.trim();
	}

	@Override
	public boolean isEmpty() {
		return super.isEmpty() && code.equals("");
	}

	@Override
	public String statement(String indent, boolean atLineStart) {
		StringBuilder statementBuilder = new StringBuilder();
		if (!atLineStart) {
			// A mid-line call starts a new line first, so the code never shares a line with a
			// preceding construct.
			statementBuilder.append("\n");
		}
		statementBuilder.append(indent);
		statementBuilder.append(code);
		return statementBuilder.toString();
	}
}
