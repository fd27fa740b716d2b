/*
 * Keeps the ordered messages of one interaction, plus free-text assertions and timings, all in
 * insertion-ordered sets without duplicates. createMessage builds a Message from a sender role, an
 * action and a receiver role, then stores it through addMessage. addMessage skips null and
 * messages already held, and the message gets no reference back to this interaction. Assertions
 * and timings are filled through the live sets the getters return.
 */
package uml.parser.xmi.metamodel;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Interactions are descriptions of sequences of actions exchanged between entities within a society
 * of entities
 *
 */
public class Interaction extends Element {

   private Collaboration collaboration = null;
   private Set<Message> messages = new LinkedHashSet<>();
   private Set<String> assertions = new LinkedHashSet<>();
   private Set<String> timings = new LinkedHashSet<>();

   Interaction(String name, Collaboration collaboration) {
      super(name);
      this.collaboration = collaboration;
   }

   // Getters and setters
   void setCollaboration(Collaboration collaboration) {
      this.collaboration = collaboration;
   }

   public Collaboration getCollaboration() {
      return this.collaboration;
   }

   public Message createMessage(String name, ClassifierRole sender, Action action, ClassifierRole receiver) {
      Message message = new Message(name, sender, action, receiver);
      addMessage(message);
      return message;
   }

   public void addMessage(Message message) {
      if (message != null && !this.messages.contains(message)) {
         this.messages.add(message);
      }
   }

   public Set<Message> getMessages() {
      return this.messages;
   }

   public Set<String> getAssertions() {
      return this.assertions;
   }

   public Set<String> getTimings() {
      return this.timings;
   }


   /**
    * Prints the messages and timings through their own toString calls; the assertions are left
    * out.
    */
   public String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append("Interaction [");
      sb.append("name = ");
      sb.append(getName());
      sb.append(", messages = ");
      sb.append(getMessages());
      sb.append(", timings = ");
      sb.append(getTimings());
      sb.append("]");
      return sb.toString();
   }
}
