/*
 * Builds, simplifies, renders and evaluates UPPAAL expression trees. The static factories create
 * nodes, and `and`, `or`, `neg` and `minus` fold constants and double negations as they build.
 * `expression()` walks the tree to text, and uses `hasPrecedence` to decide where operands need
 * parentheses. `getIntValue` evaluates conditional, unary and binary nodes recursively down to
 * integer leaves. An expression can also index an array: it evaluates itself and passes the number
 * to the array's element lookup. The nested subclasses hold constant, array and struct values, and
 * override typing, rendering and equality for those leaves.
 */
package uppaal;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

import util.Formatter;
import util.Objects;
import util.Pair;

/**
 * Expression tree node for a UPPAAL expression. Which fields are set depends on kind. It also acts
 * as a guard or invariant, an argument and an array index accessor, the last by evaluating itself to an
 * integer.
 */
@NonNullByDefault
public class TExpression implements TInvariant, TArgument, TField.Accessor {

    /**
     * Different kinds of expressions.
     */
    enum Kind {
        /**
         * VALUE is used by the boolean and integer constants, ARRAY and STRUCT by the matching
         * subclasses, and ACCESS by `TField.Access`. The remaining kinds are built only by this
         * class's factories and use the `guard`, `boundVariable`, `lexpr`, `op` and `rexpr`
         * fields.
         */
        VALUE, ARRAY, STRUCT, ACCESS, CONDITIONAL, UNARY, BINARY, EXISTS;
    }

    /**
     * Kind of an expression.
     */
    private Kind kind;

    /**
     * Condition for conditional expression.
     */
    private @Nullable TExpression guard;

    /**
     * Variable for existential expression.
     */
    private @Nullable TVariable boundVariable;

    /**
     * Left-hand side expression for conditional, unary, binary and existential expressions.
     */
    private @Nullable TExpression lexpr;

    /**
     * Unary or binary operation.
     */
    private @Nullable TOperator op;

    /**
     * Right-hand side expression for conditional and binary expressions.
     */
    private @Nullable TExpression rexpr;

    /**
     * Check if this expression has precedence over the given expression.
     */
    private boolean hasPrecedence(TExpression expr) {
        // Called as child.hasPrecedence(parent) to decide whether the child is rendered bare
        // inside its parent. Only when both nodes are operators does the answer depend on how
        // their operators rank.
        if ((kind == Kind.UNARY || kind == Kind.BINARY) && (expr.kind == Kind.UNARY || expr.kind == Kind.BINARY)) {
            return TOperator.precedes(Objects.requireNonNull(op), Objects.requireNonNull(expr.op));
        } else if (kind == Kind.EXISTS) {
            // A quantifier child never ranks above its parent, so it is always treated as needing
            // parentheses.
            return false;
        } else {
            // Values, accesses and conditionals count as binding tighter, so they are never
            // parenthesised. A conditional already wraps itself in parentheses when rendered.
            return true;
        }
    }

    /**
     * Initializes this expression.
     */
    protected TExpression(Kind kind) {
        // Sets only the kind. Each factory then fills just the fields that kind reads, and leaves
        // the others null.
        this.kind = kind;
    }

    /*
     * Element access, applicable to struct and array values.
     */

    public TExpression getValue(int index) {
        // Only `Array` answers index lookups. On other nodes this fails the assertion, or returns
        // the false constant when assertions are off.
        assert false : "not applicable";
        return falseConst();
    }

    /**
     * Only `Struct` answers lookups by field name. Other nodes fail the assertion or fall back to
     * the false constant.
     */
    public TExpression getValue(String fname) {
        assert false : "not applicable";
        return falseConst();
    }

    /*
     * Struct, Array builder.
     */

    public static Array array(List<TExpression> values) {
        // The `Array` constructor copies the given elements into its own list, so later changes to
        // `values` do not reach the node.
        return new Array(values);
    }

    /**
     * The field pairs are copied into the struct's own list in the given order.
     */
    public static Struct struct(List<Pair<String, TExpression>> fields) {
        return new Struct(fields);
    }

    /*
     * Boolean values.
     */

    public static BooleanValue boolConst(boolean value) {
        // Returns one of two shared instances, so repeated calls give the same object. Equality
        // still goes by the stored value.
        return value ? BooleanValue.TRUE : BooleanValue.FALSE;
    }

    public static BooleanValue trueConst() {
        return BooleanValue.TRUE;
    }

