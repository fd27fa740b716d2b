/*
 * Builds a Promela channel declaration for either a single channel or an array of channels, and
 * renders it as source text. Instances come only from the simple and array factories. An optional
 * call to initialise attaches a nested Initialiser that holds a buffer size and a message type.
 * declaration adds the " = [n] of {...}" suffix only when that initialiser is valid, while
 * parameter never adds it. equals and hashCode depend on the name alone.
 */
package promela;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Represents a new simple channel datatype.
 *
 */
public final class PChannel extends PField {

    /**
     * getName turns a null name into "" so the rendered text never contains "null".
     */
    private String name = "";
    /**
     * A null size marks a plain channel; isArray and both renderers branch on it.
     */
    private PConstant size = null;
    /**
     * Stays null until initialise is called, and each later call replaces it.
     */
    private Initialiser initialiser = null;

    private PChannel() {
    }

    public static @NonNull PChannel simple(final String name) {
        final PChannel channel = new PChannel();
        channel.name = name;
        channel.size = null;
        return channel;
    }

    public static @NonNull PChannel array(final String name, final PConstant size) {
        final PChannel channel = new PChannel();
        channel.name = name;
        channel.size = size;
        return channel;
    }

    boolean hasInitialiser() {
        // True only for a non-null initialiser whose message type has at least one part; otherwise
        // declaration prints the bare "chan" form.
        return getInitialiser() == null ? false : getInitialiser().isValid();
    }

    boolean isArray() {
        return this.size != null;
    }

    @Override
    public String getName() {
        return this.name == null ? "" : this.name;
    }

    PConstant getSize() {
        return this.size;
    }

    /**
     * Returns this so the call can chain after a factory, e.g.
     * PChannel.simple("c").initialise(size, type).
     */
    public @NonNull PChannel initialise(final PConstant bufferSize, final PMessageType messageType) {
        this.initialiser = Initialiser.create(bufferSize, messageType);
        return this;
    }

    Initialiser getInitialiser() {
        return this.initialiser;
    }

    @Override
    public String declaration(final String prefix) {
        // The prefix is not used, so the output is always one line. For example, array("c",
        // numeric(4)) initialised with numeric(2) and a two-part message type gives "chan c[4] =
        // [2] of {D1, D2}", where D1 and D2 are the parts' declarators.
        final StringBuffer buffer = new StringBuffer();
        buffer.append("chan " + getName());
        if (isArray()) {
            buffer.append("[" + getSize().getName() + "]");
        }
        if (hasInitialiser()) {
            buffer.append(this.initialiser.initialisation());
        }
        return buffer.toString();
    }

    @Override
    public String declaration() {
        return declaration("");
    }

    /**
     * Omits any initialiser, so an initialised array channel c of size 4 still prints "chan c[4]".
     */
    public String parameter() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append("chan " + getName());
        if (isArray()) {
            buffer.append("[" + getSize().getName() + "]");
        }
        return buffer.toString();
    }

    @Override
    public int hashCode() {
        // Kept in step with equals, which compares names only, so channels with the same name but
        // different sizes or initialisers are equal.
        return this.name == null ? 0 : this.name.hashCode();
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof PChannel)) {
            return false;
        }
        final PChannel that = (PChannel) o;
        return java.util.Objects.equals(this.name, that.name);
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("Channel [name = ");
        builder.append(getName());
        builder.append(", size = ");
        builder.append(getSize());
        builder.append(", initialiser = ");
        builder.append(getInitialiser());
        builder.append("]");
        return builder.toString();
    }

    /**
     * Class that represents the initialisation of a channel
     *
     */
    private static final class Initialiser {

        private PConstant bufferSize = null;
        private PMessageType messageType = null;
        private boolean bufferSizeValid = false;
        private boolean messageTypeValid = false;

        private Initialiser() {
        }

        /**
         * bufferSizeValid is set true unconditionally, so isValid depends only on the message type
         * having a non-null, non-empty parts list.
         */
        private static Initialiser create(final PConstant bufferSize, final PMessageType messageType) {
            final Initialiser initialiser = new Initialiser();
            initialiser.bufferSize = bufferSize;
            initialiser.messageType = messageType;
            initialiser.bufferSizeValid = true;
            if ((messageType != null) && ((messageType.getParts() != null) && (messageType.getParts().size() > 0))) {
                initialiser.messageTypeValid = true;
            }
            return initialiser;
        }

        boolean isValid() {
            return (this.bufferSizeValid && this.messageTypeValid);
        }

        PConstant getBufferSize() {
            return this.bufferSize;
        }

        PMessageType getMessageType() {
            return this.messageType;
        }

        private String initialisation() {
            final StringBuffer buffer = new StringBuffer();
            buffer.append(" = [");
            buffer.append(getBufferSize().getName());
            buffer.append("] of {");
            // The separator is empty before the first part and ", " before each later one, so n
            // parts give n-1 commas and none trail.
            String prefix = "";
            for (final PMessageType.Part part : getMessageType().getParts()) {
                buffer.append(prefix);
                buffer.append(part.getDeclarator());
                prefix = ", ";
            }
            buffer.append("}");
            return buffer.toString();
        }

        @Override
        public String toString() {
            final StringBuffer buffer = new StringBuffer();
            buffer.append("Initialiser");
            buffer.append(" [bufferSize = ");
            buffer.append(getBufferSize());
            buffer.append(", messageType = ");
            buffer.append(getMessageType());
            buffer.append(", bufferSizeValid = ");
            buffer.append(this.bufferSizeValid);
            buffer.append(", messageTypeValid = ");
            buffer.append(this.messageTypeValid);
            buffer.append("]");
            return buffer.toString();
        }
    }
}
