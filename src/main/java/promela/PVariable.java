package promela;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Class <code>PVariable</code> represents a PROMELA variable.
 * 
 */
public final class PVariable extends PField {

  /**
   * Field <code>USCORE</code> represents the underscore.
   */
  private static final String USCORE = "_";

  /**
   * Field <code>name</code> represents the variable name.
   */
  private String name = "";

  /**
   * Field <code>type</code> represents the data type.
   */
  private PDataType type = null;

  /**
   * Field <code>size</code> represents the array size (<code>null</code> if simple variable).
   */
  private PConstant size = null;

  /**
   * Field <code>initialiser</code> represents optional initialisation value.
   */
  private Initialiser initialiser = null;

  /**
   * Constructs an empty variable.
   * 
   */
  private PVariable() {}

  /**
   * Constructs a simple variable.
   * 
   * @param name
   *    variable name
   * @param type
   *    variable data type
   * @return
   *    variable instance
   */
  public static @NonNull PVariable simple(String name, PDataType type) {
    // A null size marks a simple variable, so isArray() returns false and declarations print no
    // brackets.
    PVariable variable = new PVariable();
    variable.name = name;
    variable.type = type;
    variable.size = null;
    return variable;
  }

  /**
   * Constructs an array variable.
   * 
   * @param name
   *    array name
   * @param type
   *    array data type
   * @param size
   *    size of array
   * @return
   *    variable instance
   */
  public static @NonNull PVariable array(String name, PDataType type, PConstant size) {
    // A non-null size makes isArray() true, and the size constant's name is printed inside the
    // brackets of the declaration.
    PVariable variable = new PVariable();
    variable.name = name;
    variable.type = type;
    variable.size = size;
    return variable;
  }

  /**
   * Creates the <code>_</code> variable.
   * 
   * @return
   *    variable instance
   */
  public static @NonNull PVariable uscore() {
    // The type stays null, so declaration() and parameter() must return before they call getType()
    // on this variable.
    PVariable variable = new PVariable();
    variable.name = USCORE;
    variable.type = null;
    variable.size = null;
    return variable;
  }

  /**
   * Creates the <code>timeout</code> variable.
   * 
   * @return
   *    variable instance
   */
  public static @NonNull PVariable timeout() {
    // The type stays null, so declaration() returns an empty string for this variable before it
    // reads the type.
    PVariable variable = new PVariable();
    variable.name = "timeout";
    variable.type = null;
    variable.size = null;
    return variable;
  }

  /**
   * Returns the variable name.
   * 
   * @return
   *    variable name
   * @see promela.PField#getName()
   */
  @Override
  public String getName() {
    // A null name is read as an empty string, so the name checks and the debug messages never get
    // null.
    return ((this.name == null) ? "" : this.name);
  }

  /**
   * Returns the data type.
   * 
   * @return
   *    data type
   */
  PDataType getType() {
    return(this.type);
  }

  /**
   * Checks whether variable has <code>_</code> pseudo variable name.
   * 
   * @return
   *    <code>true</code> if variable has <code>_</code> pseudo variable name, <code>false</code> otherwise
   */
  private boolean isUscore() {
    return(getName().equals(USCORE));
  }

  /**
   * Checks whether variable has <code>timeout</code> pseudo variable name.
   * 
   * @return
   *    <code>true</code> if variable has <code>timeout</code> pseudo variable name, <code>false</code> otherwise
   */
  private boolean isTimeout() {
    return(getName().equals("timeout"));
  }

  /**
   * Checks whether variable is an array.
   * 
   * @return
   *    <code>true</code> if variable is an array, <code>false</code> if a simple variable
   */
  public boolean isArray() {
    return(this.size != null);
  }

  /**
   * Initialises a variable.
   * 
   * @param expression
   *            initial value
   * @return variable
   */
  public @NonNull PVariable initialise(PExpression expression) {
    // Each call replaces any earlier initialiser. It returns this so calls can chain, e.g.
    // PVariable.simple("x", t).initialise(e).
    this.initialiser = Initialiser.create(expression);
    return this;
  }

  /**
   * Checks whether variable has an initial value.
   * 
   * @return
   *    <code>true</code> if variable has an initial value, <code>false</code> otherwise
   */
  boolean hasInitialiser() {
    // No initialiser means no initial value. A created initialiser is always valid, even when its
    // expression is null.
    return(getInitialiser() == null) ? false : getInitialiser().isValid();
  }

  /**
   * Returns the array size.
   * 
   * @return
   *    array size (<code>null</code> if simple variable)
   */
  PConstant getSize() {
    return(this.size);
  }

  /**
   * Returns the optional initial value.
   * 
   * @return optional initial value
   */
  Initialiser getInitialiser() {
    return this.initialiser;
  }

