package util.bdd;

/**
 * Callbacks for BDD.traverse: terminalAction for leaves, and the other three run before, between
 * and after an inner node's successors.
 */
public interface BDDIterator {
	/* Action for terminal nodes. */
	public void terminalAction(BDD b);

	/* Prefix action for nodes. */
	public boolean preAction(BDD b);

	/* Arc action for nodes. */
	public boolean midAction(BDD b);

	/* Postfix action for nodes. */
	public void postAction(BDD b);
}
