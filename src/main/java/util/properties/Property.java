/*
 * Typed property with two-phase updates: parseByName or parseByOption stage a parsed value in
 * newValue, commit runs the subclass check on it and moves it into value, and abort discards it. A
 * ValueHandler supplies parsing, the usage format and the value for a bare option, while check is
 * left to subclasses. Until commit succeeds, getValue returns the old value, and the formatting
 * methods build usage and status text from name, option and current value.
 */
package util.properties;

import java.util.Map;
import java.util.Optional;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

import util.Objects;

@NonNullByDefault
public abstract class Property<@NonNull T> extends KeyStringHandler {

  private ValueHandler<@NonNull T> handler;
  private T value;
  /**
   * Empty means nothing is staged; check and commit then do nothing.
   */
  private Optional<@NonNull T> newValue = Optional.empty();

  Property(String n, String d, String o, ValueHandler<@NonNull T> h, T t) {
    super(n, d, o);
    handler = h;
    value = t;
  }

  public T getValue() {
    return value;
  }

  String getFormat() {
    return handler.getFormat();
  }

  boolean isOptional() {
    return handler.isOptional();
  }

  String valueString() {
    return Objects.requireNonNull(value.toString());
  }

  /**
   * A key without "=" passes null to the handler, so name-style settings need an explicit value;
   * on a parse failure any earlier staged value stays in place.
   */
  public boolean parseByName(String command) throws PropertyException {
    if (!matchesByName(command)) return false;
    String arg = getValueString(command);
    try {
      newValue = Optional.of(handler.parse(arg));
      return true;
    } catch (PropertyException e) {
      throw new PropertyException("Cannot parse property "+getName()+": "+e.getMessage());
    }
  }

  public boolean parseByOption(String command) throws PropertyException {
    if (!matchesByOption(command)) return false;
    String arg = getValueString(command);
    // Only the option form falls back to the handler default, so "--verbose" on a boolean stages
    // true, whereas "--verbose=" passes an empty string to parse.
    if (arg == null) 
      newValue = Optional.of(handler.getDefault());
    else try {
      newValue = Optional.of(handler.parse(arg));
    } catch (PropertyException e) {
      throw new PropertyException("Cannot parse property "+getName()+": "+e.getMessage());
    }
    return true;
  }

  public abstract void check(T value) throws PropertyException;

  void check() throws PropertyException {
    if (newValue.isPresent()) 
      check(newValue.get());
  }

  T getValueToCommit() {
    if (newValue.isPresent())
      return newValue.get();
    else 
      return value;
  }

  String valueToCommitString() {
    if (newValue.isPresent())
      return Objects.requireNonNull(newValue.get().toString());
    else
      return Objects.requireNonNull(value.toString());
  }

  /**
   * If the check fails the current value stays and the staged value is kept, so the caller must
   * abort or restage it.
   */
  public void commit() throws PropertyException {
    if (!newValue.isPresent()) return;
    try {
      check();
    } catch (PropertyException e) {
      throw new PropertyException("Value "+valueToCommitString()+" failed check for "+getName()+" property. Reason: "+e.getMessage()+". Keeping current value "+valueString());
    }
    value = newValue.get();
    newValue = Optional.empty();
  }

  public void abort() {
    newValue = Optional.empty();
  }

  /**
   * The map holds one copy per original, so a property shared by several groups is copied once;
   * the copy starts from the current value with nothing staged and delegates check to the
   * original.
   */
  public void provideCopy(Map<Property<@NonNull ?>,Property<@NonNull ?>> copies) {
    if (copies.get(this) != null) return;
    copies.put(this, new Property<T>(name, description, option, handler, value) {
      @Override public void check(T value) throws PropertyException { Property.this.check(value); }
    });
  }

  public String descriptionString() {
    StringBuilder b = new StringBuilder();
    b.append(description);
    b.append(" (currently = ");
    b.append(valueString());
    b.append(")");
    return b.toString();
  }

  /**
   * Example for a boolean named verbose with option v: "-v, --verbose[=(false | true)] (no value
   * means true)", then a line with the indent, three spaces and the description with its current
   * value.
   */
  public String optionString(String indent) {
    StringBuilder b = new StringBuilder();
    b.append(indent);
    if (!option.equals("")) {
      b.append("-");
      b.append(option);
      b.append(", ");
    }
    b.append("--");
    b.append(name);
    if (isOptional()) {
      b.append("[=");
      b.append(getFormat());
      b.append("] (no value means "); // [=S] (no value means S)
      b.append(handler.getDefault().toString());
      b.append(")\n");
    } else {
      b.append("=");
      b.append(getFormat());
      b.append("\n");
    }
    b.append(indent);
    b.append("   ");
    b.append(descriptionString());
    return b.toString();
  }

  public String declaration() {
    StringBuilder b = new StringBuilder();
    b.append(name);
    b.append(" = ");
    b.append(valueString());
    return b.toString();
  }

  @Override
  public int hashCode() {
    return java.util.Objects.hash(value);
  }

  @Override
  public boolean equals(@Nullable Object obj) {
    if (obj == null)
      return false;
    if (!super.equals(obj))
      return false;
    try {
      Property<?> other = (Property<?>) obj;
      return java.util.Objects.equals(value, other.value) 
          && java.util.Objects.equals(newValue, other.newValue);
    } catch (ClassCastException e) {
      return false;
    }
  }

}
