/*
 * Non-negative integers plus one infinity value. Equality covers both the flag and the number.
 */
package util;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

@NonNullByDefault
public class UnlimitedNatural {
	
	private boolean infty;
	private int natural;
	
	private static UnlimitedNatural INFTY = new UnlimitedNatural(true, 0);
	
	private UnlimitedNatural(boolean infty, int n) {
		this.infty = infty;
		this.natural = n;
	}
	
	public static UnlimitedNatural infty() {
		return INFTY;
	}
	
	public static UnlimitedNatural nat(int n) {
	    // Negative input is rejected only when assertions are enabled; otherwise it is stored as
	    // given.
	    assert (n >= 0) : "Cannot create an unlimited natural from " + n;
		return new UnlimitedNatural(false, n);
	}
	
	public boolean isInfty() {
		return this.infty;
	}
	
	public int getNatural() {
		return this.natural;
	}
	
	@Override
	public int hashCode() {
		// INFTY hashes to 0, as nat(0) does; equals still tells them apart by the flag.
		return this.natural;
	}

	@Override
	public boolean equals(@Nullable final Object o) {
		if (o == null) return false;
		try {
		    final UnlimitedNatural other = (UnlimitedNatural) o;
		    return (this.infty == other.infty && this.natural == other.natural);
		} catch (final ClassCastException e) {
		    return false;
		}
	}
	
	@Override
	public String toString() {
		if (this.infty) {
			return "infty";
		}
		return Integer.toString(this.natural);
	}
}
