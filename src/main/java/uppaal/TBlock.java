/*
 * Represents an Uppaal statement block made of local variable declarations followed by statements.
 * It is built by four factories that take either varargs or lists. statement renders it with
 * declarations first, a blank line only when declarations exist, and each statement indented one
 * level deeper than the block.
 */
package uppaal;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * The class represents blocks of statements in the Uppaal language.
 */
@NonNullByDefault
public class TBlock {

  private List<@NonNull TVariable> declarations = new ArrayList<>();
  private List<@NonNull TStatement> statements = new ArrayList<>();

  private TBlock() {}

  public static TBlock block(@NonNull TStatement... statements) {
    TBlock block = new TBlock();
    for (TStatement statement : statements) {
      block.statements.add(statement);
    }
    return block;
  }

  public static TBlock block(List<@NonNull TStatement> statements) {
    TBlock block = new TBlock();
    block.statements.addAll(statements);
    return block;
  }

  public static TBlock block(List<@NonNull TVariable> declarations,
      @NonNull TStatement... statements) {
    TBlock block = new TBlock();
    block.declarations.addAll(declarations);
    for (TStatement statement : statements) {
      block.statements.add(statement);
    }
    return block;
  }

  public static TBlock block(List<@NonNull TVariable> declarations,
      List<@NonNull TStatement> statements) {
    TBlock block = new TBlock();
    block.declarations.addAll(declarations);
    block.statements.addAll(statements);
    return block;
  }

  /**
   * Produce a string representation understood by Uppaal.
   */
  public String statement(String indent) {
    // With indent "", one declaration and one statement this yields "{\n  decl\n\n  stmt\n}". No
    // newline follows the closing brace, so the caller decides what comes next.
    StringBuilder builder = new StringBuilder();
    String inner = indent + "  ";
    builder.append("{\n");
    for (TVariable variable : declarations) {
      builder.append(inner);
      builder.append(variable.declaration());
      builder.append("\n");
    }

    if(!declarations.isEmpty()) {
      builder.append("\n");
    }

    for (TStatement statement : statements) {
      builder.append(inner);
      // Each statement gets the inner indent, so a nested block closes its brace at this block's
      // inner level.
      builder.append(statement.statement(inner));
      builder.append("\n");
    }
    builder.append(indent);
    builder.append("}");
    return builder.toString();
  }

}
