package util.bdd;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Vector;

/**
 * equals is reference identity, so the f == g shortcuts in the operators rely on bddTable
 * returning one node per (variable, then, else).
 */
public abstract class BDD {

	private static final int BDDTABLESIZE = 25601;
	private static final int ITECACHESIZE = 25601;
	private static final int QUANTCACHESIZE = 25601;

	/* BDD representing the boolean constant false. */
	final static TerminalBDD falseBDD = new TerminalBDD(false);

	/* BDD representing the boolean constant true. */
	final static TerminalBDD trueBDD = new TerminalBDD(true);

	/* Table for BDDs. */
	static BDDTable bddTable = new BDDTable(BDDTABLESIZE);

	/* Cache for ite-calculator. */
	static ITECache iteCache = new ITECache(ITECACHESIZE);

	/* Cache for "exists-in-range". */
	static QuantCache existsCache = new QuantCache(QUANTCACHESIZE);

	/* Gets a BDD node from the table of BDD nodes. */
	static synchronized BDD getBDD(int v, BDD t, BDD e) {
		// Synchronized because the node table is static and shared by all callers.
		return bddTable.getBDD(v, t, e);
	}

	/** Gets the false BDD. */
	public static BDD falseBDD() {
		return falseBDD;
	}

	/** Gets the true BDD. */
	public static BDD trueBDD() {
		return trueBDD;
	}

	/** Creates a BDD from a variable. Must be greater than 0. */
	public static BDD varBDD(int v) throws IllegalArgumentException {
		// Zero and negatives are rejected because cofactor uses the sign to pick the branch: v for
		// true, -v for false.
		if (v > 0) {
			return getBDD(v, trueBDD, falseBDD);
		} else {
			throw new IllegalArgumentException("BDD: variables must be positive");
		}
	}

	/* Is this a terminal node? */
	public abstract boolean isTerminal();

	/* Is this the true BDD? */
	public abstract boolean isTrue();

	/* Is this the false BDD? */
	public abstract boolean isFalse();

	/* Gets the variable of the BDD. */
	public abstract int getVariable();

	/* Gets the BDD of the successor for the true case. */
	public abstract BDD getTrueSucc();

	/* Gets the BDD of the successor for the false case. */
	public abstract BDD getFalseSucc();

	@Override
    public boolean equals(Object b) {
		return this == b;
	}

	/* Cofactor of a BDD. */
	public abstract BDD cofactor(int i);

	/** if-then-else-operator.
	    Computes the BDD for <code>if f then g else h</code> */
	public static BDD ite(BDD f, BDD g, BDD h) {
		// These shortcuts run before the cache lookup and also end the recursion.
		if (f == falseBDD) {
			return h;
		}
		if (f == trueBDD) {
			return g;
		}
		if (g == trueBDD && h == falseBDD) {
			return f;
		}
		if (g == h) {
			return g;
		}

		BDD x = iteCache.get(f, g, h);
		if (x == null) {
			// Splits on the smallest variable of f, g and h, so variable numbers grow from the
			// root downward.
			int v = f.getVariable();
			int val = g.getVariable();
			if (val < v) {
				v = val;
			}
			val = h.getVariable();
			if (val < v) {
				v = val;
			}
			// For example, ite(x1, x2, false) splits on 1: the true side gives x2, the false side
			// gives false, and the node is (1, x2, false), which is x1 and x2.
			x = getBDD(v,
					   ite(f.cofactor(v), g.cofactor(v), h.cofactor(v)),
					   ite(f.cofactor(-v), g.cofactor(-v), h.cofactor(-v)));
			iteCache.put(f, g, h, x);
		}
		return x;
	}

	/** Negation of a BDD. */
	public static BDD not(BDD f) {
		return ite(f, falseBDD, trueBDD);
	}

    /** Conjunction of two BDDs. */
	public static BDD and(BDD f, BDD g) {
		if (f == g) {
			return f;
		}
		return ite(f, g, falseBDD);
	}

