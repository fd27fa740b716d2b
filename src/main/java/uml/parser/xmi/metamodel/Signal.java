/*
 * A Classifier that registers itself with a Model, or unregisters from it, through the model's
 * signal list.
 */
package uml.parser.xmi.metamodel;

public class Signal extends Classifier {
    public Signal(String name, Model model) {
        super(name, model);
    }

    /**
     * A null model is ignored, so the signal stays unregistered.
     */
    void addToModel(Model model) {
        if (model != null) {
            model.addSignal(this);
        }
    }

    /**
     * Uses the model already stored on the signal, doing nothing when there is none.
     */
    void removeFromModel() {
        if (getModel() != null) {
            getModel().removeSignal(this);
        }
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Signal [name = ");
        buffer.append(getName());
        buffer.append("]");
        return buffer.toString();
    }
}
