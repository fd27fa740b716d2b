package uml;

import control.Properties;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A UModel is a specification of a model as a collection of UClasses for which
 * there is a state transition system specification.
 */
@NonNullByDefault
public class UModel extends UElement {

  /** classes of this model */
  private List<UClass> classes = new ArrayList<>();

  /** data types of this model */
  private List<UDataType> datatypes = new ArrayList<>();

  /** signals of this model */
  private List<USignal> signals = new ArrayList<>();

  /** collaborations of this model */
  private List<@NonNull UCollaboration> collaborations = new ArrayList<>();

  /** the empty collaboration, created on first request */
  private @Nullable UCollaboration emptyCollaboration = null;

  /** builtin type int */
  private UDataType integerType = new UDataType("int", this) {

    // Variables of the builtin int type start at 0 unless given another initial value.
    @Override
    public @NonNull UExpression getInitialValue() {
      return UExpression.intConst(0);
    };
  };

  /** builtin type boolean */
  private UDataType booleanType;

  /** builtin type string */
  private UDataType stringType;

  /** builtin type void */
  private UDataType voidType;

  /** builtin type clock */
  private UDataType clockType;

  /** property specification for model */
  private Properties properties;

  /**
   * Create a model with the given name.
   *
   * @param name
   *          a name of a model
   */
  public UModel(String name) {
    super(name);

    // The builtin types are registered in a fixed order: int, boolean, string, clock, void. Code
    // that walks getDataTypes() sees them first, ahead of any type added later through
    // addDataType.
    datatypes.add(integerType);
    booleanType = new UDataType("boolean", this) {

      @Override
      public @NonNull UExpression getInitialValue() {
        return UExpression.falseConst();
      };
    };
    datatypes.add(booleanType);

    stringType = new UDataType("string", this) {

      @Override
      public @NonNull UExpression getInitialValue() {
        return UExpression.emptyStringConst();
      };
    };
    datatypes.add(stringType);

    // Clocks start at 0, like integers.
    clockType = new UDataType("clock", this) {

      @Override
      public @NonNull UExpression getInitialValue() {
        return UExpression.intConst(0);
      };
    };
    datatypes.add(clockType);

    // The void type has the null constant as its initial value.
    voidType = new UDataType("void", this) {

      @Override
      public @NonNull UExpression getInitialValue() {
        return UExpression.nullConst();
      };
    };
    datatypes.add(voidType);

    // Each model takes its properties from getCopy() of the defaults rather than holding
    // Properties.getDefault() itself.
    this.properties = Properties.getDefault().getCopy();
  }

  /**
   * Get the properties associated with the model.
   *
   * @return the properties
   */
  public Properties getProperties() {
    return properties;
  }

  /*
   * UClass
   */

  /**
   * Add and return a new class with the given name to this model.
   *
   * @param name name of the class to be returned and added to this model
   * @return newly created class
   */
  public UClass addClass(String name) {
    UClass uc = new UClass(name, this);
    classes.add(uc);
    return uc;
  }

  /**
   * Add the given class to this model.
   *
   * @param uc class to add
   */
  public void addClass(UClass uc) {
    // Adds without checking whether this instance, or a class with the same name, is already
    // present.
    classes.add(uc);
  }

  /**
   * Returns the list of classes of this model.
   *
   * @return the list of classes of this model
   */
  public List<UClass> getClasses() {
    // Returns the backing list itself, so changes made by the caller change the model.
    return classes;
  }

  /**
   * Get the class with the given name from this model.
   *
   * @param name the name of the class to retrieve from this model
   * @return the class with the given name, or null if no such class exists
   */
  public @Nullable UClass getC1ass(String name) {
    // Names are not checked for uniqueness on add. With several matches, any one of them may be
    // returned.
    return classes.stream().filter(uc -> uc.getName().equals(name)).findAny().orElse(null);
  }

  /*
   * UDataType
   */

  /**
   * Add a data type to this model.
   *
   * @param type data type to add to this model
   */
  public void addDataType(UDataType type) {
    datatypes.add(type);
  }

  /**
   * Returns the list of data types of this model.
   *
   * @return the list of data types
   */
  public List<UDataType> getDataTypes() {
    return datatypes;
  }

  /*
   * USignal
   */

  /**
   * Add a signal to this model.
   *
   * @param signal the signal to add
   */
  public void addSignal(USignal signal) {
    this.signals.add(signal);
  }

  /**
   * Returns the list of signals of this model.
   *
   * @return list of signals
   */
  public List<USignal> getSignals() {
    return signals;
  }

