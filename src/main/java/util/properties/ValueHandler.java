/*
 * Strategy a Property uses to parse text, describe its format and supply the value for a bare
 * option.
 */
package util.properties;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

@NonNullByDefault
interface ValueHandler<T> {
  public String getFormat();
  public T getDefault();
  public boolean isOptional();
  public T parse(@Nullable String s) throws PropertyException;
}
