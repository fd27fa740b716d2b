package cpp.systemc;

import cpp.CStatement;

public class SCRestart extends CStatement {
	
	@Override
	public boolean isEmpty() {
		return false;
	}
	
	@Override
	public String statement(String indent, boolean atLineStart) {
		StringBuilder b = new StringBuilder();
		// Emits only a marker comment, never executable code; a mid-line call starts a new
		// line.
		if (!atLineStart) {
			b.append("\n");
		}
		b.append(indent);
		b.append("// Restart");
		return b.toString();
	}
	
}
