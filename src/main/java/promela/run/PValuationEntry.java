package promela.run;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;

import promela.PChannel;
import promela.PField;
import promela.PVariable;

import util.Formatter;

/**
 * Class PValuationEntry represents a single variable valuation.
 * 
 */
@NonNullByDefault
public class PValuationEntry {

  /**
   * Field kind represents the kind of entry.
   */
  private Kind kind;

  /**
   * Field field represents the associated field (variable or channel).
   */
  private PField field;

  /**
   * Field offset represents the field array offset.
   */
  private int offset;

  /**
   * Field values represents the value(s).
   */
  private List<@NonNull List<@NonNull Integer>> values = new ArrayList<>();

  /**
   * Constructor is hidden.
   * 
   * @param kind
   *    type kind
   * @param field
   *    variable field
   */
  private PValuationEntry(final Kind kind, final PField field) {
    this.kind = kind;
    this.field = field;
  }

  /**
   * Creates a simple variable valuation entry (array entry at offset <code>0</code> if the variable is an array).
   * 
   * @param variable
   *    variable
   * @param value
   *    variable value
   * @return
   *    valuation entry
   */
  public static PValuationEntry variable(final PVariable variable, final int value) {
    // An array variable given no offset is stored as an ARRAY entry at offset 0. Only
    // matches(field, 0) finds it.
    if(variable.isArray()) {
      return(variable(variable, 0, value));
    } else {
      PValuationEntry entry = new PValuationEntry(Kind.SIMPLE, variable);
      List<@NonNull Integer> list = new ArrayList<>();
      list.add(value);
      // A variable entry always holds exactly one list with one element. getValue() relies on
      // this.
      entry.values.add(list);
      return(entry);
    }
  }

  /**
   * Creates an array variable valuation entry.
   * 
   * @param variable
   *    variable
   * @param offset
   *    array offset
   * @param value
   *    variable value
   * @return
   *    valuation entry
   */
  public static PValuationEntry variable(final PVariable variable, final int offset, final int value) {
    PValuationEntry entry = new PValuationEntry(Kind.ARRAY, variable);
    entry.offset = offset;
    List<@NonNull Integer> list = new ArrayList<>();
    list.add(value);
    entry.values.add(list);
    return(entry);
  }

  /**
   * Creates a simple channel valuation entry.
   * 
   * @param channel
   *    channel
   * @param values
   *    channel values
   * @return
   *    valuation entry
   */
  public static PValuationEntry channel(final PChannel channel, final List<@NonNull List<@NonNull Integer>> values) {
    PValuationEntry entry = new PValuationEntry(Kind.SIMPLE, channel);
    // The outer list is copied. The inner lists are shared with the caller, so changing them later
    // changes this entry.
    entry.values.addAll(values);
    return(entry);
  }

  /**
   * Creates an array channel valuation entry.
   * 
   * @param channel
   *    channel
   * @param offset
   *    array offset
   * @param values
   *    channel values
   * @return
   *    valuation entry
   */
  public static PValuationEntry channel(final PChannel channel,
                                        final int offset,
                                        final List<@NonNull List<@NonNull Integer>> values) {
    PValuationEntry entry = new PValuationEntry(Kind.ARRAY, channel);
    entry.offset = offset;
    entry.values.addAll(values);
    return(entry);
  }

  /**
   * Checks whether simple field matches entry field.
   * 
   * @param field
   *    variable field
   * @return
   *    <code>true</code> if entry field matches field, <code>false</code> otherwise
   */
  public boolean matches(final PField field) {
    // The kind keeps simple and array entries apart. An ARRAY entry never matches this
    // one-argument form.
    return((this.kind == Kind.SIMPLE) && (this.field.equals(field)));
  }

  /**
   * Checks whether array field matches entry field at given array index.
   * 
   * @param field
   *    variable field
   * @param offset
   *    array offset
   * @return
   *    <code>true</code> if entry field matches field with given index, <code>false</code> otherwise
   */
  public boolean matches(final PField field, final int offset) {
    // Field equality comes from the field's equals. For PVariable that compares names only.
    return((this.kind == Kind.ARRAY) && (this.field.equals(field)) && (this.offset == offset));
  }

  /**
   * Returns associated value (first element of the first value list).
   * 
   * @return
   *    value
   */
  public int getValue() {
    // This needs a non-empty first value list. That always holds for variable entries. A channel
    // entry built from an empty list throws IndexOutOfBoundsException.
    return(this.values.get(0).get(0));
  }

  /**
   * Returns associated value list or an empty list if the index is out of range.
   * 
   * @param index
   *    channel index
   * @return
   *    value list
   */
  public List<@NonNull Integer> getValueList(final int index) {
    // An index out of range, e.g. 2 when there are two lists, gives a new empty list instead of
    // throwing.
    if((0 <= index) && (index < this.values.size())) {
      return(this.values.get(index));
    }
    return(new ArrayList<>());
  }

  /**
   * Returns a textual dump of the variable valuation entry.
   * 
   * @return textual dump of variable valuation entry
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();

    builder.append("Entry");
    builder.append(" [");
    {
      // The constructor always sets the kind, and both enum values are handled.
      switch(this.kind) {
        case SIMPLE:
          builder.append("simple = ");
          builder.append(this.field.getName());
          break;
        case ARRAY:
          builder.append("array = ");
          builder.append(this.field.getName());
          builder.append("[");
          builder.append(this.offset);
          builder.append("]");
          break;
      }
      builder.append(", ");
      builder.append("values = ");
      builder.append(Formatter.list(this.values, l -> Formatter.list(l)));
    }
    builder.append("]");

    return(builder.toString());
  }

  /**
   * Enumeration Kind describes the PValuationEntry kind of entry.
   * 
   */
  private enum Kind {

    /**
     * Type SIMPLE represents simple fields, i.e. no arrays.
     */
    SIMPLE,

    /**
     * Type ARRAY represents array fields.
     */
    ARRAY;

  }

}
