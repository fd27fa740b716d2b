/*
 * Holds the parts of one collaboration: classifier roles, association roles, objects, links and
 * interactions, each in an insertion-ordered set that drops duplicates. Each create method builds
 * the child with this collaboration as its back reference and passes it to the matching add
 * method. The add method ignores null and children already present, stores the child, and then
 * points the child back here. The model link is kept by Model.addCollaboration and
 * Model.removeCollaboration through the package-private setModel. ClassifierRole reads
 * getAssociationRoles to find the association end roles typed by a given role.
 */
package uml.parser.xmi.metamodel;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A collaboration in UML is a structural definition of entities, which are assigned roles to specify
 * messages (functions, etc) exchanged between entities. A collaboration thus presents a society of
 * communicating entities which are assigned various roles and a behavioural description where
 * interactions between entities are described. Interactions are descriptions of sequences of actions
 * performed by entities within a society of entities.
 *
 */
public class Collaboration extends Element {

   /**
    * Null unless a model is passed to the constructor or Model.addCollaboration adopts this
    * collaboration; Model.removeCollaboration sets it back to null.
    */
   private Model model = null;
   private @NonNull Set<@NonNull ClassifierRole> classifierRoles = new LinkedHashSet<>();
   private @NonNull Set<@NonNull AssociationRole> associationRoles = new LinkedHashSet<>();
   /**
    * Objects and links have no add method here, so they are filled through the live sets that
    * getObjects and getLinks return.
    */
   private @NonNull Set<@NonNull Object> objects = new LinkedHashSet<>();
   private @NonNull Set<@NonNull Link> links = new LinkedHashSet<>();

   private @NonNull Set<@NonNull Interaction> interactions = new LinkedHashSet<>();

   public Collaboration(String name, Model model) {
      super(name);
      this.model = model;
   }

   // Getters and setters

   void setModel(Model model) {
      this.model = model;
   }

   public Model getModel() {
      return this.model;
   }

   public ClassifierRole createClassifierRole(String name, Classifier classifier) {
      ClassifierRole role = new ClassifierRole(name, classifier, this);
      addClassifierRole(role);
      return role;
   }

   public void addClassifierRole(ClassifierRole role) {
      // The contains check uses equals, so a role that is already present, or one equal to it, is
      // skipped and its collaboration is not set again.
      if (role != null && !getClassifierRoles().contains(role)) {
         this.classifierRoles.add(role);
         role.setCollaboration(this);
      }
   }

   public @NonNull Set<@NonNull ClassifierRole> getClassifierRoles() {
      return this.classifierRoles;
   }

   public AssociationRole createAssociationRole(String name, Association association) {
      AssociationRole role = new AssociationRole(name, association, this);
      addAssociationRole(role);
      return role;
   }

   /**
    * Works like addClassifierRole: the back reference is set only when the role is newly stored.
    */
   public void addAssociationRole(AssociationRole role) {
      if (role != null && !this.associationRoles.contains(role)) {
         this.associationRoles.add(role);
         role.setCollaboration(this);
      }
   }

   public @NonNull Set<@NonNull AssociationRole> getAssociationRoles() {
      return this.associationRoles;
   }

   public @NonNull Set<@NonNull Object> getObjects() {
      return this.objects;
   }

   public @NonNull Set<@NonNull Link> getLinks() {
      return this.links;
   }

   public @NonNull Interaction createInteraction(String name) {
      Interaction interaction = new Interaction(name, this);
      addInteraction(interaction);
      return interaction;
   }

   public void addInteraction(Interaction interaction) {
      // Setting the interaction's collaboration after the add keeps both sides pointing at each
      // other, even for an interaction that was built for another collaboration.
      if (interaction != null && !this.interactions.contains(interaction)) {
         this.interactions.add(interaction);
         interaction.setCollaboration(this);
      }
   }

   public @NonNull Set<@NonNull Interaction> getInteractions() {
      return this.interactions;
   }

   /**
    * Reports only the counts of classifier roles, association roles and interactions; objects and
    * links are not shown.
    */
   public String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append("Collaboration [");
      sb.append("name = ");
      sb.append(getName());
      sb.append(", #classifier roles = ");
      sb.append(getClassifierRoles().size());
      sb.append(", #association roles = ");
      sb.append(getAssociationRoles().size());
      sb.append(", #interactions = ");
      sb.append(getInteractions().size());
      sb.append("]");
      return sb.toString();
   }

}
