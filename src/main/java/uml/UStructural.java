package uml;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Keeps isConstant abstract so each structural subclass must decide it.
 */
public abstract class UStructural extends UStatual {

  public UStructural(@NonNull String name) {
    super(name);
  }

  /**
   * @return whether this statual always has the same value
   */
  @Override
  public abstract boolean isConstant();
}
