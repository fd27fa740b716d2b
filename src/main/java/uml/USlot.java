package uml;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * A slot represents the value of an attribute of an object.
 */
@NonNullByDefault
public class USlot {

  /** reference to the attribute of the slot */
  private UAttribute attribute;

  /** values of the slot */
  private List<UExpression> values;

  /**
   * Constructs a new slot for the given attribute
   */
  public USlot(UAttribute attribute) {
    // The value list is never null. It starts empty and is filled by the other constructors or
    // addValue.
    this.values = new ArrayList<>();
    this.attribute = attribute;
  }

  /**
   * Constructs a new slot for the given attribute and a given value
   */
  public USlot(UAttribute attribute, UExpression expression) {
    this(attribute);
    values.add(expression);
  }

  /**
   * Constructs a new slot for the given attribute and given values.
   */
  public USlot(UAttribute attribute, List<UExpression> list) {
    this(attribute);
    // addAll copies the elements into the slot's own list, so later changes to the argument list
    // do not reach the slot.
    values.addAll(list);
  }

  /**
   * Return the attribute of the slot
   */
  public UAttribute getAttribute() {
    return attribute;
  }

  /**
   * Add a value to the slot.
   */
  public void addValue(UExpression expression) {
    values.add(expression);
  }

  /**
   * Return the slot values.
   * @return values
   */
  public List<UExpression> getValues() {
    // Returns the backing list, so changes by the caller change the slot.
    return values;
  }

  /**
   * Returns the context of the values of this slot, that is either the model or the collaboration in which
   * the object of this slot belongs to.
   *
   * @return the context in which this slot is defined
   */
  public UContext getValuesContext() {
    // The context is found by searching every collaboration's objects for this slot by equals, and
    // the first collaboration found wins. A slot not held by any collaboration object falls back
    // to the model context.
    UModel model = getAttribute().getOwner().getModel();
    for (UCollaboration collaboration : model.getCollaborations()) {
      for (UObject object : collaboration.getObjects()) {
        if (object.getSlots().contains(this)) {
          return UContext.collaboration(collaboration);
        }
      }
    }
    return UContext.model(model);
  }

  public String getName() {
    return getAttribute().getName();
  }

  /*
   * Declaration
   */

  /**
   * Return a declaration for slot
   */
  public String declaration(String prefix) {
    StringBuilder builder = new StringBuilder();

    builder.append(prefix);
    builder.append(getAttribute().getName());
    builder.append(" = ");

    // The single-value form expects at least one value. When the attribute size is above 1, or
    // there are several values, the braced list is written even for a single entry.
    if (getValues().size() <= 1 && getAttribute().getSize() <= 1) {
      builder.append(getValues().get(0).toString());
      builder.append(";");
    } else {
      builder.append("{ ");
      String sep = "";
      for (UExpression expression : getValues()) {
        builder.append(sep);
        builder.append(expression.toString());
        sep = ", ";
      }
      builder.append(" };");
    }

    return builder.toString();
  }

  public String declaration() {
    return this.declaration("");
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("Slot [attribute = ");
    builder.append(getAttribute().getName());
    builder.append(", values = ");
    builder.append(getValues());
    builder.append("]");
    return builder.toString();
  }

}
