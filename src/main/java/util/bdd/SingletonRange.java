package util.bdd;

///////////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////////

/**
 * Defines a variable range. An <code>SingletonRange</code> object 
 * represents a single variable. 
 */

public class SingletonRange implements VariableRange {

///////////////////////////////////////////////////////////////////////////////

    /**
     * the only variable of this range
     */

     int var;

///////////////////////////////////////////////////////////////////////////////

    /**
     * Creates a new <code>SingletonRange</code> instance.
     *
     * @param var the range's variable
     * @exception IllegalArgumentException if var <= 0
     */

    public SingletonRange(int var) {
        // Indices must be positive because a negative number denotes a negated variable in this
        // package, and 0 has no negation.
        if (var <= 0) {
            throw new IllegalArgumentException("Variable index out of range (var = " + var + ", must be positive"); 
        }
	this.var = var;
    }

///////////////////////////////////////////////////////////////////////////////

    /**
     * Checks if a given variable is equal to this range's variable.
     *
     * @param test the variable to check
     * @return IN_RANGE, NOT_IN_RANGE or RANGE_PASSED
     */
     
     @Override
     public RangeRelation inRange(int test) {
         // Smaller indices lie before the range and larger ones after it: for var 5, 4 is
         // NOT_IN_RANGE, 5 is IN_RANGE and 6 is RANGE_PASSED.
         if (test < var) {
             return RangeRelation.NOT_IN_RANGE;
         } else if (test == var) {
             return RangeRelation.IN_RANGE;
         } else {
             return RangeRelation.RANGE_PASSED;
         }
    }

///////////////////////////////////////////////////////////////////////////////

    /**
     * Tests if this variable range is equal another one.
     *
     * @param obj the other range
     * @return true if Range is equal to <code>other</code> otherwise false 
     */

    @Override
    public boolean equals(Object obj) {
	if (obj == null) return false;
	try {
	    SingletonRange other = (SingletonRange)obj;
	    // Equality is by index, so distinct objects for the same variable are equal here even
	    // though QuantCache matches ranges by identity.
	    return var == other.var;
	} catch (ClassCastException e) {
	    return false;
	}
    }

///////////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////////

}