    /** Disjunction of two BDDs. */
	public static BDD or(BDD f, BDD g) {
		if (f == g) {
			return f;
		}
		return ite(f, trueBDD, g);
	}

	/** Implication of two BDDs. */
	public static BDD implies(BDD f, BDD g) {
		if (f == g) {
			return trueBDD;
		}
		return ite(f, g, trueBDD);
	}

	/** Equivalence of two BDDs. */
	public static BDD equiv(BDD f, BDD g) {
		if (f == g) {
			return trueBDD;
		}
		// Equivalence is computed as: if f then g else not g.
		return ite(f, g, not(g));
	}

	/** Exclusive or of two BDDs. */
	public static BDD xor(BDD f, BDD g) {
		if (f == g) {
			return falseBDD;
		}
		return ite(f, not(g), g);
	}

	/** Negated and of two BDDs. */
	public static BDD nand(BDD f, BDD g) {
		if (f == g) {
			return not(f);
		}
		return ite(f, not(g), trueBDD);
	}

	/** Negated or of two BDDs. */
	public static BDD nor(BDD f, BDD g) {
		if (f == g) {
			return not(f);
		}
		return ite(f, falseBDD, not(g));
	}

	/* Helper field for "exists-in-range". */
	Object mark;
	/* Helper field for "exists-in-range". */
	BDD tmp;

	/** Existencial quantification of a BDD over a single variable. */
	public static BDD exists(int idx, BDD b) {
		return exists(new SingletonRange(idx), b);
	}

    /** Existencial quantification of a BDD over a range of variables. */
	public static BDD exists(VariableRange r, BDD b) {
		Object mark = new Object();
		// The result must be read from b.tmp before the lock is released, since another traversal
		// may overwrite it.
		synchronized(sync) {
			exists(r, b, mark);
			b = b.tmp;
		}
		return b;
	}

	/** Universal quantification of a BDD over a single variable. */
	public static BDD forall(int idx, BDD b) {
		return forall(new SingletonRange(idx), b);
	}

    /** Universal quantification of a BDD over a range of variables. */
	public static BDD forall(VariableRange r, BDD b) {
		// Uses De Morgan: forall x. b equals not (exists x. not b).
		return not(exists(r, not(b)));
	}

    /* Object for synchronizing BDD operations. */
	final static Object sync = new Object();

	private static void exists(VariableRange r, BDD b, Object mark) {
		// Terminals are their own result and are never cached.
		if (b.isTerminal()) {
			b.tmp = b;
			return;
		}
		/* check if bdd was already visited */
		if (b.mark == mark) {
			return;
		}

		// The cache is keyed on range and node, so the same quantification is reused across calls.
		BDD res = existsCache.get(r, b);
		if (res != null) {
			b.tmp = res;
			return;
		}

		int v = b.getVariable();
		BDD t = b.getTrueSucc();
		BDD e = b.getFalseSucc();

		RangeRelation ris = r.inRange(v);

		// A variable in the range is eliminated by or-ing both quantified branches.
		if (ris == RangeRelation.IN_RANGE) {
			exists(r, t, mark);
			exists(r, e, mark);
			t = t.tmp;
			e = e.tmp;
            res = or(t, e);
		} else if (ris == RangeRelation.NOT_IN_RANGE) {
			exists(r, t, mark);
			exists(r, e, mark);
			t = t.tmp;
			e = e.tmp;
			// A variable outside the range is kept, and the node is rebuilt over its quantified
			// successors.
			res = getBDD(v, t, e);
		} else if (ris == RangeRelation.RANGE_PASSED) {
			// The node is returned unchanged without descending; this relies on variables below it
			// being at least v.
			res = b;
		} else {
            throw new IllegalArgumentException("Programming error: variable range returned illegal result");
        }
		existsCache.put(r, b, res);
		b.tmp = res;
	}

