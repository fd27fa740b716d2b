package util.bdd;

///////////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////////

class TerminalBDD extends BDD {

///////////////////////////////////////////////////////////////////////////////

    /**
     * the terminal type of this BDD (true or false)
     */

    boolean type;

///////////////////////////////////////////////////////////////////////////////

    /**
     * Creates a new <code>TerminalBDD</code> instance.
     *
     * @param type true if this is a true BDD otherwise false
     */

    TerminalBDD(boolean type) {
	// A type of true makes this the true terminal and false the false one. The valuation methods
	// add no literal because a terminal ends the path.
	this.type = type;
    }

//////////////////////////////////////////////////////////////////////////////////


    /**
     * Tests if this BDD is a terminal BDD. <code>TerminalBDD</code> overrides
     * this method.
     *
     * @return in this case true 
     */

    @Override
    public boolean isTerminal() {
        return true;
    }

///////////////////////////////////////////////////////////////////////////////

    /**
     * Gets the top variable of this BDD. In this case 
     * <code>Integer.MAX_VALUE</code> is returned
     *
     * @return Integer.MAX_VALUE
     */

    @Override
    public int getVariable() {
	// No int index exceeds Integer.MAX_VALUE, so a terminal never has a smaller top variable than
	// an inner node.
	return Integer.MAX_VALUE;
    }

    /**
     * Returns the (not implemented) true successor of this BDD. 
     * In this case null is returned.
     *
     * @return null
     */

    @Override
    public BDD getTrueSucc() {
	// Terminals have no successors; check isTerminal before descending, since this null fails on
	// the next call.
	return null;
    }
 
    /**
     * Returns the (not implemented) false successor of this BDD. 
     * In this case null is returned.
     *
     * @return null 
     */

    @Override
    public BDD getFalseSucc() {
	return null;
    }

///////////////////////////////////////////////////////////////////////////////

    /**
     * Returns the cofactor of this BDD with respect to a variable.
     * In this case it simply returns this BDD. 
     *
     * @param var the variable 
     * @return the cofactor of this BDD with respect to a variable
     */

    @Override
    public BDD cofactor(int var) {
        // A constant depends on no variable, so every cofactor is the terminal itself.
        return this;
    }

///////////////////////////////////////////////////////////////////////////////

    /**
     * Tests if this BDD is a true BDD.
     *
     * @return true for a true, otherwise false
     */

    @Override
    public boolean isTrue() {
	// Exactly one of isTrue and isFalse holds for a terminal, and neither holds for an inner node.
	return type;
    }

    /**
     * Tests if this BDD is a false BDD.
     *
     * @return true for a false, otherwise false
     */

    @Override
    public boolean isFalse() {
	return !type;
    }

///////////////////////////////////////////////////////////////////////////////

    /**
     * Traverses this BDD. 
     *
     * @param iterator the iterator whose terminal action is applied
     * @param mark the mark of the current traversal
     */

    @Override
    void traverse(BDDIterator iterator, Object mark) {

        // The same once-per-mark rule as inner nodes applies: a terminal's action runs at most
        // once per traversal, however many paths reach it.
        if (this.mark != mark) {
	    this.mark = mark;
	    iterator.terminalAction(this);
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
    }
    
    /**
     * Finds a falsifying valuation of this BDD.
     *
     * @param valuation the falsifying valuation accumulator
     */

    @Override
    void falsifyingValuation(Valuation valuation) {
    }

///////////////////////////////////////////////////////////////////////////////

    /**
     * Returns a string representation of this BDD.
     *
     * @return a string representation of this BDD
     */

    @Override
    public String toString() {
	// The constant is printed as true or false.
	StringBuffer buffer = new StringBuffer("BDD.Terminal(");
	buffer.append(type);
	buffer.append(")");
	return buffer.toString();
    }

//////////////////////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////////////////

}
