/*
 * Models the values a Smile variable can take: constants, the two booleans and an unknown value.
 * The three non-constant values are singletons created with no constant and distinguished by
 * reference. This lets neg, eq, and and or apply three-valued logic, where unknown propagates
 * unless the other operand already decides the result. The set-level and/or combine sets of
 * possible booleans, and Cases gives a typed dispatch over one value.
 */
package uml.smile;

import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

import util.Sets;

@NonNullByDefault
public class SValue {

		/**
		 * Null for the boolean and unknown values; non-null for values built from a constant,
		 * including the empty value.
		 */
		private @Nullable SConstant constant;

		private SValue(@Nullable SConstant constant) {
			this.constant = constant;
		}
	
		public static SValue constant(SConstant constant) {
			return new SValue(constant);
		}
		
		/**
		 * All three share a null constant, and hence the same hash code; only reference comparison
		 * tells them apart.
		 */
		private static final SValue UNKNOWNVALUE = new SValue(null);	
		private static final SValue FALSEVALUE = new SValue(null);	
		private static final SValue TRUEVALUE = new SValue(null);
		private static final SValue EMPTYVALUE = new SValue(SConstant.empty());
		
		public static SValue unknownValue() {
			return UNKNOWNVALUE;
		}
		
		public static SValue falseValue() {
			return FALSEVALUE;
		}
		
		public static SValue trueValue() {
			return TRUEVALUE;
		}

		public static SValue booleanValue(boolean b) {
			return b? TRUEVALUE : FALSEVALUE;
		}
		
		public static SValue emptyValue() {
			return EMPTYVALUE;
		}		
	
		/** Returns null if the value is symbolic. */
		public @Nullable SConstant getConstant() {
			return constant;
		}
		
		/** Logical operators. */
		public SValue neg() {
			// Unknown values and constant values both negate to unknown.
			if (this == TRUEVALUE)
				return FALSEVALUE;
			else if (this == FALSEVALUE) 
				return TRUEVALUE;
			else
				return UNKNOWNVALUE;
		}
		
		public SValue eq(SValue rhs) {
			// Two values built from equal constants compare as true; unknown on either side yields
			// unknown.
			if ((this == UNKNOWNVALUE) || (rhs == UNKNOWNVALUE))
				return UNKNOWNVALUE;
			else
				return booleanValue(this.equals(rhs));
		}
		
		public SValue neq(SValue rhs) {
			if ((this == UNKNOWNVALUE) || (rhs == UNKNOWNVALUE))
				return UNKNOWNVALUE;
			else
				return booleanValue(!this.equals(rhs));
		}
		
		public SValue and(SValue rhs) {
			// False on either side decides the result even if the other side is unknown, while
			// true with unknown or with a constant gives unknown.
			if ((this == FALSEVALUE) || (rhs == FALSEVALUE))
				return FALSEVALUE;
			else if ((this == TRUEVALUE) && (rhs == TRUEVALUE)) {
				return TRUEVALUE;
			} else
				return UNKNOWNVALUE;
		}

		public static Set<SValue> and(Set<SValue> lhs, Set<SValue> rhs) {
			// Any non-boolean element in either set turns the result into {unknown}. Otherwise an
			// empty operand gives an empty set, {false} on either side forces {false}, {true} on
			// one side returns the other side, and two mixed sets are unioned, so {true,false}
			// with {true,false} stays {true,false}.
			if (!Sets.elements(FALSEVALUE,TRUEVALUE).containsAll(Sets.union(lhs,rhs))) {
				return Sets.singleton(UNKNOWNVALUE);
			} else if (lhs.isEmpty() || rhs.isEmpty()) {
				return Sets.empty();
			} else if (lhs.equals(Sets.singleton(FALSEVALUE)) || rhs.equals(Sets.singleton(FALSEVALUE))) {
				return Sets.singleton(FALSEVALUE);
			} else if (lhs.equals(Sets.singleton(TRUEVALUE))) {
				return rhs;
			} else if (rhs.equals(Sets.singleton(TRUEVALUE))) {
				return lhs;
			} else {
				return Sets.union(lhs,rhs);
			}
		}

