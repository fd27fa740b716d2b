package uml.parser.xmi.metamodel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * A model is an abstraction of a physical system, with a certain purpose. Top-level element in a
 * model for which the representation in an XMI document refers to a UML2 model element.
 */
public class Model extends Element {

   /**
    * Classes are kept in a list to preserve insertion order; the other kinds are kept in sets
    * that keep insertion order too.
    * addClass still prevents duplicates.
    */
   private @NonNull List<@NonNull Class> classes = new ArrayList<>();

   private @NonNull Set<@NonNull Association> associations = new LinkedHashSet<>();

   private @NonNull Set<@NonNull DataType> datatypes = new LinkedHashSet<>();

   private @NonNull Set<@NonNull Signal> signals = new LinkedHashSet<>();

   private @NonNull Set<@NonNull Collaboration> collaborations = new LinkedHashSet<>();
   /**
    * Object is this package's metamodel Object.
    */
   private @NonNull Set<@NonNull Object> objects = new LinkedHashSet<>();
   private @NonNull Set<@NonNull Link> links = new LinkedHashSet<>();

   /**
    * Create a new Model
    */
   public Model(String name) {
      super(name);
   }


   /**
    * Create a new class in this model
    */
   public Class createClass(String name) {
      // The new class already points at this model, so in addClass the detach step finds it
      // unlisted and does nothing.
      Class clazz = new Class(name, this);
      addClass(clazz);
      return clazz;
   }

   /**
    * Adds a class to this model
    */
   public void addClass(Class clazz) {
      if (clazz != null && !this.classes.contains(clazz)) {
         // An element belongs to at most one model, so it is first removed from its current one.
         // That removal sets its model to null, so it must happen before setModel(this).
         if (clazz.getModel() != null) {
            clazz.getModel().removeClass(clazz);
         }
         this.classes.add(clazz);
         clazz.setModel(this);
      }
   }

   /**
    * Remove a class from this model
    */
   public void removeClass(Class clazz) {
      // The back-reference is cleared only when the class was listed here.
      if (clazz != null && this.classes.contains(clazz)) {
         this.classes.remove(clazz);
         clazz.setModel(null);
      }
   }

   public @NonNull List<@NonNull Class> getClasses() {
      return this.classes;
   }

   /**
    * Create a new association in this model
    */
   public Association createAssociation(String name) {
      Association association = new Association(name, this);
      addAssociation(association);
      return association;
   }

   /**
    * Adds an association to this model
    */
   public void addAssociation(Association association) {
      // This follows the same move rule as addClass: detach from the old model, add, then point
      // back.
      if (association != null && !this.associations.contains(association)) {
         if (association.getModel() != null) {
            association.getModel().removeAssociation(association);
         }
         this.associations.add(association);
         association.setModel(this);
      }
   }

   /**
    * Remove an association from this model
    */
   public void removeAssociation(Association association) {
      if (association != null && this.associations.contains(association)) {
         this.associations.remove(association);
         association.setModel(null);
      }
   }

   /**
    * Marks the returned set as non-null under the null-analysis annotations.
    */
   @NonNullByDefault
   public Set<Association> getAssociations() {
      return this.associations;
   }


   /**
    * Create a new datatype in this model
    */
   public DataType createDataType(String name) {
      DataType dataType = new DataType(name, this);
      addDataType(dataType);
      return dataType;
   }


   /**
    * Adds a datatype to this model
    */
   public void addDataType(DataType dataType) {
      if (dataType != null && !this.datatypes.contains(dataType)) {
         if (dataType.getModel() != null) {
            dataType.getModel().removeDataType(dataType);
         }
         this.datatypes.add(dataType);
         dataType.setModel(this);
      }
   }

   /**
    * Remove a datatype from this model
    */
   public void removeDataType(DataType dataType) {
      if (dataType != null && this.datatypes.contains(dataType)) {
         this.datatypes.remove(dataType);
         dataType.setModel(null);
      }
   }

   public @NonNull Set<@NonNull DataType> getDataTypes() {
      return this.datatypes;
   }


   /**
    * Create a new signal in this model
    */
   public Signal createSignal(String name) {
      Signal signal = new Signal(name, this);
      addSignal(signal);
      return signal;
   }

   /**
    * Adds a signal to this model
    */
   public void addSignal(Signal signal) {
      if (signal != null && !this.signals.contains(signal)) {
         if (signal.getModel() != null) {
            signal.getModel().removeSignal(signal);
         }
         this.signals.add(signal);
         signal.setModel(this);
      }
   }

   /**
    * Remove a signal from this model
    */
   public void removeSignal(Signal signal) {
      if (signal != null && this.signals.contains(signal)) {
         this.signals.remove(signal);
         signal.setModel(null);
      }
   }

   @NonNullByDefault
   public Set<Signal> getSignals() {
      return this.signals;
   }

   /**
    * Create a new collaboration in this model
    */
   public Collaboration createCollaboration(String name) {
      // Like classes, the new collaboration already points here, so the detach step is a no-op.
      Collaboration collaboration = new Collaboration(name, this);
      addCollaboration(collaboration);
      return collaboration;
   }

   /**
    * Adds a collaboration to this model
    */
   public void addCollaboration(Collaboration collaboration) {
      if (collaboration != null && !this.collaborations.contains(collaboration)) {
         if (collaboration.getModel() != null) {
            collaboration.getModel().removeCollaboration(collaboration);
         }
         this.collaborations.add(collaboration);
         collaboration.setModel(this);
      }
   }

   /**
    * Remove a collaboration from this model
    */
   public void removeCollaboration(Collaboration collaboration) {
      if (collaboration != null && this.collaborations.contains(collaboration)) {
         this.collaborations.remove(collaboration);
         collaboration.setModel(null);
      }
   }

   public @NonNull Set<@NonNull Collaboration> getCollaborations() {
      return this.collaborations;
   }


   /**
    * Create a new object in this model
    */
   public Object createObject(String name, Class clazz) {
      // The Object constructor takes no model; addObject sets it after listing.
      Object object = new Object(name, clazz);
      addObject(object);
      return object;
   }

   /**
    * Adds a object to this model
    */
   public void addObject(Object object) {
      if (object != null && !this.objects.contains(object)) {
         if (object.getModel() != null) {
            object.getModel().removeObject(object);
         }
         this.objects.add(object);
         object.setModel(this);
      }
   }

   /**
    * Remove a object from this model
    */
   public void removeObject(Object object) {
      if (object != null && this.objects.contains(object)) {
         this.objects.remove(object);
         object.setModel(null);
      }
   }

   public @NonNull Set<@NonNull Object> getObjects() {
      return this.objects;
   }

   /**
    * Create a new link in this model
    */
   public Link createLink(String name, Association association) {
      // The link starts with no model. addLink lists it, then Link.setModel finds it already
      // listed and does not add it again.
      Link link = new Link(name, association);
      addLink(link);
      return link;
   }

   /**
    * Adds a link to this model
    */
   public void addLink(Link link) {
      if (link != null && !this.links.contains(link)) {
         // For links, setModel and addLink call each other; see Link.setModel.
         if (link.getModel() != null) {
            link.getModel().removeLink(link);
         }
         this.links.add(link);
         link.setModel(this);
      }
   }

   /**
    * Remove a link from this model
    */
   public void removeLink(Link link) {
      if (link != null && this.links.contains(link)) {
         this.links.remove(link);
         link.setModel(null);
      }
   }
   public @NonNull Set<@NonNull Link> getLinks() {
      return this.links;
   }
}
