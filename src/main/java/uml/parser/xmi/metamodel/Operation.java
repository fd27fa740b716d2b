package uml.parser.xmi.metamodel;

/**
 * An Operation is a service that can be requested from any instance of the classifier to affect
 * behavior.
 *
 */
public class Operation extends Behavioural {

   /**
    * Create a new Operation
    */
   Operation(String name, Classifier classifier) {
      // Package-private; operations come from Classifier.createOperation, which also lists them in
      // the owner.
      super(name, classifier);
   }

   public String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append("Operation [");
      sb.append("name = ");
      sb.append(getName());
      sb.append(", owner = ");
      // The owner is null after Classifier.removeOperation.
      sb.append(getOwner() == null ? "null" : getOwner().getName());
      sb.append(", #parameters = ");
      sb.append(getParameters().size());
      sb.append("]");
      return sb.toString();
   }

}
