package uppaal;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The Uppaal channel class represents channel declarations in the Uppaal
 * language. A channel is a construct that can be used to synchronise processes
 * during the execution of the system. They can be declared globally at the
 * system level, or locally at the process level. A channel may be an individual
 * channel or an array of channels, which indicates that they will all be
 * synchronised on the same way. If the channel is an array of channels, then an
 * offset needs to be specified to access a particular channel in the system.
 * <p>
 * Typically, channels are just used in the synchronisation annotations of the
 * templates, and to create the desired binary synchronisations in the system's
 * specification.
 */
@NonNullByDefault
public class TChannel implements TDeclaration {
  private String name;
  /**
   * Each expression adds one array dimension, and an empty list declares a single channel.
   */
  private List<@NonNull TExpression> lengths = new ArrayList<>();
  private boolean urgent;

  public TChannel(String name, @NonNull TExpression... expressions) {
    this.name = name;
    for (TExpression expression : expressions) lengths.add(expression);
    // This constructor always creates a non-urgent channel.
    urgent = false;
  }

  public TChannel(boolean urgent, String name,
      @NonNull TExpression... expressions) {
    this.name = name;
    this.urgent = urgent;
    for (TExpression expression : expressions) lengths.add(expression);
  }

  @Override
  public String getName() {
    return name;
  }

  /**
   * A channel declares no dependencies, and a new empty set is returned on every call.
   */
  @Override
  public Set<TDeclaration> getDependencies() {
    return new HashSet<>();
  }

  /**
   * The number of offsets is not checked against the number of dimensions.
   */
  public Access access(@NonNull TExpression... expressions) {
    return new Access(this, expressions);
  }

  @Override
  public String parameter() {
    StringBuilder builder = new StringBuilder();
    if (urgent) builder.append("urgent ");
    builder.append("chan &");
    builder.append(getName());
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
    if (urgent) builder.append("urgent ");
    builder.append("chan ");
    builder.append(getName());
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
    // Only the name is hashed, so channels with the same name and different lengths or urgency
    // share a hash code.
    return Objects.hash(name);
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("Channel [");
    builder.append(declaration());
    builder.append("]");
    return builder.toString();
  }

  /**
   * A channel together with one index per offset. It is used to build send and receive
   * synchronisations and as an argument.
   */
  public static class Access implements TArgument {
    private TChannel channel;
    private List<@NonNull TExpression> offsets = new ArrayList<>();

    Access(TChannel channel, List<@NonNull TExpression> expressions) {
      this.channel = channel;
      if (expressions != null) offsets.addAll(expressions);
    }

    Access(TChannel channel, @NonNull TExpression... expressions) {
      this.channel = channel;
      for (TExpression expression : expressions) {
        offsets.add(expression);
      }
    }

    public TSynchronisation send() {
      return TSynchronisation.send(this);
    }

    public TSynchronisation receive() {
      return TSynchronisation.receive(this);
    }

    /**
     * Channel c with offsets i and 0 gives "c[i][0]".
     */
    public String expression() {
      StringBuilder builder = new StringBuilder();
      builder.append(channel.getName());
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
      // Two accesses are equal when their channels are equal and their offsets are equal in the
      // same order.
      return Objects.hash(channel, offsets);
    }

    @Override
    public boolean equals(@Nullable Object o) {
      if (o == null) return false;
      try {
        Access access = (Access) o;
        return Objects.equals(channel, access.channel) &&
            Objects.equals(offsets, access.offsets);
      } catch (ClassCastException e) {
        return false;
      }
    }

    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("ChannelAccess [");
      builder.append(expression());
      builder.append("]");
      return builder.toString();
    }
  }

}
