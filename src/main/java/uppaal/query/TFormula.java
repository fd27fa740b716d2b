package uppaal.query;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

import uppaal.TOperator;
import uppaal.TProcess;
import uppaal.TState;

import util.Formatter;
import util.Objects;

/**
 * 
 * Symbolic representation of a UPPAAL temporal formula built over terms
 * 
 */
@NonNullByDefault
public class TFormula {
  /**
   * Predefined true logical formula
   */
  private static final TFormula TRUEFORMULA = new TFormula(Kind.TERM);
  static {
    // The constructor takes only the kind, so the shared true formula gets its term here. Any TERM
    // formula whose term equals TTerm.trueConst() compares equal to it, which is what junctional
    // tests.
    TRUEFORMULA.term = TTerm.trueConst();
  }
  /**
   * Predefined false logical formula
   */
  private static final TFormula FALSEFORMULA = new TFormula(Kind.TERM);
  static {
    // Same as the true formula: any TERM formula wrapping TTerm.falseConst() compares equal to
    // this one.
    FALSEFORMULA.term = TTerm.falseConst();
  }

  /**
   * Description of the formalae structure and semantics
   */
  enum Kind {
    /** Any arithmetic/logical term used as a formula; typicaly used to represent a condition */ 
    TERM,
    /** Specific term to reference the <i>deadlock</i> state */
    DEADLOCK,
    /** Unary logical formula representing a logical negation */
    UNARY,
    /** Binary logical formula representing junction operation */
    JUNCTIONAL;
  };
  /**
   * The kind of this formula
   * {@link TFormula.Kind}
   */
  private Kind kind;
  /**
   * Process reference, taken into account for comparisons
   * {@link TProcess}
   */
  private @Nullable TProcess process = null;
  /**
   * Process state reference, taken into account for comparisons
   * {@link TState}
   */
  private @Nullable TState state = null;
  /**
   * Used for UNARY and JUNCTIONAL to represent the logical term
   */
  private @Nullable TFormula left = null;
  /**
   * Used for UNARY and JUNCTIONAL
   * {@link TOperator}
   */
  private @Nullable TOperator op = null;
  /**
   * Used for JUNCTIONAL to represent the logical term
   */
  private @Nullable TFormula right = null;
  /**
   * Used for TERM to represent general arithmetic/logic expression
   */
  private @Nullable TTerm term = null;

  /**
   * Represents the precedence between this and that
   * 
   * @param that the other logical term this is compared to
   * @return <code>true</code> if this logical term has higher importance than the other one
   */
  private boolean hasPrecedence(TFormula that) {
    // && binds tighter than ||, so operators are compared only when both sides are UNARY or
    // JUNCTIONAL. If either is a TERM or DEADLOCK formula, the result is true.
    if (this.kind != Kind.UNARY && this.kind != Kind.JUNCTIONAL || that.kind != Kind.UNARY && that.kind != Kind.JUNCTIONAL) {
      return true;
    } else {
      // Both sides are UNARY or JUNCTIONAL here, and every factory for those kinds sets op.
      return TOperator.precedes(Objects.requireNonNull(this.op), Objects.requireNonNull(that.op));
    }
  }
  
  
  /*~~~~~~~~~~~~~~~~
   * CONSTRUCTORS *
  ~~~~~~~~~~~~~~~~~*/
  /**
   * Basic constructor
   * 
   * @param kind the kind of formula to create
   */
  private TFormula(Kind kind) {
    this.kind = kind;
  }

  /**
   * 
   * @return the predefined false formula
   */
  static public TFormula falseConst() {
    return FALSEFORMULA;
  }
  
  /**
   * 
   * @return the predefined true formula
   */
  static public TFormula trueConst() {
    return TRUEFORMULA;
  }
  
  /**
   * Makes the logical formula standing for a logical term
   * 
   * @param term the logical term
   * @return the equivalent formula
   */
  static public TFormula term(final TTerm term) {
    final TFormula that = new TFormula(Kind.TERM);
    that.term = term;
    return that;
  }
  
  /**
   * Makes the logical formula standing for <i>deadlock</i>
   * 
   * @return the equivalent formula
   */
  static public TFormula deadlock() {
    return new TFormula(Kind.DEADLOCK);
  }
  
  /**
   * Makes the logical formula standing for the logical negation
   * 
   * @param left the argument logical term
   * @return the equivalent formula
   */
  static public TFormula neg(final TFormula left) {
    final TFormula that = new TFormula(Kind.UNARY);
    that.op = TOperator.LNEG;
    that.left = left;
    return that;
  }
  
