package uml.interaction.analysis;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

import util.Objects;
import util.Pair;

/**
 * A difference bound matrix is a matrix-like representation of the algebra of
 * affine differences between integer variables. For example, given integer
 * variables {@code x} and {@code y}, an affine difference is of the form
 * {@code x - y <= 5}.
 * 
 * @param <T> The type of domain variables.
 */
@NonNullByDefault
public class DifferenceBoundMatrix<T> {

	/**
	 * Key (a, b) with bound (o, c) means a - b o c. Pairs that are absent are read through get's
	 * defaults.
	 */
	private Map<Pair<T, T>, Bound> bounds = new HashMap<>();
	private boolean isCanonical = false;

	/**
	 * Construct an empty difference bound matrix.
	 */
	public DifferenceBoundMatrix() {
		super();
	}

	/**
	 * Merge two constraint systems into one.
	 * 
	 * @param <U>    The type of domain variables.
	 * @param first  The first constraint system.
	 * @param second The second constraint system.
	 * @return The aggregate system.
	 */
	public static <U> DifferenceBoundMatrix<U> merge(DifferenceBoundMatrix<U> first,
			DifferenceBoundMatrix<U> second) {
		// The result is the union of both constraint sets. Where both hold the same pair, put
		// keeps the tighter bound.
		DifferenceBoundMatrix<U> result = new DifferenceBoundMatrix<>();
		for (Pair<U, U> pair : first.bounds.keySet()) {
			result.put(pair.getFirst(), pair.getSecond(), Objects.requireNonNull(first.bounds.get(pair)));
		}
		for (Pair<U, U> pair : second.bounds.keySet()) {
			result.put(pair.getFirst(), pair.getSecond(),
					Objects.requireNonNull(second.bounds.get(pair)));
		}
		return result;
	}

	/**
	 * Access a bound in the matrix. If unspecified, it is automatically unlimited.
	 * 
	 * @param from The first parameter.
	 * @param to   The second parameter.
	 * @return The bound itself.
	 */
	public Bound get(T from, T to) {
		Bound internal = this.bounds.get(new Pair<>(from, to));
		if (internal != null) {
			return internal;
		}
		// x - x = 0, so the diagonal defaults to (<=, 0). A null from never takes this branch.
		if (from != null && from.equals(to)) {
			return Bound.limited(Order.LEQ, 0); // X_{i,i} = 0, by default.
		}
		return Bound.unlimited();
	}

	/**
	 * Set a bound in the matrix.
	 * 
	 * @param from  The first parameter.
	 * @param to    The second parameter.
	 * @param bound The new bound.
	 */
	public void put(T from, T to, Bound bound) {
		// Bounds only ever tighten: with (<, 3) stored, putting (<=, 5) keeps (<, 3).
		this.bounds.put(new Pair<>(from, to), Bound.min(bound, this.get(from, to)));
		this.isCanonical = false;
	}

	/**
	 * Access the underlying parameters of the matrix.
	 * 
	 * @return The parameters that appear in it.
	 */
	public Set<T> getUnderlying() {
		// Only variables that appear in a stored pair are returned.
		return this.bounds.keySet().stream().flatMap(pair -> Stream.of(pair.getFirst(), pair.getSecond()))
				.collect(Collectors.toSet());
	}

	/**
	 * Access the canonical, normalized form of this matrix. Use Floyd-Warshall to
	 * compute it.
	 * 
	 * @return The canonical form.
	 */
	public DifferenceBoundMatrix<T> canonical() {
		if (this.isCanonical) {
			return this;
		}

		// Floyd-Warshall leaves each entry at the tightest bound implied by any path. For example,
		// a - b <= 2 and b - c < 3 give a - c < 5.
		Set<T> parameters = this.getUnderlying();
		for (T intermediate : parameters) {
			for (T first : parameters) {
				for (T second : parameters) {
					this.put(first, second,
							Bound.min(this.get(first, second),
									Bound.add(this.get(first, intermediate), this.get(intermediate, second))));
				}
			}
		}

		// Each put inside the loop clears the flag, so it can only be set once the loop has
		// finished.
		this.isCanonical = true;
		return this;
	}

