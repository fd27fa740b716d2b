package uppaal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Base of declared fields. Equality and hashing use only type and name, so instances of different
 * subclasses with the same type and name are equal.
 */
@NonNullByDefault
public abstract class TField implements TDeclaration {

    /**
     * Type of the field.
     */
    private TDataType type;

    /**
     * Name of the field.
     */
    private String name = "";

    /**
     * Constructor for class TField.
     *
     * @param type Type of the field.
     * @param name Name of the field.
     */
    public TField(TDataType type, String name) {
        this.type = type;
        this.name = name;
    }

    /*
     * Implementation of the TDeclaration interface.
     */

    /**
     * Gets the name of the field.
     *
     * @return Name of the field.
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * Gets the type of the field.
     *
     * @return Type of the field.
     */
    public TDataType getType() {
        return type;
    }

    /*
     * Applying access to fields.
     */

    /**
     * Returns the field access.
     *
     * @return Field access.
     */
    public abstract Access access();

    /**
     * Accesses this field with the given accessors.
     * @param accessor First accessor.
     * @param accessors Rest of the accessors.
     * @return Access expression.
     */
    public Access access(Accessor accessor, @NonNull Accessor... accessors) {
        // Each call starts from a fresh access to this field and appends the given accessors.
        return access().access(accessor, accessors);
    }

    /**
     * Access this field wih the given index expressions.
     *
     * @param index First index expression.
     * @param indices Rest of the index expressions.
     * @return Access expression.
     */
    public Access access(TExpression index, @NonNull TExpression... indices) {
        // A TExpression is itself an Accessor, so this resolves to the Accessor overload, and each
        // index expression becomes one accessor.
        return access().access(index, indices);
    }

    /**
     * Access this field with the given array indicess.
     *
     * @param index Index in the first array dimension.
     * @param indices Indices of higher dimensions.
     * @return Access expression.
     */
    public Access access(int index, @NonNull Integer... indices) {
        // Integer indices become integer-constant expressions, not an ArrayAccessor. An access
        // built here is therefore not equal to one built with Access.access(int, Integer...) using
        // the same indices.
        return access(TExpression.intConst(index), Arrays.stream(indices).map(
                x -> TExpression.intConst(x)).toArray(TExpression[]::new));
    }

    /**
     * Access this field with the given struct fields.
     *
     * @param field First field of this access.
     * @param fields Other fields of this access.
     * @return Access expression.
     */
    public Access access(String field, @NonNull String... fields) {
        return access().access(field, fields);
    }

    /*
     * Initial value of the field.
     */

    /**
     * Gets the initial value of the field.
     *
     * @return Initial value of the field.
     */
    public abstract TExpression getInitialValue();

    /*
     * Implementation of the TDeclaration interface.
     */

    @Override
    public Set<TDeclaration> getDependencies() {
        return type.getDependencies();
    }

    /*
     * Implementation of the Object interface.
     */

    /**
     * Computes the hash code of this object.
     */
    @Override
    public int hashCode() {
        return Objects.hash(type, name);
    }