  /**
   * Makes a compound logical formula out of two arguments
   * 
   * @param left the first argument logical term
   * @param op the name of the unifying operator
   * @param right the second argument logical term
   * @return the equivalent formula
   */
  static public TFormula junctional(final TFormula left, final TOperator op, final TFormula right) {
    switch( op ) {
      case LAND:
        // Constants are matched with equals, not identity, so a freshly built TERM formula over
        // the true term is simplified as well. The true checks come first, so and(true, false)
        // returns false through the right operand.
        if( left.equals(TFormula.trueConst()) ) {
          return right;
        }
        if( right.equals(TFormula.trueConst()) ) {
          return left;
        }
        if( left.equals(TFormula.falseConst()) ) {
          return TFormula.falseConst();
        }
        if( right.equals(TFormula.falseConst()) ) {
          return TFormula.falseConst();
        }
        break;
      case LOR:
        if( left.equals(TFormula.falseConst()) ) {
          return right;
        }
        if( right.equals(TFormula.falseConst()) ) {
          return left;
        }
        if( left.equals(TFormula.trueConst()) ) {
          return TFormula.trueConst();
        }
        if( right.equals(TFormula.trueConst()) ) {
          return TFormula.trueConst();
        }
        break;
      // Only the left side simplifies an implication. A true or false right operand still builds a
      // node.
      case LIMPLY:
        if( left.equals(TFormula.falseConst()) ) {
          return TFormula.trueConst();
        }
        if( left.equals(TFormula.trueConst()) ) {
          return right;
        }
        break;
      // Any other operator builds a node as it is, with no check that it is a logical one.
      default:
        break;
    }
    // Each call without a simplification allocates a new node; nodes are not shared or interned.
    final TFormula that = new TFormula(Kind.JUNCTIONAL);
    that.left = left;
    that.op = op;
    that.right = right;
    return that;
  }

  /**
   * Makes the logical formula representing the logical conjunction
   * 
   * @param left the first argument logical term
   * @param right the second argument logical term
   * @return the equivalent formula
   */
  static public TFormula and(final TFormula left, final TFormula right) {
    return junctional(left, TOperator.LAND, right);
  }

  /**
   * Makes the logical formula representing the logical disjunction
   * 
   * @param left the first argument logical term
   * @param right the second argument logical term
   * @return the equivalent formula
   */
  static public TFormula or(final TFormula left, final TFormula right) {
    return junctional(left, TOperator.LOR, right);
  }
  
  /**
   * Makes the logical formula representing the logical implication
   * 
   * @param left the first argument logical term
   * @param right the second argument logical term
   * @return the equivalent formula
   */
  static public TFormula imply(final TFormula left, final TFormula right) {
    return junctional(left, TOperator.LIMPLY, right);
  }

  
  /*~~~~~~~~~~~~~~~~~~~~~~~~
   * DECLARATION BUILDING *
  ~~~~~~~~~~~~~~~~~~~~~~~~~*/
  /**
   * Declares the formula as a string
   * 
   * @return a string representing the declaration
   */
  public String declaration() {
    final StringBuilder builder = new StringBuilder();
    switch( this.kind ) {
      case TERM: {
        builder.append(Objects.requireNonNull(this.term).expression());
        break;
      }
      case DEADLOCK: {
        builder.append("deadlock");
        break;
      }
      case UNARY: {
        // The operator name is written directly before the operand, with nothing inserted between
        // them.
        builder.append(Objects.requireNonNull(this.op).getOpName());
        // The child is asked for its precedence against this node, and Formatter.parenthesised
        // decides from that whether to wrap it.
        builder.append(
          Formatter.parenthesised(
            Objects.requireNonNull(this.left),
            (TFormula that) -> that.hasPrecedence(this),
            (TFormula that) -> that.declaration()
          )
        );
        break;
      }
      case JUNCTIONAL: {
        builder.append(
          Formatter.parenthesised(
            Objects.requireNonNull(this.left),
            (TFormula that) -> that.hasPrecedence(this),
            (TFormula that) -> that.declaration()
          )
        );
        builder.append(Objects.requireNonNull(this.op).getOpName());
        builder.append(
          Formatter.parenthesised(
            Objects.requireNonNull(this.right),
            (TFormula that) -> that.hasPrecedence(this),
            (TFormula that) -> that.declaration()
          )
        );
        break;
      }
    }
    return builder.toString();
  }

  
  /*~~~~~~~~~~~~~~
   * COMPARISONS *
  ~~~~~~~~~~~~~~~~*/
  @Override
  public int hashCode() {
    // The kind and op that equals compares are left out, so and(a, b) and or(a, b) hash alike.
    // This is still consistent with equals.
    return java.util.Objects.hash(this.process, this.state, this.left, this.right, this.term);
  }
  /**
   * Compares the formulas based on their content:
   * kind, state fields in the same order
   * 
   * @param other the other formula
   */
  @Override
  public boolean equals(final @Nullable Object other) {
    // Comparison recurses through left and right, so its cost grows with the size of the formula
    // tree. Objects of other classes give false through the caught ClassCastException.
    if( other != null ) {
      try {
        TFormula that = (TFormula)other;
        return this.kind == that.kind &&
               java.util.Objects.equals(this.process, that.process) &&
               java.util.Objects.equals(this.state, that.state) &&
               java.util.Objects.equals(this.left, that.left) &&
               java.util.Objects.equals(this.right, that.right) &&
               java.util.Objects.equals(this.term, that.term) &&
               this.op == that.op;
      } catch(ClassCastException ex) {
        // refuse to make comparison
      }
    }
    return false;
  }
  
  public String toString() {
    return "Formula "+this.declaration();
  }
}
