/*
 * Describes one parameter of a Behavioural: its name, its direction kind and its classifier type,
 * plus a link back to the owning Behavioural that only this package can rebind.
 */
package uml.parser.xmi.metamodel;

public class Parameter extends Element {
    private Behavioural behavioural = null; // associated with Behavioural.
    private ParameterDirectionKind kind; // direction of the parameter.
    private Classifier type; // type of the parameter.

    public Parameter(String name, ParameterDirectionKind kind, Classifier type, Behavioural behavioural) {
        super(name);
        this.kind = kind;
        this.type = type;
        this.behavioural = behavioural;
    }

    /**
     * Package-private, so only metamodel code can move a parameter to another owner; the
     * constructor may also have left the owner null.
     */
    void setBehavioural(Behavioural behavioural) {
        this.behavioural = behavioural;
    }

    public Behavioural getBehavioural() {
        return this.behavioural;
    }

    public ParameterDirectionKind getKind() {
        return this.kind;
    }

    public Classifier getType() {
        return this.type;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Parameter [name = ");
        buffer.append(getName());
        buffer.append(", kind = ");
        buffer.append(getKind());
        buffer.append(", classifier = ");
        // Requires a non-null type, since its name is read without a check.
        buffer.append(getType().getName());
        buffer.append("]");
        return buffer.toString();
    }
}
