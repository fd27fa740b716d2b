package uml.parser.xmi.metamodel;

import java.util.HashSet;
import java.util.Set;

/**
 * A classifierrole defines a role played by an object when participating in an interaction. Each
 * classifier role is associated with a classifier that determines the behavior that may be
 * performed by an instance that plays this role.
 */
public class ClassifierRole extends Element {

   /**
    * May be null; toString then prints "null" for it.
    */
   private Classifier base;
   private Collaboration collaboration;

   // Constructors
   /**
    * Create a new ClassifierRole
    */
   ClassifierRole(String name, Classifier base, Collaboration collaboration) {
      super(name);
      this.base = base;
      this.collaboration = collaboration;
   }


   // Getters and setters

   public void setBase(Classifier base) {
      this.base = base;
   }

   public Classifier getBase() {
      return this.base;
   }

   /**
    * Package-private so that Collaboration.addClassifierRole can point the role back at itself.
    */
   void setCollaboration(Collaboration collaboration) {
      this.collaboration = collaboration;
   }

   public Collaboration getCollaboration() {
      return this.collaboration;
   }



   /**
    * Get all association end roles of which this classifier is the type
    */
   public Set<AssociationEndRole> getAssociationEndRoles() {

      Set<AssociationEndRole> roles = new HashSet<>();

      // A role without a collaboration has no end roles, so the result is an empty set.
      if (getCollaboration() == null) {
         return roles;
      }

      for (AssociationRole role : getCollaboration().getAssociationRoles()) {
         for (AssociationEndRole end : role.getAssociationEndRoles()) {
            // Compares each end role's type with this role, not with its base classifier.
            if (end.getType().equals(this)) {
               roles.add(end);
            }
         }
      }
      return roles;
   }


   /**
    * Get the opposite association ends.
    */
   public Set<AssociationEndRole> getOppositeAssociationEndRoles() {
      Set<AssociationEndRole> roles = new HashSet<>();
      // Each end role typed by this role adds its opposite end role; repeats collapse in the set.
      for (AssociationRole role : getCollaboration().getAssociationRoles()) {
         for (AssociationEndRole end : role.getAssociationEndRoles()) {
            if (end.getType().equals(this)) {
               roles.add(role.getOppositeAssociationEndRole(end));
            }
         }
      }
      return roles;
   }


   public String toString() {
      // A null base or collaboration prints as "null".
      StringBuffer sb = new StringBuffer();
      sb.append("ClassifierRole [name=");
      sb.append(getName());
      sb.append(", base = ");
      sb.append(getBase() == null ? "null" : getBase().getName());
      sb.append(", collaboration = ");
      sb.append(getCollaboration() == null ? "null" : getCollaboration().getName());
      sb.append("]");
      return sb.toString();
   }

}