	/**
	 * Access inconsistent dependencies in the matrix, if any.
	 * 
	 * @return Inconsistent parameters.
	 */
	public Set<T> getInconsistencies() {
		this.canonical();
		return this.getUnderlying().stream().filter(parameter -> {
			// A diagonal below (<=, 0) means a cycle of negative weight, or of zero weight with a
			// strict step. For example, a - b < 0 and b - a <= 0 give a - a < 0.
			return this.get(parameter, parameter).lt(Bound.limited(Order.LEQ, 0));
		}).collect(Collectors.toSet());
	}

	@Override
	public int hashCode() {
		// Hashes the canonical form, as equals compares canonical forms.
		return java.util.Objects.hash(this.canonical().bounds);
	}

	@Override
	public boolean equals(@Nullable Object object) {
		if (object == null) {
			return false;
		}
		try {
			@SuppressWarnings("unchecked")
			DifferenceBoundMatrix<T> other = (DifferenceBoundMatrix<T>) object;
			// Matrices are compared by their canonical forms, so both are closed in place first.
			// The cast is unchecked, so the type argument is never verified.
			this.canonical();
			other.canonical();
			return java.util.Objects.equals(this.bounds, other.bounds);
		} catch (ClassCastException exception) {
			return false;
		}
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		for (Pair<T, T> pair : this.bounds.keySet().stream()
				.sorted((a, b) -> ("" + a.getFirst()).compareTo("" + b.getFirst())).collect(Collectors.toList())) {
			builder.append(pair.getFirst());
			builder.append(" - ");
			builder.append(pair.getSecond());
			builder.append(" ");
			builder.append(this.bounds.get(pair));
			builder.append("\n");
		}
		return builder.toString();
	}

	/**
	 * Strictness of bounds.
	 */
	static enum Order {
		/**
		 * Strictly less than.
		 */
		LT("<"),
		/**
		 * Less than or equal to.
		 */
		LEQ("<=");

		private String representation;

		private Order(String representation) {
			this.representation = representation;
		}

		/**
		 * LT is tighter than LEQ at the same integer. This holds only for the pair (LT, LEQ).
		 */
		boolean lt(Order that) {
			return this == LT && that == LEQ;
		}

		@Override
		public String toString() {
			return this.representation;
		}
	}

	/**
	 * An entry in the matrix.
	 */
	static class Bound {

		/**
		 * When unlimited is set, order and integer are ignored. unlimited() leaves them at LEQ and
		 * 0, so all unlimited bounds compare equal.
		 */
		private boolean unlimited = false;
		private Order order = Order.LEQ;
		private int integer = 0;

		private Bound() {
			super();
		}

		static Bound limited(Order order, int integer) {
			Bound result = new Bound();
			result.unlimited = false;
			result.order = order;
			result.integer = integer;
			return result;
		}

		static Bound unlimited() {
			Bound result = new Bound();
			result.unlimited = true;
			return result;
		}

		/**
		 * Unlimited is greater than any limited bound and not less than itself. (<, 3) lt (<=, 3)
		 * holds, but the reverse does not.
		 */
		boolean lt(Bound that) {
			if (that.unlimited) {
				return !this.unlimited;
			} else if (this.unlimited) {
				return false;
			}

			if (this.integer < that.integer) {
				return true;
			}
			return this.integer <= that.integer && this.order.lt(that.order);
		}

		boolean leq(Bound that) {
			return this.equals(that) || this.lt(that);
		}

		static Bound min(Bound a, Bound b) {
			// On a tie, a is returned.
			return a.leq(b) ? a : b;
		}

		/**
		 * The sum is unlimited if either side is, and strict if either side is: (<, 2) + (<=, 3) =
		 * (<, 5).
		 */
		static Bound add(Bound a, Bound b) {
			if (a.unlimited) {
				return a;
			}
			if (b.unlimited) {
				return b;
			}

			if (a.order == b.order) {
				return Bound.limited(a.order, a.integer + b.integer);
			}

			return Bound.limited(Order.LT, a.integer + b.integer);
		}

		@Override
		public int hashCode() {
			return java.util.Objects.hash(this.unlimited, this.order, this.integer);
		}

		@Override
		public boolean equals(@Nullable Object object) {
			if (object == null) {
				return false;
			}
			try {
				Bound other = (Bound) object;
				return this.unlimited == other.unlimited && this.order == other.order && this.integer == other.integer;
			} catch (ClassCastException exception) {
				return false;
			}
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			if (this.unlimited) {
				builder.append(Order.LEQ);
				builder.append(" infty");
			} else {
				builder.append(this.order);
				builder.append(" ");
				builder.append(this.integer);
			}
			return builder.toString();
		}

	}

}
