package cpp;

import org.eclipse.jdt.annotation.NonNullByDefault;

@NonNullByDefault
public class CPointer extends CAttribute {
    /**
     * Pointer variable for targets
     * @param name Name of Variable
     * @param type Type of variable
     * @param value Value of variable
     */
    public CPointer( String name, String type, String value ) {
        super(name,type,value);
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
