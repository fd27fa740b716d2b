/*
 * Builds PRISM expression trees through static factory methods and renders them as PRISM source
 * text. Each node stores a Kind tag plus only the fields that kind uses: num for integer
 * constants, one of variable, clock or constant for accesses, op with lexpr and rexpr for
 * operators, and guard for conditionals. The boolean creators neg, and and or fold the two shared
 * true/false nodes and invert comparisons, while arithmetical and relational build nodes exactly
 * as given. expression() walks the tree recursively and consults hasPrecedence for operand
 * parentheses; equals and hashCode compare trees structurally, which the constant checks in the
 * creators rely on.
 */
package prism;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

import util.Formatter;
import util.Objects;

/**
 * Represents PRISM expressions.
 */
@NonNullByDefault
public class RExpression {
    
    /**
     * Shared true and false nodes; boolConst, trueConst and falseConst hand out these same
     * instances rather than building new nodes.
     */
    private static final RExpression TRUEEXPRESSION;
    private static final RExpression FALSEEXPRESSION;
    static {
        // The constructor only sets the kind, so op is assigned afterwards; the static block can
        // write the private fields because it runs inside this class.
        TRUEEXPRESSION = new RExpression(Kind.BOOLEAN);
        TRUEEXPRESSION.op = ROperator.TRUE;
        FALSEEXPRESSION = new RExpression(Kind.BOOLEAN);
        FALSEEXPRESSION.op = ROperator.FALSE;
    }
    
    /**
     * Tag that decides which fields a node uses and how expression() prints it.
     */
    enum Kind {
        BOOLEAN, INTEGER, ACCESS, CONDITIONAL, UNARY, BINARY
    }
    
    private Kind kind;
    /**
     * Fields a node's kind does not use stay null, or 0 for num; equals compares every one of
     * them, so they must stay untouched for constant checks to match.
     */
    private int num;
    private @Nullable RVariable variable;
    private @Nullable RClock clock;
    private @Nullable RConstant constant;
    private @Nullable RExpression guard;
    private @Nullable RExpression lexpr;
    private @Nullable ROperator op;
    private @Nullable RExpression rexpr;
    
    /**
     * Returns true whenever either node is not a unary or binary node, so constants, accesses and
     * conditionals never need an operator comparison; otherwise ROperator.precedes decides on the
     * two operators. expression() passes this as the predicate for Formatter.parenthesised, with
     * the operand as this and the enclosing node as other.
     */
    private boolean hasPrecedence(RExpression other) {
        if ((this.kind != Kind.UNARY && this.kind != Kind.BINARY)
                || (other.kind != Kind.UNARY && other.kind != Kind.BINARY)) {
            return true;
        }
        
        /* Both are unary or binary expressions: Ask operator */
        return ROperator.precedes(Objects.requireNonNull(this.op),
                Objects.requireNonNull(other.op));
    }
    
    /**
     * Protected so nodes are built through the static creators below, each of which fills in only
     * the fields its kind needs.
     */
    protected RExpression(Kind kind) {
        this.kind = kind;
    }
    
    // Expression creators
    
    public static RExpression boolConst(boolean value) {
        return value ? TRUEEXPRESSION : FALSEEXPRESSION;
    }
    
    public static RExpression trueConst() {
        return TRUEEXPRESSION;
    }
    
    public static RExpression falseConst() {
        return FALSEEXPRESSION;
    }
    
    /**
     * No folding or range check: any int, negatives included, is stored and later printed as is.
     */
    public static RExpression intConst(int num) {
        RExpression result = new RExpression(Kind.INTEGER);
        result.num = num;
        return result;
    }
    
    /**
     * Each of the three access creators sets exactly one of variable, clock or constant;
     * expression() prints whichever one is non-null.
     */
    public static RExpression access(RVariable variable) {
        RExpression result = new RExpression(Kind.ACCESS);
        result.variable = variable;
        return result;
    }
    
    public static RExpression access(RClock clock) {
        RExpression result = new RExpression(Kind.ACCESS);
        result.clock = clock;
        return result;
    }
    
    public static RExpression access(RConstant constant) {
        RExpression result = new RExpression(Kind.ACCESS);
        result.constant = constant;
        return result;
    }
    
