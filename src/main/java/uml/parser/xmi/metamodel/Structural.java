/*
 * Base for elements owned by a Classifier; only code in this package can change the owner after
 * construction.
 */
package uml.parser.xmi.metamodel;

public abstract class Structural extends Element {
    private Classifier owner;

    public Structural(String name, Classifier owner) {
        super(name);
        this.setOwner(owner);
    }

    void setOwner(Classifier owner) {
        this.owner = owner;
    }

    public Classifier getOwner() {
        return this.owner;
    }
}
