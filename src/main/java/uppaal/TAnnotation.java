package uppaal;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * The Uppaal annotation interface is used by all Uppaal elements that can be
 * annotated inside a template.
 */
@NonNullByDefault
public interface TAnnotation {
  /**
   * Method to obtain a string to use in the Uppaal XML, when being used inside
   * the [annotation] tag.
   */
  public String annotation();

  /**
   * Visitor method.
   */
  public void accept(Visitor visitor);

  /**
   * Each annotation's accept calls exactly one of these methods, as TClock.Assign does with
   * onUpdate.
   */
  public interface Visitor {
    public void onSynchronisation(TSynchronisation synchronisation);

    public void onGuard(TGuard guard);

    public void onUpdate(TUpdate update);
  }
}