    /**
     *
     *
     * @param lexpr Operand (boolean expression)
     * @return
     */
    public static RExpression neg(RExpression lexpr) {
        // equals is structural, so any node equal to the true or false singleton matches here, not
        // only the same instance.
        if (lexpr.equals(trueConst())) {
            return falseConst();
        } else if (lexpr.equals(falseConst())) {
            return trueConst();
        }
        
        // Double negation: neg(neg(e)) returns e itself rather than a new node.
        if (lexpr.kind == Kind.UNARY && lexpr.op == ROperator.NEG) {
            return Objects.requireNonNull(lexpr.lexpr);
        }
        
        // A negated comparison becomes the opposite comparison on the same operands; for example,
        // an LT node over x and 3 turns into a GEQ node over x and 3. Other binary operators, such
        // as AND and OR, reach default and get wrapped.
        if (lexpr.kind == Kind.BINARY) {
            switch (Objects.requireNonNull(lexpr.op)) {
                case LT:
                    return relational(Objects.requireNonNull(lexpr.lexpr), ROperator.GEQ,
                            Objects.requireNonNull(lexpr.rexpr));
                    
                case LEQ:
                    return relational(Objects.requireNonNull(lexpr.lexpr), ROperator.GT,
                            Objects.requireNonNull(lexpr.rexpr));
                    
                case EQ:
                    return relational(Objects.requireNonNull(lexpr.lexpr), ROperator.NEQ,
                            Objects.requireNonNull(lexpr.rexpr));
                    
                case NEQ:
                    return relational(Objects.requireNonNull(lexpr.lexpr), ROperator.EQ,
                            Objects.requireNonNull(lexpr.rexpr));
                    
                case GEQ:
                    return relational(Objects.requireNonNull(lexpr.lexpr), ROperator.LT,
                            Objects.requireNonNull(lexpr.rexpr));
                    
                case GT:
                    return relational(Objects.requireNonNull(lexpr.lexpr), ROperator.LEQ,
                            Objects.requireNonNull(lexpr.rexpr));
                
                default:
                    break;
            }
        }
        
        // Fallback: a plain NEG node whose single operand sits in lexpr, with rexpr left null.
        RExpression result = new RExpression(Kind.UNARY);
        result.op = ROperator.NEG;
        result.lexpr = lexpr;
        
        return result;
    }
    
    /**
     *
     *
     * @param lexpr Operand (boolean expression)
     * @param rexpr Operand (boolean expression)
     * @return
     */
    public static RExpression and(RExpression lexpr, RExpression rexpr) {
        // Constant folding: false on either side absorbs, and true is the identity, so and(x,
        // true) returns x itself. A new AND node is built only when neither operand equals a
        // boolean constant.
        if (lexpr.equals(falseConst()) || rexpr.equals(falseConst())) {
            return falseConst();
        } else if (lexpr.equals(trueConst())) {
            return rexpr;
        } else if (rexpr.equals(trueConst())) {
            return lexpr;
        }
        
        RExpression result = new RExpression(Kind.BINARY);
        result.lexpr = lexpr;
        result.op = ROperator.AND;
        result.rexpr = rexpr;
        
        return result;
    }
    
    /**
     *
     *
     * @param lexpr Operand (boolean expression)
     * @param rexpr Operand (boolean expression)
     * @return
     */
    public static RExpression or(RExpression lexpr, RExpression rexpr) {
        // Dual of and(): true absorbs and false is the identity, so or(false, y) returns y.
        if (lexpr.equals(trueConst()) || rexpr.equals(trueConst())) {
            return trueConst();
        } else if (lexpr.equals(falseConst())) {
            return rexpr;
        } else if (rexpr.equals(falseConst())) {
            return lexpr;
        }
        
        RExpression result = new RExpression(Kind.BINARY);
        result.lexpr = lexpr;
        result.op = ROperator.OR;
        result.rexpr = rexpr;
        
        return result;
    }
    
	/**
	 * No folding even when the guard is a boolean constant; expression() prints guard, then lexpr,
	 * then rexpr in the ternary positions.
	 */
	public static RExpression conditional(RExpression guard,  RExpression lexpr, RExpression rexpr) {
        RExpression result = new RExpression(Kind.CONDITIONAL);
        result.guard = guard;
        result.lexpr = lexpr;
        result.rexpr = rexpr;
        
        return result;
	}
	
    /**
     *
     *
     * @param operand Operand (integer expression)
     * @return
     */
    public static RExpression minus(RExpression operand) {
        // Unary minus is encoded as a SUB node with the integer constant 0 on the left, so
        // minus(x) prints as a subtraction of x from 0.
        return arithmetical(intConst(0), ROperator.SUB, operand);
    }
    
    /**
     *
     *
     * @param lexpr Left operand (integer expression)
     * @param op Arithmetical operator
     * @param rexpr Right operand (integer expression)
     * @return
     */
    public static RExpression arithmetical(RExpression lexpr, ROperator op, RExpression rexpr) {
        // The operator is not checked against any set; any ROperator is stored, and MOD receives
        // the function-call rendering in expression().
        RExpression result = new RExpression(Kind.BINARY);
        result.lexpr = lexpr;
        result.op = op;
        result.rexpr = rexpr;
        
        return result;
    }
    
    /**
     *
     *
     * @param lexpr Left operand (integer expression)
     * @param op Relational operator
     * @param rexpr Right operand (integer expression)
     * @return
     */
    public static RExpression relational(RExpression lexpr, ROperator op, RExpression rexpr) {
        // Built the same way as arithmetical(); neg() calls this to create the inverted
        // comparison.
        RExpression result = new RExpression(Kind.BINARY);
        result.lexpr = lexpr;
        result.op = op;
        result.rexpr = rexpr;
        
        return result;
    }
    
    // Shortcuts
    
    public static RExpression lt(RExpression lexpr, RExpression rexpr) {
        return relational(lexpr, ROperator.LT, rexpr);
    }
    
