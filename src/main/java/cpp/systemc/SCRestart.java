package cpp.systemc;

import cpp.CStatement;

public class SCRestart extends CStatement {
	
	@Override
	public boolean isEmpty() {
		return false;
	}
	
	@Override
	public String statement(String indent, boolean inBlock) {
		StringBuilder b = new StringBuilder();
		// Emits only a marker comment, never executable code; outside a block it starts on a new
		// line.
		if (!inBlock) {
			b.append("\n");
		}
		b.append(indent);
		b.append("// Restart");
		return b.toString();
	}
	
}
