package uppaal.query;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

import uppaal.TClock;
import uppaal.TDataType;
import uppaal.TDeclaration;
import uppaal.TExpression;
import uppaal.TField;
import uppaal.TOperator;
import uppaal.TProcess;
import uppaal.TState;

import util.Formatter;
import util.Objects;

/**
 * 
 * Symbolic representation of UPPAAL term 
 * 
 */
@NonNullByDefault
public class TTerm
implements TField.Accessor {
  
  /**
   * Predefined "true" constant term
   */
  private final static TTerm TRUETERM = new TTerm(Kind.BOOLEAN);
  static {
    // Boolean constants are told apart only by op. equals compares op, so these two shared
    // instances never compare equal.
    TRUETERM.op = TOperator.TRUE;
  }
  /**
   * Predefined "false" constant term
   */
  private final static TTerm FALSETERM = new TTerm(Kind.BOOLEAN);
  static {
    FALSETERM.op = TOperator.FALSE;
  }
  
  /**
   * The term types, i.e., kinds
   */
  enum Kind {
    /** Logical constant */
    BOOLEAN,
    /** Arithmetic constant */
    INTEGER,
    /** Variable reference */
    ACCESS,
    /** Process state reference */
    STATE,
    /** Clock reference */
    CLOCK,
    /** Unary operation */
    UNARY,
    /** Binary operation */
    BINARY;
  };

  /**
   * The term kind
   * {@see Kind}
   */
  private Kind kind;
  /**
   * Used for ACCESS, STATE and CLOCK
   * {@link TProcess}
   */
  private @Nullable TProcess process = null;
  /**
   * Used for ACCESS
   * {@link TField.Access}
   */
  private TField.@Nullable Access access = null;
  /**
   * Used for STATE
   * {@link TState}
   */
  private @Nullable TState state = null;
  /**
   * Used for CLOCK
   * {@link TClock}
   */
  private @Nullable TClock clock = null;
  /**
   * Used for INTEGER
   */
  private int num = 0;
  /**
   * Used for ACCESS to represent array index,
   * and for compound UNARY, BINARY
   */
  private @Nullable TTerm leftTerm = null;
  /**
   * Used for BOOLEAN, UNARY, BINARY
   */
  private @Nullable TOperator op;
  /**
   * Used for BINARY
   */
  private @Nullable TTerm rightTerm = null;

  
  /**
   * Represents the precedence between this and that
   * 
   * @param that the other logical term this is compared to
   * @return <code>true</code> if this logical term has higher importance than the other one
   */
  boolean hasPrecedence(TTerm that) {
    // This is the reverse test of TFormula's: operators are compared only when both terms are
    // UNARY or BINARY, and any other pairing gives true.
    if( (this.kind == Kind.UNARY || this.kind == Kind.BINARY) &&
        (that.kind == Kind.UNARY || that.kind == Kind.BINARY) ) {
      return TOperator.precedes(Objects.requireNonNull(this.op), Objects.requireNonNull(that.op));
    } else {
      return true;
    }
  }
  
  
  /*~~~~~~~~~~~~~~~~
   * CONSTRUCTORS *
  ~~~~~~~~~~~~~~~~~*/
  /**
   * Creates a term of a certain kind
   * 
   * @param kind the ind of formula to create
   */
  private TTerm(final Kind kind) {
    this.kind = kind;
  }
  
  /**
   * Found the logical constant of the given value
   * 
   * @return the logical constant
   */
  static public TTerm boolConst(boolean isTrue) {
    // Always returns one of the two shared instances, never a new term.
    return isTrue ? TRUETERM : FALSETERM;
  }
  
  /**
   * Found logical constant "true"
   * 
   * @return the logical true constant
   */
  static public TTerm trueConst() {
    return TRUETERM;
  }
  
  /**
   * Found false logical constant "false"
   * 
   * @return the logical false constant
   */
  static public TTerm falseConst() {
    return FALSETERM;
  }
  
  /**
   * Found a integer constant with a certain integer value
   * 
   * @param value the integer value
   * @return the constant
   */
  static public TTerm intConst(final int value) {
    final TTerm that = new TTerm(Kind.INTEGER);
    that.num = value;
    return that;
  }
  
  /**
   * Found a reference to certain field
   * 
   * @param access the field refrerence
   * @return the found term
   */
  static public TTerm field(final TField.Access access) {
    final TTerm that = new TTerm(Kind.ACCESS);
    // A null process makes expression() print the access without a "process." prefix.
    that.process = null;
    that.access = access;
    return that;
  }
  
  /**
   * Found a reference to certain field
   * 
   * @param process the process that references the field
   * @param access the field refrerence
   * @return the found term
   */
  static public TTerm field(final TProcess process, final TField.Access access) {
    final TTerm that = new TTerm(Kind.ACCESS);
    that.process = process;
    that.access = access;
    return that;
  }
  
  /**
   * Found a reference to certain process state
   * 
   * @param process the process that references the state
   * @param state the process state being referenced
   * @return the found term
   */
  static public TTerm state(final TProcess process, final TState state) {
    final TTerm that = new TTerm(Kind.STATE);
    that.process = process;
    that.state = state;
    return that;
  }
  
  /**
   * Found a reference to certain clock
   * 
   * @param process the process that references the clock
   * @param clock the clock being referenced
   * @return the found term
   */
  static public TTerm clock(final TProcess process, final TClock clock) {
    final TTerm that = new TTerm(Kind.CLOCK);
    that.process = process;
    that.clock = clock;
    return that;
  }
  
  /**
   * Found a unary compound term; a repeated negation or minus cancels out
   * 
   * @param op the unary operator
   * @param left the argument term
   * @return the unary term
   */
  static public TTerm unary(final TOperator op, final TTerm left) {
    // A double negation or double minus cancels. For example, unary(UMINUS, unary(UMINUS, x))
    // returns x itself. Because every call cancels this way, the same operator never nests twice,
    // and neg(neg(neg(x))) yields neg(x).
    if( op == TOperator.UNEG && left.op == TOperator.UNEG ) {
      return Objects.requireNonNull(left.leftTerm);
    }
    if( op == TOperator.UMINUS && left.op == TOperator.UMINUS ) {
      return Objects.requireNonNull(left.leftTerm);
    }
    final TTerm that = new TTerm(Kind.UNARY);
    that.op = op;
    that.leftTerm = left;
    return that;
  }
  
  /**
   * Found a unary term standing for the negation
   * 
   * @param left the negated term
   * @return the negation term
   */
  static public TTerm neg(final TTerm left) {
    return unary(TOperator.UNEG, left);
  }
  
  /**
   * Found a binary term that computes arithmetic expression
   * 
   * @param left the first argument term
   * @param op the operator to compute the expression
   * @param right the second argument term
   * @return the expression found
   */
  static public TTerm arithmetical(final TTerm left, final TOperator op, final TTerm right) {
    // No simplification and no operator check are done. This builds the same node as relational.
    final TTerm that = new TTerm(Kind.BINARY);
    that.leftTerm = left;
    that.op = op;
    that.rightTerm = right;
    return that;
  }
 
  /**
   * Found the binary term of expressing the comparison
   * 
   * @param left the first argument term
   * @param op the relation operator
   * @param right the second argument term
   * @return the expression found
   */
  static public TTerm relational(final TTerm left, final TOperator op, final TTerm right) {
    final TTerm that = new TTerm(Kind.BINARY);
    that.leftTerm = left;
    that.op = op;
    that.rightTerm = right;
    return that;
  }
  
  /**
   * Creates a term to express the equality of the left and right terms
   * 
   * @param left the first argument
   * @param right the second argument
   * @return the equality relation found
   */
  static public TTerm eq(final TTerm left, final TTerm right) {
    return relational(left, TOperator.EQ, right);
  }
  
  /**
   * Creates a term to express the anequality of the left and right terms
   * 
   * @param left the first argument
   * @param right the second argument
   * @return the inequality relation
   */
  static public TTerm neq(final TTerm left, final TTerm right) {
    return relational(left, TOperator.NEQ, right);
  }
  
  /**
   * Found a binary logical term compounding two logical arguments
   * 
   * @param left the first argument term
   * @param op the junction operator
   * @param right the second argument term
   * @return the conbined term found
   */
  static public TTerm junctional(final TTerm left, final TOperator op, final TTerm right) {
    // Only identity operands are dropped: true for AND, false for OR. Unlike TFormula.junctional,
    // a false AND operand or a true OR operand does not short-circuit.
    if( op == TOperator.AND && left.equals(TTerm.trueConst()) ) {
      return right;
    }
    if( op == TOperator.AND && right.equals(TTerm.trueConst()) ) {
      return left;
    }
    if( op == TOperator.OR && left.equals(TTerm.falseConst()) ) {
      return right;
    }
    if( op == TOperator.OR && right.equals(TTerm.falseConst()) ) {
      return left;
    }
    final TTerm that = new TTerm(Kind.BINARY);
    that.leftTerm = left;
    that.op = op;
    that.rightTerm = right;
    return that;
  }

  /**
   * Found a binary logical term representing the logical conjunction
   * 
   * @param left the first argument term
   * @param right the second argument term
   * @return the conbined term found
   */
  static public TTerm and(final TTerm left, final TTerm right) {
    return junctional(left, TOperator.AND, right);
  }

  /**
   * Found a binary logical term representing the logical disjunction
   * 
   * @param left the first argument term
   * @param right the second argument term
   * @return the conbined term found
   */
  static public TTerm or(final TTerm left, final TTerm right) {
    return junctional(left, TOperator.OR, right);
  }
  
  
  /*~~~~~~~~~~~~
   * BEHAVIOR *
  ~~~~~~~~~~~~~*/
  /**
   * Finds the data type at the index given by the term's integer value
   */
  @Override
  public TDataType getType(TDataType context) {
    // The term's integer value serves as the index, so intConst(2) selects element 2 of the
    // context type.
    return context.getType(this.getIntValue());
  }

  /**
   * Finds the value at the index given by the term's integer value
   */
  @Override
  public TExpression getValue(TExpression context) {
    return context.getValue(this.getIntValue());
  }
  
  /**
   * Finds the term's integer interpretation
   */
  public int getIntValue() {
    switch( this.kind ) {
      case BOOLEAN:
        // True counts as 1 and false as 0. For example, arithmetical(trueConst(), op, intConst(4))
        // evaluates op.getIntValue(1, 4).
        return Objects.requireNonNull(this.op).equals(TOperator.TRUE) ? 1 : 0;
      case INTEGER:
        return num;
      case UNARY:
        // Compound terms are evaluated recursively through their operator on the children's
        // values.
        return Objects.requireNonNull(this.op).getIntValue(Objects.requireNonNull(this.leftTerm).getIntValue());
      case BINARY:
        return Objects.requireNonNull(this.op).getIntValue(
          Objects.requireNonNull(this.leftTerm).getIntValue(),
          Objects.requireNonNull(this.rightTerm).getIntValue()
        );
      // ACCESS, STATE and CLOCK terms have no constant value here and give 0.
      default:
        return 0;
    }
  }
  
  /**
   * Finds the declarations that term refers to
   */
  public Set<TDeclaration> getDependencies() {
    // A new set is built on every call. It holds what a field access or a clock refers to, and the
    // union of whatever the left and right subterms report.
    final Set<TDeclaration> decls = new HashSet<>();
    if( this.access != null ) {
      decls.addAll(Objects.requireNonNull(this.access).getDependencies());
    }
    if( this.clock != null ) {
      decls.add(Objects.requireNonNull(this.clock));
    }
    if( this.leftTerm != null ) {
      decls.addAll(Objects.requireNonNull(this.leftTerm).getDependencies());
    }
    if( this.rightTerm != null ) {
      decls.addAll(Objects.requireNonNull(this.rightTerm).getDependencies());
    }
    return decls;
  }

  /**
   * Finds the declarations that expression refers to
   */
  public Set<TDeclaration> getDependencies(final Set<TDeclaration> operands) {
    // The operands set is copied first, so the caller's set is never modified.
    final Set<TDeclaration> decls = new HashSet<>(operands);
    decls.addAll(this.getDependencies());
    return decls;
  }
  
  /**
   * Makes expression of the term fully referencing all its components
   * 
   * @return the created expression
   */
  public String expression() {
    final StringBuilder builder = new StringBuilder();
    switch( this.kind ) {
      case BOOLEAN: {
        builder.append(Objects.requireNonNull(this.op).getOpName());
        break;
      }
      case INTEGER:{
        // A negative value prints with its sign, for example -3.
        builder.append(this.num);
        break;
      }
      case UNARY: {
        builder.append(Objects.requireNonNull(this.op).getOpName());
        builder.append(
          Formatter.parenthesised(
            Objects.requireNonNull(this.leftTerm),
            (TTerm that) -> that.hasPrecedence(this),
            (TTerm that) -> that.expression()
          )
        );
        break;
      }
      case BINARY: {
        builder.append(
          Formatter.parenthesised(
            Objects.requireNonNull(this.leftTerm),
            (TTerm that) -> that.hasPrecedence(this),
            (TTerm that) -> that.expression()
          )
        );
        builder.append(Objects.requireNonNull(this.op).getOpName());
        builder.append(
          Formatter.parenthesised(
            Objects.requireNonNull(this.rightTerm),
            (TTerm that) -> that.hasPrecedence(this),
            (TTerm that) -> that.expression()
          )
        );
        break;
      }
      case ACCESS: {
        if( this.process != null ) {
          builder.append(Objects.requireNonNull(this.process).getName());
          builder.append(".");
        }
        builder.append(Objects.requireNonNull(this.access).expression());
        // When leftTerm is set on an access, it is printed as the index, as in p.a[2].
        if( this.leftTerm != null ) {
          builder.append("[");
          builder.append(Objects.requireNonNull(this.leftTerm).expression());
          builder.append("]");
        }
        break;
      }
      case STATE: {
        if( this.process != null ) {
          builder.append(Objects.requireNonNull(this.process).getName());
          builder.append(".");
        }
        builder.append(Objects.requireNonNull(this.state).getName());
        break;
      }
      case CLOCK: {
        if( this.process != null ) {
          builder.append(Objects.requireNonNull(this.process).getName());
          builder.append(".");
        }
        builder.append(Objects.requireNonNull(this.clock).getName());
        break;
      }
      default:
        break;
    }
    return builder.toString();
  }
  
  /**
   * Makes expression of the variable holding as an array
   * @param prefix the array name
   * @return the created array expression
   */
  @Override
  public String expression(final String prefix) {
    // For example, prefix "a" with intConst(2) gives "a[2]".
    final StringBuilder builder = new StringBuilder();
    builder.append(prefix);
    builder.append("[");
    builder.append(this.expression());
    builder.append("]");
    return builder.toString();
  }
  
  @Override
  public int hashCode() {
    // kind, op and num are left out. intConst(1) and intConst(2) hash alike, as do the true and
    // false constants. This is still consistent with equals.
    return java.util.Objects.hash(this.process, this.access, this.state, this.clock, this.leftTerm, this.rightTerm);
  }
  
  /**
   * Compares two terms by comparing their content:
   * the kind and all their components
   */
  @Override
  public boolean equals(final @Nullable Object other) {
    // Objects of other classes give false through the caught ClassCastException. For terms, num
    // and op are compared along with all components.
    if( other != null ) {
      try {
        TTerm that = (TTerm)other;
        return this.kind == that.kind &&
               java.util.Objects.equals(this.process, that.process) &&
               java.util.Objects.equals(this.access, that.access) &&
               java.util.Objects.equals(this.state, that.state) &&
               java.util.Objects.equals(this.clock, that.clock) &&
               java.util.Objects.equals(this.leftTerm, that.leftTerm) &&
               java.util.Objects.equals(this.rightTerm, that.rightTerm) &&
               this.op == that.op &&
               this.num == that.num;
      } catch(ClassCastException ex) {
        // refuse to make comparison
      }
    }
    return false;
  }
  
  public String toString() {
    return "Term "+this.expression();
  }
}
