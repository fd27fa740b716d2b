/*
 * Represents types of the UML model as objects with final fields, tagged with a kind. The static
 * factories build each kind and route all but error and meta types through a shared static map, so
 * structurally equal types come back as one instance. Equality and hashing compare the
 * kind-specific fields, and that map relies on them. subsumes decides whether one type subsumes
 * another by checking the kinds of both sides in a fixed order: error, meta, simple, array,
 * function, then plain equality.
 */
package uml;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

@NonNullByDefault
public class UType {
	/**
	 * Selects which other fields carry data: classifier for simple and array types, size for
	 * arrays, parameterTypes and returnType for functions.
	 */
	private final Kind kind;
	private final @Nullable UClassifier classifier;
	/**
	 * Element count: 1 from simple(), the given size from array(), and 0 for every other kind.
	 */
	private final int size;
	private final @Nullable List<UType> parameterTypes;
	private final @Nullable UType returnType;
	private final @Nullable String meta;
	private final @Nullable String errorMessage;

	private UType(
			Kind kind,
			@Nullable UClassifier classifier,
			int size,
			@Nullable List<UType> parameterTypes,
			@Nullable UType returnType,
			@Nullable String meta){
		this.kind = kind;
		this.classifier = classifier;
		this.size = size;
		this.parameterTypes = parameterTypes;
		this.returnType = returnType;

		// meta and errorMessage share the constructor's last argument, and this switch stores it
		// in at most one of them according to the kind, leaving the other null.
		switch (kind){
			case META: this.meta = meta; errorMessage = null; break;
			case ERROR: this.meta = null; errorMessage = meta; break;
			default: this.meta = null; errorMessage = null; break;
		}
	}

	/**
	 * Interning table that maps each canonical type to itself; lookups depend on equals and
	 * hashCode, so function types are compared by their parameter lists element by element.
	 */
	private static Map<UType,UType> types = new HashMap<>();

	/**
	 * Returns a previously stored equal instance if there is one, otherwise stores and returns the
	 * argument, so the first call for a given structure fixes the instance all later callers get.
	 */
	private static UType canonical(UType type){
		UType result = types.get(type);
		if (result!=null) {
			return result;
		}
		types.put(type,type);
		return type;
	}

	public static UType nullType(){
		return canonical(new UType(Kind.NULL, null, 0, null, null, null));
	}

	public static UType anyType(){
		return canonical(new UType(Kind.ANY, null, 0, null, null, null));
	}

	public static UType simple(UClassifier classifier){
		return canonical(new UType(Kind.SIMPLE, classifier, 1, null, null, null));
	}

	public static UType array(UClassifier classifier, int size){
		// A size of 1 or less gives the SIMPLE kind but keeps the given size, so array(c, 1)
		// yields the same instance as simple(c), while array(c, 0) is a different type because
		// size takes part in equality.
		return canonical(new UType(size>1 ? Kind.ARRAY : Kind.SIMPLE, classifier, size, null, null, null));
	}

	public static UType function(List<UType> parameters, UType returnType){
		return canonical(new UType(Kind.FUNCTION, null, 0, parameters, returnType, null));
	}

	/**
	 * Error and meta types bypass canonical, so each call creates a new object; equality still
	 * compares them by structure.
	 */
	public static UType error(String message){
		return new UType(Kind.ERROR, null, 0, null, null, message);
	}

	// The meta type carries the name of the type.
	public static UType meta(String type){
		return new UType(Kind.META, null, 0, null, null, type);
	}

	public boolean isNull(){
		return kind == Kind.NULL;
	}

	public boolean isAny(){
		return kind == Kind.ANY;
	}

	public boolean isSimple(){
		return kind == Kind.SIMPLE;
	}

	public boolean isClass() {
		return isSimple() && classifier instanceof UClass;
	}

	public boolean isDataType() {
		return isSimple() && classifier instanceof UDataType;
	}

	public boolean isArray(){
		return kind == Kind.ARRAY;
	}

	public boolean isFunction(){
		return kind == Kind.FUNCTION;
	}

	public boolean isMeta(){
		return kind == Kind.META;
	}

	public boolean isError(){
		return kind == Kind.ERROR;
	}

	/**
	 * Yields null when the classifier is null or is not a UClass, the latter through the caught
	 * ClassCastException.
	 */
	public @Nullable UClass getC1ass(){
		try {
			return (UClass) classifier;
		}
		catch (ClassCastException e){
			return null;
		}
	}

	public @Nullable UClassifier getClassifier(){
		return classifier;
	}

	public @Nullable String getErrorMessage(){
		return errorMessage;
	}

	/**
	 * For an array such as Int[3], this yields the simple type Int; a type with no classifier
	 * returns itself.
	 */
	public UType getUnderlyingType(){
		if (classifier==null){
			return this;
		}
		return UType.simple(classifier);
	}

	public int getSize(){
		return size;
	}

	public @Nullable List<UType> getParameterTypes(){
		return parameterTypes;
	}

	public @Nullable UType getReturnType(){
		return returnType;
	}

	public String getName(){
		return toString();
	}

