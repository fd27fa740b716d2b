/*
 * Models a SystemC module constructor. It keeps its own initialising block apart from the
 * inherited method body and combines the two only when rendering the SC_CTOR definition.
 */
package cpp.systemc;

import cpp.CBlock;
import cpp.CBlockStatement;
import cpp.CMethod;

import java.util.ArrayList;

import org.eclipse.jdt.annotation.NonNullByDefault;

@NonNullByDefault
public class SCConstructor extends CMethod {
	/**
	 * Initialising block for constructor.
	 */
	private CBlock init;
	
	/**
	 * Creates a new SystemC constructor.
	 * @param name the name of SystemC module. 
	 */
	public SCConstructor(String name) {
		super(name, "", new ArrayList<>(), "");
		init = new CBlock();
	}
	
	/**
	 * Statements added here go to the initialising block, not the body, and stay separate until
	 * declaration merges them.
	 */
	public void addInitBlockStatement(CBlockStatement blockStatement) {
		init.addBlockStatement(blockStatement);
	}
	
	public CBlock getInitBlock() {
		return init;
	}
	
	public String declaration(String indent) {
		StringBuilder b = new StringBuilder();
		b.append(indent);
		b.append("SC_CTOR(");
		b.append(getName());
		b.append(")");
		// CBlock.merge combines the init block and the body into one block, rendered at the given
		// indent.
		b.append(CBlock.merge(init, getBody()).statement(indent, false));
		return b.toString();	
	}
}
