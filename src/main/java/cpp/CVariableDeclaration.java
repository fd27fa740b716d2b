package cpp;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * A C++ variable declaration, optionally with an initial value
 * or an array length.
 */
@NonNullByDefault
public class CVariableDeclaration extends CBlockStatement {
    private String type = "";
    private String name = "";
    private String value = "";
    /**
     * Defaults to 0. Only lengths above 1 add an array suffix, so 0 and 1 both give a plain
     * variable.
     */
    private int length;

    /**
     * No value for variable
     * 
     * @param name of the variable
     * @param type of the variable
     */
    public CVariableDeclaration( String name, String type ) {
        this.name = name.trim();
        this.type = type.trim();
        this.value = "";
    }

    /**
     * @param name  of the variable
     * @param type  of the variable
     * @param value of the variable
     */
    public CVariableDeclaration( String name, String type, String value ) {
        this.name = name.trim();
        this.type = type.trim();
        this.value = value.trim();
    }

    /**
     * Array variable; the length is only written when greater than 1.
     * @param name   of the variable
     * @param type   of the variable
     * @param value  of the variable
     * @param length of the array
     */
    public CVariableDeclaration( String name, String type, String value, int length ) {
        this.name = name.trim();
        this.type = type.trim();
        this.value = value.trim();
        this.length = length;
    }

    public String getName() {
        return name;
    }

    /**
     * A declaration is never empty, so sequences always write it.
     */
    @Override
    public boolean isEmpty() { return false; }

    /**
     * The attribute is always private, and the array length is not carried over.
     */
    public CAttribute getAttribute() {
        return new CAttribute(name,type,value,"private");
    }

    @Override
    public String statement( String indent, boolean first ) {
        StringBuilder sb = new StringBuilder();
        if( ! first ) { sb.append("\n"); }
        sb.append(indent);
        sb.append(type);
        sb.append(" ");
        sb.append(name);
        if (length > 1) {
            // E.g. type "char", name "buf" and length 16 give "char buf [16]".
            sb.append(" [" + length + "]");
        }
        // An empty value means no initialiser is written.
        if( ! value.equals("") ) {
            sb.append(" = ");
            sb.append(value);
        }
        sb.append(";");
        return sb.toString();
    }

}
