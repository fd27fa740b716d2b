package cpp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * A C++ code block that is contained within braces along with any number of statements.
 *
 */
@NonNullByDefault
public class CBlock extends CStatement {
	/**
	 * Declarations of variables
	 */
	private List<@NonNull CVariableDeclaration> variableDeclarations = new ArrayList<>();

	/**
	 * Block statements
	 */
	private List<@NonNull CBlockStatement> blockStatements = new ArrayList<>();

	/**
	 * Create block with zero or more statements
	 * 
	 * @param blockStatements
	 *            Control statements that are part of the block
	 */
	public CBlock(@NonNull CBlockStatement... blockStatements) {
		// The varargs array is copied into a new ArrayList because the list from Arrays.asList is
		// fixed-size and would reject later additions.
		this.blockStatements = new ArrayList<>(Arrays.asList(blockStatements));
	}

	/**
	 * Create a new block that combines two blocks.
	 * 
	 * @param block1
	 *            First block
	 * @param block2
	 *            Second block
	 * @return Combined block
	 */
	public static CBlock merge(CBlock block1, CBlock block2) {
		// All declarations are gathered before all statements, matching the print order. Neither
		// input block is modified.
		CBlock result = new CBlock();
		result.variableDeclarations.addAll(block1.variableDeclarations);
		result.blockStatements.addAll(block1.blockStatements);
		result.variableDeclarations.addAll(block2.variableDeclarations);
		result.blockStatements.addAll(block2.blockStatements);

		return result;
	}

	/**
	 * Insert variables into the block
	 * 
	 * @param variables
	 *            Collection of variables
	 */
	public void addVariables(Collection<CVariableDeclaration> variables) {
		this.variableDeclarations.addAll(variables);
	}

	/**
	 * Insert a variable into the block
	 * 
	 * @param variable
	 *            Variable declaration to add
	 */
	public void addVariable(CVariableDeclaration variable) {
		this.variableDeclarations.add(variable);
	}

	/**
	 * Insert a block statement into the block
	 * 
	 * @param blockStatement
	 *            Statement to add
	 * @return this
	 */
	public CBlock addBlockStatement(CBlockStatement blockStatement) {
		this.blockStatements.add(blockStatement);
		return this;
	}

	@Override
	public boolean isEmpty() {
		// A block counts as empty only when every declaration and statement in it is empty, so
		// nested empty blocks count as empty.
		return super.isEmpty() && variableDeclarations.stream().allMatch(CVariableDeclaration::isEmpty)
				&& blockStatements.stream().allMatch(CBlockStatement::isEmpty);
	}

	@Override
	public CBlock asBlock() {
		return this;
	}

	/**
	 * Generate output statement.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public String statement(String indent, boolean atLineStart) {
		StringBuilder statementBuilder = new StringBuilder();
		// This is one level (two spaces) shallower, e.g. "    " gives "  ". Anything shorter than
		// two characters clamps to "".
		String fixIndent = indent.length() >= 2 ? indent.substring(0, indent.length() - 2) : "";
		String newIndent = indent + "  ";
		// At line start, the opening brace takes the given indent and the contents go two spaces
		// deeper.
		if (atLineStart) {
			statementBuilder.append(indent);
		} else {
			// Not at line start: contents keep the given indent, closing brace is outdented
			newIndent = indent;
			indent = fixIndent;
		}
		boolean newBlock = false;
		statementBuilder.append("{\n");
		if (!variableDeclarations.isEmpty()) {
			for (CVariableDeclaration variableDeclaration : variableDeclarations) {
				statementBuilder.append(variableDeclaration.statement(newIndent,true));
				statementBuilder.append("\n");
			}
			// A blank line separates declarations from statements. newBlock tells the first
			// statement not to add another gap.
			statementBuilder.append("\n");
			newBlock = true;
		}
		boolean firstStatement = true;
		for (CBlockStatement bodyElement : blockStatements) {
			// Only the first statement directly follows "{\n" at line start. Later statements
			// begin by breaking the previous line themselves.
			statementBuilder.append(bodyElement.blockStatement(newIndent, firstStatement, newBlock));
			firstStatement = false;
			newBlock = false;
		}
		// This ends the last statement's line. An empty block prints "{\n" followed by the indent
		// and "}".
		if (!firstStatement) {
			statementBuilder.append("\n");
		}
		statementBuilder.append(indent);
		statementBuilder.append("}");
		return statementBuilder.toString();
	}

}