    public static BooleanValue falseConst() {
        return BooleanValue.FALSE;
    }

    /*
     * Integer values.
     */

    public static IntegerValue intConst(int value) {
        // A new node is made on each call. Two nodes for the same integer compare equal through
        // `IntegerValue.equals`.
        return new IntegerValue(value);
    }

    /*
     * Quantifiers.
     */

    public static TExpression exists(TVariable variable, TExpression expr) {
        // The body is kept in `lexpr` and the variable in `boundVariable`. No simplification is
        // applied.
        TExpression exists = new TExpression(Kind.EXISTS);
        exists.boundVariable = variable;
        exists.lexpr = expr;
        return exists;
    }

    /*
     * Negation.
     */

    public static TExpression neg(TExpression expr) {
        // Constants flip, and a double negation collapses to the inner expression. A relational
        // comparison is inverted instead of wrapped: for example, neg(x < 3) yields x >= 3 and
        // neg(a == b) yields a != b.
        if (expr.equals(trueConst())) {
            return falseConst();
        } else if (expr.equals(falseConst())) {
            return trueConst();
        } else if (expr.kind == Kind.UNARY && expr.op == TOperator.UNEG) {
            return Objects.requireNonNull(expr.lexpr);
        } else if (expr.kind == Kind.BINARY) {
            // Binary operators other than the six comparisons, such as AND or OR, leave the switch
            // and get wrapped in a negation node below.
            switch (Objects.requireNonNull(expr.op)) {
                case LT:
                    return relational(Objects.requireNonNull(expr.lexpr), TOperator.GEQ, Objects.requireNonNull(expr.rexpr));
                case LEQ:
                    return relational(Objects.requireNonNull(expr.lexpr), TOperator.GT, Objects.requireNonNull(expr.rexpr));
                case EQ:
                    return relational(Objects.requireNonNull(expr.lexpr), TOperator.NEQ, Objects.requireNonNull(expr.rexpr));
                case NEQ:
                    return relational(Objects.requireNonNull(expr.lexpr), TOperator.EQ, Objects.requireNonNull(expr.rexpr));
                case GEQ:
                    return relational(Objects.requireNonNull(expr.lexpr), TOperator.LT, Objects.requireNonNull(expr.rexpr));
                case GT:
                    return relational(Objects.requireNonNull(expr.lexpr), TOperator.LEQ, Objects.requireNonNull(expr.rexpr));
                default:
                    break;
            }
        }
        // In the general case a UNEG node is built with the operand in `lexpr`.
        TExpression neg = new TExpression(Kind.UNARY);
        neg.op = TOperator.UNEG;
        neg.lexpr = expr;
        return neg;
    }

    /*
     * Logical expressions.
     */

    public static TExpression and(TExpression lexpr, TExpression rexpr) {
        // False absorbs and true is the identity, so `and(true, e)` returns `e` itself. Each check
        // runs the argument's own `equals`, so an access or integer operand never matches a
        // boolean constant.
        if (lexpr.equals(falseConst())) {
            return falseConst();
        } else if (rexpr.equals(falseConst())) {
            return falseConst();
        } else if (lexpr.equals(trueConst())) {
            return rexpr;
        } else if (rexpr.equals(trueConst())) {
            return lexpr;
        } else {
            TExpression and = new TExpression(Kind.BINARY);
            and.lexpr = lexpr;
            and.op = TOperator.AND;
            and.rexpr = rexpr;
            return and;
        }
    }

    /**
     * Folds left starting from true, so an empty call returns the true constant. Once a false
     * operand appears, the result stays false.
     */
    public static TExpression and(@NonNull TExpression... exprs) {
        TExpression result = trueConst();
        for (TExpression expr : exprs) {
            result = and(result, expr);
        }
        return result;
    }

    /**
     * This is the dual of `and`: true absorbs and false is the identity. Any other pair becomes an
     * OR node.
     */
    public static TExpression or(TExpression lexpr, TExpression rexpr) {
        if (lexpr.equals(trueConst())) {
            return trueConst();
        } else if (rexpr.equals(trueConst())) {
            return trueConst();
        } else if (lexpr.equals(falseConst())) {
            return rexpr;
        } else if (rexpr.equals(falseConst())) {
            return lexpr;
        } else {
            TExpression or = new TExpression(Kind.BINARY);
            or.lexpr = lexpr;
            or.op = TOperator.OR;
            or.rexpr = rexpr;
            return or;
        }
    }

