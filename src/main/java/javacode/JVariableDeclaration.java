/*
 * Holds a variable's name, type, initial value and final flag. statement() prints it as a
 * declaration, and the two attribute methods turn it into a private field, static or not. All
 * strings are trimmed, so an empty value means no initializer.
 */
package javacode;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * ([final ]type name = value[;])
 */
@NonNullByDefault
public class JVariableDeclaration extends JBlockStatement {
  private boolean isFinal= false;
  private String type= ""; private String name=""; private String value= "";
  
  public JVariableDeclaration(String name, String type) {
    this.name= name.trim(); this.type= type.trim();  this.value= ""; this.isFinal= false;
  }
  public JVariableDeclaration(String name, String type, String value) {
    this.name= name.trim(); this.type= type.trim(); this.value= value.trim(); this.isFinal= false;
  }
  public JVariableDeclaration(String name, String type, String value, boolean isFinal) {
    this.name= name.trim(); this.type= type.trim(); this.value= value.trim(); this.isFinal= isFinal;
  }

  public String getName() { return name; }
  
  
  public JAttribute getClassAttribute() {
    // For example, a final variable gets the modifiers "private static final", and a non-final one
    // gets "private static".
    return new JAttribute(this.name, this.type, this.value, "private static"+(this.isFinal?" final":""));
  }
  public JAttribute getAttribute() {
    // The modifier text is "private " followed by " final" when the variable is final, so a
    // non-final variable gets "private ".
    return new JAttribute(this.name, this.type, this.value, "private "+(this.isFinal?" final":""));
  }
  
  
  @Override boolean isEmpty()           { return false; }
  @Override boolean isUnconditionalJump(){ return false; }
  
  @Override
  public String statement(String indent, boolean leading, boolean trailing) {
    StringBuilder sb= new StringBuilder();
    // A leading declaration starts on a fresh line.
    if (leading) sb.append("\n");
    sb.append(indent);
    if (isFinal) {sb.append("final"); sb.append(" "); }
    sb.append(type); sb.append(" ");
    sb.append(name);
    // For example, name "x", type "int" and value "0" give "int x = 0;", and an empty value gives
    // "int x;".
    if (!value.equals("")){
      sb.append(" = ");
      sb.append(value);
    }
    sb.append(";");
    return sb.toString();
    
  }

 
}
