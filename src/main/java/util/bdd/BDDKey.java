/*
 * Key identifying a BDD node by its variable and its then and else successors, which equals
 * compares by reference.
 */
package util.bdd;

class BDDKey {
	int var;
	BDD thenBDD;
	BDD elseBDD;

	BDDKey(int v, BDD t, BDD e) {
		var = v;
		thenBDD = t;
		elseBDD = e;
	}

	public int hashCode() {
		return Math.abs((thenBDD.hashCode() << 10) ^ (elseBDD.hashCode() << 5) ^ var);
	}

	public boolean equals(Object o) {
		return o instanceof BDDKey &&
			((BDDKey)o).var == var &&
			((BDDKey)o).thenBDD == thenBDD &&
			((BDDKey)o).elseBDD == elseBDD;
	}
}
