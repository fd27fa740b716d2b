package uml;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

import util.Formatter;

/**
 * A UObject is a UStatual that is a wrapper for an object instance of a particular UClass.
 */
@NonNullByDefault
public class UObject extends UStatual {

  /** class type of the object */
  private UClass uClass;

  /** slots of the object */
  private List<@NonNull USlot> uSlots = new ArrayList<>();

  /*
   * Statual
   */

  /**
   * @param name  the name of the object
   * @param uClass  the class of the object
   */
  public UObject(String name, UClass uClass) {
    super(name);
    this.uClass = uClass;
  }

  /**
   * @param attributeFunction
   *          function indicating how to treat attributes
   * @param parameterFunction
   *          function indicating how to treat parameters
   * @param objectFunction
   *          function indicating how to treat objects
   * @return the result of the given function appied to this object (ignoring the given
   *         {@code attributeFunction} and {@code parameterFunction})
   */
  @Override
  @NonNullByDefault({})
  public <T> T cases(@NonNull Function<@NonNull UAttribute, T> attributeFunction,
      @NonNull Function<@NonNull UParameter, T> parameterFunction, @NonNull Function<@NonNull UObject, T> objectFunction) {
    // Only objectFunction is applied. The attribute and parameter functions are never called for
    // an object.
    return objectFunction.apply(this);
  }

  /**
   * Returns the class of this object.
   */
  public UClass getC1ass() {
    return uClass;
  }

  /**
   * Adds a slot to this object.
   *
   * @param slot slot to add
   */
  public void addSlot(USlot slot) {
    this.uSlots.add(slot);
  }

  /**
   * Returns the slots of this object.
   */
  public List<@NonNull USlot> getSlots() {
    // Returns the backing list, so slots added through it are seen by getSlot and declaration.
    return uSlots;
  }

  /**
   * Returns the slot of the given attribute in the slots of this object (null if there is none)
   */
  public @Nullable USlot getSlot(UAttribute attribute) {
    // Linear search comparing attributes with equals. With two slots for the same attribute, the
    // one added first wins.
    for (USlot slot : uSlots) {
      if (slot.getAttribute().equals(attribute)) {
        return slot;
      }
    }
    return null;
  }

  /**
   * Objects are never constant and never static, whatever their class.
   */
  @Override
  public boolean isConstant() {
    return false;
  }

  @Override
  public boolean isStatic() {
    return false;
  }

  @Override
  public UType getType() {
    return UType.simple(getC1ass());
  }

  /*
   * Declaration
   */

  public String declaration(String prefix) {
    StringBuilder builder = new StringBuilder();
    final String indent = "  ";
    final String nl = "\n";
    String subprefix = prefix + indent;

    // Output shape: "object name : Class {", then one line per slot at prefix plus two spaces,
    // then the closing brace at prefix with no trailing newline.
    builder.append(prefix).append("object ").append(getName()).append(" : ").append(uClass.getName())
        .append(" {").append(nl);
    for (USlot slot : uSlots) {
      builder.append(slot.declaration(subprefix)).append(nl);
    }
    builder.append(prefix).append("}");
    return builder.toString();
  }

  public String declaration() {
    return this.declaration("");
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("Object [name = ");
    builder.append(getName());
    builder.append(", class = ");
    builder.append(uClass.getName());
    builder.append(", slots = ");
    builder.append(Formatter.set(uSlots));
    builder.append("]");
    return builder.toString();
  }

}