    /**
     * No folding is done here, even when `cond` is a constant. The condition goes in `guard` and
     * the two branches in `lexpr` and `rexpr`.
     */
    public static TExpression conditional(TExpression cond, TExpression lexpr, TExpression rexpr) {
        TExpression condExpr = new TExpression(Kind.CONDITIONAL);
        condExpr.guard = cond;
        condExpr.lexpr = lexpr;
        condExpr.rexpr = rexpr;
        return condExpr;
    }

    /*
     * Arithmetic expressions.
     */

    public static TExpression minus(TExpression arg) {
        // Only a double minus is removed. A constant is not folded: minus(intConst(3)) builds a
        // UMINUS node above the 3.
        if (arg.kind == Kind.UNARY && arg.op == TOperator.UMINUS) {
            return Objects.requireNonNull(arg.lexpr);
        } else {
            TExpression minus = new TExpression(Kind.UNARY);
            minus.op = TOperator.UMINUS;
            minus.lexpr = arg;
            return minus;
        }
    }

    /**
     * Builds a binary node with the given operator as-is. Nothing checks that the operator is
     * arithmetic.
     */
    public static TExpression arithmetical(TExpression lhs, TOperator operator, TExpression rhs) {
        TExpression expr = new TExpression(Kind.BINARY);
        expr.lexpr = lhs;
        expr.op = operator;
        expr.rexpr = rhs;
        return expr;
    }

    /**
     * Wraps the int as a constant on the right-hand side.
     */
    public static TExpression arithmetical(TExpression lhs, TOperator operator, int value) {
        return arithmetical(lhs, operator, intConst(value));
    }

    /**
     * Wraps the int as a constant on the left-hand side.
     */
    public static TExpression arithmetical(int value, TOperator operator, TExpression rhs) {
        return arithmetical(intConst(value), operator, rhs);
    }

    /*
     * Relational expressions.
     */

    public static TExpression relational(TExpression lhs, TOperator operator, TExpression rhs) {
        // Builds the same node shape as `arithmetical`. Nothing checks that the operator is a
        // comparison.
        TExpression expr = new TExpression(Kind.BINARY);
        expr.lexpr = lhs;
        expr.op = operator;
        expr.rexpr = rhs;
        return expr;
    }

    public static TExpression lt(TExpression lhs, TExpression rhs) {
        return relational(lhs, TOperator.LT, rhs);
    }

    public static TExpression leq(TExpression lhs, TExpression rhs) {
        return relational(lhs, TOperator.LEQ, rhs);
    }

    public static TExpression eq(TExpression lhs, TExpression rhs) {
        return relational(lhs, TOperator.EQ, rhs);
    }

    public static TExpression neq(TExpression lhs, TExpression rhs) {
        return relational(lhs, TOperator.NEQ, rhs);
    }

    public static TExpression geq(TExpression lhs, TExpression rhs) {
        return relational(lhs, TOperator.GEQ, rhs);
    }

    public static TExpression gt(TExpression lhs, TExpression rhs) {
        return relational(lhs, TOperator.GT, rhs);
    }

    /**
     * Evaluates the expression to restrict it to an integer.
     */
    public int getIntValue() {
        // Each child is evaluated first and the operator then combines the results. A conditional
        // takes any non-zero guard as true: with a guard of boolConst(true), which evaluates to 1,
        // the left branch's value is returned.
        switch (kind) {
            case CONDITIONAL:
                return Objects.requireNonNull(guard).getIntValue() != 0
                        ? Objects.requireNonNull(lexpr).getIntValue()
                        : Objects.requireNonNull(rexpr).getIntValue();
            case UNARY:
                return Objects.requireNonNull(op).getIntValue(Objects.requireNonNull(lexpr).getIntValue());
            case BINARY:
                return Objects.requireNonNull(op).getIntValue(Objects.requireNonNull(lexpr).getIntValue(),
                        Objects.requireNonNull(rexpr).getIntValue());
            // The constant subclasses and field accesses override this method. The cases left here
            // are base nodes of kind ARRAY, STRUCT or EXISTS, which fail the assertion or yield 0.
            default:
                // Should only be called for conditional, unary and binary expressions.
                assert false : "not applicable";
                return 0;
        }
    }

    /*
     * Implementation of the TField.Accessor interface.
     */

