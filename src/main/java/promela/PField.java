/*
 * Abstract contract for a named item that can render its declaration text, with or without an
 * ident argument.
 */
package promela;

public abstract class PField {
	abstract public String getName();

	abstract public String declaration(String ident);

	abstract public String declaration();
}
