/*
 * Represents a formal parameter of a process as either a variable or a channel. The abstract base
 * with a private constructor can only be extended by its two nested subclasses, which the static
 * factories create. Callers use isVariable or isChannel to tell the cases apart before calling the
 * matching getter. declaration delegates to the wrapped object's parameter form.
 */
package promela;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

import util.Objects;

/**
 * Data structure for a formal parameter of a process.
 * <pre>
 * Parameter = Variable
 *           | Channel
 * </pre>
 */
public abstract class PParameter {

  //
  // PUBLIC METHODS
  //
  @NonNullByDefault
  private PParameter() {}

  /**
   * Wraps the channel in the Channel subclass. getChannel on the result returns c, and getVariable
   * returns null.
   */
  public static PParameter channel(PChannel c) {
    return new Channel(c);
  }

  public static PParameter variable(PVariable v) {
    return new Variable(v);
  }

  public abstract String getName();

  public abstract boolean isVariable();

  /**
   * Returns null in the base class and is overridden only by Variable, so callers should check
   * isVariable first.
   */
  public @Nullable PVariable getVariable() {
    return null;
  }

  public abstract boolean isChannel();

  /**
   * Returns null unless overridden, and only Channel overrides it, so callers should check
   * isChannel first.
   */
  public @Nullable PChannel getChannel() {
    return null;
  }

  /**
   * Obtains a text representation of this process parameter
   * suitable for the formal parameter list.
   */
  public abstract String declaration();

  //
  // NESTED CLASSES
  //
  private static class Variable extends PParameter {

    private PVariable variable;

    private Variable(PVariable v) {
      this.variable = v;
    }

    @Override
    public String getName() {
      return this.variable.getName();
    }

    @Override
    public boolean isVariable() {
      return true;
    }

    @Override
    public PVariable getVariable() {
      return this.variable;
    }

    @Override
    public boolean isChannel() {
      return false;
    }

    @Override
    public String declaration() {
      // getVariable in this subclass always returns the wrapped field, so this renders that
      // variable's parameter form as text.
      return Objects.requireNonNull(getVariable()).parameter().toString();
    }

    @Override
    public int hashCode() {
      // Hashes only the wrapped variable. java.util.Objects.hash accepts a null element.
      return java.util.Objects.hash(this.variable);
    }

    @Override
    public boolean equals(@Nullable Object obj) {
      if (obj == null) {
        return false;
      }
      try {
        // A Channel parameter fails this cast and is reported unequal. So a variable and a channel
        // with the same name never compare equal.
        PParameter.Variable var = (PParameter.Variable)obj;
        return java.util.Objects.equals(this.variable, var.variable);
      } catch (ClassCastException e) {
        return false;
      }
    }

    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("Parameter [variable = ");
      builder.append(getVariable());
      builder.append("]");
      return builder.toString();
    }

  }

  private static class Channel extends PParameter {

    private PChannel channel;

    private Channel(PChannel c) {
      this.channel = c;
    }

    @Override
    public String getName() {
      return this.channel.getName();
    }

    @Override
    public boolean isVariable() {
      return false;
    }

    @Override
    public boolean isChannel() {
      return true;
    }

    @Override
    public PChannel getChannel() {
      return this.channel;
    }

    @Override
    public String declaration() {
      // Mirrors the Variable case: renders the wrapped channel's parameter form, which PProcess
      // joins with "; " in its formal list.
      return Objects.requireNonNull(getChannel()).parameter().toString();
    }

    @Override
    public int hashCode() {
      return java.util.Objects.hash(this.channel);
    }

    @Override
    public boolean equals(@Nullable Object obj) {
      if (obj == null) {
        return false;
      }
      try {
        // Only another Channel with an equal wrapped channel matches. Objects.equals also treats
        // two null channels as equal.
        PParameter.Channel chan = (PParameter.Channel)obj;
        return java.util.Objects.equals(this.channel, chan.channel);
      } catch (ClassCastException e) {
        return false;
      }
    }

    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("Parameter [channel = ");
      builder.append(getChannel());
      builder.append("]");
      return builder.toString();
    }

  }

}
