/*
 * Named model element whose concrete subclasses each report a UType.
 */
package uml;

import org.eclipse.jdt.annotation.NonNullByDefault;

@NonNullByDefault
public abstract class UTypedElement extends UElement {
	public UTypedElement(String name) {
		super(name);
	}

	public abstract UType getType();
}