    @Override
    public TExpression getValue(TExpression expr) {
        // The index expression evaluates itself and looks the number up in `expr`. For example, an
        // index of intConst(2) applied to an `Array` returns its third element.
        return expr.getValue(getIntValue());
    }

    /*
     * Implementation of the TGuard interface.
     */

    public Set<@NonNull TDeclaration> getDependencies() {
        // Collects the union of the dependencies of whichever of `guard`, `lexpr` and `rexpr` are
        // set. Constant leaves have none of them set and so contribute an empty set. `Access`
        // overrides this to report its field's dependencies.
        Set<@NonNull TDeclaration> dependencies = new HashSet<>();
        if (guard != null) {
            dependencies.addAll(guard.getDependencies());
        }
        if (lexpr != null) {
            dependencies.addAll(lexpr.getDependencies());
        }
        if (rexpr != null) {
            dependencies.addAll(rexpr.getDependencies());
        }
        return dependencies;
    }

    @Override
    public Set<TDeclaration> getDependencies(Set<TDeclaration> dependencies) {
        // Copies the incoming set before adding to it, so the caller's set is left unchanged.
        Set<TDeclaration> result = new HashSet<>(dependencies);
        result.addAll(getDependencies());
        return result;
    }

    @Override
    public boolean hasAndPrecedence() {
        // Non-operator nodes can always stand under an AND without parentheses. An operator node
        // qualifies only when its operator ranks above AND.
        return (kind != Kind.UNARY && kind != Kind.BINARY) || TOperator.precedes(Objects.requireNonNull(op), TOperator.AND);
    }

    @Override
    public void accept(TAnnotation.Visitor visitor) {
        // Guards and invariants both go to the visitor's `onGuard` callback.
        visitor.onGuard(this);
    }

    public TDataType getType() {
        switch (kind) {
            case CONDITIONAL:
            case UNARY:
            case BINARY:
                // A comparison is boolean; other operator and conditional nodes report the type of
                // their left operand.
                if (kind == Kind.BINARY && EnumSet.range(TOperator.LT, TOperator.NEQ).contains(op)) {
                    return TDataType.boolType();
                }
                return Objects.requireNonNull(lexpr).getType();
            // A quantified formula is always typed as boolean, whatever its body is.
            case EXISTS:
                return TDataType.boolType();
            default:
                // Constant, array, struct and access nodes override `getType`, so only unexpected
                // kinds reach this branch. It falls back to int when assertions are off.
                assert false : "not applicable for " + this;
                return TDataType.intType();
        }
    }

    @Override
    public TDataType getType(TDataType type) {
        // Used when this expression acts as an index. It evaluates to an integer and asks the
        // container type for the element type at that position.
        return type.getType(getIntValue());
    }

    public String expression() {
        StringBuilder builder = new StringBuilder();
        switch (kind) {
            case CONDITIONAL:
                // A conditional is always wrapped in its own parentheses, which is why
                // `hasPrecedence` never asks to parenthesise it again.
                builder.append("(");
                builder.append(Objects.requireNonNull(guard).expression());
                builder.append(" ? ");
                builder.append(Objects.requireNonNull(lexpr).expression());
                builder.append(" : ");
                builder.append(Objects.requireNonNull(rexpr).expression());
                builder.append(")");
                break;
            case UNARY:
                builder.append(Objects.requireNonNull(op).getOpName());
                // The operand is checked against this node, so for example a negated OR gets
                // parentheses only when OR does not rank above UNEG.
                builder.append(Formatter.parenthesised(Objects.requireNonNull(lexpr),
                        expr -> expr.hasPrecedence(this),
                        TExpression::expression));
                break;
            case BINARY:
                // The same precedence test is applied to both operands. The operator's name is
                // placed between them exactly as returned, with no spacing added here.
                builder.append(Formatter.parenthesised(Objects.requireNonNull(lexpr),
                        expr -> expr.hasPrecedence(this),
                        TExpression::expression));
                builder.append(Objects.requireNonNull(op).getOpName());
                builder.append(Formatter.parenthesised(Objects.requireNonNull(rexpr),
                        expr -> expr.hasPrecedence(this),
                        TExpression::expression));
                break;
            case EXISTS:
                TVariable variable = Objects.requireNonNull(boundVariable);
                // Renders as (exists (name : TypeName) body), with the body rendered recursively.
                builder.append("(exists (");
                builder.append(variable.getName());
                builder.append(" : ");
                builder.append(variable.getType().getName());
                builder.append(") ");
                builder.append(Objects.requireNonNull(lexpr).expression());
                builder.append(")");
                break;
            default:
                assert false : "not applicable";
                break;
        }
        return builder.toString();
    }

