/*
 * Represents a Java braced block that prints local variable declarations first, followed by a
 * blank line, and then its nested block statements. Emptiness and unconditional-jump status come
 * only from the contents.
 */
package javacode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;

@NonNullByDefault
public class JBlock extends JStatement {

	private List<@NonNull JVariableDeclaration> variableDeclarations = new ArrayList<>();
	private List<@NonNull JBlockStatement> blockStatements = new ArrayList<>();

	public JBlock() {

	}

	public JBlock(JBlockStatement blockStatement) {
		blockStatements.add(blockStatement);
	}

	public JBlock(List<@NonNull JBlockStatement> blockStatements) {
		this.blockStatements.addAll(blockStatements);
	}

	public void addVariable(JVariableDeclaration variableDeclaration) {
		this.variableDeclarations.add(variableDeclaration);
	}

	public void addVariables(Collection<@NonNull JVariableDeclaration> variableDeclarations) {
		this.variableDeclarations.addAll(variableDeclarations);
	}

	public void addBlockStatement(JBlockStatement blockStatement) {
		this.blockStatements.add(blockStatement);
	}

	@Override
	boolean isEmpty() {
		// A block with no entries counts as empty, because allMatch on an empty stream is true.
		return variableDeclarations.stream().allMatch(JVariableDeclaration::isEmpty)
				&& blockStatements.stream().allMatch(JBlockStatement::isEmpty);
	}
	
	@Override
	boolean isUnconditionalJump() {
		// True if any contained statement is an unconditional jump, wherever it sits in the block.
		for (JBlockStatement blockStatement : blockStatements) {
			if (blockStatement.isUnconditionalJump()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String statement(String indent, boolean inBlock, boolean lastInBlock) {
		StringBuilder b = new StringBuilder();
		// One level (two spaces) less than indent, or "" when indent is shorter than two
		// characters.
		String previous = indent.length() >= 2 ? indent.substring(0, indent.length()-2) : "";
		String next = indent + "  ";
		// When inBlock, the caller has already written text such as "case x: " on this line, so
		// the brace gets no indent. The contents keep the given indent and the closing brace drops
		// one level: indent "    " gives contents at "    " and "}" at "  ".
		if (!inBlock) {
			b.append(indent);
		} else {
			next = indent;
			indent = previous;
		}
		b.append("{\n");
		if (!variableDeclarations.isEmpty()) {
			for (JVariableDeclaration variableDeclaration : variableDeclarations) {
				b.append(next);
				b.append(variableDeclaration.statement());
				b.append("\n");
			}
			b.append("\n");
		}
		for (JBlockStatement blockStatement : blockStatements) {
			b.append(blockStatement.statement(next, false, false));
			b.append("\n");
		}
		b.append(indent);
		b.append("}");
		return b.toString();
	}

}
