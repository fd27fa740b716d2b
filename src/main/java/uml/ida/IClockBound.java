/*
 * Represents a timing constraint on clocks as a small tree. A leaf compares one clock with a bound
 * expression using one of four operators, and an inner node is the conjunction of two bounds.
 * Static factories are the only way to build one, and accept() dispatches on the node kind and
 * operator to a Visitor. toString renders the same tree as text.
 */
package uml.ida;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

import util.Objects;

@NonNullByDefault
public class IClockBound {
    /**
     * kind decides which fields are set: SIMPLE fills clock, bop and bound, CONJUNCTION fills the
     * left and right bounds, and the rest stay null.
     */
    private TimingKind kind;
    @Nullable
    private IClock clock;
    @Nullable
    private IOperator bop;
    @Nullable
    private IExpression bound;

    @Nullable
    private IClockBound leftClockBound;
    @Nullable
    private IClockBound rightClockBound;

    /**
     * Both constructors are private, so each instance comes from the factories below, and those
     * pass only LT, LEQ, GEQ or GT.
     */
    private IClockBound(IClock clock, IOperator bop, IExpression bound) {
        this.kind = TimingKind.SIMPLE;
        this.clock = clock;
        this.bop = bop;
        this.bound = bound;
    }

    private IClockBound(IClockBound left, IClockBound right) {
        this.kind = TimingKind.CONJUNCTION;
        this.leftClockBound = left;
        this.rightClockBound = right;
    }

    public static IClockBound lt(IClock clock, IExpression bound) {
        return new IClockBound(clock, IOperator.LT, bound);
    }

    public static IClockBound leq(IClock clock, IExpression bound) {
        return new IClockBound(clock, IOperator.LEQ, bound);
    }

    public static IClockBound geq(IClock clock, IExpression bound) {
        return new IClockBound(clock, IOperator.GEQ, bound);
    }

    public static IClockBound gt(IClock clock, IExpression bound) {
        return new IClockBound(clock, IOperator.GT, bound);
    }

    /**
     * Builds one binary node; longer conjunctions nest, as in and(a, and(b, c)).
     */
    public static IClockBound and(IClockBound left, IClockBound right) {
        return new IClockBound(left, right);
    }

    /**
     * onAnd receives the two sub-bounds unvisited, so the visitor decides whether and in what
     * order to recurse by calling accept on them. The final throw is reached only for a kind or
     * operator outside those handled here.
     */
    public <T> T accept(Visitor<T> visitor) {
        switch (kind) {
            case SIMPLE: {
                // Reading the nullable fields into locals hands the visitor non-null values for
                // the fields that a SIMPLE kind sets.
                IOperator bop = Objects.requireNonNull(this.bop);
                IClock clock = Objects.requireNonNull(this.clock);
                IExpression bound = Objects.requireNonNull(this.bound);
                switch (bop) {
                    case LT: {
                        return visitor.onLt(clock, bound);
                    }
                    case LEQ: {
                        return visitor.onLeq(clock, bound);
                    }
                    case GEQ: {
                        return visitor.onGeq(clock, bound);
                    }
                    case GT: {
                        return visitor.onGt(clock, bound);
                    }
                    default:
                        break;
                }
                break;
            }
            case CONJUNCTION: {
                IClockBound left = Objects.requireNonNull(leftClockBound);
                IClockBound right = Objects.requireNonNull(rightClockBound);
                return visitor.onAnd(left, right);
            }
            default:
                break;
        }
        throw new IllegalStateException("Unknown Ida clock bound kind.");
    }

    /**
     * No spaces or parentheses are added: a leaf prints the clock name, operator text and bound
     * text run together, and nested conjunctions print flat.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        switch (kind) {
            case SIMPLE: {
                IClock clock = Objects.requireNonNull(this.clock);
                IOperator bop = Objects.requireNonNull(this.bop);
                builder.append(clock.getName());
                builder.append(bop.getOpName());
                builder.append(bound);
                break;
            }
            case CONJUNCTION: {
                builder.append(leftClockBound);
                builder.append(IOperator.AND.getOpName());
                builder.append(rightClockBound);
                break;
            }
            default:
                break;
        }
        return builder.toString();
    }

    enum TimingKind {
        SIMPLE, CONJUNCTION
    }

    public interface Visitor<T> {
        T onLt(IClock clock, IExpression bound);

        T onLeq(IClock clock, IExpression bound);

        T onGeq(IClock clock, IExpression bound);

        T onGt(IClock clock, IExpression bound);

        T onAnd(IClockBound left, IClockBound right);
    }
}
