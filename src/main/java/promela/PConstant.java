/*
 * Models a Promela constant of one of five kinds: true, false, an integer literal, a symbolic
 * name, or a macro reference. getName renders it as text and getValue gives its int value. Each
 * factory fixes the kind and fills only the one field that kind reads, leaving the others at their
 * defaults. Macro constants pass both name and value through to their PMacro.
 */
package promela;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

@NonNullByDefault
public final class PConstant {

    enum Kind {
        TRUE, FALSE, NUMERIC, SYMBOLIC, MACRO;
    }

    /**
     * Selects which of numeric, macro or name the getName and getValue switches read.
     */
    private Kind kind;

    private int numeric = 0;
    private @Nullable PMacro macro;
    private @Nullable String name;

    private PConstant(final Kind kind) {
        this.kind = kind;
    }

    public static PConstant numeric(final int numeric) {
        final PConstant constant = new PConstant(Kind.NUMERIC);
        constant.numeric = numeric;
        return constant;
    }

    public static PConstant trueConst() {
        return new PConstant(Kind.TRUE);
    }

    public static PConstant falseConst() {
        return new PConstant(Kind.FALSE);
    }

    public static PConstant symbolic(final String name) {
        final PConstant constant = new PConstant(Kind.SYMBOLIC);
        constant.name = name;
        return constant;
    }

    public static PConstant macro(final PMacro macro) {
        final PConstant constant = new PConstant(Kind.MACRO);
        constant.macro = macro;
        return constant;
    }

    /**
     * Name of the constant
     *
     * @return Name of the constant
     */
    public String getName() {
        switch (this.kind) {
        case FALSE:
            return "false";
        case TRUE:
            return "true";
        case NUMERIC:
            return Integer.toString(this.numeric);
        case SYMBOLIC:
            // A symbolic constant created with a null name throws NullPointerException here, and
            // therefore also from toString.
            return Objects.requireNonNull(this.name);
        case MACRO:
            return Objects.requireNonNull(this.macro).getName();
        default:
            return "";
        }
    }

    // Symbolic constants have no stored value and evaluate to 0.
    public int getValue() {
        switch (this.kind) {
        case FALSE:
            return 0;
        case TRUE:
            return 1;
        case NUMERIC:
            return this.numeric;
        case SYMBOLIC:
            return 0;
        case MACRO:
            return Objects.requireNonNull(this.macro).getValue();
        default:
            return 0;
        }
    }

    Set<PConstant> getDependencies() {
        // A new empty set is built on every call, so a caller can change the result without
        // affecting the constant.
        return new HashSet<>();
    }

    @Override
    public int hashCode() {
        // Only name is hashed, so every non-symbolic constant has the hash Objects.hash(null).
        // This stays consistent with equals because equals also requires equal names.
        return Objects.hash(this.name);
    }

    @Override
    public boolean equals(@Nullable final Object o) {
        if (o == null) {
            return false;
        }
        // Any object that is not a PConstant makes the cast throw ClassCastException, which
        // becomes false. A PConstant must match on kind, number, macro and name.
        try {
            final PConstant that = (PConstant) o;
            return this.kind == that.kind
                    && this.numeric == that.numeric
                    && Objects.equals(this.macro, that.macro)
                    && Objects.equals(this.name, that.name);
        } catch (final ClassCastException e) {
            return false;
        }
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("Constant [kind = ");
        builder.append(this.kind);
        builder.append(", name = ");
        builder.append(getName());
        builder.append(", value = ");
        builder.append(getValue());
        builder.append("]");
        return builder.toString();
    }

}
