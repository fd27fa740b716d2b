/*
 * Describes a PRISM variable of type bool or int and prints either its bare name, for use inside
 * expressions, or its full declaration line. Static factories choose the kind: bool variables
 * never get bounds, while int variables always get both bounds and optionally an initial value.
 * declaration() combines the name, the type from getTypeString and an optional init clause; for
 * example, integer("x", intConst(0), intConst(5), intConst(2)) gives "x : [0..5] init 2;".
 */
package prism;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Represents PRISM variables.
 */
@NonNullByDefault
public class RVariable {
	
	enum Kind {
		BOOL, INT,
	}
	
	private Kind kind;
	private String name;
	private @Nullable RExpression lowerBound;
	private @Nullable RExpression upperBound;
	private @Nullable RExpression initial;
	
	/**
	 * Private, so each kind only receives the fields its factories pass; the unused ones stay
	 * null.
	 */
	private RVariable(Kind kind, String name, @Nullable RExpression lowerBound,
			@Nullable RExpression upperBound, @Nullable RExpression initial) {
		this.kind = kind;
		this.name = name;
		this.lowerBound = lowerBound;
		this.upperBound = upperBound;
		this.initial = initial;
	}

	public static RVariable bool(String name) {
		return new RVariable(Kind.BOOL, name, null, null, null);
	}
	
	public static RVariable bool(String name, RExpression initial) {
		return new RVariable(Kind.BOOL, name, null, null, initial);
	}

	public static RVariable integer(String name, RExpression lowerBound, RExpression upperBound) {
		return new RVariable(Kind.INT, name, lowerBound, upperBound, null);
	}
	
	public static RVariable integer(String name, RExpression lowerBound, RExpression upperBound,
			RExpression initial) {
		return new RVariable(Kind.INT, name, lowerBound, upperBound, initial);
	}
	
	/**
	 * Package-private. An int variable prints as a range only when both bounds are set, so bounds
	 * 0 and 5 give [0..5]; otherwise it prints as plain int.
	 */
	String getTypeString() {
		switch (this.kind) {
			case BOOL:
				return "bool";
				
			case INT: {
				RExpression lowerBound = this.lowerBound;
				RExpression upperBound = this.upperBound;
				if (lowerBound == null || upperBound == null) {
					return "int";
				} else {
					StringBuilder builder = new StringBuilder();
					builder.append("[");
					builder.append(lowerBound.expression());
					builder.append("..");
					builder.append(upperBound.expression());
					builder.append("]");
					
					return builder.toString();
				}
			}
		}
		
		// Reached only for a kind the switch does not handle; both current kinds return above.
		throw new IllegalStateException("Unknown PRISM variable type");
	}
	
	/**
	 * Root parser method.
	 * 
	 * @return	Declaration as a string.
	 */
	public String expression() {
		// Only the name appears when the variable is referenced inside an expression.
		return this.name;
	}
	
	/**
	 * Root parser method.
	 * 
	 * @return	Declaration as a string.
	 */
	public String declaration() {
		StringBuilder builder = new StringBuilder();
		builder.append(this.name);
		builder.append(" : ");
		builder.append(getTypeString());
		
		// The init clause is left out when no initial value was given, so bool("b") declares "b :
		// bool;".
		RExpression initial = this.initial;
		if (initial != null) {
			builder.append(" init ");
			builder.append(initial.expression());
		}
		
		builder.append(";");
		
		return builder.toString();
	}
}
