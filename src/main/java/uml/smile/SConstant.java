package uml.smile;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

import uml.statemachine.UEvent;
import uml.statemachine.UVertex;
import uml.statemachine.semantics.UCompoundTransition;

import util.Objects;

/**
 * Unique names related to the statemachine at hand.
 *
 */
@NonNullByDefault
public class SConstant {

	/**
	 * getName gives the keyword used by declaration().
	 */
	public static enum Kind {
		EMPTY, VERTEX, TRANSITION, EVENT;

		String getName(){
			switch (this) {
				case EMPTY:
					return "empty";
				case VERTEX:
					return "vertex";
				case TRANSITION:
					return "transition";
				case EVENT:
					return "event";
			}
			throw new IllegalStateException("Unknown Smile constant kind.");
		}
	}

	/**
	 * At most one of these is set, matching kind. EMPTY sets none.
	 */
	private Kind						kind;
	private @Nullable UVertex			vertex		= null;
	private @Nullable UCompoundTransition transition	= null;
	private @Nullable UEvent			event		= null;

	/**
	 * Constructor.
	 * @param kind The constant kind.
	 */
	private SConstant(Kind kind) {
		this.kind = kind;
	}

	/**
	 * Convenience method to create a vertex constant.
	 *
	 * @param vertex The vertex for the constant.
	 * @return A new vertex constant.
	 */
	public static SConstant vertex(UVertex vertex) {
		SConstant result = new SConstant(Kind.VERTEX);
		result.vertex = vertex;
		return result;
	}

	/**
	 * Convenience method to create a transition constant.
	 *
	 * @param transition The transition for the constant.
	 * @return A new transition constant.
	 */
	public static SConstant transition(UCompoundTransition transition) {
		SConstant result = new SConstant(Kind.TRANSITION);
		result.transition = transition;
		return result;
	}

	/**
	 * Convenience method to create an event constant.
	 *
	 * @param event The event for the constant.
	 * @return A new event constant.
	 */
	public static SConstant event(UEvent event) {
		SConstant result = new SConstant(Kind.EVENT);
		result.event = event;
		return result;
	}

	/**
	 * Convenience method to create the emtpy constant.
	 *
	 * @return The empty constant.
	 */
	public static SConstant empty() {
		return new SConstant(Kind.EMPTY);
	}

	/**
	 * @return The constant kind.
	 */
	public Kind getKind() {
		return this.kind;
	}

	/**
	 * @return The vertex that the constant represents.
	 * @throws IllegalStateException
	 *             if the constant is not a vertex constant.
	 */
	public UVertex getVertex() {
		// The wrong kind is detected by a null field, so the getters throw instead of returning
		// null.
		UVertex vertex = this.vertex;
		if (vertex == null) {
			throw new IllegalStateException(
					"Requesting a state from the non-vertex constant `" + this.toString() + "'");
		} else {
			return vertex;
		}
	}

	/**
	 * @return The transition that the constant represents.
	 * @throws IllegalStateException
	 *             if the constant is not a transition constant.
	 */
	public UCompoundTransition getTransition() {
		UCompoundTransition transition = this.transition;
		if (transition == null) {
			throw new IllegalStateException(
					"Requesting a transition from the non-transition constant `" + this.toString() + "'");
		} else {
			return transition;
		}
	}

	/**
	 * @return The event that the constant represents.
	 * @throws IllegalStateException
	 *             if the constant is not a event constant.
	 */
	public UEvent getEvent() {
		UEvent event = this.event;
		if (event == null) {
			throw new IllegalStateException(
					"Requesting an event from the non-event constant `" + this.toString() + "'");
		} else {
			return event;
		}
	}

	/**
	 * @return The name of the constant.
	 */
	public String getName() {
		// All four cases are given, so otherwise is never needed here.
		return new Cases<String>()
			.empty(() -> "empty")
			.vertex(vertex -> vertex.getIdentifier().toString())
			.transition(transition -> transition.getFullName())
			.event(event -> event.getName())
			.apply();
	}

	/**
	 * Returns a new mutable set on each call, so callers may add to it.
	 */
	public Set<SConstant> getConstants(){
		Set<SConstant> result = new HashSet<>();
		result.add(this);
		return result;
	}

	/**
	 * Non-static so apply reads the enclosing constant's kind and fields. The empty default allows
	 * handlers to stay null until set.
	 */
	@NonNullByDefault({})
	public class Cases<T> {

		private Supplier<T>											emptyFun			= null;
		private Function<@NonNull UVertex, T>						vertexFun			= null;
		private Function<@NonNull UCompoundTransition, T>			transitionFun		= null;
		private Function<@NonNull UEvent, T>						eventFun			= null;
		private Supplier<T>											otherwiseFun		= null;

		public Cases<T> empty(Supplier<T> emptyFun) {
			this.emptyFun = emptyFun;
			return this;
		}

		public Cases<T> vertex(Function<@NonNull UVertex, T> vertexFun) {
			this.vertexFun = vertexFun;
			return this;
		}

		public Cases<T> transition(Function<@NonNull UCompoundTransition, T> transitionFun) {
			this.transitionFun = transitionFun;
			return this;
		}

		public Cases<T> event(Function<@NonNull UEvent, T> eventFun) {
			this.eventFun = eventFun;
			return this;
		}

		public Cases<T> otherwise(Supplier<T> otherwiseFun) {
			this.otherwiseFun = otherwiseFun;
			return this;
		}

		public T apply() {
			switch (SConstant.this.kind){
				case EMPTY:
					// A missing handler falls back to otherwise. If that is unset too, get()
					// throws NullPointerException.
					return this.emptyFun != null ? this.emptyFun.get() : this.otherwiseFun.get();
				case VERTEX:
					return this.vertexFun != null && SConstant.this.vertex != null ? this.vertexFun.apply( SConstant.this.vertex) : this.otherwiseFun.get();
				case TRANSITION:
					return this.transitionFun != null && SConstant.this.transition != null ? this.transitionFun.apply( SConstant.this.transition) : this.otherwiseFun.get();
				case EVENT:
					return this.eventFun != null && SConstant.this.event != null ? this.eventFun.apply( SConstant.this.event) : this.otherwiseFun.get();
			}
			throw new IllegalStateException("Unknown Smile constant kind.");
		}
	}

	/**
	 * @return A smile constant declaration.
	 */
	public String declaration() {
		StringBuilder builder = new StringBuilder();
		builder.append("const ");
		builder.append(this.getKind().getName());
		builder.append(" ");
		builder.append(this.getName());
		builder.append(";");
		// Example: an event constant named go yields "const event go;".
		return Objects.requireNonNull(builder.toString());
	}

	@Override
	public int hashCode() {
		// Kind is not hashed or compared, only the referenced objects. Any two EMPTY constants are
		// therefore equal.
		return java.util.Objects.hash(this.event, this.vertex, this.transition);
	}

	@Override
	public boolean equals(@Nullable Object object) {
		if (object == null) {
			return false;
		} else {
			try {
				SConstant other = (SConstant) object;
				return
					java.util.Objects.equals(this.event, other.event) &&
					java.util.Objects.equals(this.vertex, other.vertex) &&
					java.util.Objects.equals(this.transition, other.transition);
			} catch (ClassCastException e) {
				return false;
			}
		}
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("<");
		// Example: the empty constant prints as <empty>.
		builder.append(this.getName());
		builder.append(">");
		return builder.toString();
	}
}