		public SValue or(SValue rhs) {
			// True on either side wins even over unknown; two falses give false; every other pair,
			// including constants, gives unknown.
			if ((this == TRUEVALUE) || (rhs == TRUEVALUE))
				return TRUEVALUE;
			else if ((this == FALSEVALUE) && (rhs == FALSEVALUE)) {
				return FALSEVALUE;
			} else 
				return UNKNOWNVALUE;
		}
		
		
		public static Set<SValue> or(Set<SValue> lhs, Set<SValue> rhs) {
			// Mirrors the set-level and: {true} on either side forces {true}, and {false} acts as
			// the neutral side.
			if (!Sets.elements(FALSEVALUE,TRUEVALUE).containsAll(Sets.union(lhs,rhs))) {
				return Sets.singleton(UNKNOWNVALUE);
			} else if (lhs.isEmpty() || rhs.isEmpty()) {
				return Sets.empty();
			} else if (lhs.equals(Sets.singleton(TRUEVALUE)) || rhs.equals(Sets.singleton(TRUEVALUE))) {
				return Sets.singleton(TRUEVALUE);
			} else if (lhs.equals(Sets.singleton(FALSEVALUE))) {
				return rhs;
			} else if (rhs.equals(Sets.singleton(FALSEVALUE))) {
				return lhs;
			} else {
				return Sets.union(lhs,rhs);
			}
		}
		
		public Set<SConstant> getConstants() {
			// Boolean and unknown values contribute no constant, so they yield an empty set.
			SConstant c = this.constant;
			if (c != null) {
				return Sets.singleton(c);
			} else {
				return Sets.empty();
			}
		}

	    @Override
	    public int hashCode() {  
	      // Hashes only the constant, so every value with a null constant shares one hash.
	      return Objects.hash(this.constant);
	    }
	      
	    @Override
	    public boolean equals(@Nullable Object other) {
	    	if (other == null) {
	    		return false;
	    	} else {
	    		try {
	    			SValue that = (SValue) other;
	    			// Identity checks come first, because the three special values would otherwise
	    			// all compare equal through their null constants.
	    			if (this == UNKNOWNVALUE) {
	    				return that == UNKNOWNVALUE;
	    			} else if (this == FALSEVALUE) {
	    				return that == FALSEVALUE;
	    			} else if (this == TRUEVALUE) {
	    				return that == TRUEVALUE;
	    			} else {
	    				return Objects.equals(this.constant, that.constant);
	    			}
	    		} catch (ClassCastException e) {
	    			return false;
	    		}
	    	}
	    }
	    
	    
	    @Override 
	    public String toString() {
	    	if (this == FALSEVALUE) {
	    		return "false";
	    	} else if (this == TRUEVALUE) {
	    		return "true";
	    	} else {
	    		SConstant c = this.constant;
	    		if (c != null) {
	    			return "<" + c.getName() + ">";
	    		} else {
	    			return "unknown";
	    		}
	    	}
	    }
	    
	    
	    
	    /**
		 * A convenient syntax tree visitor emulation for expressions. 
		 */
		@NonNullByDefault({})
		public class Cases<T> {
			
			// Handlers stay null until registered; apply skips a null handler and moves on to the
			// next case.
			private Function<@NonNull Boolean,T> booleanFun = null;
			private Function<@NonNull SConstant,T> constantFun = null;
			private Supplier<T> otherwiseFun = null;
			
			public Cases<T> booleanConstant(Function<@NonNull Boolean,T> booleanFun) {
				this.booleanFun = booleanFun;
				return this;
			}
			
			public Cases<T> constant(Function<@NonNull SConstant,T> constantFun) {
				this.constantFun = constantFun;
				return this;
			}

			public Cases<T> otherwise(Supplier<T> otherwiseFun) {
				this.otherwiseFun = otherwiseFun;
				return this;
			}
					
			public T apply() {
				// True and false go to booleanFun, a value with a constant goes to constantFun,
				// and the unknown value, or any value whose handler is absent, goes to
				// otherwiseFun, which must then be set.
				if (SValue.this == TRUEVALUE && booleanFun != null) {
					return booleanFun.apply(true);
				} else if (SValue.this == FALSEVALUE && booleanFun != null) {
					return booleanFun.apply(false);					
				} else {
					SConstant c = SValue.this.constant;
					if (c != null && constantFun != null) {
						return constantFun.apply(c);
					} else {
						assert (otherwiseFun != null) : "No default for case distinction on Smile value type";
						return otherwiseFun.get();
					}
				}
			}
		}
	
}
