/*
 * Names a loop target by a string. Two labels are equal when their names are equal, and the
 * no-argument constructor gives the label with the empty name that isEmpty detects.
 */
package javacode;

import java.util.Objects;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

@NonNullByDefault
public class JLabel {
  private String name;
  public JLabel(String name) { this.name= name; }
  public JLabel() { this(""); }
  public String getName() { return name; }
  public boolean isEmpty() { return "".equals(name); }
  @Override
  public int hashCode() { return Objects.hash(name);}
  @Override
  public boolean equals(@Nullable Object obj) {
    if (obj==null) return false;
    try {
      // An argument that is not a JLabel fails this cast and falls through to false.
      JLabel that= (JLabel) obj;
      return Objects.equals(this.name, that.name);
    } catch (ClassCastException e) {}
    return false;
  }
  @Override
  public String toString() { return name; }
}