	/**
	 * Only simple types delegate to their classifier; arrays and all other kinds give null here.
	 */
	public @Nullable UExpression getInitialValue(){
		if (isSimple() && classifier!=null){
			return classifier.getInitialValue();
		}
		else {
			return null;
		}
	}

	/**
	 * Each branch fires when either side has that kind, so a mixed pair such as simple against
	 * array is settled by the first matching branch.
	 */
	public boolean subsumes(UType other){
		if (isError() || other.isError()){
			// Error types only match other error types.
			return isError() && other.isError();
		}
		if (isMeta() || other.isMeta()){
			// meta types only subsume equal meta types (same type name)
			return isMeta() && other.isMeta() && Objects.requireNonNull(meta).equals(Objects.requireNonNull(other.meta));
		}
		// This branch is also reached when only one side is simple, as with Any or Null against a
		// class type; Any against Any, or Null against Null, falls through to the final equality
		// test instead.
		if (isSimple() || other.isSimple()) {
			// Any subsumes only class types
			if (anyType().equals(this)){
				return other.isClass();
			}
			// 'null' is only subsumed by classes
			if (nullType().equals(other)){
				return isClass();
			}
			// otherwise the same simple type is required for subsumption
			return equals(other);
		}
		if (isArray() || other.isArray()) {
			// Array types are subsumed if they are both arrays and have the same size and underlying type.
			if (isArray() && other.isArray()){
				if (getSize()==other.getSize()){
					return getUnderlyingType().equals(other.getUnderlyingType());
				}
				else {
					return false;
				}
			}
			else {
				return false;
			}
		}
		// Parameters are checked in the opposite direction and the return type in the same
		// direction: for this (C) -> C and other (Any) -> C with C a class, Any subsumes C and C
		// subsumes C, so the result is true.
		if (isFunction() || other.isFunction()) {
			// check if the two functions are applicable in place of each other (assignable types)
			if (isFunction() && other.isFunction()) {
				List<UType> t1Params = getParameterTypes();
				assert t1Params!= null;
				List<UType> t2Params = other.getParameterTypes();
				assert t2Params != null;
				UType t1Ret = getReturnType();
				assert t1Ret != null;
				UType t2Ret = other.getReturnType();
				assert t2Ret != null;
				if (t1Params.size() != t2Params.size()) {
					return false;
				}
				for (int i = 0; i < t1Params.size(); ++i) {
					UType param1 = t1Params.get(i);
					UType param2 = t2Params.get(i);
					if (!param2.subsumes(param1)) {
						return false;
					}
				}
				return t1Ret.subsumes(t2Ret);
			}
			else {
				return false;
			}
		}
		return equals(other);
	}

	@Override
	public int hashCode() {
		// Omits kind, size and errorMessage, and still agrees with equals: every error type has
		// null in all four hashed fields, and equal non-error types agree on all four.
		return Objects.hash(classifier, parameterTypes, returnType, meta);
	}

	@Override
	public boolean equals(@Nullable Object obj){
		if (obj == null){
			return false;
		}
		try {
			final UType o = (UType)obj; // cast the class to this classname
			// Any two error types are equal, whatever their messages.
			if (isError() && o.isError()) {
				return true;
			}
			return kind == o.kind && Objects.equals(classifier, o.classifier) && size == o.size
					&& Objects.equals(parameterTypes, o.parameterTypes)
					&& Objects.equals(returnType, o.returnType)
					&& Objects.equals(meta, o.meta);
		} catch(ClassCastException e) {
			return false;
		}
	}

	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();

		// Sample output: "Error: msg", "[Name]" for meta, "Int[3]" for arrays, "(Int, Bool) ->
		// Int" for functions.
		switch (kind){
			case ERROR: {
				sb.append("Error: ");
				sb.append(errorMessage);
				return Objects.requireNonNull(sb.toString());
			}
			case META: {
				sb.append("[");
				sb.append(meta);
				sb.append("]");
				return Objects.requireNonNull(sb.toString());
			}
			case NULL: {
				return "Null";
			}
			case ANY: {
				return "Any";
			}
			case SIMPLE: {
				return Objects.requireNonNull(classifier).getName();
			}
			case ARRAY: {
				sb.append(getUnderlyingType().toString());
				sb.append("[");
				sb.append(getSize());
				sb.append("]");
				return Objects.requireNonNull(sb.toString());
			}
			case FUNCTION: {
				List<UType> params = Objects.requireNonNull(parameterTypes);
				UType ret = Objects.requireNonNull(returnType);
				sb.append("(");
				String sep = "";
				for (UType param: params){
					sb.append(sep);
					sb.append(param.toString());
					sep = ", ";
				}
				sb.append(") -> ");
				sb.append(ret.toString());
				return Objects.requireNonNull(sb.toString());
			}
			default: return "[empty]";
		}
	}

	/**
	 * NULL and ANY carry no further data, META holds a type name and ERROR holds a message.
	 */
	enum Kind {
		NULL, // null value assignable to any class type
		ANY, // subsumes class types
		SIMPLE, // classifier only, is also used for single element arrays.
		ARRAY, // an array of more than one element
		FUNCTION, // a function type
		META,
		ERROR
	}
}
