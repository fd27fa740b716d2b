/*
 * Holds one method's name, modifiers, return type, parameters and body, and renders the method's
 * declaration as Java text. declaration() writes the header and then lets the body block render
 * itself two spaces deeper on a new line.
 */
package javacode;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;

import util.Formatter;

@NonNullByDefault
  public class JMethod {
    private String type; private String modifiers; private String name;
    private List<@NonNull JParameter> parameters= new ArrayList<>();
    private JBlock body;
    
    public JMethod(String name, String modifiers, String type, List<@NonNull JParameter> paramList, JBlock block){
      // Name, modifiers and type are trimmed so that the empty checks in declaration() treat blank
      // strings as absent; the parameter list is stored by reference, not copied.
      this.name= name.trim(); this.modifiers= modifiers.trim(); this.type= type.trim(); this.parameters= paramList;
      this.body= block;
    }
    
    public JMethod(String name, String modifiers, String type, List<JParameter> paramList){
      // This overload starts the method with an empty body block.
      this(name, modifiers, type, paramList, new JBlock());
    }
    
    public JBlock getBody() { return body; }
    public String getName() { return name; }
    public List<@NonNull JParameter> getParameters() { return this.parameters; }
    public String getType() { return type; }
    public String getModifiers() { return modifiers; }
    
    public String declaration(String indent) {
      StringBuilder sb= new StringBuilder();
      String ind= indent+"  ";
      sb.append(indent);
      // An empty modifier or type is skipped together with its space; for example modifiers
      // "public", type "" and name "f" give "public f(".
      if (!modifiers.equals("")) {
        sb.append(modifiers); sb.append(" ");
      }
      if (!type.equals("")) {
        sb.append(type); sb.append(" ");
      }
      sb.append(name); sb.append("(");
      // Parameters are joined by ", ", each one printed from its own declaration text.
      sb.append(Formatter.separated(parameters, param -> param.declaration(), ", "));
      sb.append(") ");
      sb.append(body.statement(ind, true, false));
      return sb.toString();
    }

  }
