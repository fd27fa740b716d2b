/*
 * Renders a C++ "break;" statement at the given indent, and never reports itself empty, so blocks,
 * branches and cases holding only a break still count as non-empty.
 */
package cpp;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * A "break" statement
 */
@NonNullByDefault
public class CBreak extends CStatement {

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public String statement(String indent, boolean atLineStart) {
		StringBuilder completeBodyBuilder = new StringBuilder();
		// Off line start, as after "case X: ", a newline comes first so the break sits on its own
		// indented line.
		if (!atLineStart) {
			completeBodyBuilder.append("\n");
		}
		completeBodyBuilder.append(indent);
		completeBodyBuilder.append("break;");
		return completeBodyBuilder.toString();
	}
}
