package util.bdd;

import java.lang.ref.WeakReference;

///////////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////////

class BDDTable {

    /**
     * the prime number capacities of the table 
     */

    private static final int[] CAPACITIES = {251, 307, 373, 449, 541,
                                             653, 787, 947, 1151, 1381,
                                             1657, 1993, 2393, 2879, 3457,
                                             4153, 4987, 5987, 7187, 8627,
                                             10357, 12433, 14923, 17909, 
                                             21491, 25793, 30971, 37171, 
                                             44617, 53549, 64271, 77137, 
                                             92567, 111091, 133319, 160001,
                                             192007, 230431, 276517, 331841,
                                             398213, 477857, 573437, 688133,
                                             825763, 990917, 1189109, 1426933,
                                             1712329, 2054821, 2465789,
                                             2958947, 3550741, 4260899,
                                             5113093, 6135721, 7362871,
                                             8835467, 10602569};

    /**
     * the default table capacity
     */

    private static final int DEFAULTCAPACITY = 44617;

    /**
     * this table's load factor 
     */

    private static final double LOADFACTOR = 0.85;

    /**
     * this table's rehash factor 
     */

    private static final double REHASHFACTOR = 2.9;
    
///////////////////////////////////////////////////////////////////////////////

    /**
     * the capacity of this table's entry vector
     */

    private int capacity = 0;

    /** 
     * the threshold of this table 
     */

    private int threshold = 0;

    /** 
     * the number of elements stored in this table 
     */

    private int count = 0;

    /** 
     * this table's entries vector 
     */

    private BDDEntry[] table = new BDDEntry[capacity];

///////////////////////////////////////////////////////////////////////////////

    /**
     * Creates a new <code>BDDTable</code> instance with
     * capacity <code>DEFAULTCAPACITY</code>.
     */

    BDDTable() {
	this(DEFAULTCAPACITY);
    }

    /**
     * Creates a new <code>BDDTable</code> instance with given capacity.
     *
     * @param minimumCapacity the minimum capacity
     */

    BDDTable(int minimumCapacity) {

	// find least prime number bigger than
	// minimumCapacity 

	for (int index = 0; index < CAPACITIES.length; index++) {
	    // The match must be strictly greater, so a request equal to a listed prime gets the next
	    // one. The default 44617 yields capacity 53549 and threshold (int)(53549 * 0.85) = 45516.
	    if (CAPACITIES[index] > minimumCapacity) {
		capacity = CAPACITIES[index];
		break;
	    }
	}

	// failure -> capacity = default

	if (capacity == 0) {
	    // This is reached only when minimumCapacity is at least 10602569, the largest listed
	    // prime; the table then starts at 44617 instead of failing.
	    capacity = DEFAULTCAPACITY;
	}

	// create table vector

	table = new BDDEntry[capacity];

	// compute table's threshold

	threshold = (int)(capacity * LOADFACTOR);
    }

///////////////////////////////////////////////////////////////////////////////

    /**
     * Gets the BDD from the table with given variable and successors.
     * If there is none it generates a new one.
     *
     * @param var the top variable
     * @param trueSucc the BDD's successor assuming <code>var</code> is true
     * @param falseSucc the BDD's successor assuming <code>var</code> is false
     * @return a BDD with given top variable and successors as its branches
     */

