/*
 * A branch is one outcome of a transition: a Label with an optional rate and an optional effect,
 * plus a target state. Building a branch from a label copies it, and addEffect sequences further
 * effects onto the branch's own label. Equality compares target and label, while hashing uses the
 * target alone.
 */
package uml.ida;

import java.util.Objects;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

@NonNullByDefault
public class IBranch {
    /**
     * Mutable pair of rate and effect; hashCode and equals both compare the two fields through
     * Objects.
     */
    public static class Label {
        @Nullable
        private Double rate;

        @Nullable
        private IAction effect;

        public Label(@Nullable Double rate, @Nullable IAction effect) {
            this.rate = rate;
            this.effect = effect;
        }

        /**
         * Copies the two references into a new Label, so addEffect on the copy leaves the caller's
         * Label object unchanged, though the effect objects themselves are shared.
         */
        Label(Label label) {
            this.rate = label.rate;
            this.effect = label.effect;
        }

        @Nullable
        public Double getRate() {
            return rate;
        }

        @Nullable
        public IAction getEffect() {
            return effect;
        }

        /**
         * Combines the current effect with the new one through IAction.seq and stores the result,
         * changing this label in place.
         */
        public Label addEffect(@Nullable IAction effect) {
            this.effect = IAction.seq(this.effect, effect);
            return this;
        }

        public String declaration() {
            return toString();
        }

        @Override
        public int hashCode() {
            return Objects.hash(rate, effect);
        }

        /**
         * An object that is not a Label fails the cast and compares unequal.
         */
        @Override
        public boolean equals(@Nullable Object object) {
            if (object == null) {
                return false;
            }
            try {
                Label other = (Label) object;
                return Objects.equals(rate, other.rate) && Objects.equals(effect, other.effect);
            } catch (ClassCastException e) {
                return false;
            }
        }

        /**
         * Example: rate 0.5 with no effect prints "0.5 / ;", and with no rate the text starts at
         * "/ ".
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            if (rate != null) {
                builder.append(rate);
                builder.append(" ");
            }
            builder.append("/ ");
            if (effect == null) {
                builder.append(";");
            } else {
                builder.append(effect);
            }
            return builder.toString();
        }
    }

    private Label label;

    private IState to;

    public IBranch(@Nullable IAction effect, IState to) {
        label = new Label(null, effect);
        this.to = to;
    }

    /**
     * Copies the label so that later addEffect calls on this branch leave the given label
     * untouched.
     */
    public IBranch(Label label, IState to) {
        this.label = new Label(label);
        this.to = to;
    }

    public void addEffect(@Nullable IAction effect) {
        this.label.addEffect(effect);
    }

    public Label getLabel() {
        return label;
    }

    public IState getTo() {
        return to;
    }

    /**
     * Prints the label, then the target state's name on a new line after indent.
     */
    public String declaration(String indent) {
        StringBuilder builder = new StringBuilder();
        builder.append(label.declaration());
        builder.append("\n");
        builder.append(indent);
        builder.append(to.getName());
        return builder.toString();
    }

    /**
     * Hashing only the target stays consistent with equals, because equal branches share a target.
     * It also keeps a branch's hash stable when addEffect changes its label while it sits in a
     * hash set.
     */
    @Override
    public int hashCode() {
        return Objects.hash(to);
    }

    @Override
    public boolean equals(@Nullable Object object) {
        if (object == null) {
            return false;
        }
        try {
            IBranch other = (IBranch) object;
            return Objects.equals(to, other.to) && Objects.equals(label, other.label);
        } catch (ClassCastException e) {
            return false;
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(label);
        builder.append(" -> ");
        builder.append(to.getName());
        return builder.toString();
    }
}
