package uppaal.builder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

import uppaal.TAnnotation;
import uppaal.TState;

import util.Formatter;

/**
 * Abstract class representing a net fragment of a timed automaton. This is the
 * intermediate tree used for constructing the flat corresponding automaton.
 * <br/><br/>
 * An object of this class is most likely created using one of the convenience
 * constructor methods:
 * {@link #trans(TAnnotation...)},
 * {@link #seq(TNet...)},
 * {@link #choice(TNet...)},
 * {@link #sub(TSubTemplate)}.
 * <br/><br/>
 * The main method of this class is {@link TNet#accept(Visitor)}. Via a visitor,
 * this method provides the net with a way of expansion via the visitor's
 * callback methods. See {@link Visitor} for more details.
 * <br/><br/>
 * The implementations of this class are all nested classes.
 */
@NonNullByDefault
public abstract class TNet {
	/**
	 * Visitor to expand a net fragment. Each kind of net fragment hands its
	 * contents to the matching callback method, whose result is returned by
	 * {@link TNet#accept(Visitor)}.
	 */
	public interface Visitor<T> {
		/** Method expanding a transition. **/
		T onTransition(List<TAnnotation> sequence);

		/** Method expanding a transition to a given state. **/
		T onTransition(List<TAnnotation> sequence, TState target);

		/** Method expanding a sequence of net fragments. **/
		T onSequence(List<TNet> nets);

		/** Method expanding a choice of net fragments. **/
		T onChoice(List<TNet> nets);

		/** Method expanding a template reference. **/
		T onSubTemplate(TSubTemplate subTemplate);
	}

	/**
	 * Accepts a given {@link Visitor} object, such that the expansion of
	 * this net fragment is effectively handed over to the visitor by calling
	 * the appropriate callback methods.
	 *
	 * @param visitor The visitor to be used.
	 * @return The result of the visitor's callback method.
	 */
	public abstract <T> T accept(Visitor<T> visitor);

	//* Class constructors via static methods. //*

	/** Transition with the given annotations as sequence. **/
	public static Transition trans(final @NonNull TAnnotation... sequence) {
		return new Transition(sequence);
	}

	/**
	 * Transition to the given target state with the given annotations.
	 */
	public static Transition trans(final TState target, final @NonNull TAnnotation... sequence) {
		return new Transition(target, sequence);
	}

	/** Sequence constructor. Use method add() to add further elements. **/
	public static Sequence seq(final @NonNull TNet... nets) {
		return new Sequence(nets);
	}

	/** Choice constructor. Use method add() to add further elements. **/
	public static Choice choice(final @NonNull TNet... nets) {
		return new Choice(nets);
	}

	/** Sub template constructor. **/
	public static SubTemplate sub(final TSubTemplate subTemplate) {
		return new SubTemplate(subTemplate);
	}

	//* Template net fragment classes. //*

	public static class Transition extends TNet {
		/**
		 * Null means no target state, which selects the one-argument onTransition callback.
		 */
		private @Nullable TState target;
		private List<TAnnotation> annotations = new ArrayList<>();

		private Transition(final @NonNull TAnnotation... list) {
			// The varargs array is copied into the growable list, so later add() calls work and
			// changes to the caller's array are not seen.
			annotations.addAll(Arrays.asList(list));
		}

		/**
		 * Copies the elements of the given list, so the caller's list is not kept.
		 */
		private Transition(List<TAnnotation> annotations) {
			this.annotations.addAll(annotations);
		}

		/** Transition constructor to a given target state. **/
		private Transition(final TState target, final @NonNull TAnnotation... list) {
			// The annotations are filled first, as the delegated constructor call must come before
			// the target is set.
			this(list);
			this.target = target;
		}

		/**
		 * Returns this so calls can be chained.
		 */
		public Transition add(final TAnnotation element) {
			annotations.add(element);
			return this;
		}

		public Transition add(List<TAnnotation> annotations) {
			this.annotations.addAll(annotations);
			return this;
		}

		@Override
		public <T> T accept(Visitor<T> v) {
			// The nullable field is read once into a local so the null check and the call below
			// see the same value, which is what the null analysis needs to accept the non-null
			// use.
			final TState target = this.target;
			if (target == null) {
				return v.onTransition(this.annotations);
			} else {
				return v.onTransition(this.annotations, target);
			}
		}

		/** To-String full declaration. **/
		@Override
		public String toString() {
			final StringBuilder builder = new StringBuilder();
			builder.append("Transition [sequence = ");
			builder.append(Formatter.list(this.annotations));
			builder.append(", target = ");
			final TState target = this.target;
			if (target != null) {
				builder.append(target.getName());
			} else {
				// Prints the word null when no target state is set.
				builder.append("null");
			}
			builder.append("]");
			return builder.toString();
		}
	}

	public static class Sequence extends TNet {
		private List<TNet> nets = new ArrayList<>();

		private Sequence(final @NonNull TNet... list) {
			nets.addAll(Arrays.asList(list));
		}

		/** Concatenation method. **/
		public Sequence add(final TAnnotation element) {
			// A single annotation is wrapped as its own transition without a target state.
			nets.add(new Transition(element));
			return this;
		}

		public Sequence add(final List<TAnnotation> elements) {
			// The whole list becomes one transition carrying all the annotations in order, not one
			// transition per annotation.
			nets.add(new Transition(elements));
			return this;
		}

		public Sequence add(final TNet element) {
			nets.add(element);
			return this;
		}

		@Override
		public <T> T accept(Visitor<T> v) {
			// The internal list itself is handed to the visitor, so nets added with add() later
			// are visible through any reference the visitor keeps.
			return v.onSequence(this.nets);
		}

		@Override
		public String toString() {
			final StringBuilder builder = new StringBuilder();
			builder.append("Sequence [sequence = ");
			builder.append(Formatter.list(this.nets));
			builder.append("]");
			return builder.toString();
		}
	}

	public static class Choice extends TNet {
		private List<TNet> nets = new ArrayList<>();

		/** (Alternative) choice constructor. Use methods add() to add further elements. **/
		public Choice(final @NonNull TNet... list) {
			nets.addAll(Arrays.asList(list));
		}

		/** Concatenation method. **/
		public Choice add(final TNet element) {
			nets.add(element);
			return this;
		}

		@Override
		public <T> T accept(Visitor<T> v) {
			return v.onChoice(this.nets);
		}

		/** To-String full declaration. **/
		@Override
		public String toString() {
			final StringBuilder builder = new StringBuilder();
			builder.append("Choice [nets = ");
			builder.append(Formatter.list(this.nets));
			builder.append("]");
			return builder.toString();
		}
	}

	public static class SubTemplate extends TNet {
		private TSubTemplate subTemplate;

		public SubTemplate(final TSubTemplate subTemplate) {
			this.subTemplate = subTemplate;
		}

		@Override
		public <T> T accept(Visitor<T> v) {
			return v.onSubTemplate(this.subTemplate);
		}
	}
}
