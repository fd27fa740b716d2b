package promela;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

import util.Objects;

/**
 * Data structure for a macro definition in PROMELA.
 * <pre>
 * MacroDef = Name Expression | Name Statement | Name Constant
 * </pre>
 */
@NonNullByDefault
public final class PMacro {

  private static final String DEFINE = "#define";

  /**
   * Kind codes. The constructor is private and every factory sets one of CONST, EXPR or STMNT, so
   * UNDEF is seen only during construction.
   */
  private static final int UNDEF = -1;

  private static final int CONST = 0;

  private static final int EXPR = 1;

  private static final int STMNT = 2;

  /** The kind of this macro. */
  private int kind = UNDEF;

  /** The name of this macro. */
  private String name = "";

  /** The constant as a value of this macro, if it has. */
  private @Nullable PConstant constant = null;

  /** The expression as a value of this macro, if it has. */
  private @Nullable PExpression expression = null;

  /** The statement as a value of this macro, if it has. */
  private @Nullable PStatement statement = null;

  //
  // PUBLIC METHODS
  //
  private PMacro() {}

  /**
   * Creates a macro representing a symbolic constant.
   */
  public static PMacro constant(String name, PConstant constant) {
    PMacro m = new PMacro();
    m.kind = CONST;
    m.name = name;
    m.constant = constant;
    return m;
  }

  /**
   * Creates a macro representing an alias of an expression.
   */
  public static PMacro expression(String name, PExpression expression) {
    PMacro m = new PMacro();
    m.kind = EXPR;
    m.name = name;
    m.expression = expression;
    return m;
  }

  /**
   * Creates statement-valued macro.
   */
  public static PMacro statement(String name, PStatement statement) {
    PMacro m = new PMacro();
    m.kind = STMNT;
    m.name = name;
    m.statement = statement;
    return m;
  }

  /**
   * Returns the value of this macro as int.
   */
  public int getValue() {
    // Only constant macros carry a number. Expression and statement macros yield 0, which cannot
    // be told apart from a constant whose value is 0.
    switch (kind) {
    case CONST:
      return Objects.requireNonNull(constant).getValue();
    case EXPR:
    case STMNT:
    default:
      return 0;
    }
  }

  /**
   * Returns the name of this macro.
   */
  public String getName() {
    return name;
  }

  /**
   * Returns the code of macro value.
   * @param ind indent level
   */
  private String codeValue(String ind) {
    String v = "";

    switch (kind) {
    case CONST:
      // A constant macro is emitted by the constant's name, not its numeric value.
      v = Objects.requireNonNull(constant).getName();
      break;
    case EXPR: {
      PExpression e = Objects.requireNonNull(expression);
      // Parentheses are added unless the expression keeps its precedence, so operators at the use
      // site cannot rebind it. For example, M defined as a+b and used as M*2 would otherwise
      // expand to a+b*2.
      if (e.isPrecedencePreserved()) {
        v = e.code();
      } else {
        v = "(" + e.code() + ")";
      }
      break;
    }
    case STMNT:
      // Receives the indent from code(), which is already four spaces deeper than the #define
      // line.
      v = Objects.requireNonNull(statement).code(ind);
      break;
    default:
    }
    return v;
  }

  /**
   * Insert backslashes before a newline character of the specified text.
   * This conversion is required to process multi-line macro definition in PROMELA.
   */
  private String insertBackSlashBeforeNewLine(String text) {
    StringBuilder sb = new StringBuilder();
    char cs[] = text.toCharArray();
    for (int i = 0; i < cs.length; i++) {
      if (cs[i] == '\n') {
        // Each newline is preceded by " \" so the preprocessor continues the definition on the
        // next line. For example, "a;\nb" becomes "a; \" + newline + "b".
        sb.append(" \\");
      }
      sb.append(cs[i]);
    }
    return sb.toString();
  }

  /**
   * Returns the PROMELA code of this macro.
   * @param ind indent level
   */
  public String code(String ind) {
    StringBuilder sb = new StringBuilder();

    sb.append(DEFINE + " " + getName() + " ");

    String v = insertBackSlashBeforeNewLine(this.codeValue(ind + "    "));
    // Tested after backslashes are inserted. A multi-line value starts on its own line after a
    // continuation backslash, indented to match the indent given to codeValue.
    if (v.indexOf('\n') >= 0) {
      // multi-line macro: code will follow after a newline
      sb.append("\\\n" + ind + "    ");
    }
    sb.append(v);

    return sb.toString();
  }

  /**
   * Returns the PROMELA code of this macro.
   */
  public String code() {
    return this.code("");
  }

  @Override
  public int hashCode() {
    // Identity is the name alone. Two macros with the same name but different kinds or values are
    // equal, and a set keeps only one of them.
    return (this.name == null) ? 0 : this.name.hashCode();
  }

  @Override
  public boolean equals(@Nullable Object obj) {
    if ((obj == null) || !(obj instanceof PMacro)) {
      return false;
    }
    PMacro another = (PMacro)obj;
    return this.name.equals(another.name);
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("Macro");
    builder.append(" [kind = ");
    builder.append(kind);
    builder.append(", name = ");
    builder.append(getName());
    builder.append(", constant = ");
    builder.append(constant);
    builder.append(", expression = ");
    builder.append(expression);
    builder.append(", statement = ");
    builder.append(statement);
    builder.append("]");
    return builder.toString();
  }

}
