package util.bdd;

import java.util.Vector;

///////////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////////

/**
 * Defines a variable range. An <code>IntervalRange</code> object 
 * represents a consecutive interval of named variables. 
 */

public class IntervalRange implements VariableRange {

///////////////////////////////////////////////////////////////////////////////

    /** 
     * the index of the first variable in this range 
     */
    
    int firstVariable;

    /** 
     * the names of the variables in this range 
     */
    
    Vector<String> varNames;

///////////////////////////////////////////////////////////////////////////////

    /**
     * Creates a new <code>IntervalRange</code> instance.
     *
     * @param var the index of the first variable in the range
     */

    public IntervalRange(int var) {
	this.firstVariable = var;
	this.varNames = new Vector<String>();
    }

/////////////////////////////////////////////////////////////////////////////////

    /**
     * Adds a name to this range.
     *
     * @param varName the variable's name
     */

    public synchronized void addVariable(String varName) {
	// Each added name extends the range by one variable, changing later inRange and equals results
	// for this object.
	varNames.addElement(varName);
    }

/////////////////////////////////////////////////////////////////////////////////

    /**
     * Returns the variables of this range.
     *
     * @return the variables of this range
     */

    public Vector<String> getVarnames() {
	// The live vector is returned, so additions made through it also grow the range.
	return varNames;
    }

///////////////////////////////////////////////////////////////////////////////

    /**
     * Checks if a given variable is in this range.
     *
     * @param var the variable to check
     * @return IN_RANGE, NOT_IN_RANGE or RANGE_PASSED
     */
     
     @Override
     public RangeRelation inRange(int var) {
         // The range covers firstVariable through firstVariable + size - 1. With firstVariable 3
         // and four names, 3..6 are IN_RANGE, 2 is NOT_IN_RANGE and 7 is RANGE_PASSED. With no
         // names every var from firstVariable up is RANGE_PASSED.
         if (var < firstVariable) {
             return RangeRelation.NOT_IN_RANGE;
         } else if (var < firstVariable + varNames.size()) {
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
     * @return true if range is equal to <code>other</code> otherwise false 
     */

    @Override
    public boolean equals(Object obj) {
	if (obj == null) return false;
	try {
	    IntervalRange other = (IntervalRange)obj;
	    // Names are not compared; ranges with the same start and length are equal.
	    return firstVariable == other.firstVariable && 
		   varNames.size() == other.varNames.size();
	} catch (ClassCastException e) {
	    return false;
	}
    }

///////////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////////

}