    BDD getBDD(int var, BDD trueSucc, BDD falseSucc) {

	// optimization: if both branches are the same, 
        // the (implicit) indicator var is irrelevant

        if (trueSucc == falseSucc) {
            // A node whose branches are identical is never created, so no stored node has trueSucc
            // == falseSucc.
            return trueSucc;
        }

	// get hash index

	int index = getHash(var, trueSucc, 
                            falseSucc) % capacity;

	// check whether bdd is already in table; if so return it 

	BDDEntry entry = table[index];

	// Successors are matched by identity. While a node is reachable, the same (var, trueSucc,
	// falseSucc) triple resolves to the same object, which is what lets the caches compare BDDs
	// with ==.
	while (entry != null) {

            BDD bdd;

            // skip entries whose BDD has already been collected
            if ((bdd = entry.bddRef.get()) != null) {

                if (bdd.getVariable() == var && 
                    bdd.getTrueSucc() == trueSucc &&
                    bdd.getFalseSucc() == falseSucc) {
                    return bdd;
                }
            } 
            // Entries whose BDD was collected stay in the chain; only rehash unlinks them and
            // lowers count.
            entry = entry.next;            
	}

	// generate a new bdd and put it into the table

	BDD bdd = new InnerBDD(var, trueSucc, falseSucc);

	// The table holds only a weak reference; the reference returned to the caller keeps the node
	// alive.
	entry = new BDDEntry(bdd, table[index]);
	table[index] = entry;
	count++;

	// test if we should rehash

	if (count > threshold) {
	    // Rehash runs after insertion so the new entry is moved too. Count still includes
	    // collected entries here, so a rehash may drop it well below the new threshold.
	    rehash();
	}

	// return result

	return bdd;
    }

    /**
     * Returns the size of this table.
     *
     * @return the number of elements this table stores
     */

    int size() {
	return count;
    }

///////////////////////////////////////////////////////////////////////////////

    /**
     * Rehash this table, e.g. multiply the size by REHASHFACTOR.
     */

    private void rehash() {
	
	// The new capacity is the first listed prime at least 2.9 times the old one: from 53549 the
	// target is 155292.1, giving 160001. Once the list is exhausted it stays at 10602569 and the
	// table is only rebuilt.
	int newCapacity = 0;
	int oldCapacity = capacity;

	// find the smallest prime at least REHASHFACTOR
	// times bigger than the old capacity

	for (int index = 0; 
             index < CAPACITIES.length && newCapacity < REHASHFACTOR * oldCapacity;
             index++) {
	    newCapacity = CAPACITIES[index];
	}

	capacity = newCapacity;

	// compute new threshold

	threshold = (int)(newCapacity * LOADFACTOR);

	// allocate new table

	BDDEntry[] newTable = new BDDEntry[newCapacity];

	// remove stale entries and reorganize others

        while (oldCapacity-- > 0) {
           
	    BDDEntry entry = table[oldCapacity];

	    while (entry != null) {

                BDDEntry current = entry;
		entry = entry.next;
		BDD bdd = current.bddRef.get();
		if (bdd == null) {
		    // Collected entries are dropped here, the only place count decreases.
		    count--;
		    continue;
		}
		int newIndex = getHash(bdd.getVariable(),
                                       bdd.getTrueSucc(), 
                                       bdd.getFalseSucc()) % newCapacity;
		// Entries are relinked, not copied, so chain order within a bucket may reverse.
		current.next = newTable[newIndex];
		newTable[newIndex] = current;
	    }
	}
	table = newTable;
    }

///////////////////////////////////////////////////////////////////////////////

    /**
     * Computes the hash value of a given unique node.
     *
     * @param var the top variable
     * @param trueSucc the BDD's successor assuming <code>var</code> is true
     * @param falseSucc the BDD's successor assuming <code>var</code> is false
     * @return the hash value 
     */

    private final static int getHash(int var, BDD trueSucc, BDD falseSucc) {
        // The sign bit is masked so the caller's % capacity never yields a negative index.
        return (trueSucc.hashCode() << 4 ^
                falseSucc.hashCode() >> 4 ^
                var << 8
                ) & 0x7FFFFFFF;
    }

///////////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////////

    /**
     * A <code>BDDEntry</code> represents an entry of a
     * <code>BDDTable</code>.
     */

    private final class BDDEntry {

        /** the BDD of this entry */

        WeakReference<BDD> bddRef;

        /** the next element in the chain */

	BDDEntry next;

        BDDEntry(BDD bdd, BDDEntry next) {
            this.bddRef = new WeakReference<BDD>(bdd);
	    this.next = next;
        }
    }

///////////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////////

}
