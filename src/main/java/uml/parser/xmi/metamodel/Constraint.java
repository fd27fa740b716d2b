package uml.parser.xmi.metamodel;

/**
 * A condition or restriction expressed in natural language text or in machine readable language
 * for the purpose of declaring some of the semantics of an element.
 *
 */
public class Constraint extends Element {

   /**
    * Stored as given and may be null; StringBuffer then appends "null".
    */
   private String body;

   /**
    * Construct a new constraint using the specified name and body
    */
   public Constraint(String name, String body) {
      super(name);
      this.body = body;
   }

   // Getters and setters

   public String getBody() {
      return this.body;
   }

   public String toString() {
      StringBuffer sb = new StringBuffer();
      // The output has no space after "=", for example "Constraint [name =c1, body =x > 0]".
      sb.append("Constraint [name =");
      sb.append(getName());
      sb.append(", body =");
      sb.append(getBody());
      sb.append("]");
      return sb.toString();
   }
}
