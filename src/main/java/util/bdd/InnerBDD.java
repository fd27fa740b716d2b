package util.bdd;

///////////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////////

class InnerBDD extends BDD {

///////////////////////////////////////////////////////////////////////////////

    /** 
     * the top variable
     */

    int var;

    /** 
     * the BDD's successor assuming <code>var</code> is true
     */

    BDD iftrue;

    /** 
     * the BDD's successor assuming <code>var</code> is false
     */

    BDD iffalse = null;

///////////////////////////////////////////////////////////////////////////////

    /**
     * Creates a new <code>InnerBDD</code> instance.
     *
     * @param var the top variable
     * @param iftrue the BDD's successor assuming <code>var</code> is true
     * @param iffalse the BDD's successor assuming <code>var</code> is false
     */

    InnerBDD(int var, BDD iftrue, BDD iffalse) {
	this.var = var;
	this.iftrue = iftrue;
	this.iffalse = iffalse;
    }

///////////////////////////////////////////////////////////////////////////////

    /**
     * Tests if this BDD is a terminal BDD. <code>InnerBDD</code> overrides
     * this method.
     *
     * @return in this case false 
     */

    @Override
    public boolean isTerminal() {
        return false;
    }

    /**
     * Tests if this BDD is a true BDD. <code>InnerBDD</code> overrides
     * this method.
     *
     * @return in this case false 
     */

    @Override
    public boolean isTrue() {
        return false;
    }

    /**
     * Tests if this BDD is a false BDD. <code>InnerBDD</code> overrides
     * this method.
     *
     * @return in this case false 
     */

    @Override
    public boolean isFalse() {
        return false;
    }

///////////////////////////////////////////////////////////////////////////////

    /**
     * Gets the top variable of this BDD.
     *
     * @return the top variable
     */

    @Override
    public int getVariable() {
	return var;
    }

    /**
     * Gets the true successor of this BDD.
     *
     * @return the true successor of this BDD
     */

    @Override
    public BDD getTrueSucc() {
	return iftrue;
    }
 
    /**
     * Gets the false successor of this BDD.
     *
     * @return the false successor of this BDD
     */

    @Override
    public BDD getFalseSucc() {
	return iffalse;
    }

///////////////////////////////////////////////////////////////////////////////

    /**
     * Returns the cofactor of this BDD with respect to a variable. 
     *
     * @param variable the variable 
     * @return the cofactor of this BDD with respect to a variable
     */

    @Override
    public BDD cofactor(int variable) {        
	// The sign of the literal selects the branch: positive gives iftrue, negative gives iffalse.
	// An index below var leaves this node unchanged. -Integer.MIN_VALUE overflows to a negative
	// value, so that argument also returns this.
	if ((variable < 0 ? -variable : variable) < var) {            
	    return this;
        } else {
            if (variable > 0) {
                return iftrue;
            } else {
                return iffalse;
            }
        }
    }

///////////////////////////////////////////////////////////////////////////////

    /**
     * Traverses this BDD. 
     *
     * @param iterator the iterator whose actions are applied
     * @param mark the mark of the current traversal
     */

    @Override
    void traverse(BDDIterator iterator, Object mark) {

	// The mark is compared by identity. Each traversal needs a fresh mark object so shared
	// subgraphs are visited once; reusing a mark skips every node already stamped with it.
	if (this.mark != mark) {
	    this.mark = mark;
	    // Visit order is preAction, true branch, midAction, false branch, postAction. A false
	    // preAction prunes both branches; a false midAction skips the false branch and postAction.
	    if (iterator.preAction(this)) {
		iftrue.traverse(iterator, mark);
		if (iterator.midAction(this)) {
		    iffalse.traverse(iterator, mark);
		    iterator.postAction(this);
		}
	    }
	}
    }

///////////////////////////////////////////////////////////////////////////////

    /**
     * Finds a satisfying valuation of this BDD.
     *
     * @param valuation the satisfying valuation accumulator
     */

    @Override
    void satisfyingValuation(Valuation valuation) {
	// Only the false terminal is avoided; any other true branch is taken, which relies on every
	// BDD except the false terminal having a path to true. Literals are var for true and -var for
	// false.
	if (iftrue.isFalse()) {
	    valuation.addVariable(-var);
	    iffalse.satisfyingValuation(valuation);
	} else {
	    valuation.addVariable(var);
	    iftrue.satisfyingValuation(valuation);	    
	}
    }

    /**
     * Finds a falsifying valuation of this BDD.
     *
     * @param valuation the falsifying valuation accumulator
     */

    @Override
    void falsifyingValuation(Valuation valuation) {
	// This mirrors satisfyingValuation, steering away from the true terminal instead.
	if (iftrue.isTrue()) {
	    valuation.addVariable(-var);
	    iffalse.falsifyingValuation(valuation);
	} else {
	    valuation.addVariable(var);
	    iftrue.falsifyingValuation(valuation);	    
	}
    }

///////////////////////////////////////////////////////////////////////////////

    /**
     * Returns a string representation of this BDD.
     *
     * @return a string representation of this BDD
     */

    @Override
    public String toString() {
	// Only the top variable is printed, not the successors.
	StringBuffer buffer = new StringBuffer("BDD.Inner(");
	buffer.append(var);
	buffer.append(")");
	return buffer.toString();
    }

///////////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////////

}
