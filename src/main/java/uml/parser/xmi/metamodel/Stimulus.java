/*
 * Records a named stimulus sent from a sender to a receiver over a Link; sender and receiver are
 * this package's Object type, since getName is called on them.
 */
package uml.parser.xmi.metamodel;

public class Stimulus extends Element {
    private Link link;
    private Object sender; // object which sends the stimulus.
    private Object receiver; // object which receives the stimulus.

    public Stimulus(String name, Object sender, Object receiver, Link link) {
        super(name);
        this.sender = sender;
        this.receiver = receiver;
        this.link = link;
    }

    public Link getLink() {
        return this.link;
    }

    public Object getSender() {
        return this.sender;
    }

    public Object getReceiver() {
        return this.receiver;
    }

    /**
     * Requires a non-null link, sender and receiver, because each name is read without a check.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Stimulus [name = ");
        buffer.append(getName());
        buffer.append(", link = ");
        buffer.append(getLink().getName());
        buffer.append(", sender = ");
        buffer.append(getSender().getName());
        buffer.append(", receiver = ");
        buffer.append(getReceiver().getName());
        buffer.append("]");
        return buffer.toString();
    }
}
