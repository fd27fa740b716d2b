package uml;

/**
 * Exception used to handle ill-constructed models.
 */
public class UModelException extends Exception {

  /**
   * Checked exception, so callers must catch or declare it.
   */
  public UModelException() {
    super();
  }

  public UModelException(String message) {
    super(message);
  }
}
