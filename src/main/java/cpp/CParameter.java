/*
 * Stores a trimmed parameter name and type and renders them as the type followed by the name, such
 * as int count.
 */
package cpp;

import org.eclipse.jdt.annotation.NonNullByDefault;

@NonNullByDefault
public class CParameter {
    private String name;
    private String type;

    public CParameter(String name, String type) {
        this.name = name.trim();
        this.type = type.trim();
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String declaration() {
        return type + " " + name;
    }
}
