package util.bdd;

///////////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////////

/**
 * Defines general variable renamings.
 */

public interface VariableRenaming {

    /**
     * Applies a renaming to an integer parameter and returns the result.
     *
     * @param var the variable to rename
     * @return the renaming returns an integer value
     * @exception IllegalArgumentException if the renaming fails     
     */

    public int apply(int var) throws IllegalArgumentException;

}
