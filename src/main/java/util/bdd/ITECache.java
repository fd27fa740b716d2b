package util.bdd;

///////////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////////

public class ITECache {

///////////////////////////////////////////////////////////////////////////////

    /**
     * the default cache size
     */

    private static final int DEFAULTSIZE = 12799;

///////////////////////////////////////////////////////////////////////////////

    /**
     * The BDDs recorded in conditional position
     */

    BDD[] condBDD;

    /**
     * The BDDs recorded in "then" position
     */

    BDD[] thenBDD;

    /**
     * The BDDs recorded in "else" position
     */

    BDD[] elseBDD;

    /**
     * The result BDDs of recorded operations
     */

    BDD[] resultBDD;

///////////////////////////////////////////////////////////////////////////////

    /**
     * The size of this cache
     */

    int size;

    /**
     * The number of cell reads of this cache
     */

    long reads;

    /**
     * The number of cache hits
     */

    long hits;

    /**
     * The number of collisions placing new values into the cache
     */

    long collisions;

    /**
     * The number of occupied cache cells
     */

    long occupied = 0;

///////////////////////////////////////////////////////////////////////////////

    /**
     * Creates a new <code>ITECache</code> with default size.
     */

    public ITECache() {
	this(DEFAULTSIZE);
    }

    /**
     * Creates a new <code>ITECache</code> instance.
     *
     * @param size the size of the cache
     */

    public ITECache(int size) {
        this.size = size;
        condBDD = new BDD[size];
        thenBDD = new BDD[size]; 
        elseBDD = new BDD[size]; 
        resultBDD = new BDD[size];       
    }

///////////////////////////////////////////////////////////////////////////////

    /**
     * Gets a BDD result.
     *
     * @param cond the BDD recorded in conditional position
     * @param thenArg the BDD recorded in "then" position
     * @param elseArg the BDD recorded in "else " position
     * @return the result BDD 
     */

    public synchronized BDD get(BDD cond, BDD thenArg, BDD elseArg) { 

	// The cache is direct-mapped: each index holds at most one recorded operation, so a lookup
	// inspects a single cell. A null argument throws NullPointerException from hashCode.
	int index = getIndexFor(cond, thenArg, elseArg);

	reads++;

        // Operands are compared by identity, relying on BDDTable returning one object per (var,
        // trueSucc, falseSucc). An empty cell has a null cond and never matches.
        if (condBDD[index] != null &&
            condBDD[index] == cond &&
            thenBDD[index] == thenArg &&
            elseBDD[index] == elseArg) {
	    hits++;
	    return resultBDD[index]; 
	}		
	// A miss is signalled by null, so a cached null result reads the same as a miss.
	return null;
     }

    /**
     * Puts an operation result into the cache.
     *
     * @param cond the BDD recorded in conditional position
     * @param thenArg the BDD recorded in "then" position
     * @param elseArg the BDD recorded in "else " position
     * @param result the result BDD 
     * @return <code>result</code> 
     */

    public synchronized BDD put(BDD cond, BDD thenArg, BDD elseArg, BDD result) {

	int index = getIndexFor(cond, thenArg, elseArg);

        // Cond cannot be null here, so a filled cell stays non-null until clear. Occupied
        // therefore counts distinct cells used, while collisions counts every overwrite, even of
        // an identical entry.
        if (condBDD[index] == null) {
            occupied++;
        } else {
            collisions++;
        }
        // The previous entry is overwritten unconditionally. The arrays hold strong references, so
        // recorded BDDs and their BDDTable entries stay live until clear.
        condBDD[index] = cond;
        thenBDD[index] = thenArg;
        elseBDD[index] = elseArg;
        resultBDD[index] = result;
	return result;
    }

    /**
     * Clears this cache.
     */

    public synchronized void clear() {

        // Fresh arrays release every cached reference; allocation is skipped when nothing was ever
        // stored.
        if (occupied != 0) {
            condBDD = new BDD[size];
            thenBDD = new BDD[size]; 
            elseBDD = new BDD[size]; 
            resultBDD = new BDD[size];
        }
        occupied = 0;
	collisions = 0;
	reads = 0;
	hits = 0;
    }        

    /**
     * Returns the size of this cache.
     *
     * @return the size of this cache
     */

    public int size() {
	return size;
    }

    /**
     * Returns the number of occupied cache cells.
     *
     * @return the occupancy of this cache
     */

    public long occupancy() {
	return occupied;
    }

    /**
     * Returns the number of cache cells reads.
     *
     * @return the number of cell reads of this cache
     */

    public long reads() {
	return reads;
    }

    /**
     * Returns the number of cache hits.
     *
     * @return the number of cache hits
     */

    public long hits() {
	return hits;
    }

    /**
     * Returns the number of cache collisions.
     *
     * @return the number of cache collisions
     */

    public long collisions() {
	return collisions;
    }

///////////////////////////////////////////////////////////////////////////////

    /**
     * Computes an index into this cache from three given 
     * operand hashes.
     *
     * @param cond the BDD recorded in conditional position
     * @param thenArg the BDD recorded in "then" position
     * @param elseArg the BDD recorded in "else " position
     * @return the position index 
     */

    private final int getIndexFor(BDD cond, BDD thenArg, BDD elseArg) {
        // The mask clears the sign bit before % size, keeping the index in 0..size-1. A size of 0
        // makes this throw ArithmeticException.
        return ((cond.hashCode() << 2 ^ 
                thenArg.hashCode() << 1 ^ 
                elseArg.hashCode()) & 0x7fffffff) % size;
    }

///////////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////////

}
