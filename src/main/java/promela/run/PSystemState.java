package promela.run;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

import promela.PChannel;
import promela.PProcess;
import promela.PVariable;

import util.Formatter;

/**
 * Class PSystemState represents a complete system state of a Promela run.
 * 
 */
@NonNullByDefault
public class PSystemState {

  /**
   * Field valuation represents the variable valuation.
   */
  private PValuation valuation = new PValuation();

  /**
   * Field processStates represents the process states.
   */
  private List<@NonNull PProcessState> processStates = new ArrayList<>();

  /**
   * Combines two system states: <code>this + state</code>.
   * 
   * @param state
   *    Promela run system state
   */
  public void combine(final PSystemState state) {
    // Only process states whose process and number are not yet present are added. On a clash the
    // state already here is kept. The valuation of the other state is not merged.
    for(PProcessState processState : state.processStates) {
      if(this.getProcessState(processState.getProcess(), processState.getNumber()) == null) {
        this.addProcessState(processState);
      }
    }
  }

  /**
   * Adds a new process state.
   * 
   * @param processState
   *    new process state
   */
  public void addProcessState(final PProcessState processState) {
    // Duplicates are not checked here. combine() is the caller that avoids them.
    this.processStates.add(processState);
  }

  /**
   * Returns a process state.
   * 
   * @param process
   *    process
   * @param number
   *    process number
   * @return
   *    process state if present, <code>null</code> otherwise
   */
  public @Nullable PProcessState getProcessState(final PProcess process, final int number) {
    // A state is found by process equality and process number together. The first match is
    // returned, so a duplicate added later stays hidden.
    for(PProcessState processState : this.processStates) {
      if(processState.getProcess().equals(process) && (processState.getNumber() == number)) {
        return(processState);
      }
    }
    return(null);
  }

  /**
   * Adds a new valuation entry.
   * 
   * @param entry
   *    valuation entry
   */
  public void addEntry(final PValuationEntry entry) {
    this.valuation.addEntry(entry);
  }

  /**
   * Returns the value of a variable.
   * 
   * @param variable
   *    variable
   * @return
   *    value of variable (<code>0</code> if no value is stored)
   */
  public int getValue(final PVariable variable) {
    // A missing value is logged and returned as 0, which looks the same as a stored 0.
    return(this.valuation.getValue(variable));
  }

  /**
   * Returns the value of an array variable.
   * 
   * @param variable
   *    variable
   * @param offset
   *    array offset
   * @return
   *    value of variable (<code>0</code> if no value is stored)
   */
  public int getValue(final PVariable variable, final int offset) {
    // Only ARRAY entries at exactly this offset match.
    return(this.valuation.getValue(variable, offset));
  }

  /**
   * Returns the value of a channel array.
   * 
   * @param channel
   *    channel
   * @param offset
   *    array offset
   * @param index
   *    channel index
   * @return
   *    value of channel (empty list if no value is stored)
   */
  public List<@NonNull Integer> getValue(final PChannel channel, final int offset, final int index) {
    return(this.valuation.getValue(channel, offset, index));
  }

  /**
   * Returns a textual dump of the system state.
   * 
   * @return textual dump of system state
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();

    builder.append("SystemState");
    builder.append(" [");
    {
      builder.append("valuation = ");
      builder.append(this.valuation);
      builder.append(", ");
      builder.append("processStates = ");
      builder.append(Formatter.separated(this.processStates, ", "));
    }
    builder.append("]");

    return(builder.toString());
  }

}
