/*
 * Groups several properties under one name so that one option sets them all from a comma-separated
 * list and they commit together. parseByOption stages each piece into its member, check validates
 * each staged value and then the whole list of values to commit, and commit runs the group check
 * before committing every member. getCopy rebuilds the group over copied members through a shared
 * map, and the format methods describe the list syntax for usage text.
 */
package util.properties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

import util.Formatter;
import util.Objects;

@NonNullByDefault
public abstract class PropertyGroup extends KeyStringHandler {

  private List<Property<@NonNull ?>> properties = new ArrayList<>();

  /**
   * Members keep the given order, which decides which comma-separated piece each one receives.
   */
  public PropertyGroup(String n, String d, String o, List<@NonNull ? extends Property<@NonNull ?>> ps) {
    super(n,d,o);
    for (Property<@NonNull ?> p : ps)
      properties.add(p);
  }

  public PropertyGroup(String n, String d, String o, @NonNull Property<@NonNull ?>... properties) {
    this(n,d,o, Arrays.asList(properties));
  }

  private String errorString(String s) {
    return name+" property group "+s+", keeping current values "+valuesString();
  }

  public boolean parseByOption(String command) throws PropertyException {
    if (!matchesByOption(command)) return false;
    String arg = getValueString(command);
    if (arg == null || arg.equals(""))
      throw new PropertyException(errorString("does not show at least one value"));
    // Set once the final piece is taken; if the members run out first, the input had too many
    // values.
    boolean last = false;
    // Example with three members and "--g=1,,3": the first gets 1, the empty middle piece leaves
    // the second untouched, and the third gets 3. With "--g=5" only the first member is set. A
    // parse error leaves earlier members staged until abort.
    for (Property<@NonNull ?> p : properties) {
      @Nullable String x = null;
      int i = arg.indexOf(",");
      if (i >= 0) {
        x = arg.substring(0,i).trim();
        arg = arg.substring(i+1).trim();
      } else {
        x = arg.trim();
        arg = "";
        last = true;
      }
      if (!x.equals(""))
        p.parseByName(p.getName()+"="+x);
      if (last) break;
    }
    if (!last)
      throw new PropertyException(errorString("has too many values"));
    return true;
  }

  public abstract void check(List<Object> values) throws PropertyException;

  /**
   * Member checks see only staged values; the group check then receives, in member order, each
   * staged value or, where none is staged, the current one.
   */
  void check() throws PropertyException {
    for (Property<@NonNull ?> p : properties)
      p.check();
    List<Object> values = new ArrayList<>();
    for (Property<@NonNull ?> p : properties) 
      values.add(p.getValueToCommit());
    this.check(values);
  }

  /**
   * Filling the map for all members first lets a property shared with another group map to the
   * same copy; the new group delegates its check to this one.
   */
  public PropertyGroup getCopy(Map<@NonNull Property<@NonNull ?>,@NonNull Property<@NonNull ?>> copies) {
    for (Property<@NonNull ?> p : properties) 
      p.provideCopy(copies);
    List<Property<?>> ps = new ArrayList<>();
    for (Property<@NonNull ?> p : properties) 
      ps.add(Objects.requireNonNull(copies.get(p)));
    return new PropertyGroup(name, description, option, ps) {
      @Override public void check(List<Object> values) throws PropertyException { PropertyGroup.this.check(values); }
    };
  }

  /**
   * The group check runs before any member commits, so a group-level rejection leaves every
   * current value unchanged.
   */
  public void commit() throws PropertyException {
    try {
      this.check();
    } catch (PropertyException e) {
      throw new PropertyException("Values "+valuesToCommitString()+" failed check for "+getName()+" property group. Reason: "+e.getMessage()+". Keeping current values "+valuesString());
    }
    for (Property<@NonNull ?> p : properties)
      p.commit();
  }

  public void abort() {
    for (Property<@NonNull ?> p : properties)
      p.abort();
  }

  String valuesString() {
    return Formatter.separated(properties, p -> p.valueString(), ", ");
  }

  String valuesToCommitString() {
    return Formatter.separated(properties, p -> p.valueToCommitString(), ", ");
  }

  String getFormat() {
    StringBuilder b = new StringBuilder();
    if (properties.size() == 0) {
      // empty string
    } else if (properties.size() == 1) {
      b.append(properties.get(0).getFormat());
    } else if (properties.size() >= 2) {
      b.append("(");
      b.append(properties.get(0).getFormat());
      b.append(" | [");
      b.append(properties.get(0).getFormat());
      b.append("]");
      String sep = ",[";
      int c = 0;
      for (Property<@NonNull ?> p : properties.subList(1,properties.size()-1)) {
        b.append(sep);
        b.append("[");
        b.append(p.getFormat());
        b.append("]");
        c++;
      }
      b.append(sep);
      b.append(properties.get(properties.size()-1).getFormat());
      b.append("]");
      for (int i=0; i<c; i++) b.append("]");
      b.append(")");
    }
    return b.toString();
  }

  public String descriptionString() {
    StringBuilder b = new StringBuilder();
    b.append(description);
    b.append(" (currently = ");
    b.append(valuesString());
    b.append(")");
    return b.toString();
  }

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
    b.append("=");
    b.append(getFormat());
    b.append("\n");
    b.append(indent);
    b.append("   ");
    b.append(descriptionString());
    return b.toString();
  }

  @Override
  public int hashCode() {
    return java.util.Objects.hash(properties);
  }

  @Override
  public boolean equals(@Nullable Object obj) {
    if (obj == null) 
      return false;
    try {
      PropertyGroup other = (PropertyGroup) obj;
      return java.util.Objects.equals(properties, other.properties);
    } catch (ClassCastException e) {
      return false;
    }
  }

}
