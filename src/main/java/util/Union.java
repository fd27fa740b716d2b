/*
 * Holds one of two alternative values, built through left or right, with value equality and a
 * Cases builder that dispatches on the side that is set. Cases is an inner class, so it reads the
 * enclosing union's fields; callers register the functions they need and then call apply.
 */
package util;

import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

import org.eclipse.jdt.annotation.Nullable;

public class Union<T,U> {

    private @Nullable T left;
    private @Nullable U right;

    /**
     * Private, so a union can only come from the left or right factories.
     */
    private Union() {};

    public static <T,U> Union<T,U> left(final T left) {
        final Union<T,U> union = new Union<>();
        union.left = left;
        return union;
    }

    public static <T,U> Union<T,U> right(final U right) {
        final Union<T,U> union = new Union<>();
        union.right = right;
        return union;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.left,this.right);
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean equals(@Nullable final Object o) {
        if (o == null) return false;
        try {
            // Generic arguments are erased, so this cast only checks that o is some Union; any
            // other type throws ClassCastException and yields false.
            final Union<T,U> union = (Union<T,U>) o;
            return Objects.equals(this.left,union.left) && Objects.equals(this.right, union.right);
        } catch (final ClassCastException e) {
            return false;
        }
    }
    
    @Override
    public String toString() {
    	final StringBuilder sb = new StringBuilder();
    	sb.append("<");
    	// A null left is taken to mean the right side holds the value.
    	if (this.left != null) {
    		sb.append(this.left);
    	} else {
    		sb.append(this.right);
    	}
    	sb.append(">");
    	return sb.toString();
    }
    
    /**
     * Functions start as null; the one for the side that is set must be registered before apply is
     * called.
     */
    public class Cases<X> {
    	
    	private Function<T, X> left = null;
    	private Function<U, X> right = null;
    	private Supplier<X> otherwise = null;
    	
    	public Cases<X> left(final Function<T, X> leftFun) {
    		this.left = leftFun;
    		return this;
    	}
    	
    	public Cases<X> right(final Function<U, X> rightFun) {
    		this.right = rightFun;
    		return this;
    	}
    	
    	public Cases<X> otherwise(final Supplier<X> otherwiseFun) {
    		this.otherwise = otherwiseFun;
    		return this;
    	}
    	
    	public X apply() {
    		if (Union.this.left != null) {
    			return this.left.apply(Union.this.left);
    		} else if (Union.this.right != null) {
    			return this.right.apply(Union.this.right);
    		}
    		// Reached when both sides are null, for example after left(null); the assertion is
    		// checked only when assertions are enabled.
    		assert otherwise != null : "No default for case distinction on union type";
    		return this.otherwise.get();
    	}
    }
}
