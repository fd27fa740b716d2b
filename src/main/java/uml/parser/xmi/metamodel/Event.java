package uml.parser.xmi.metamodel;

/**
 * An event is an occurrence of a stimulus that can trigger a state transition
 *
 */
public class Event extends Element {

   /**
    * The constructor always replaces this default with the kind passed in.
    */
   private EventKind kind = EventKind.COMPLETION;

   /**
    * Which reference matters depends on the kind: SIGNAL uses signal, CALL uses operation, and
    * TIME and COMPLETION use state. The setters accept any of these whatever the kind.
    */
   private State state = null;
   private Operation operation = null;
   private Signal signal = null;

   // If the event is of kind TIME
   private String when = null;

   /**
    * Construct a new event using the specified name and kind
    */
   public Event(String name, EventKind kind) {
      super(name);
      this.kind = kind;
   }

   // Getters and setters
   public void setKind(EventKind kind) {
      this.kind = kind;
   }

   public EventKind getKind() {
      return this.kind;
   }

   public void setOperation(Operation operation) {
      this.operation = operation;
   }

   public Operation getOperation() {
      return this.operation;
   }

   public void setSignal(Signal signal) {
      this.signal = signal;
   }

   public Signal getSignal() {
      return this.signal;
   }

   public void setState(State state) {
      this.state = state;
   }

   public State getState() {
      return this.state;
   }

   public void setWhen(String when) {
      this.when = when;
   }

   public String getWhen() {
      return this.when;
   }

   public String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append("Event [");
      sb.append("kind = ");
      sb.append(getKind());
      sb.append(", name = ");
      sb.append(getName());

      // Add name of referenced signal, operation or state
      if (getKind() == EventKind.SIGNAL) {
         sb.append(", signal = ");
         sb.append(getSignal() == null ? "null" : getSignal().getName());
      }
      if (getKind() == EventKind.CALL) {
         sb.append(", operation = ");
         sb.append(getOperation() == null ? "null" : getOperation().getName());
      }
      if (getKind() == EventKind.TIME) {
         sb.append(", state = ");
         sb.append(getState() == null ? "null" : getState().getName());
         sb.append(", when = ");
         sb.append(getWhen());
      }
      if (getKind() == EventKind.COMPLETION) {
         sb.append(", completion = ");
         sb.append(getState() == null ? "null" : getState().getName());
      }
      sb.append("]");
      return sb.toString();
   }
}
