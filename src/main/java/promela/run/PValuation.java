package promela.run;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;

import promela.PChannel;
import promela.PVariable;

import util.Formatter;
import util.Message;

/**
 * Class PValuation represents a variable valuation.
 * 
 */
@NonNullByDefault
public class PValuation {

  /**
   * Field valuation represents the different entries.
   */
  private List<@NonNull PValuationEntry> valuation = new ArrayList<>();

  /**
   * Adds an entry for storing a variable value.
   * 
   * @param entry
   *    valuation entry
   */
  public void addEntry(final PValuationEntry entry) {
    // Entries are appended and never replaced. Lookups return the first match, so an earlier entry
    // for the same field hides later ones.
    this.valuation.add(entry);
  }

  /**
   * Returns the value of a simple variable.
   * 
   * @param variable
   *    variable
   * @return
   *    value of variable (or <code>0</code> if unassigned)
   */
  public int getValue(final PVariable variable) {
    // Only SIMPLE entries match here. An array variable stored without an offset is an ARRAY entry
    // at offset 0, so this lookup misses it.
    for(PValuationEntry entry : this.valuation) {
      if(entry.matches(variable)) {
        return(entry.getValue());
      }
    }
    Message.debug().info("No value found for variable `" + variable.getName() + "' in " + this + ".");
    // 0 is the default for unknown variables, not an error.
    return(0);
  }

  /**
   * Returns the value of an array variable entry.
   * 
   * @param variable
   *    variable
   * @param offset
   *    array index
   * @return
   *    value of variable (or <code>0</code> if unassigned)
   */
  public int getValue(final PVariable variable, final int offset) {
    for(PValuationEntry entry : this.valuation) {
      if(entry.matches(variable, offset)) {
        return(entry.getValue());
      }
    }
    Message.debug().info("No value found for array variable `" + variable.getName() + "[" + offset + "]' in " + this + ".");
    return(0);
  }

  /**
   * Returns the value of a simple channel.
   * 
   * @param channel
   *    channel
   * @param index
   *    channel index
   * @return
   *    value of channel (or empty list if no value)
   */
  public List<@NonNull Integer> getValue(final PChannel channel, final int index) {
    for(PValuationEntry entry : this.valuation) {
      if(entry.matches(channel)) {
        // The index picks one value list of the channel. An index out of range gives an empty
        // list.
        return(entry.getValueList(index));
      }
    }
    Message.debug().info("No value found for channel `" + channel.getName() + "[" + index + "]' in " + this + ".");
    // A new empty list is returned each time, so callers may change it.
    return(new ArrayList<>());
  }

  /**
   * Returns the value of a channel array.
   * 
   * @param channel
   *    channel
   * @param offset
   *    array index
   * @param index
   *    channel index
   * @return
   *    value of channel (or empty list if no value)
   */
  public List<@NonNull Integer> getValue(final PChannel channel, final int offset, final int index) {
    for(PValuationEntry entry : this.valuation) {
      // The offset picks the channel array element, and the index then picks a value list within
      // it.
      if(entry.matches(channel, offset)) {
        return(entry.getValueList(index));
      }
    }
    Message.debug().info("No value found for channel `" + channel.getName() + "[" + offset + "][" + index + "]' in "
                         + this + ".");
    return(new ArrayList<>());
  }

  /**
   * Returns a textual dump of the variable valuation.
   * 
   * @return textual dump of variable valuation
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();

    builder.append("Valuation");
    builder.append(" [");
    {
      builder.append("entries = ");
      builder.append(Formatter.list(this.valuation));
    }
    builder.append("]");

    return(builder.toString());
  }

}