    /**
     * Used when this expression indexes an array. For example, base "a" with index intConst(2)
     * gives "a[2]".
     */
    @Override
    public String expression(String base) {
        StringBuilder builder = new StringBuilder();
        builder.append(base);
        builder.append("[");
        builder.append(expression());
        builder.append("]");
        return builder.toString();
    }

    /*
     * Implementation of the TAnnotation interface.
     */

    @Override
    public String annotation() {
        // The guard text is the plain expression text.
        return expression();
    }

    /*
     * Implementation of the TArgument interface.
     */

    @Override
    public String argument() {
        // An argument is rendered the same way as the expression itself.
        return expression();
    }

    /*
     * Implementation of the Object interface.
     */

    /**
     * Computes the hash code of this object.
     */
    @Override
    public int hashCode() {
        // The hash uses only the sub-expressions, leaving out `kind` and `op`. Nodes that are
        // equal still share a hash, because equality requires equal sub-expressions.
        return java.util.Objects.hash(guard, lexpr, rexpr);
    }

    /**
     * Two expressions are equal, if they are of the same kind and the
     * corresponding sub-expression are the same.
     */
    @Override
    public boolean equals(@Nullable Object obj) {
        // Any TExpression passes the cast, and the kind comparison below then separates the node
        // shapes. A non-expression ends in a ClassCastException and compares unequal.
        if (obj == null) {
            return false;
        }
        try {
            TExpression other = (TExpression)obj;
            return kind == other.kind
                    && java.util.Objects.equals(guard, other.guard)
                    && java.util.Objects.equals(lexpr, other.lexpr)
                    && op == other.op
                    && java.util.Objects.equals(rexpr, other.rexpr);
        } catch (ClassCastException expt) {
            return false;
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Expression [");
        builder.append(expression());
        builder.append("]");
        return builder.toString();
    }

    /**
     * Boolean expressions.
     */
    public static class BooleanValue extends TExpression {
        /**
         * The two shared instances are returned by `boolConst`, `trueConst` and `falseConst`, and
         * are the targets of the simplification checks.
         */
        private static final TExpression.BooleanValue TRUE = new BooleanValue(true);
        private static final TExpression.BooleanValue FALSE = new BooleanValue(false);

        // If the expression is just a constant.
        private boolean value;

        BooleanValue(boolean value) {
            super(Kind.VALUE);
            this.value = value;
        }

        @Override
        public TDataType getType() {
            return TDataType.boolType();
        }

        @Override
        public int getIntValue() {
            // Lets boolean constants act as conditional guards and operands, with true as 1 and
            // false as 0.
            return value ? 1 : 0;
        }

        @Override
        public String expression() {
            // Renders as the literal text true or false.
            return "" + value;
        }

        /*
         * Implementation of the Object interface.
         */

        /**
         * Computes the hash code of this object.
         */
        @Override
        public int hashCode() {
            return java.util.Objects.hash(value);
        }

        /**
         * Two expressions are equal, if they are of the same kind and the corresponding sub-expression are the same.
         */
        @Override
        public boolean equals(@Nullable Object obj) {
            if (obj == null) {
                return false;
            }
            try {
                TExpression.BooleanValue other = (TExpression.BooleanValue)obj;
                // Only another `BooleanValue` can match. Comparing against an `IntegerValue` fails
                // the cast, so intConst(1) never equals the true constant.
                return value == other.value;
            } catch (ClassCastException expt) {
                return false;
            }
        }
    }

    /**
     * Integer expressions.
     */
    public static class IntegerValue extends TExpression {
        // If the expression is just a constant.
        private int value;

        IntegerValue(int value) {
            super(Kind.VALUE);
            this.value = value;
        }

        @Override
        public TDataType getType() {
            return TDataType.intType();
        }

        @Override
        public int getIntValue() {
            return value;
        }

        @Override
        public String expression() {
            return "" + value;
        }

        /*
         * Implementation of the Object interface.
         */

        /**
         * Computes the hash code of this object.
         */
        @Override
        public int hashCode() {
            return java.util.Objects.hash(value);
        }

        /**
         * Two expressions are equal, if they are of the same kind and the corresponding sub-expression are the same.
         */
        @Override
        public boolean equals(@Nullable Object obj) {
            if (obj == null) {
                return false;
            }
            try {
                TExpression.IntegerValue other = (TExpression.IntegerValue)obj;
                // Matches only another `IntegerValue` with the same number. A boolean operand
                // fails the cast and compares unequal.
                return value == other.value;
            } catch (ClassCastException expt) {
                return false;
            }
        }
    }

    /**
     * Array expressions.
     */
    public static class Array extends TExpression {
        // If the expression is just an array of values.
        private List<TExpression> elements = new ArrayList<>();

        Array(List<TExpression> values) {
            super(Kind.ARRAY);
            // The given values are copied into this node's own list, in order.
            elements.addAll(values);
        }

        @Override
        public TDataType getType() {
            // The element type comes from the first element and the length from the element count.
            // An empty array makes `get(0)` throw IndexOutOfBoundsException.
            return TDataType.array(elements.get(0).getType(), elements.size());
        }

        /*
         * Element access.
         */

        @Override
        public TExpression getValue(int index) {
            // There is no range check here: an index outside the element list throws
            // IndexOutOfBoundsException from `List.get`.
            return elements.get(index);
        }

        /*
         * Implementation of the TAnnotation interface.
         */

        @Override
        public String expression() {
            // Each element is rendered recursively and the results are joined by
            // `Formatter.array`.
            return Formatter.array(elements, TExpression::expression);
        }

        /*
         * Implementation of the Object interface.
         */

        /**
         * Computes the hash code of this object.
         */
        @Override
        public int hashCode() {
            return java.util.Objects.hash(elements);
        }

        /**
         * Two expressions are equal, if they are of the same kind and the corresponding sub-expression are the same.
         */
        @Override
        public boolean equals(@Nullable Object obj) {
            if (obj == null) {
                return false;
            }
            try {
                TExpression.Array other = (TExpression.Array)obj;
                // List equality compares elements pairwise, so both order and length matter.
                return java.util.Objects.equals(elements, other.elements);
            } catch (ClassCastException expt) {
                return false;
            }
        }
    }

    /**
     * Struct expressions.
     */
    public static class Struct extends TExpression {
        // If the expression is just a list of field values.
        private List<Pair<String, TExpression>> fields = new ArrayList<>();

        Struct(List<Pair<String, TExpression>> initFields) {
            super(Kind.STRUCT);
            this.fields.addAll(initFields);
        }

        @Override
        public TDataType getType() {
            // Builds the struct type from each field's name paired with the type of its value,
            // keeping the declared order.
            return TDataType.struct(fields.stream()
                    .map(x -> new Pair<@NonNull String, @NonNull TDataType>(x.getFirst(), x.getSecond().getType()))
                    .collect(Collectors.toList()));
        }

        /*
         * Field access.
         */

        @Override
        public TExpression getValue(String name) {
            // Returns the value of a field whose name matches. If names repeat, `findAny` may
            // return any of the matching values.
            Optional<TExpression> optField = fields.stream()
                    .filter(x -> x.getFirst().equals(name))
                    .map(Pair::getSecond)
                    .findAny();
            if (optField.isPresent()) {
                return optField.get();
            }
            // An unknown field name fails the assertion, or yields the false constant when
            // assertions are off.
            assert false : "not applicable";
            return falseConst();
        }

        /*
         * Implementation of the TAnnotation interface.
         */

        @Override
        public String expression() {
            // Only the field values are rendered, in order. Field names do not appear in the text.
            return Formatter.array(fields, x -> x.getSecond().expression());
        }

        /*
         * Implementation of the Object interface.
         */

        /**
         * Computes the hash code of this object.
         */
        @Override
        public int hashCode() {
            return java.util.Objects.hash(fields);
        }

        /**
         * Two expressions are equal, if they are of the same kind and the corresponding sub-expression are the same.
         */
        @Override
        public boolean equals(@Nullable Object obj) {
            if (obj == null) {
                return false;
            }
            try {
                TExpression.Struct other = (TExpression.Struct)obj;
                // The field lists are compared element by element, so both names and values must
                // match in the same order.
                return java.util.Objects.equals(fields, other.fields);
            } catch (ClassCastException expt) {
                return false;
            }
        }

    }

}
