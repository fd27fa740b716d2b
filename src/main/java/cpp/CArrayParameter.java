package cpp;

import org.eclipse.jdt.annotation.NonNullByDefault;

/** C++ array parameter with a fixed size; e.g., params[3] */
@NonNullByDefault
public class CArrayParameter extends CParameter {
	/** Array size */
	private int size;
	/**
	 * Create array parameter with size
	 * @param name Parameter name
	 * @param type Parameter type
	 * @param size Array size
	 */
	public CArrayParameter(String name, String type, int size) {
		super(name, type);
		this.size = size;
	}

	@Override
	public String declaration() {
		// For example, name "params", type "int" and size 3 give "int params[3]". The size is
		// printed exactly as given.
		return getType() + " " + getName() + "[" + size + "]";
	}
}
