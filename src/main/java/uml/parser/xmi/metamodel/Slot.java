/*
 * Holds the string values given to one Attribute; the slot's name is read from the attribute
 * instead of being stored.
 */
package uml.parser.xmi.metamodel;

import java.util.ArrayList;
import java.util.List;

public class Slot extends Element {
    private Attribute attribute = null; // value specification of which attribute?
    private List<String> values = new ArrayList<String>(); // value(s)

    public Slot(Attribute attribute) {
        // An empty name is passed up because getName is overridden to return the attribute's name.
        super("");
        this.attribute = attribute;
    }

    public Slot(Attribute attribute, String value) {
        this(attribute);
        this.values.add(value);
    }

    public Attribute getAttribute() {
        return this.attribute;
    }

    public void addValue(String value) {
        this.values.add(value);
    }

    /**
     * Returns the live list, so changes made by callers change the slot.
     */
    public List<String> getValues() {
        return this.values;
    }

    /**
     * Requires a non-null attribute; the same holds for toString.
     */
    public String getName() {
        return getAttribute().getName();
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Slot [attribute = ");
        buffer.append(getAttribute().getName());
        buffer.append(", values = ");
        buffer.append(getValues());
        buffer.append("]");
        return buffer.toString();
    }
}