  /**
   * Return the unique number of a signal, starting from 1.
   *
   * @param signal a signal
   * @return the unique number of {@code signal} starting from 1.
   */
  public int getNumber(USignal signal) {
    // Numbers come from the position in the signal list, so they stay stable only while signals
    // are appended and never removed or reordered. Matching uses equals, so a signal added twice
    // gets its first number.
    for (int i = 0; i < signals.size(); i++) {
      if (signals.get(i).equals(signal)) {
        return i + 1;
      }
    }
    // A signal not in this model fails here when assertions are enabled. Otherwise 0 is returned,
    // which no listed signal can have.
    assert false : "not applicable";
    return 0;
  }

  /*
   * other
   */

  /**
   * Get the maximum number of parameters over all operations.
   *
   * @return the maximum number of parameters over all operations
   */
  public int getMaxParameters() {
    // The identity 0 makes a model without classes report 0 parameters.
    return getClasses().stream().map(uc -> uc.getMaxParameters()).reduce(0, (l, r) -> Integer.max(l, r));
  }

  /*
   * UCollaboration
   */

  /**
   * Add a collaboration to this model.
   *
   * @param collaboration to add
   */
  public void addCollaboration(UCollaboration collaboration) {
    collaborations.add(collaboration);
  }

  /**
   * Returns the list of collaborations of this model.
   *
   * @return list of collaborations
   */
  public List<@NonNull UCollaboration> getCollaborations() {
    return collaborations;
  }

  /*
   * builtin types
   */

  /**
   * Returns the builtin type for integers (named "int")
   */
  public UDataType getInteger() {
    return integerType;
  }

  /**
   * Returns a type for builtin integers (named "int")
   */
  public UType getIntegerType() {
    return UType.simple(getInteger());
  }

  /**
   * Returns the builtin type for booleans (named "boolean")
   */
  public UDataType getBoolean() {
    return booleanType;
  }

  /**
   * Returns a type for builtin booleans (named "boolean")
   */
  public UType getBooleanType() {
    return UType.simple(getBoolean());
  }

  /**
   * Returns the builtin type for strings (named "string")
   */
  public UDataType getString() {
    return stringType;
  }

  /**
   * Returns a type for builtin strings (named "string")
   */
  public UType getStringType() {
    return UType.simple(getString());
  }

  /**
   * Returns the builtin type for clocks (named "clock")
   */
  public UDataType getClock() {
    return clockType;
  }

  /**
   * Returns a type for builtin clocks (named "clock")
   */
  public UType getClockType() {
    return UType.simple(getClock());
  }

  /**
   * Returns the builtin type for void (named "void")
   */
  public UDataType getVoid() {
    return voidType;
  }

  /**
   * Returns a type for builtin void (named "void")
   */
  public UType getVoidType() {
    return UType.simple(getVoid());
  }

  /*
   * special collaborations
   */

  /**
   * Return the empty collaboration. If the model has no such collaboration yet,
   * a new empty collaboration is created and added.
   *
   * @return an empty collaboration of this model
   */
  public UCollaboration getEmptyUCollaboration() {
    // The field is read into a local so that the null check holds for the null analysis, which
    // does not carry checks on fields across statements.
    UCollaboration emptyCollaboration = this.emptyCollaboration;
    if (emptyCollaboration != null) {
      return emptyCollaboration;
    } else { // init empty collab
      // Created lazily and registered through addCollaboration, so it shows up in
      // getCollaborations() and in declaration() only after the first request.
      UCollaboration collaboration = new UCollaboration("empty", this);
      addCollaboration(collaboration);
      this.emptyCollaboration = collaboration;
      return collaboration;
    }
  }

  /*
   * Declaration
   */

  /**
   * Provide a standard representation of the UModel.
   *
   * @return representation of the model
   */
  public String declaration() {
    StringBuilder builder = new StringBuilder();
    final String indent = "  ";
    final String nl = "\n";
    String sep = "";
    // Only the properties, classes and collaborations are written. Signals and data types do not
    // appear in the output.
    builder.append("model ").append(getName()).append(" {").append(nl);
    builder.append(getProperties().declaration(indent));
    // Set before the loops, so every class and collaboration is preceded by a blank line,
    // including the first one after the properties.
    sep = nl + nl;
    for (UClass uc : getClasses()) {
      builder.append(sep).append(uc.declaration(indent));
      sep = nl + nl;
    }
    for (UCollaboration collaboration : getCollaborations()) {
      builder.append(sep).append(indent).append(collaboration.declaration(indent));
      sep = nl + nl;
    }
    builder.append(nl + "}");
    return builder.toString();
  }
}
