/*
 * Integers extended with negative and positive infinity, ordered by lt and leq. The factories set
 * at most one of the two flags and leave the integer part at 0 for the infinities, so equals can
 * compare all three fields. The infinities come from shared instances, but comparisons go through
 * equals.
 */
package util;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

@NonNullByDefault
public class UnlimitedInteger {
	
	private boolean negInfty;
	private int integer;
	private boolean posInfty;
	
	private static UnlimitedInteger NEGINFTY = new UnlimitedInteger(true, 0, false);
	private static UnlimitedInteger POSINFTY = new UnlimitedInteger(false, 0, true);
	
	private UnlimitedInteger(boolean negInfty, int integer, boolean posInfty) {
		this.negInfty = negInfty;
		this.integer = integer;
		this.posInfty = posInfty;
	}
	
	public static UnlimitedInteger negInfty() {
		return NEGINFTY;
	}
	
	public static UnlimitedInteger integer(int i) {
		return new UnlimitedInteger(false, i, false);
	}
	
	public static UnlimitedInteger posInfty() {
		return POSINFTY;
	}
	
	public boolean isInfty() {
		return (this.negInfty || this.posInfty);
	}
	
	public boolean isNegInfty() {
		return this.negInfty;
	}
	
	public boolean isPosInfty() {
		return this.posInfty;
	}
	
	public int getInteger() {
		return this.integer;
	}
	
	public boolean lt(final UnlimitedInteger other) {
		// The left infinities are settled before the right side is examined:
		// negInfty().lt(posInfty()) is true, while posInfty().lt(posInfty()) is false.
		if (this.equals(posInfty())) {
			// posInfty is larger than all
			return false;
		} else if (this.equals(negInfty())) {
			// negInfty is smaller (or equal) than everything
			return ( ! other.equals(negInfty()));
		} else if (other.equals(posInfty())){
			// anything is smaller than posInfty
			return true;
		} else if (other.equals(negInfty())) {
			// nothing is smaller than negInfty
			return false;
		}
		// Both values are finite here, so integer(2).lt(integer(5)) is true.
		return this.integer < other.integer;			
		
	}

	public boolean leq(final UnlimitedInteger other) {
		// lt is false for equal values, so equals supplies the equal case; leq(negInfty, negInfty)
		// is true only through equals.
		return (this.equals(other) || this.lt(other));
	}
	
	@Override
	public int hashCode() {
		// The infinities hash to 0, as integer(0) does; this agrees with equals because equal
		// values share the integer field.
		return this.integer;
	}

	@Override
	public boolean equals(@Nullable final Object o) {
		if (o == null) return false;
		try {
		    final UnlimitedInteger other = (UnlimitedInteger) o;
		    return (this.negInfty == other.negInfty && this.integer == other.integer && this.posInfty == other.posInfty);
		} catch (final ClassCastException e) {
		    return false;
		}
	}
	
	@Override
	public String toString() {
		if (this.negInfty) {
			return "-infty";
		} else if (this.posInfty) {
			return "infty";
		}
		return Integer.toString(this.integer);
	}
}
