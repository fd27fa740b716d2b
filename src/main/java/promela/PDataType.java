/*
 * Describes Promela data types: fixed basic types, mtype with its list of constants, and named
 * typedefs with fields. Factories set the kind and store the keyword or typedef name. addConstant
 * and addField append in call order and return this for chaining. declaration produces text only
 * for mtype and typedef. minimal and maxValue use the same bounds, so minimal(max) always yields a
 * type whose maxValue is at least max.
 */
package promela;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Promela Datatype, viz.
 *
 * mtypes
 *
 * bit
 *
 * bool
 *
 * byte
 *
 * short
 *
 * int
 *
 * pid
 *
 * typedef
 *
 * Only the following attributes of mtype/typedef are dealt with:
 *
 * Mtype: Name = "mtype", Constants = constants of the mtype
 *
 * Typedef: Name = typedef name, Fields = fields of typedef
 *
 */
public final class PDataType {

    enum Kind {
        BIT, BOOL, BYTE, PID, SHORT, INT, MTYPE, TYPEDEF;
    }

    private @NonNull Kind kind;
    private String name = "";
    /**
     * Only MTYPE rendering reads constants and only TYPEDEF rendering reads fields. Either list
     * can be filled on any kind, but other kinds ignore it.
     */
    private List<PConstant> constants = new LinkedList<>();
    private List<PField> fields = new LinkedList<>();

    /**
     * Represents a datatype in promela.
     *
     * @param kind the kind of datatype
     */
    private PDataType(final @NonNull Kind kind) {
        this.kind = kind;
    }

    public static @NonNull PDataType boolType() {
        final PDataType datatype = new PDataType(Kind.BOOL);
        datatype.name = "bool";
        return datatype;
    }

    public static @NonNull PDataType bitType() {
        final PDataType datatype = new PDataType(Kind.BIT);
        datatype.name = "bit";
        return datatype;
    }

    public static @NonNull PDataType byteType() {
        final PDataType datatype = new PDataType(Kind.BYTE);
        datatype.name = "byte";
        return datatype;
    }

    public static @NonNull PDataType pidType() {
        final PDataType datatype = new PDataType(Kind.PID);
        datatype.name = "pid";
        return datatype;
    }

    public static @NonNull PDataType shortType() {
        final PDataType datatype = new PDataType(Kind.SHORT);
        datatype.name = "short";
        return datatype;
    }

    public static @NonNull PDataType intType() {
        final PDataType datatype = new PDataType(Kind.INT);
        datatype.name = "int";
        return datatype;
    }

    /**
     * For example, minimal(100) gives byte because 100 > 1 and 100 <= 127, minimal(200) gives
     * short, and minimal(40000) gives int. Zero or negative values give bit.
     */
    public static @NonNull PDataType minimal(final int max) {
        if (max <= 1) {
            return bitType();
        } else if (max <= 127) {
            return byteType();
        } else if (max <= 32767) {
            return shortType();
        }
        return intType();
    }

    public static @NonNull PDataType mtype() {
        final PDataType datatype = new PDataType(Kind.MTYPE);
        datatype.name = "mtype";
        return datatype;
    }

    public static @NonNull PDataType typedef(final String name) {
        final PDataType datatype = new PDataType(Kind.TYPEDEF);
        datatype.name = name;
        return datatype;
    }

    public @NonNull PDataType addConstant(final PConstant constant) {
        this.constants.add(constant);
        return this;
    }

    public @NonNull PDataType addField(final PField field) {
        this.fields.add(field);
        return this;
    }

    public @NonNull String getName() {
        return this.name != null ? this.name : "";
    }

    /**
     * bool, pid, mtype and typedef fall to the default and return -1, so callers must treat a
     * negative result as having no numeric bound.
     */
    public int maxValue() {
        switch (this.kind) {
        case BIT:
            return 1;
        case BYTE:
            return 127;
        case SHORT:
            return 32767;
        case INT:
            return Integer.MAX_VALUE;
        default:
            return -1;
        }
    }

    /**
     * The prefix is used only to indent typedef lines; basic types return "".
     */
    public @NonNull String declaration(final String prefix) {
        final StringBuilder buffer = new StringBuilder();
        switch (this.kind) {
        case MTYPE:
            buffer.append("mtype = {");
            String s = "";
            // Symbolic constants a and b give "mtype = {a, b}", and an empty list gives "mtype =
            // {}".
            for (final PConstant message : this.constants) {
                buffer.append(s);
                buffer.append(message.getName());
                s = ", ";
            }
            buffer.append("}");
            break;

        case TYPEDEF:
            buffer.append("typedef " + getName() + " {");
            s = "";
            // The ";" is written before the newline of each field after the first, so fields x and
            // y give "typedef T {\n    x;\n    y\n}" and the last field has no semicolon. Each
            // field is rendered with its no-argument declaration.
            for (final PField field : this.fields) {
                buffer.append(s);
                buffer.append("\n" + prefix + "    " + field.declaration());
                s = ";";
            }
            buffer.append("\n" + prefix + "}");
            break;
        case BIT:
        case BOOL:
        case BYTE:
        case INT:
        case PID:
        case SHORT:
        default:
            break;
        }
        return buffer.toString();
    }

    public @NonNull String declaration() {
        return declaration("");
    }

    @Override
    public boolean equals(final @Nullable Object o) {
        if (o == null) {
            return false;
        }
        try {
            final PDataType that = (PDataType) o;
            // Only names are compared, so kind, constants and fields are ignored; two mtypes with
            // different constant lists are equal.
            return Objects.equals(this.name, that.name);
        } catch (final ClassCastException e) {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.name);
    }

    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append("DataType");
        buffer.append(" [kind = ");
        buffer.append(this.kind);
        buffer.append(", name = ");
        buffer.append(getName());
        buffer.append(", constants = ");
        buffer.append(this.constants);
        buffer.append(", fields = ");
        buffer.append(this.fields);
        buffer.append("]");
        return buffer.toString();
    }

}
