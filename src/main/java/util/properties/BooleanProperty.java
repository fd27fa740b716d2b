/*
 * Boolean command-line property whose shared handler accepts only the exact lowercase words true
 * and false; a bare option with no value stages true.
 */
package util.properties;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

import util.Formatter;

@NonNullByDefault
public class BooleanProperty extends Property<@NonNull Boolean> {

  private static ValueHandler<@NonNull Boolean> handler = new ValueHandler<@NonNull Boolean>() {

    @Override
    public String getFormat() {
      return "(false | true)";
    }

    @Override
    public Boolean getDefault() {
      return true;
    }

    @Override
    public boolean isOptional() {
      return true;
    }

    @Override
    public Boolean parse(@Nullable String s) throws PropertyException {
      if ("true".equals(s)) return true;
      if ("false".equals(s)) return false;
      throw new PropertyException(getFormat() + " expected, but got " + Formatter.quoted(s));
    }

  };

  public BooleanProperty(String n, String d, String o, Boolean v) {
    super(n, d, o, handler, v);
  }

  /**
   * Every boolean value passes, so commit never rejects a parsed value.
   */
  @Override
  public void check(Boolean value) throws PropertyException {}

}
