package util.bdd;

///////////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////////

public class QuantCache {

///////////////////////////////////////////////////////////////////////////////

    /**
     * the default cache size
     */

    private static final int DEFAULTSIZE = 12799;

///////////////////////////////////////////////////////////////////////////////

    /**
     * The BDDs recorded in quantifier position
     */

    BDD[] argBDD;

    /**
     * The variable ranges of recorded quantified BDDs
     */

    VariableRange[] argRng;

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
     * Creates a new <code>QuantCache</code> with default size.
     */

    public QuantCache() {
	this(DEFAULTSIZE);
    }

    /**
     * Creates a new <code>QuantCache</code> instance.
     *
     * @param size the size of the cache
     */

    public QuantCache(int size) {
        this.size = size;
        argBDD = new BDD[size];
        argRng = new VariableRange[size]; 
        resultBDD = new BDD[size];       
    }

///////////////////////////////////////////////////////////////////////////////

    /**
     * Gets a BDD result.
     *
     * @param range the variable ranged used for quantification
     * @param arg the BDD recorded in quantifier position
     * @return the result BDD 
     */

    public synchronized BDD get(VariableRange range, BDD arg) { 

	// This cache is direct-mapped like ITECache, with one entry per index. A null range or arg
	// throws NullPointerException from hashCode.
	int index = getIndexFor(range, arg);

	reads++;

        // The range is compared by identity, not equals, so an equal but distinct range object
        // misses. An empty cell has a null argBDD and never matches.
        if (argBDD[index] != null &&
            argBDD[index] == arg &&
            argRng[index] == range) {
	    hits++;
	    return resultBDD[index]; 
	}		
	// A miss is signalled by null, so a stored null result reads as a miss.
	return null;
     }

    /**
     * Puts an operation result into the cache.
     *
     * @param range the variable ranged used for quantification
     * @param arg the BDD recorded in quantifier position
     * @param result the result BDD 
     * @return <code>result</code> 
     */

    public synchronized BDD put(VariableRange range, BDD arg, BDD result) {

	int index = getIndexFor(range, arg);

        // Arg is non-null here, so a filled cell stays occupied until clear; overwriting any
        // existing entry counts as a collision.
        if (argBDD[index] == null) {
            occupied++;
        } else {
            collisions++;
        }
        // All three arrays are written together under the lock, so a cell never pairs one
        // operation's arg with another's range. They hold strong references until clear.
        argBDD[index] = arg;
        argRng[index] = range;
        resultBDD[index] = result;
	return result;
    }

    /**
     * Clears this cache.
     */

    public synchronized void clear() {

        // New arrays drop every cached reference; a cache that never stored anything keeps its
        // arrays.
        if (occupied != 0) {
            argBDD = new BDD[size];
            argRng = new VariableRange[size];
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
     * Computes an index into this cache from an operational argument and
     * a quantifying range. 
     *
     * @param range the variable ranged used for quantification
     * @param arg the BDD recorded in quantifier position
     * @return the position index
     */

    private final int getIndexFor(VariableRange range, BDD arg) {
        // The range hash is shifted by 7 before mixing with arg. The mask keeps the value
        // non-negative so % size lies in 0..size-1.
        return ((range.hashCode() << 7 ^ 
                arg.hashCode()) & 0x7fffffff) % size;
    }

///////////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////////

}
