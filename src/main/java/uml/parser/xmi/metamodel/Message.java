/*
 * Describes one message that carries an action from a sender classifier role to a receiver role,
 * together with the set of messages that come before it. The constructor is package-private, so a
 * message can be built only by code in this package, such as Interaction.createMessage.
 */
package uml.parser.xmi.metamodel;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Messages define the particular communication between the entities that are assigned roles
 * (a.k.a. classifier roles) within a collaboration.
 */
public class Message extends Element {

   private ClassifierRole sender;
   private ClassifierRole receiver;

   private Action action;

   private @NonNull Set<Message> predecessors = new LinkedHashSet<>();

   Message(String name, ClassifierRole sender, Action action, ClassifierRole receiver) {
      // Element receives an empty string instead of a null name.
      super(name == null ? "" : name);
      this.sender = sender;
      this.action = action;
      this.receiver = receiver;
   }

   // Getters and setters

   public ClassifierRole getSender() {
      return this.sender;
   }

   public Action getAction() {
      return this.action;
   }

   public ClassifierRole getReceiver() {
      return this.receiver;
   }

   /**
    * Null is ignored, and a predecessor that is already present is not added again because the set
    * drops duplicates.
    */
   public void addPredecessor(Message message) {
      if (message != null) {
         this.predecessors.add(message);
      }
   }

   public Set<Message> getPredecessors() {
      return this.predecessors;
   }

   public String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append("Message [");
      sb.append("name = ");
      sb.append(getName());
      sb.append(", sender = ");
      sb.append(getSender() == null ? "null" : getSender().getName());
      sb.append(", action = ");
      // The action is shown by its script rather than by a name.
      sb.append(getAction() == null ? "null" : getAction().getScript());
      sb.append(", receiver = ");
      sb.append(getReceiver() == null ? "null" : getReceiver().getName());

      sb.append(", #predecessors = ");
      sb.append(getPredecessors().size());

      sb.append("]");
      return sb.toString();
   }

}
