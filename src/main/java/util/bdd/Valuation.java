package util.bdd;

import java.io.PrintWriter;
import java.util.Vector;

///////////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////////

public class Valuation {

///////////////////////////////////////////////////////////////////////////////

    /**
     * a vector of indicator variables representing a satisfying valuation
     */

    Vector<Integer> vars;

///////////////////////////////////////////////////////////////////////////////

    /**
     * Creates a new <code>Valuation</code> instance.
     */

    Valuation() {
	this.vars = new Vector<Integer>();      
    }

    /**
     * Creates a new <code>Valuation</code> instance with guessed capacity.
     *
     * @param capacity the expected number of variables of the valuation 
     */

    Valuation(int capacity) {
	this.vars = new Vector<Integer>(capacity);
    }

///////////////////////////////////////////////////////////////////////////////

    /**
     * Adds an indicator variable to the valuation.
     *
     * @param var the value of the indicator variable
     */

    void addVariable(int var) {
	// Literals are signed: var means true and -var means false. Duplicates and conflicting signs
	// are not checked.
	vars.addElement(var);
    }

///////////////////////////////////////////////////////////////////////////////

    /**
     * Returns true if this valuation is trivial, e.g. has no variables.
     *
     * @return true if this valuation is trivial
     */

    public boolean isTrivial() {
	// An empty valuation constrains nothing; it is what a terminal BDD yields.
	return vars.size() == 0 ? true : false;
    }

///////////////////////////////////////////////////////////////////////////////

    /**
     * Returns the BDD represented by this valuation. 
     *
     * @return the BDD represented by this valuation 
     */

    public BDD asBDD() {
        int var;
        // The result starts from true, so an empty valuation gives the true BDD; [3, -5] gives var
        // 3 AND NOT var 5.
        BDD result = BDD.trueBDD();

        for (int index = 0; index < vars.size(); index++) {
            var = vars.elementAt(index).intValue();

            if (var < 0) {
                result = BDD.and(result, BDD.not(BDD.varBDD(-var)));

            } else {
                result = BDD.and(result, BDD.varBDD(var));
            }
        }
        return result;
    }

///////////////////////////////////////////////////////////////////////////////

    /**
     * Prints a textual representation of this valuation.
     *
     * @param writer the print writer
     * @param varNames the variables' names
     */

    public void print(PrintWriter writer, Vector<String> varNames) {
        int var;

	// An empty valuation prints (any) because every assignment satisfies it.
	if (vars.size() == 0) {
            writer.print("(any)");
        }
	for (int index = 0; index < vars.size(); index++) {
	    if (index > 0) {
		writer.print(", ");
	    }
            var = vars.elementAt(index).intValue();
            if (var < 0) {
                writer.print("~"); 
            }
	    var = Math.abs(var);
	    try {
		// Names are looked up by the absolute variable index. A missing index or a null vector
		// falls back to printing the number, as in "~4".
		writer.print(varNames.elementAt(var));
	    } catch (Throwable t) {
		writer.print(var);
	    }
	}
    }

///////////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////////

}