  /**
   * Returns the Promela declaration.
   * 
   * @return declaration
   * @see promela.PField#declaration(java.lang.String)
   */
  @Override
  public String declaration(final String tab) {
    StringBuffer buffer = new StringBuffer();

    // The pseudo variables have no type and are never declared. This check must run before
    // getType() is used below.
    if(this.isUscore() || this.isTimeout()) {
      return(buffer.toString());
    }

    // For type name "int", name "a", size "N" and initial expression code "0", the result is "int
    // a[N] = 0".
    buffer.append(getType().getName() + " " + getName());
    if(this.isArray()) {
      buffer.append("[" + getSize().getName() + "]");
    }
    if(this.hasInitialiser()) {
      // The suffix starts with " = ", so no separator is added here.
      buffer.append(this.initialiser.initialisation());
    }

    return(buffer.toString());
  }

  /**
   * Returns the Promela declaration.
   * 
   * @return declaration
   * @see promela.PField#declaration()
   */
  @Override
  public String declaration() {
    return this.declaration("");
  }

  /**
   * Returns the Promela parameter declaration.
   * 
   * @return parameter
   */
  public String parameter() {
    StringBuffer buffer = new StringBuffer();

    // Only "_" is skipped here, so any other variable passed as a parameter needs a non-null type.
    if(this.isUscore()) {
      return(buffer.toString());
    }

    // A parameter takes no initial value, e.g. "int a[N]".
    buffer.append(getType().getName() + " " + getName());
    if(this.isArray()) {
      buffer.append("[" + getSize().getName() + "]");
    }

    return(buffer.toString());
  }

  /**
   * Edit <code>equals</code> standard for <code>List</code> contains test.
   * 
   * @param object
   *            object
   * @return <code>true</code> if variables are equal, <code>false</code> otherwise
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(final Object object) {
    PVariable compared = null;

    // Only PVariable instances can be equal. Other PField kinds never match a variable.
    if((object == null) || (!(object instanceof PVariable))) {
      return false;
    }

    compared = (PVariable)object;

    // Equality uses the name only. Type, size and initialiser are ignored, so List.contains finds
    // any variable with the same name.
    return(this.name.equals(compared.name));
  }

  /**
   * Edit <code>hashCode</code> standard for <code>List</code> contains test.
   * 
   * @return hashcode of object (equals to hashCode of its name)
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    // This matches equals: variables with equal names give equal hash codes.
    return((this.name == null) ? 0 : this.name.hashCode());
  }

  /**
   * Returns a textual dump of the variable.
   * 
   * @return textual dump of variable
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("Variable");
    buffer.append(" [");
    buffer.append("name = ");
    buffer.append(getName());
    buffer.append(", ");
    buffer.append("type = ");
    buffer.append(this.getType());
    buffer.append(", ");
    buffer.append("size = ");
    buffer.append(this.getSize());
    buffer.append(", ");
    buffer.append("initialiser = ");
    buffer.append(this.getInitialiser());
    buffer.append("]");
    return(buffer.toString());
  }

  /**
   * Class <code>Initialiser</code> represents a variable initialisation step.
   * 
   */
  private static final class Initialiser {

    /**
     * Field <code>expression</code> represents assigned expression.
     */
    private PExpression expression = null;

    /**
     * Field <code>expressionValid</code> represents validity of assigned expression (allows <code>null</code> values).
     */
    private boolean expressionValid = false;

    /**
     * Constructs a variable initialisation instance.
     * 
     * @param expression
     *            initial expression
     * @return variable initialisation instance
     */
    private static Initialiser create(final PExpression expression) {
      // The initialiser is marked valid even when the expression is null. A null expression would
      // then fail in initialisation().
      Initialiser initialiser = new Initialiser();

      initialiser.expression = expression;
      initialiser.expressionValid = true;

      return(initialiser);
    }

    /**
     * Checks whether initialiser is valid.
     * 
     * @return
     *    <code>true</code> if initialiser is valid, <code>false</code> otherwise
     */
    boolean isValid() {
      return this.expressionValid;
    }

    /**
     * Returns the assigned expression.
     * 
     * @return assigned expression
     */
    PExpression getExpression() {
      return this.expression;
    }

    /**
     * Returns the Promela initialisation suffix.
     * 
     * @return initialisation code
     */
    private String initialisation() {
      StringBuffer buffer = new StringBuffer();

      // For an expression whose code is "5", the suffix is " = 5".
      buffer.append(" = " + getExpression().code());

      return(buffer.toString());
    }

    /**
     * Returns a textual dump of the assignment.
     * 
     * @return textual dump of assignment
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
      StringBuffer buffer = new StringBuffer();
      buffer.append("Initialiser");
      buffer.append(" [");
      buffer.append("expression = ");
      buffer.append(getExpression());
      buffer.append("]");
      return(buffer.toString());
    }

  }

}
