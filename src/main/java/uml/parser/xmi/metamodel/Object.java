package uml.parser.xmi.metamodel;

import java.util.ArrayList;
import java.util.List;

/**
 * An object is a run time instance of a classifier. An object can be represented as a slot in which
 * you can place any value in accord with the constraints of its type.
 *
 */
public class Object extends Element {

   /**
    * Named Object, this class hides java.lang.Object in this package. Code here must write
    * java.lang.Object to mean the language type.
    */
   private Model model;
   private Class clazz;

   /**
    * Ordered; addSlot does no null or duplicate check.
    */
   private List<Slot> slots = new ArrayList<Slot>();

   /**
    * Create a new Object
    */
   public Object(String name, Class clazz) {
      super(name);
      this.clazz = clazz;
   }

   // Getters and setters
   void setModel(Model model) {
      // Package-private; changed by Model.addObject and removeObject.
      this.model = model;
   }

   public Model getModel() {
      return this.model;
   }

   public Class getClassifier() {
      return this.clazz;
   }

   public void addSlot(Slot slot) {
      this.slots.add(slot);
   }

   public List<Slot> getSlots() {
      return this.slots;
   }

   /**
    * Always false for this type.
    */
   public boolean isConstant() {
      return false;
   }

   public String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append("Object [");
      sb.append("name = ");
      sb.append(getName());
      sb.append(", class = ");
      sb.append(getClassifier().getName());
      sb.append(", slots = ");
      sb.append(getSlots());
      sb.append("]");
      return sb.toString();
   }


}
