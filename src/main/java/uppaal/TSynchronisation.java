/*
 * Represents a channel synchronisation, pairing a channel access with a send or receive direction.
 * It renders as the access expression followed by ! or ?. Instances come only from the
 * package-private send and receive factories.
 */
package uppaal;

import java.util.Objects;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

// TSynchronisation

@NonNullByDefault
public class TSynchronisation implements TAnnotation {

  private TChannel.Access access;
  private Direction direction;

  private TSynchronisation( TChannel.Access access, Direction direction ) {
    this.access = access;
    this.direction = direction;
  }

  // Access

  static TSynchronisation send( TChannel.Access access ) {
    return new TSynchronisation( access, Direction.SEND );
  }

  static TSynchronisation receive( TChannel.Access access ) {
    return new TSynchronisation( access, Direction.RECEIVE );
  }

  public boolean isSend() {
    return direction == Direction.SEND;
  }

  public boolean isReceive() {
    return direction == Direction.RECEIVE;
  }

  // Accept

  @Override
  public void accept( TAnnotation.Visitor visitor ) {
    visitor.onSynchronisation( this );
  }

  // Annotation

  @Override
  public String annotation() {
    StringBuilder builder = new StringBuilder();
    builder.append( access.expression() );
    // Appends the direction through Direction.toString, so a send renders as the access followed
    // by !.
    builder.append( direction );
    return builder.toString();
  }

  // Object

  @Override
  public int hashCode() {
    // Hashes only the access. Send and receive on the same access share a hash but are not equal,
    // which stays consistent with equals.
    return Objects.hash( access );
  }

  @Override
  public boolean equals( @Nullable Object object ) {
    if ( object == null ) {
      return false;
    }
    try {
      // Objects that are not a TSynchronisation make the cast fail and compare as unequal.
      TSynchronisation argument = (TSynchronisation)object;
      return
        Objects.equals( access, argument.access ) &&
        direction == argument.direction;
    } catch ( ClassCastException exception ) {
      return false;
    }
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append( "Synchronisation [" );
    builder.append( annotation() );
    builder.append( "]" );
    return builder.toString();
  }

  // Direction

  enum Direction {
    SEND, RECEIVE;

    @Override
    public String toString() {
      switch ( this ) {
        case SEND: return "!";
        case RECEIVE: return "?";
        default: return "[unknown]";
      }
    }

  }

}
