/*
 * Describes a named Smile variable of one of three kinds, each with a type keyword and an initial
 * value that the initial machine state uses. Factories create one variable per kind. Equality
 * requires both kind and name, and declaration prints the variable as a Smile declaration. Cases
 * dispatches on the kind to the handler registered for it, falling back to otherwise.
 */
package uml.smile;

import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

@NonNullByDefault
public class SVariable {
	
		/** The class of variables that can occur in a Smile program. */
		enum Kind { 
					STATE, /* Smile variable modelling the vertex of an UML state machine */
				 	TRANSITION, /* Smile variable modelling the execution of a state machine. */
				 	FLAG;

			/**
			 * Keyword used by both declaration and toString.
			 */
			public String getTypeName() {
				switch (this) {
				case FLAG:
					return "flag";
				case STATE:
					return "state";
				case TRANSITION:
					return "transition";
				default:
					throw new IllegalStateException("Unknown Smile variable kind.");
				}
			}
			
			/** The initial value associated to a variable of this kind. */
			public SValue getInitialValue() {
				// Flags start false, while state and transition variables start at the empty
				// constant value.
				switch (this) {
				case FLAG:
					return SValue.falseValue();
				case STATE:
					return SValue.emptyValue();
				case TRANSITION:
					return SValue.emptyValue();
				default:
					throw new IllegalStateException("Unknown Smile variable kind.");
				}
			}
		};
		
				
		private Kind kind;		
		private String name = "";
		
		private SVariable(Kind kind, String name) {
			this.kind = kind;
			this.name = name;
		}
		
		public static SVariable state(String name) {
			return new SVariable(Kind.STATE, name);
		}

		public static SVariable transition(String name) {
			return new SVariable(Kind.TRANSITION, name);
		}
		
		public static SVariable flag(String name) {
			return new SVariable(Kind.FLAG, name);			
		}
		
		public boolean isState() {
			return kind == Kind.STATE;
		}
		
		public boolean isTransition() {
			return kind == Kind.TRANSITION;
		}
		
		public boolean isFlag() {
			return kind == Kind.FLAG;
		}		
		
		public String getName() {
			return name;
		}
		
		/** The initial value associated to this variable. */
		public SValue getInitialValue() {
			return kind.getInitialValue();
		}
		
		/**
		 * Concatenates the kind keyword, a space, the name and a semicolon; for example, a flag
		 * named done gives "flag done;".
		 */
		public String declaration() {
			StringBuilder result = new StringBuilder();
			result.append(kind.getTypeName());
			result.append(" ");
			result.append(this.name);
			result.append(";");
			return result.toString();
		}
	    
	    @Override
	    public int hashCode() {
	      // Hashing the name alone stays consistent with equals, which also requires equal names;
	      // same-named variables of different kinds share a hash but compare unequal.
	      return Objects.hash(this.name);
	    }
	    
	    @Override
	    public boolean equals(@Nullable Object other) {
	    	if (other == null ) {
	    		return false;
	    	} else {
	    		try {
	    			SVariable that = (SVariable) other;
	    			// A non-SVariable argument ends in the caught ClassCastException and compares
	    			// unequal.
	    			return this.kind == that.kind &&
	    				   Objects.equals(this.name, that.name);
	    		} catch (ClassCastException e) {
	    			return false;
	    		}
	    	}
	    }
	    
	    @Override
	    public String toString() {
	    	StringBuilder result = new StringBuilder();
	    	result.append("Variable [name = ");
	    	result.append(name);
	    	result.append(", type = ");
	    	result.append(kind.getTypeName());
	    	result.append("]");
	    	return result.toString();
	    }
		
		/**
		 * A convenient syntax tree visitor emulation for variables. 
		 */
		@NonNullByDefault({})
		public class Cases<T> {
			
			// Being an inner class, Cases is created from a variable as variable.new Cases<T>()
			// and reads that variable's kind; each handler stays null until registered.
			private Function<@NonNull SVariable,T> flagFun = null;
			private Function<@NonNull SVariable,T> stateFun = null;
			private Function<@NonNull SVariable,T> transitionFun = null;
			private Supplier<T> otherwiseFun = null;
			
			public Cases<T> flag(Function<@NonNull SVariable,T> flagFun) {
				this.flagFun = flagFun;
				return this;
			}
			
			public Cases<T> state(Function<@NonNull SVariable,T> stateFun) {
				this.stateFun = stateFun;
				return this;
			}

			public Cases<T> transition(Function<@NonNull SVariable,T> transitionFun) {
				this.transitionFun = transitionFun;
				return this;
			}
			
			public Cases<T> otherwise(Supplier<T> otherwiseFun) {
				this.otherwiseFun = otherwiseFun;
				return this;
			}
					
			public T apply() {
				// Each case either returns through its handler or, when that handler is null,
				// breaks out of the switch into the otherwise block, so otherwiseFun must be set
				// whenever the kind's handler is missing.
				switch (kind) {
				case FLAG:
					if (flagFun != null)
						return flagFun.apply(SVariable.this);
					else
						break;
				case STATE:
					if (stateFun != null) 
						return stateFun.apply(SVariable.this);
					else
						break;
				case TRANSITION:
					if (transitionFun != null)
						return transitionFun.apply(SVariable.this);
					else
						break;
				}
				{
					assert (otherwiseFun != null) : "No default for case distinction on Smile variable type";
					return otherwiseFun.get();
				}
			}
		}
		
}