	/** Try to find a satisfying assignment for this BDD. */
	public Valuation satisfyingValuation() {
		// Returns null when no satisfying assignment exists; falsifyingValuation does the same for
		// the true BDD.
		if (isFalse()) {
			return null;
		}
		Valuation i = new Valuation();
		satisfyingValuation(i);
		return i;
	}

    /** Try to find a assignment that does NOT satisfy this BDD. */
	public Valuation falsifyingValuation() {
		if (isTrue()) {
			return null;
		}
		Valuation i = new Valuation();
		falsifyingValuation(i);
		return i;
	}

	abstract void satisfyingValuation(Valuation i);
	abstract void falsifyingValuation(Valuation i);

	/** Application of a monotonic renaming function. */
	public static BDD renameMono(BDD f, VariableRenaming r) {
		// postAction reads the successors' tmp, so the successors must have been processed first.
		// The renaming must keep variable order, since nodes are rebuilt without reordering.
		final class VarRenamer implements BDDIterator {
			VariableRenaming subst;
			BDD root;
			VarRenamer(VariableRenaming r, BDD f) {
				subst = r;
				root = f;
			}
			public void terminalAction(BDD b) {
				b.tmp = b;
			}
			public boolean preAction(BDD b) {
				return true;
			}
			public boolean midAction(BDD b) {
				return true;
			}
			public void postAction(BDD b) {
				BDD t = b.getTrueSucc().tmp;
				BDD e = b.getFalseSucc().tmp;
				int v = b.getVariable();
				b.tmp = getBDD(subst.apply(v), t, e);
			}
			BDD renamedBDD() {
				return root.tmp;
			}
		}
		VarRenamer v = new VarRenamer(r, f);
		f.traverse(v);
		return v.renamedBDD();
	}

	/** Iterates over all BDD nodes reachable from this BDD node. */
	public void traverse(BDDIterator i) {
		Object mark = new Object();
		synchronized(sync) {
			traverse(i, mark);
		}
	}

	abstract void traverse(BDDIterator i, Object mark);

	/** Computes the number of nodes in this BDD. */
	public int size() {
		// Counts terminals and inner nodes alike.
		final class BDDCounter implements BDDIterator {
			int cnt = 0;
			public void terminalAction(BDD b) {
				cnt++;
			}
			public boolean preAction(BDD b) {
				cnt++;
				return true;
			}
			public boolean midAction(BDD b) {
				return true;
			}
			public void postAction(BDD b) {

			}
			int getCount() {
				return cnt;
			}
		}
		BDDCounter b = new BDDCounter();
		traverse(b);
		return b.getCount();
	}

	/** Writes a dot-file representation of this BDD to <code>out</code>. */
	public void writeGraph(PrintWriter out) {
		writeGraph(out, null, false);
	}

	/** Writes a dot-file representation of this BDD to <code>out</code>,
		using the variable names <code>varNames</code>. */
	public void writeGraph(PrintWriter out, Vector<String> varNames) {
		writeGraph(out, varNames, false);
	}

	/** Writes a dot-file representation of this BDD to the file
		<code>fileName</code>. */
	public void writeGraph(String fileName, Vector<String> varNames, boolean showPartialCases) {
		try {
			// If the file cannot be opened, a message is printed and the method returns without
			// throwing.
			PrintWriter out = new PrintWriter(new FileOutputStream(fileName));
			writeGraph(out, varNames, showPartialCases);
			out.close();
		} catch (IOException e) {
			System.err.println("Couldn't create output file `" + fileName + "'");
		}
	}

