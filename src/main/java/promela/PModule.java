/*
 * Wraps one top-level PROMELA declaration: a macro, a data type, a variable, a channel or a
 * process. The kind tag records which payload field is set. Each factory sets the tag and exactly
 * that one payload, leaving the other four null. code switches on the tag to delegate to the
 * payload's own printer.
 */
package promela;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Data structure for a module in PROMELA.
 * <pre>
 * Module = Macro | DataType | VariableDecl | ChannelDecl | Process
 * </pre>
 */
public final class PModule {

  /**
   * Every factory replaces this value, so a module only keeps UNDEF if it is never built through a
   * factory. For UNDEF, code falls to the default branch and returns an empty string.
   */
  private static final int UNDEF = -1;

  private static final int MACRO = 0;

  private static final int DATA_TYPE = 1;

  private static final int VAR_DECL = 2;

  private static final int CHAN_DECL = 3;

  private static final int PROCESS = 4;

  /** The kind of this module. */
  private int kind = UNDEF;

  private PMacro macro = null;

  private PDataType dataType = null;

  private PVariable variable = null;

  private PChannel channel = null;

  private PProcess process = null;

  //
  // PUBLIC METHODS
  //
  private PModule() {}

  public static PModule macroDef(PMacro macro) {
    PModule m = new PModule();
    m.kind = MACRO;
    m.macro = macro;
    return m;
  }

  public static PModule dataType(PDataType dataType) {
    PModule m = new PModule();
    m.kind = DATA_TYPE;
    m.dataType = dataType;
    return m;
  }

  public static PModule varDecl(PVariable variable) {
    PModule m = new PModule();
    m.kind = VAR_DECL;
    m.variable = variable;
    return m;
  }

  public static PModule chanDecl(PChannel channel) {
    PModule m = new PModule();
    m.kind = CHAN_DECL;
    m.channel = channel;
    return m;
  }

  public static PModule process(PProcess process) {
    PModule m = new PModule();
    m.kind = PROCESS;
    m.process = process;
    return m;
  }

  /* package private */ int getKind() {
    return kind;
  }

  /* package private @Nullable */ PMacro getMacro() {
    return macro;
  }

  /* package private @Nullable */ PDataType getDataType() {
    return dataType;
  }

  /* package private @Nullable */ PVariable getVariable() {
    return variable;
  }

  /* package private @Nullable */ PChannel getChannel() {
    return channel;
  }

  /* package private @Nullable */ PProcess getProcess() {
    return process;
  }

  /**
   * For each kind, the getter used is the one whose field the matching factory set. If that
   * factory was given null, the call here throws a NullPointerException. The indent is forwarded
   * only to macros, processes and data types. Variable and channel declarations receive no indent
   * and are written on one line.
   */
  public String code(@NonNull String ind) {
    StringBuffer buf = new StringBuffer();

    switch (getKind()) {
    case PModule.MACRO:
      buf.append(getMacro().code(ind));
      break;
    case PModule.PROCESS:
      buf.append(getProcess().declaration(ind));
      break;
    case PModule.DATA_TYPE:
      buf.append(getDataType().declaration(ind));
      break;
    case PModule.VAR_DECL:
      // Variable and channel declarations get a terminating semicolon here. Macro, process and
      // data type text is emitted exactly as their own printers produce it.
      buf.append(getVariable().declaration());
      buf.append(";");
      break;
    case PModule.CHAN_DECL:
      buf.append(getChannel().declaration());
      buf.append(";");
      break;
    default:
    }

    return buf.toString();
  }

  public String code() {
    return this.code("");
  }

  @Override
  public int hashCode() {
    // Only one payload is non-null, so the sum equals that payload's hash. The kind is left out,
    // which still agrees with equals because equal modules have equal payloads.
    int code = 0;
    code += this.macro == null ? 0 : this.macro.hashCode();
    code += this.dataType == null ? 0 : this.dataType.hashCode();
    code += this.variable == null ? 0 : this.variable.hashCode();
    code += this.channel == null ? 0 : this.channel.hashCode();
    code += this.process == null ? 0 : this.process.hashCode();
    return code;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof PModule)) {
      return false;
    }
    PModule that = (PModule)obj;
    // Compares the kind and all five payloads, treating two null payloads as equal. A module built
    // from null therefore equals another built from null for the same kind.
    return this.kind  == that.kind
        && (this.macro    == null ? that.macro    == null : this.macro.equals(that.macro))
        && (this.dataType == null ? that.dataType == null : this.dataType.equals(that.dataType))
        && (this.variable == null ? that.variable == null : this.variable.equals(that.variable))
        && (this.channel  == null ? that.channel  == null : this.channel.equals(that.channel))
        && (this.process  == null ? that.process  == null : this.process.equals(that.process));
  }

  @Override
  public String toString() {
    StringBuffer builder = new StringBuffer();
    builder.append("Module");
    builder.append(" [kind = ");
    builder.append(getKind());
    builder.append(", macro = ");
    builder.append(getMacro());
    builder.append(", dataType = ");
    builder.append(getDataType());
    builder.append(", variable = ");
    builder.append(getVariable());
    builder.append(", channel = ");
    builder.append(getChannel());
    builder.append(", process = ");
    builder.append(getProcess());
    builder.append("]");
    return builder.toString();
  }

}