    public static RExpression leq(RExpression lexpr, RExpression rexpr) {
        return relational(lexpr, ROperator.LEQ, rexpr);
    }
    
    public static RExpression eq(RExpression lexpr, RExpression rexpr) {
        return relational(lexpr, ROperator.EQ, rexpr);
    }
    
    public static RExpression neq(RExpression lexpr, RExpression rexpr) {
        return relational(lexpr, ROperator.NEQ, rexpr);
    }
    
    public static RExpression geq(RExpression lexpr, RExpression rexpr) {
        return relational(lexpr, ROperator.GEQ, rexpr);
    }
    
    public static RExpression gt(RExpression lexpr, RExpression rexpr) {
        return relational(lexpr, ROperator.GT, rexpr);
    }

    /**
     * Root parser method.
     * 
     * @return  Declaration as a string.
     * */
    public String expression() {
        StringBuilder builder = new StringBuilder();
        
        // Recursive rendering: each case prints its own fields and calls expression() on its child
        // nodes.
        switch (this.kind) {
            case BOOLEAN: {
                builder.append(Objects.requireNonNull(this.op).getName());
                break;
            }
            case INTEGER: {
                builder.append(this.num);
                break;
            }
            case ACCESS: {
                // Checked in the order variable, clock, constant, and the first non-null one wins;
                // a node holding none of them prints as an empty string.
                RVariable variable = this.variable;
                if (variable != null) {
                    builder.append(variable.expression());
                    break;
                }
                
                RClock clock = this.clock;
                if (clock != null) {
                    builder.append(clock.expression());
                    break;
                }
                
                RConstant constant = this.constant;
                if (constant != null) {
                    builder.append(constant.expression());
                    break;
                }
                
                break;
            }
            case CONDITIONAL: {
                // Conditionals are always wrapped in parentheses, regardless of hasPrecedence, so
                // a nested conditional keeps its grouping.
                builder.append("(");
                builder.append(Objects.requireNonNull(this.guard).expression());
                builder.append(" ? ");
                builder.append(Objects.requireNonNull(this.lexpr).expression());
                builder.append(" : ");
                builder.append(Objects.requireNonNull(this.rexpr).expression());
                builder.append(")");
                break;
            }
            case UNARY: {
                // The operator name comes directly before the operand, which
                // Formatter.parenthesised wraps according to hasPrecedence between the operand and
                // this node.
                builder.append(Objects.requireNonNull(this.op).getName());
                builder.append(Formatter.parenthesised(Objects.requireNonNull(this.lexpr),
                        o -> o.hasPrecedence(this), RExpression::expression));
                break;
            }
            case BINARY: {
                RExpression left = Objects.requireNonNull(this.lexpr);
                ROperator operator = Objects.requireNonNull(this.op);
                RExpression right = Objects.requireNonNull(this.rexpr);
                // MOD is printed in function form, the operator name followed by (left, right), so
                // its operands need no precedence check.
                if (operator == ROperator.MOD) {
                    builder.append(operator.getName());
                    builder.append("(");
                    builder.append(left.expression());
                    builder.append(", ");
                    builder.append(right.expression());
                    builder.append(")");
                } else {
                    // Infix form: each side goes through Formatter.parenthesised with
                    // hasPrecedence against this node, and no spaces are added around the operator
                    // name.
                    builder.append(Formatter.parenthesised(left, o -> o.hasPrecedence(this),
                            RExpression::expression));
                    builder.append(operator.getName());
                    builder.append(Formatter.parenthesised(right, o -> o.hasPrecedence(this),
                            RExpression::expression));
                }
                break;
            }
        }
        
        return builder.toString();
    }
    
	@Override
	public int hashCode() {
		// Hashes only the child references, not kind, num or op. Equal trees still hash equally
		// because equals checks those fields too, but every integer constant, for example, gets
		// the same hash.
		return java.util.Objects.hash(variable, clock, constant, guard, lexpr, rexpr);
	}

	@Override
	public boolean equals(@Nullable Object o) {
		if (o == null) {
			return false;
		}
		
		try {
			// An argument that is not an RExpression makes this cast throw ClassCastException,
			// which is caught and turned into false.
			RExpression other = (RExpression) o;
			// Structural comparison: kind, num and op by value, and children recursively through
			// their own equals.
			return kind == other.kind
					&& num == other.num
					&& java.util.Objects.equals(variable, other.variable)
					&& java.util.Objects.equals(clock, other.clock)
					&& java.util.Objects.equals(constant, other.constant)
					&& java.util.Objects.equals(guard, other.guard)
					&& java.util.Objects.equals(lexpr, other.lexpr)
					&& op == other.op
					&& java.util.Objects.equals(rexpr, other.rexpr);
		} catch (ClassCastException e) {
			return false;
		}
	}
	
	/**
	 * As toString() method.
	 * 
	 * @return	Declaration as a string.
	 */
    @Override
    public String toString() {
        // Delegates to expression(), so string concatenation and logging show PRISM syntax.
        return expression();
    }
}