	/** Writes a dot-file representation of this BDD to <code>out</code>,
		using the variable names <code>varNames</code>. */
	public void writeGraph(PrintWriter out, Vector<String> varNames, boolean showPartialCases) {
		// Partial-case mode hides the false leaf and the edges into it; it is turned off for the
		// false BDD, which would otherwise draw nothing.
		if (isFalse()) showPartialCases = false;
		final class BDDGraphWriter implements BDDIterator {
			int lastnode = 0;
			Hashtable<BDD, Integer> ndNumbers = new Hashtable<BDD, Integer>();
			Vector<String> varNames;
			PrintWriter out;
			boolean showPartialCases;
			BDDGraphWriter(PrintWriter out, Vector<String> varNames, boolean showPartialCases) {
				this.out = out;
				this.varNames = varNames;
				this.showPartialCases = showPartialCases;
			}
			public void terminalAction(BDD b) {
				ndNumbers.put(b, lastnode++);
			}
			public boolean preAction(BDD b) {
				ndNumbers.put(b, lastnode++);
				return true;
			}
			public boolean midAction(BDD b) {
				return true;
			}
			public void postAction(BDD b) {

			}
			void writeGraph() {
				out.println("digraph BDD {");
				out.println("fontname=\"Helvetica\";");
				for (BDD n : ndNumbers.keySet()) {
					writeNode(n);
				}
				out.println("}");
			}
			void writeNode(BDD n) {
				Integer num = ndNumbers.get(n);
				if (n.isTerminal()) {
					if (n.isTrue()) {
						out.print(num);
						out.print(" [");
						out.print("shape=box");
						out.print(", label=\"true\"");
						out.println("];");
					} else if (!showPartialCases) {
						out.print(num);
						out.print(" [");
						out.print("shape=box");
						out.print(", label=\"false\"");
						out.println("];");
					}
				} else {
					out.print(num);
					out.print(" [");
					out.print("label=\"");
					int vNum = n.getVariable();
					if (varNames != null) {
						// Variable names are indexed by variable number; a missing name falls back
						// to the number.
						try {
							out.print(varNames.elementAt(vNum));
						} catch (ArrayIndexOutOfBoundsException e) {
							out.print(vNum);
						}
					} else {
						out.print(vNum);
					}
					out.print("\"");
					out.println("];");

					BDD t = n.getTrueSucc();
					 if (!(showPartialCases && t.isFalse())) {
						 Integer ntNum = ndNumbers.get(t);
						 out.print(num);
						 out.print(" -> ");
						 out.print(ntNum);
				     out.println(" [color=green];");
					 }

					 BDD e = n.getFalseSucc();
					 if (!(showPartialCases && e.isFalse())) {
						 Integer neNum = ndNumbers.get(e);
						 out.print(num);
						 out.print(" -> ");
						 out.print(neNum);
						 out.println(" [color=red];");
					 }
				}
			}
		}
		BDDGraphWriter bgw = new BDDGraphWriter(out, varNames, showPartialCases);
		traverse(bgw);
		bgw.writeGraph();
	}

	/** Prints statistics on the underlying BDD structures. */
	public static void writeStatistics(PrintWriter out) {
		out.print("BDDs created: ");
		out.println(bddTable.size());
		out.print("ITE cache occupancy / collisions: ");
		long occ = iteCache.occupancy();
		long coll = iteCache.collisions();
		out.print(occ);
		out.print(" / ");
		out.print(coll);
		out.print(" (");
		// For example, occupancy 300 and 100 collisions print 25%. Empty counts give NaN, which
		// Math.round turns into 0.
		out.print(Math.round(100.0 * coll / (occ + coll)));
		out.println("%)");
		out.print("ITE cache reads / success: ");
		long reads = iteCache.reads();
		long hits = iteCache.hits();
		out.print(reads);
		out.print(" / ");
		out.print(hits);
		out.print(" (");
		out.print(Math.round(100.0 * hits / reads));
		out.println("%)");
		out.print("Exists cache occupancy / collisions: ");
		occ = existsCache.occupancy();
		coll = existsCache.collisions();
		out.print(occ);
		out.print(" / ");
		out.print(coll);
		out.print(" (");
		out.print(Math.round(100.0 * coll / (occ + coll)));
		out.println("%)");
		out.print("Exists cache reads / success: ");
		reads = existsCache.reads();
		hits = existsCache.hits();
		out.print(reads);
		out.print(" / ");
		out.print(hits);
		out.print(" (");
		out.print(Math.round(100.0 * hits / reads));
		out.println("%)");
	}
}
