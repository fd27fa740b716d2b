/*
 * Base for properties and groups that recognizes their command strings: the key is the text before
 * the first space or "=", the value is the trimmed text after the first "=", and a key matches the
 * bare name or the short or long option form.
 */
package util.properties;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

import util.Objects;

@NonNullByDefault
public class KeyStringHandler {

  String name = "";
  String description = "";
  String option = "";

  KeyStringHandler(String n, String d, String o) {
    name = n;
    description = d;
    option = o;
  }

  public String getName() {
    return name;
  }

  /**
   * Example: "  --depth = 3" trims to "--depth = 3" and is cut at the space to "--depth", leaving
   * no "=" to cut.
   */
  String getKeyString(String s) {
    String result = s.trim();
    int i0 = result.indexOf(" ");
    if (i0 >= 0) 
      result = result.substring(0, i0);
    int i1 = result.indexOf("=");
    if (i1 >= 0) 
      result = result.substring(0, i1);
    return Objects.requireNonNull(result);
  }

  @Nullable
  String getValueString(String s) {
    String v = s.trim();
    int i = v.indexOf("=");
    if (i >= 0) 
      return v.substring(i+1).trim();
    else 
      return null;
  }

  public boolean matchesByName(String command) {
    return getKeyString(command).toLowerCase().equals(name.toLowerCase());
  }

  /**
   * The short form "-"+option is compared case-sensitively and only when an option is set; the
   * long form ignores case, so with name depth and option d both "-d" and "--DEPTH" match.
   */
  public boolean matchesByOption(String command) {
    String key = getKeyString(command);
    return (!option.equals("") && key.equals("-"+option)) || (key.toLowerCase().equals("--"+name.toLowerCase()));
  }

  @Override
  public int hashCode() {
    return java.util.Objects.hash(name);
  }

  @Override
  public boolean equals(@Nullable Object obj) {
    if (obj == null)
      return false;
    try {
      KeyStringHandler other = (KeyStringHandler) obj;
      return java.util.Objects.equals(name, other.name)
          && java.util.Objects.equals(description, other.description)
          && java.util.Objects.equals(option, other.option);
    } catch (ClassCastException e) {
      return false;
    }
  }
  
}
