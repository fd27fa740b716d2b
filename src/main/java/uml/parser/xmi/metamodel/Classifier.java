package uml.parser.xmi.metamodel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A classifier is a mechanism that describes behavioural and structural features. Concrete
 * classifier include classes, associations, datatypes, and signals.
 *
 */
public abstract class Classifier extends Element {

   /**
    * Null while the classifier belongs to no model; the association-end lookups below then return
    * empty sets.
    */
   private Model model = null;

   private List<Attribute> attributes = new ArrayList<>();
   private List<Operation> operations = new ArrayList<>();
   private List<Reception> receptions = new ArrayList<>();

   /**
    * Construct a new classifier
    */
   Classifier(String name, Model model) {
      super(name);
      // The setter is package-private, so only code in this package, such as Model's add and
      // remove methods, can change which model this points to.
      this.setModel(model);
   }

   // Getters and setters
   void setModel(Model model) {
      this.model = model;
   }

   public Model getModel() {
      return this.model;
   }

   /**
    * Create an attribute of this classifier
    *
    * @param name the name of the attribute
    * @param classifier the classifier of this attribute (type)
    */
   public Attribute createAttribute(String name, Classifier classifier) {
      Attribute attribute = new Attribute(name, classifier, this);
      addAttribute(attribute);
      return attribute;
   }

   /**
    * Add a given attribute to this classifier
    */
   public void addAttribute(Attribute attribute) {
      // Null and already-listed attributes (by equals) are ignored. The owner is set after the
      // attribute is listed, so an attribute built for another classifier ends up owned by this
      // one.
      if (attribute != null && !this.attributes.contains(attribute)) {
         this.attributes.add(attribute);
         attribute.setOwner(this);
      }
   }

   public List<Attribute> getAttributes() {
      // Returns the live list, so adding to it directly skips the null check, the duplicate check
      // and the owner update.
      return this.attributes;
   }

   /**
    * Create an operation of this classifier. It is added to the classifier
    *
    * @param name the name of the operation
    */
   public Operation createOperation(String name) {
      Operation operation = new Operation(name, this);
      this.addOperation(operation);
      return operation;
   }

   /**
    * Add a given operation to this classifier
    */
   public void addOperation(Operation operation) {
      if (operation != null && !this.operations.contains(operation)) {
         this.operations.add(operation);
         operation.setOwner(this);
      }
   }

   /**
    * Remove a given operation from this classifier
    */
   public void removeOperation(Operation operation) {
      if (operation != null && this.operations.contains(operation)) {
         // The owner is cleared only when the operation was listed here; otherwise nothing
         // changes.
         this.operations.remove(operation);
         operation.setOwner(null);
      }
   }

   /**
    * Check if this classifier has operations
    */
   public boolean hasOperations() {
      return this.operations.size() > 0;
   }

   public List<Operation> getOperations() {
      return this.operations;
   }

   /**
    * Create a reception of the given signal in this classifier
    *
    * @param name the name of the reception
    */
   public Reception createReception(String name, Signal signal) {
      Reception reception = new Reception(name, signal, this);
      this.addReception(reception);
      return reception;
   }

   /**
    * Add a given reception to this classifier
    */
   public void addReception(Reception reception) {
      if (reception != null && !this.receptions.contains(reception)) {
         this.receptions.add(reception);
         reception.setOwner(this);
      }
   }

   /**
    * Check if this classifier has receptions
    */
   public boolean hasReceptions() {
      return this.receptions.size() > 0;
   }

   public List<Reception> getReceptions() {
      return this.receptions;
   }

   public Reception getReception(Signal signal) {
      // The first reception whose signal equals the given one wins; null when none matches.
      for (Reception reception : getReceptions()) {
         if (reception.getSignal().equals(signal)) {
            return reception;
         }
      }
      return null;
   }

   /**
    * Check if this classifier has behavioural features (i.e., is not empty)
    */
   public boolean hasBehaviourals() {
      return getBehaviourals().size() > 0;
   }

   /**
    * A new list is built on every call, with operations first and then receptions. Changing it
    * does not affect this classifier.
    */
   public List<Behavioural> getBehaviourals() {
      List<Behavioural> behaviourals = new ArrayList<>();
      behaviourals.addAll(getOperations());
      behaviourals.addAll(getReceptions());

      return behaviourals;
   }

   /**
    * Get all association ends of which this classifier is the type
    */
   public Set<AssociationEnd> getAssociationEnds() {

      // A set, so an end reached more than once is kept once. Only ends whose type equals this
      // classifier are collected.
      Set<AssociationEnd> ends = new HashSet<>();

      if (getModel() == null) {
         return ends;
      }

      for (Association association : getModel().getAssociations()) {
         for (AssociationEnd end : association.getAssociationEnds()) {
            if (end.getType().equals(this)) {
               ends.add(end);
            }
         }
      }
      return ends;
   }

   /**
    * Get the opposite association ends.
    */
   public Set<AssociationEnd> getOppositeAssociationEnds() {
      Set<AssociationEnd> ends = new HashSet<>();
      if (getModel() == null) {
         return ends;
      }

      for (Association association : getModel().getAssociations()) {
         for (AssociationEnd end : association.getAssociationEnds()) {
            if (end.getType().equals(this)) {
               // Each end typed by this classifier adds its opposite end; the set keeps repeats
               // once.
               ends.add(association.getOppositeAssociationEnd(end));
            }
         }
      }
      return ends;
   }

}
