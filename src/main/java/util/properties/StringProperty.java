/*
 * Abstract string property whose handler is not optional, so usage text shows "--name=<string>";
 * subclasses supply check.
 */
package util.properties;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

@NonNullByDefault
public abstract class StringProperty extends Property<@NonNull String> {

  private static ValueHandler<@NonNull String> handler = new ValueHandler<@NonNull String>() {
    @Override
    public String getFormat() {
      return "<string>";
    }
    @Override
    public String getDefault() {
      return "";
    }
    @Override
    public boolean isOptional() {
      return false;
    }
    @Override
    public String parse(@Nullable String s) throws PropertyException {
      // Null comes from a key without "="; whitespace-only text is rejected because the handler is
      // not optional, and other text is returned as given, already trimmed by getValueString.
      if (s == null) throw new PropertyException(getFormat() + " expected, but got null");
      if (s.trim().isEmpty() && !isOptional()) 
        throw new PropertyException("The argument must not be empty");
      return s;
    }
  };

  public StringProperty(String n, String d, String a, String v) {
    super(n, d, a, handler, v);
  }

}
