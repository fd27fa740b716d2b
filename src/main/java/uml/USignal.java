package uml;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * A USignal is a UElement which can be sent from one UObject's execution to
 * another and which acts as an event for a corresponding reception.
 */
@NonNullByDefault
public class USignal extends UElement {

  /** model that this signal belongs to */
  private UModel model;

  /** receptions that are associated to the signal */
  private List<UReception> receptions = new ArrayList<>();

  /**
   * Create a new signal with given name and assign it to the given model.
   *
   * @param name name of the signal
   * @param model model that the signal belongs to
   */
  public USignal(String name, UModel model) {
    super(name);
    this.model = model;
  }

  /**
   * @return model
   */
  public UModel getModel() {
    return model;
  }

  /**
   * Add a reception to the receptions that are associated to this signal.
   *
   * @param reception
   *          reception to add
   */
  public void addReception(UReception reception) {
    // No duplicate check, so the same reception can be registered more than once. Registration
    // order is kept, and it decides the parameters shown by declaration.
    receptions.add(reception);
  }

  /*
   * Declaration
   */

  public String declaration(String prefix) {
    StringBuilder builder = new StringBuilder();
    final String nl = "\n";
    final String indent = "  ";
    final String subprefix = prefix + indent;

    builder.append(prefix).append("signal ").append(getName());
    // Without receptions, the signal is declared with ";" and no parameter block.
    if (receptions.isEmpty()) {
      builder.append(";");
    } else {
      // the parameters are taken from the first associated reception
      UReception reception = receptions.get(0);
      builder.append(" {").append(nl);
      for (UParameter parameter : reception.getParameters()) {
        builder.append(parameter.declaration(subprefix)).append(";").append(nl);
      }
      // Each parameter is on its own line; the closing brace goes at prefix with no trailing
      // newline.
      builder.append(prefix).append("}");
    }
    return builder.toString();
  }

  public String declaration() {
    return this.declaration("");
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("Signal [name = ");
    builder.append(getName());
    builder.append("]");
    return builder.toString();
  }
}