    /**
     * Two declarations are equal, if each of their fields is equal.
     */
    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj == null) {
            return false;
        }
        try {
            TField other = (TField)obj;
            return Objects.equals(type, other.type)
                    && Objects.equals(name, other.name);
        } catch (ClassCastException expt) {
            return false;
        }
    }

    /**
     * Field access.
     */
    public static abstract class Access extends TExpression {

        /**
         * Field accessed.
         */
        private TField field;

        /**
         * Sequence of accessors.
         */
        private List<Accessor> accessors = new ArrayList<>();

        /**
         * Initialises a field access.
         *
         * @param field Field to be accessed.
         */
        protected Access(TField field) {
            // Starts with no accessors, so the access denotes the whole field.
            super(Kind.ACCESS);
            this.field = field;
        }

        /**
         * Initialises a field access.
         *
         * @param origin Accessed expression.
         * @param accessor Accessor to be added.
         */
        protected Access(Access origin, Accessor accessor) {
            super(Kind.ACCESS);
            // The origin's accessor list is copied and then extended, so the origin access itself
            // is left unchanged.
            this.field = origin.field;
            this.accessors.addAll(origin.accessors);
            this.accessors.add(accessor);
        }

        /**
         * Accesses this field with the given accessors.
         * @param accessor First accessor.
         * @param accessors Rest of the accessors.
         * @return Access expression.
         */
        public abstract Access access(Accessor accessor, @NonNull Accessor... accessors);

        /**
         * Access this field with the given array indices.
         *
         * @param index First index.
         * @param indices Rest of the indices.
         * @return Access expression.
         */
        public Access access(int index, @NonNull Integer... indices) {
            // All indices go into a single ArrayAccessor, so a[1][2] is one accessor with offsets
            // 1 and 2, not two accessors.
            return access(new ArrayAccessor(index, Arrays.asList(indices)));
        }

        /**
         * Access this field with the given struct fields.
         *
         * @param field First field of this access.
         * @param fields Other fields of this access.
         * @return Access expression.
         */
        public Access access(String field, @NonNull String... fields) {
            return access(new StructAccessor(field, Arrays.asList(fields)));
        }

        @Override
        public Set<TDeclaration> getDependencies() {
            // Dependencies start from those of the field's type, and each accessor may then add to
            // or replace the set in turn.
            Set<TDeclaration> dependencies = field.getDependencies();
            for (Accessor accessor : accessors) {
                dependencies = accessor.getDependencies(dependencies);
            }
            return dependencies;
        }

        @Override
        public String expression() {
            // Accessors apply left to right. For example, field "a" with offsets 1 and 0, then
            // field name x, prints as a[1][0].x.
            String value = field.getName();
            for (Accessor accessor : accessors) {
                value = accessor.expression(value);
            }
            return value;
        }

        @Override
        public TDataType getType() {
            // Each accessor narrows the type in turn, e.g. from an array type to its element type.
            TDataType type = field.getType();
            for (Accessor accessor : accessors) {
                type = accessor.getType(type);
            }
            return type;
        }

        private TExpression getValue() {
            // Walks the field's initial value, not any value held at run time. For example, with
            // initial value [[1,2],[3,4]] and offsets 1 and 0, the result is 3.
            TExpression value = field.getInitialValue();
            for (Accessor accessor : accessors) {
                value = accessor.getValue(value);
            }
            return value;
        }

        /*
         * Gets the field accessed.
         */

        public TField getField() {
            return field;
        }

        @Override
        public int getIntValue() {
            // The result is therefore the integer value of the accessed part of the initial value.
            return getValue().getIntValue();
        }

        /*
         * Implementation of the Object interface.
         */

        @Override
        public int hashCode() {
            return Objects.hash(field, accessors);
        }

        @Override
        public boolean equals(@Nullable Object obj) {
            if (obj == null) {
                return false;
            }
            try {
                Access other = (Access)obj;
                return Objects.equals(field, other.field)
                        && Objects.equals(accessors, other.accessors);
            } catch (ClassCastException expt) {
                return false;
            }
        }

        @Override
        public String toString() {
            return expression();
        }
    }

    /**
     * One step of a field access. Implementations must agree on the path: getType, getValue and
     * expression each follow the same step.
     */
    public interface Accessor {

        TDataType getType(TDataType type);

        TExpression getValue(TExpression initialValue);

        /*
         * Set of dependencies of the field access.
         */

        Set<TDeclaration> getDependencies(Set<TDeclaration> dependencies);

        String expression(String base);

    }

    /**
     * Implementation of array accessor.
     */
    public static class ArrayAccessor implements Accessor {

        /**
         * Sequence of field accesses.
         */
        private List<Integer> offsets = new ArrayList<>();

        /**
         * Initializes an array accessor.
         *
         * @param offset First offset access.
         * @param offsets Rest of the offset accesses.
         */
        ArrayAccessor(Integer offset, List<Integer> offsets) {
            // Offsets are applied in list order, one array dimension each.
            this.offsets.add(offset);
            this.offsets.addAll(offsets);
        }

        /*
         * Implementation of the Accessor interface.
         */

        @Override
        public TDataType getType(TDataType type) {
            TDataType result = type;
            for (Integer offset : offsets) {
                // For example, a 3 by 4 array type with offsets 2 and 1 narrows to the element
                // type.
                result = result.getType(offset);
            }
            return result;
        }

        @Override
        public TExpression getValue(TExpression initialValue) {
            TExpression value = initialValue;
            for (Integer offset : offsets) {
                // Offsets index nested Array values; any other expression kind asserts in
                // getValue(int).
                value = value.getValue(offset);
            }
            return value;
        }

        @Override
        public Set<TDeclaration> getDependencies(Set<TDeclaration> dependencies) {
            // Constant offsets add no dependencies, and the given set is returned as it is, not
            // copied.
            return dependencies;
        }

        @Override
        public String expression(String base) {
            StringBuilder builder = new StringBuilder();
            builder.append(base);
            for (Integer offset : offsets) {
                builder.append("[");
                // Offsets 2 and 3 on base "a" print as a[2][3].
                builder.append(offset);
                builder.append("]");
            }
            return builder.toString();
        }

        /*
         * Implementation of the Object interface.
         */

        @Override
        public int hashCode() {
            return Objects.hash(offsets);
        }

        @Override
        public boolean equals(@Nullable Object obj) {
            if (obj == null) {
                return false;
            }
            try {
                ArrayAccessor other = (ArrayAccessor)obj;
                return Objects.equals(offsets, other.offsets);
            } catch (ClassCastException expt) {
                return false;
            }
        }
    }

    /**
     * Implementation of struct accessor.
     */
    public static class StructAccessor implements Accessor {

        /**
         * Sequence of field accesses.
         */
        private List<String> fieldNames = new ArrayList<>();

        /**
         * Initializes a struct accessor.
         *
         * @param field First field access.
         * @param fields Rest of the field accesses.
         */
        StructAccessor(String field, List<String> fields) {
            this.fieldNames.add(field);
            this.fieldNames.addAll(fields);
        }

        /*
         * Implementation of the TField.Accessor interface.
         */

        @Override
        public TDataType getType(TDataType type) {
            TDataType result = type;
            for (String field : fieldNames) {
                // Each name selects a field of the current struct type, in order.
                result = result.getType(field);
            }
            return result;
        }

        @Override
        public TExpression getValue(TExpression initialValue) {
            TExpression value = initialValue;
            for (String field : fieldNames) {
                // Each name is looked up in a Struct value. A missing name asserts, or yields
                // false with assertions disabled.
                value = value.getValue(field);
            }
            return value;
        }

        @Override
        public Set<@NonNull TDeclaration> getDependencies(Set<TDeclaration> dependencies) {
            // Field names add no dependencies. Unlike ArrayAccessor, this returns a new set.
            return new HashSet<>(dependencies);
        }

        @Override
        public String expression(String base) {
            StringBuilder builder = new StringBuilder();
            builder.append(base);
            for (String field : fieldNames) {
                // Field names x and y on base "s" print as s.x.y.
                builder.append(".");
                builder.append(field);
            }
            return builder.toString();
        }

        /*
         * Implementation of the Object interface.
         */

        @Override
        public int hashCode() {
            return Objects.hash(fieldNames);
        }

        @Override
        public boolean equals(@Nullable Object obj) {
            if (obj == null) {
                return false;
            }
            try {
                StructAccessor other = (StructAccessor)obj;
                return Objects.equals(fieldNames, other.fieldNames);
            } catch (ClassCastException expt) {
                return false;
            }
        }
    }

}
