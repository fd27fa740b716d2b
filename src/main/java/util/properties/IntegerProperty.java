/*
 * Abstract integer property whose shared handler parses decimal text with Integer.parseInt; a bare
 * option stages 1, and subclasses supply check to limit accepted values.
 */
package util.properties;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

import util.Formatter;

@NonNullByDefault
public abstract class IntegerProperty extends Property<@NonNull Integer> {

  private static ValueHandler<@NonNull Integer> handler = new ValueHandler<@NonNull Integer>() {

    @Override
    public String getFormat() {
      return "<int>";
    }

    @Override
    public Integer getDefault() {
      return 1;
    }

    @Override
    public boolean isOptional() {
      return true;
    }

    @Override
    public Integer parse(@Nullable String s) throws PropertyException {
      // Null, empty, non-numeric or out-of-range text such as "2147483648" makes parseInt throw
      // NumberFormatException, which is rewrapped as a PropertyException quoting the input.
      try {
        return Integer.parseInt(s);
      } catch (NumberFormatException e) {
        throw new PropertyException(getFormat() + " expected, but got " + Formatter.quoted(s));
      }
    }

  };

  public IntegerProperty(String n, String d, String a, Integer v) {
    super(n, d, a, handler, v);
  }

}
