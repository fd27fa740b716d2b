package uppaal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The Uppaal clock class represents clock declarations in the Uppaal language.
 * A clock is a construct that can be used to control the timming of the
 * execution of the system, it can be declared globally at the system level, or
 * locally at the process level. A clock may be an individual clock or an array
 * of clocks. If the clock is an array of clocks, then an offset needs to be
 * specified to access a particular clock in the system.
 * <p>
 * Typically, clocks are just used in the guard and invariant annotations of the
 * templates.
 */
@NonNullByDefault
public class TClock implements TDeclaration {

  // Data
  private String name;
  /**
   * Each expression adds one array dimension, and an empty list declares a single clock.
   */
  private List<TExpression> lengths = new ArrayList<>();

  // Constructor
  public TClock(String name, @NonNull TExpression... expressions) {
    this.name = name;
    for (TExpression expression : expressions) lengths.add(expression);
  }

  @Override
  public String getName() {
    return name;
  }

  /**
   * This access has no offsets, which suits a clock that is not an array.
   */
  public Access access() {
    return new Access(this, new ArrayList<>());
  }

  /**
   * The first offset is a separate parameter, so this overload always adds at least one offset.
   */
  public Access access(TExpression expression,
      @NonNull TExpression... expressions) {
    return access().access(expression, expressions);
  }

  /**
   * Every index is wrapped with TExpression.intConst, so clock.access(1, 2) on clock x gives
   * "x[1][2]".
   */
  public Access access(int index, @NonNull Integer... integers) {
    return access().access(index, integers);
  }

  @Override
  public Set<@NonNull TDeclaration> getDependencies() {
    return new HashSet<>();
  }

  @Override
  public String parameter() {
    StringBuilder builder = new StringBuilder();
    // Clocks are passed by reference, as in "clock &x". The text is plain, like TChannel's;
    // TTemplate escapes it for XML. declaration writes no marker at all.
    builder.append("clock &");
    builder.append(name);
    for (TExpression expression : lengths) {
      builder.append("[");
      builder.append(expression.expression());
      builder.append("]");
    }
    return builder.toString();
  }

  @Override
  public String declaration() {
    StringBuilder builder = new StringBuilder();
    builder.append("clock ");
    builder.append(name);
    for (TExpression expression : lengths) {
      builder.append("[");
      builder.append(expression.expression());
      builder.append("]");
    }
    builder.append(";");
    return builder.toString();
  }

  @Override
  public int hashCode() {
    return Objects.hash(name);
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("Clock [");
    builder.append(name);
    builder.append("]");
    return builder.toString();
  }

  public static class Access implements TArgument {

    private TClock clock;
    private List<@NonNull TExpression> offsets = new ArrayList<>();

    Access(TClock clock, List<@NonNull TExpression> expressions) {
      this.clock = clock;
      offsets.addAll(expressions);
    }

    /**
     * Offsets are never changed in place. Each call returns a new Access with the new offsets
     * appended, and this one is left as it was.
     */
    public Access access(TExpression expression,
        @NonNull TExpression... expressions) {
      List<TExpression> newOffsets = new ArrayList<>(offsets);
      newOffsets.add(expression);
      newOffsets.addAll(Arrays.asList(expressions));
      return new Access(clock, newOffsets);
    }

    public Access access(int index, @NonNull Integer... integers) {
      List<TExpression> newOffsets = new ArrayList<>(offsets);
      newOffsets.add(TExpression.intConst(index));
      newOffsets.addAll(
          Arrays.asList(integers).stream().map(i -> TExpression.intConst(i))
              .collect(Collectors.toList()));
      return new Access(clock, newOffsets);
    }

    /**
     * On clock x with offset 1, the result's annotation is "x[1] = 0".
     */
    public Assign reset() {
      return new Assign(this);
    }

    /**
     * The clock compared with a bound, as a guard or an invariant, for example "x >= 5".
     */
    public TInvariant bound(TOperator operator, TExpression bound) {
      return new TInvariant() {
        @Override
        public boolean hasAndPrecedence() {
          return true;
        }

        @Override
        public String annotation() {
          return expression() + operator.getOpName() + bound.expression();
        }

        @Override
        public void accept(TAnnotation.Visitor visitor) {
          visitor.onGuard(this);
        }
      };
    }

    public String expression() {
      StringBuilder builder = new StringBuilder();
      builder.append(clock.getName());
      for (TExpression expression : offsets) {
        builder.append("[");
        builder.append(expression.expression());
        builder.append("]");
      }
      return builder.toString();
    }

    @Override
    public String argument() {
      return expression();
    }

    @Override
    public int hashCode() {
      return Objects.hash(clock, offsets);
    }

    @Override
    public boolean equals(@Nullable Object o) {
      // Two accesses are equal when they name the same clock with equal offsets in the same order.
      if (o == null) return false;
      try {
        Access access = (Access) o;
        return Objects.equals(clock, access.clock) && Objects.equals(offsets, access.offsets);
      } catch (ClassCastException e) {
        return false;
      }
    }
  }

  /**
   * Uppaal's reset operation. This class is a simple way to present an
   * update operation since clock reset is a frequent operation in Uppaal.
   */
  public static class Assign implements TUpdate {

    /**
     * The update always resets the accessed clock to 0. No other value can be assigned through
     * this class.
     */
    private Access access;

    Assign(Access access) {
      this.access = access;
    }

    @Override
    public boolean affects(Collection<TVariable> variables) {
      // A clock reset affects no variable.
      return false;
    }

    @Override
    public void accept(TAnnotation.Visitor visitor) {
      visitor.onUpdate(this);
    }

    @Override
    public String annotation() {
      StringBuilder builder = new StringBuilder();
      builder.append(access.expression());
      builder.append(" = 0");
      return builder.toString();
    }

    /**
     * The indent is ignored, and the result is the annotation plus ";", for example "x = 0;".
     */
    @Override
    public String statement(String indent) {
      StringBuilder builder = new StringBuilder();
      builder.append(annotation());
      builder.append(";");
      return builder.toString();
    }

    @Override
    public int hashCode() {
      return Objects.hash(access);
    }

    @Override
    public boolean equals(@Nullable Object o) {
      // Any object that is not an Assign makes the cast throw, which yields false.
      if (o == null) return false;
      try {
        Assign assign = (Assign) o;
        return Objects.equals(access, assign.access);
      } catch (ClassCastException e) {
        return false;
      }
    }

    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("TClock.Assign [");
      builder.append(annotation());
      builder.append("]");
      return builder.toString();
    }
  }
}
