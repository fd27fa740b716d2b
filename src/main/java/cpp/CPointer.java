package cpp;

import org.eclipse.jdt.annotation.NonNullByDefault;

@NonNullByDefault
public class CPointer extends CAttribute {
    /**
     * Pointer variable for targets
     * @param name Name of Variable
     * @param type Type of variable
     * @param modifiers C++ modifiers (e.g., public)
     */
    public CPointer( String name, String type, String modifiers ) {
        super(name,type,modifiers);
    }

    /**
     * The stored value is ignored. A pointer is always initialised to nullptr, e.g. "Foo* p =
     * nullptr;".
     */
    @Override
    public String declaration() {
        StringBuilder sb = new StringBuilder();
        sb.append(getType());
        sb.append("* ");
        sb.append(getName());
        sb.append(" = ");
        sb.append("nullptr");
        sb.append(";");
        return sb.toString();
    }

}
