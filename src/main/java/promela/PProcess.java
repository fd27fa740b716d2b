package promela;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import util.Formatter;

/**
 * Data structure for a process in PROMELA.
 * <pre>
 * Process = 'proctype' Name '(' Parameters ')' '{' ChannelDecls VariableDecls Statement '}'
 *         | 'init' '{' Statement '}'
 *         | 'never' '{' Statement '}'
 * </pre>
 * @see PParameter
 */
public final class PProcess {

  enum Kind {
    PROCTYPE,
    INIT,
    NEVER
  }

  /** The kind of this process. */
  private @NonNull Kind kind;

  /** The name of this process. */
  private String name = "";

  /** The list of parameters. */
  private List<PParameter> parameters = new ArrayList<PParameter>();

  /** The list of declarations of channels. */
  private List<PChannel> channels = new ArrayList<PChannel>();

  /** The list of declarations of variables. */
  private List<PVariable> variables = new ArrayList<PVariable>();

  /** The statement. */
  private PStatement statement = null;

  //
  // PUBLIC METHODS
  //
  private PProcess(@NonNull Kind kind) {
    this.kind = kind;
  }

  public static @NonNull PProcess proctype(String name) {
    PProcess p = new PProcess(Kind.PROCTYPE);
    p.name = name;
    return p;
  }

  /**
   * Null collections are treated as empty. Elements are copied into this process's own lists, so
   * later changes to the passed collections are not seen here.
   */
  public static @NonNull PProcess proctype(String name,
      Collection<@NonNull PChannel> channels,
      Collection<@NonNull PVariable> variables,
      PStatement statement) {
    PProcess p = new PProcess(Kind.PROCTYPE);
    p.name = name;
    if (channels != null) {
      p.channels.addAll(channels);
    }
    if (variables != null) {
      p.variables.addAll(variables);
    }
    p.statement = statement;
    return p;
  }

  public static @NonNull PProcess init(PStatement statement) {
    PProcess p = new PProcess(Kind.INIT);
    p.statement = statement;
    return p;
  }

  public static @NonNull PProcess never(PStatement statement) {
    PProcess p = new PProcess(Kind.NEVER);
    p.statement = statement;
    return p;
  }

  /**
   * Obtains the name of this process.
   */
  public @Nullable String getName() {
    // Only proctype processes are given a name. init and never processes keep "", so any two init
    // processes compare equal.
    return this.name;
  }

  /**
   * Required before declaration for a process built with proctype(name) alone. Otherwise the
   * statement is null and declaration throws.
   */
  public PProcess setStatement(PStatement statement) {
    this.statement = statement;
    return this;
  }

  public PProcess addVarDecl(PVariable var) {
    variables.add(var);
    return this;
  }

  public PProcess addVarDecls(Collection<PVariable> vars) {
    for (var v : vars) {
      addVarDecl(v);
    }
    return this;
  }

  public boolean hasVarDecls() {
    return variables.size() > 0;
  }

  /**
   * Returns the live list, so additions through it appear in the generated code.
   */
  public List<PVariable> getVarDecls() {
    return variables;
  }

  public PProcess addChanDecl(PChannel c) {
    this.channels.add(c);
    return this;
  }

  public PProcess addChanDecls(Collection<PChannel> chans) {
    for (var c : chans) {
      addChanDecl(c);
    }
    return this;
  }

  public boolean hasChanDecls() {
    return channels.size() > 0;
  }

  public List<PChannel> getChanDecls() {
    return channels;
  }

  /**
   * Adds a variable to the formal parameter list of this process.
   */
  public PProcess addParam(PVariable var) {
    parameters.add(PParameter.variable(var));
    return this;
  }

  /**
   * Adds a channel to the formal parameter list of this process.
   */
  public PProcess addParam(PChannel chan) {
    parameters.add(PParameter.channel(chan));
    return this;
  }

  /* package private */ boolean hasParameters() {
    return this.parameters == null ? false : this.parameters.size() > 0;
  }

  /**
   * Returns the live list. Parameters are emitted only for the PROCTYPE kind.
   */
  public List<PParameter> getParameters() {
    return this.parameters;
  }

  /* package private @Nullable */ PStatement getStatement() {
    return this.statement;
  }

  /**
   * Returns the PROMELA code of this process.
   * @param ind indent level
   */
  public @NonNull String declaration(String ind) {
    StringBuilder sb = new StringBuilder();

    switch (kind) {
    case PROCTYPE:
      // Proctype: add process name
      sb.append(PKeywords.PROCTYPE + " " + getName() + "(");
      // Proctype: add parameters, if any
      if (this.hasParameters()) {
        // PROMELA formal parameters are separated by semicolons, giving for example "proctype
        // P(int x; chan c)".
        sb.append(Formatter.separated(this.getParameters(), par -> par.declaration(), "; "));
      }
      sb.append(") {");
      sb.append("\n" + ind + "  ");
      // Proctype: add declarations of channels, if any
      if (hasChanDecls()) {
        // The first declaration follows the indent already written after "{", and later ones add
        // their own. The trailing newline plus indent after the loop leaves a blank line before
        // the next section.
        String delim = "";
        for (var d : getChanDecls()) {
          sb.append(delim);
          sb.append(d.declaration());
          sb.append(";\n");
          delim = ind + "  ";
        }
        sb.append("\n" + ind + "  ");
      }
      // Proctype: add declarations of variables, if any
      if (hasVarDecls()) {
        String delim = "";
        for (var v : getVarDecls()) {
          sb.append(delim);
          sb.append(v.declaration());
          sb.append(";\n");
          delim = ind + "  ";
        }
        sb.append("\n" + ind + "  ");
      }
      // The body is indented two spaces deeper than the closing brace.
      sb.append(getStatement().code(ind + "  "));
      sb.append("\n" + ind + "}");
      return sb.toString();
    case INIT:
      // Init: add body
      sb.append("init {");
      // init and never take only a body. Any parameters, channels or variables added to them are
      // not emitted.
      sb.append("\n" + ind + "  " + this.getStatement().code(ind + "  "));
      sb.append("\n" + ind + "}");
      return sb.toString();
    case NEVER:
      // Never: add body
      sb.append("never {");
      sb.append("\n" + ind + "  " + this.getStatement().code(ind + "  "));
      sb.append("\n" + ind + "}");
      return sb.toString();
    default:
      return sb.toString();
    }

  }

  public String declaration() {
    return this.declaration("");
  }

  @Override
  public int hashCode() {
    // Hashes by name only. This is consistent with equals, because processes that are equal by
    // kind and name share that name.
    return Objects.hash(this.name);
  }

  @Override
  public boolean equals(@Nullable Object obj) {
    if (obj == null) {
      return false;
    }
    try {
      // Equality ignores parameters, declarations and body. Two processes of the same kind and
      // name are equal whatever they contain.
      PProcess p = (PProcess)obj;
      return Objects.equals(this.kind, p.kind)
          && Objects.equals(this.name, p.name);
    } catch (ClassCastException e) {
      return false;
    }
  }

  @Override
  public String toString() {
    StringBuffer builder = new StringBuffer();
    builder.append("Process");
    builder.append(" [kind = ");
    builder.append(kind);
    builder.append(", name = ");
    builder.append(name);
    builder.append(", parameters = ");
    builder.append(parameters);
    builder.append(", statement = ");
    builder.append(statement);
    builder.append("]");
    return builder.toString();
  }

}
