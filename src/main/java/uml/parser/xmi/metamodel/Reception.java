/*
 * Models a behavioural feature that responds to a Signal, keeping the signal next to the owner and
 * parameters inherited from Behavioural, and prints them as a one-line summary.
 */
package uml.parser.xmi.metamodel;

public class Reception extends Behavioural {
    private Signal signal = null; // responding to which signal.

    /**
     * Package-private, so receptions are built only inside the metamodel; a null signal is allowed
     * and prints as "null".
     */
    Reception(String name, Signal signal, Classifier owner) {
        super(name, owner);
        this.signal = signal;
    }

    public Signal getSignal() {
        return this.signal;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Reception [name = ");
        buffer.append(getName());
        buffer.append(", owner = ");
        buffer.append(getOwner() == null ? "null" : getOwner().getName());
        buffer.append(", signal = ");
        buffer.append(getSignal() == null ? "null" : getSignal().getName());
        buffer.append(", parameters = (");
        // Joins parameters as "name : type" with ", " between them but not after the last; for
        // example, a:Int and b:Bool give "(a : Int, b : Bool)".
        for (int i = 0; i < getParameters().size(); i++) {
            Parameter parameter = getParameters().get(i);
            buffer.append(parameter.getName());
            buffer.append(" : ");
            buffer.append(parameter.getType().getName());
            if (i < getParameters().size() - 1) {
                buffer.append(", ");
            }
        }
        buffer.append(")");
        buffer.append("]");
        return buffer.toString();
    }
}
