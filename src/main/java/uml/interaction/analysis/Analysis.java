/*
 * Turns an interaction's fragments and timing requirements into a set of difference bound
 * matrices, one per alternative run, where an entry from a to b bounds a - b. The constructor
 * first has the nested visitor translate the fragment tree. Basic fragments give one matrix of
 * occurrence orderings, and alternative operators collect the matrices of their operands.
 * Sequence, strict and par pair every matrix of one operand with every matrix of the next. The
 * constructor then writes each timing into each matrix, and callers read the result through
 * getMatrices or getCanonicals.
 */
package uml.interaction.analysis;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.NonNullByDefault;

import uml.interaction.UBasicFragment;
import uml.interaction.UInteraction;
import uml.interaction.UInteractionFragment;
import uml.interaction.UInteractionOperand;
import uml.interaction.UOccurrenceSpecification;
import uml.interaction.UStateInvariant;
import uml.interaction.UTiming;

import util.Identifier;
import util.UnlimitedNatural;

/**
 * An analysis of a system of timing requirements.
 * <p>
 * Inconsistencies if some bound M_{i,i} < (<=, 0).
 * 
 * @see DifferenceBoundMatrix
 */
@NonNullByDefault
public class Analysis {

	private UInteraction interaction;
	/**
	 * Each matrix is the constraint system of one alternative run; duplicates collapse because
	 * matrix equality compares canonical forms.
	 */
	private Set<DifferenceBoundMatrix<UOccurrenceSpecification>> matrices = new HashSet<>();

	/**
	 * Construct a new analysis from an interaction.
	 * 
	 * @param interaction The interaction.
	 */
	public Analysis(UInteraction interaction) {
		this.interaction = interaction;
		this.matrices = (new FragmentTranslator()).translate(interaction);
		// An interaction without ordering constraints still yields one empty run, so getMatrices
		// never returns an empty set.
		if (this.matrices.isEmpty()) {
			this.matrices.add(new DifferenceBoundMatrix<>());
		}
		for (DifferenceBoundMatrix<UOccurrenceSpecification> matrix : this.matrices) {
			this.addTimings(matrix);
		}
		// The timings changed the matrices, and so their hash codes: hash them anew.
		this.matrices = new HashSet<>(this.matrices);
	}

	/**
	 * Writes each timing into the matrix as a bound on upper minus lower. Upper limits go in
	 * directly as upper - lower < or <= bound. Lower limits are negated and reversed: a GEQ 3
	 * timing becomes lower - upper <= -3, and GT 3 becomes lower - upper < -3. Because put keeps
	 * the tighter of the new and existing bound, repeated timings only narrow an entry.
	 */
	private Analysis addTimings(DifferenceBoundMatrix<UOccurrenceSpecification> matrix) {
		for (UTiming timing : this.interaction.getTimings()) {
			// Determine the bound
			int bound = timing.getBound().getIntegerValue(timing.getBoundContext());
			boolean isLowerLimit = false;
			DifferenceBoundMatrix.Order order = DifferenceBoundMatrix.Order.LEQ;
			// Any order outside these four cases falls back to the initial values, an upper limit
			// with <=.
			switch (timing.getOrder()) {
			case LT:
				isLowerLimit = false;
				order = DifferenceBoundMatrix.Order.LT;
				break;
			case LEQ:
				isLowerLimit = false;
				order = DifferenceBoundMatrix.Order.LEQ;
				break;
			case GEQ:
				isLowerLimit = true;
				order = DifferenceBoundMatrix.Order.LEQ;
				break;
			case GT:
				isLowerLimit = true;
				order = DifferenceBoundMatrix.Order.LT;
				break;
			default:
				break;
			}

			// Apply the bound in the table
			for (UOccurrenceSpecification upper : timing.getUppers()) {
				// Occurrences absent from this run are skipped, so a timing only constrains runs
				// that contain both its upper and lower occurrences.
				if (!matrix.getUnderlying().contains(upper)) {
					continue;
				}
				for (UOccurrenceSpecification lower : timing.getLowers()) {
					if (!matrix.getUnderlying().contains(lower)) {
						continue;
					}
					if (isLowerLimit) {
						matrix.put(lower, upper, DifferenceBoundMatrix.Bound.limited(order, -bound));
					} else {
						matrix.put(upper, lower, DifferenceBoundMatrix.Bound.limited(order, bound));
					}
				}
			}
		}
		return this;
	}

	/**
	 * Access the difference bound matrices describing the analyzed constraints.
	 * 
	 * @return The matrices.
	 */
	public Set<DifferenceBoundMatrix<UOccurrenceSpecification>> getMatrices() {
		return this.matrices;
	}

	/**
	 * Access the canonical form of all of these timing requirements.
	 * 
	 * @return The canonicals of all matrices.
	 */
	public Set<DifferenceBoundMatrix<UOccurrenceSpecification>> getCanonicals() {
		// canonical() tightens each matrix in place and returns that same matrix, so after this
		// call the stored matrices are canonical too.
		return this.matrices.stream().map(matrix -> matrix.canonical()).collect(Collectors.toSet());
	}

	/**
	 * Visitor mapping each fragment to the set of its alternative runs as matrices; an empty set
	 * means the fragment adds no constraints and drops out when fragments are combined.
	 */
	private static class FragmentTranslator
			implements UInteractionFragment.Visitor<Set<DifferenceBoundMatrix<UOccurrenceSpecification>>> {

		FragmentTranslator() {
			super();
		}

		Set<DifferenceBoundMatrix<UOccurrenceSpecification>> translate(UInteraction interaction) {
			return this.fragments(interaction.getFragments());
		}

		private Set<DifferenceBoundMatrix<UOccurrenceSpecification>> fragments(List<UInteractionFragment> fragments) {
			// Starting from an empty set and returning the other side whenever one side is empty
			// lets constraint-free fragments vanish. Otherwise every run so far is paired with
			// every run of the next fragment: {A1, A2} followed by {B} gives two runs, each merged
			// with B and ordered by lifeline.
			return fragments.stream().map(fragment -> fragment.accept(this)).reduce(new HashSet<>(), (a, b) -> {
				if (a.isEmpty()) {
					return b;
				} else if (b.isEmpty()) {
					return a;
				}
				return a.stream().flatMap(x -> b.stream().map(y -> this.sequentialMerge(x, y)))
						.collect(Collectors.toSet());
			});
		}

		private Set<DifferenceBoundMatrix<UOccurrenceSpecification>> operand(UInteractionOperand operand) {
			// An operand that adds no constraints is one run without constraints, so that it leaves
			// its siblings in par, seq and strict unchanged and counts as an alternative of its own.
			Set<DifferenceBoundMatrix<UOccurrenceSpecification>> result = this.fragments(operand.getFragments());
			return result.isEmpty() ? new HashSet<>(Arrays.asList(new DifferenceBoundMatrix<UOccurrenceSpecification>()))
					: result;
		}

		@Override
		public Set<DifferenceBoundMatrix<UOccurrenceSpecification>> onBasic(UBasicFragment fragment) {
			// The diagonal entry registers each occurrence in getUnderlying even when it has no
			// prerequisites, so timings and sequential merges can find it. Each prerequisite p
			// gets p - occurrence < 0, so p happens strictly before the occurrence.
			DifferenceBoundMatrix<UOccurrenceSpecification> matrix = new DifferenceBoundMatrix<>();
			for (UOccurrenceSpecification occurrence : fragment.getOccurrences()) {
				matrix.put(occurrence, occurrence,
						DifferenceBoundMatrix.Bound.limited(DifferenceBoundMatrix.Order.LEQ, 0));
				for (UOccurrenceSpecification prerequisite : occurrence.getPrerequisites()) {
					matrix.put(prerequisite, occurrence,
							DifferenceBoundMatrix.Bound.limited(DifferenceBoundMatrix.Order.LT, 0));
				}
			}
			return new HashSet<>(Arrays.asList(matrix));
		}

		@Override
		public Set<DifferenceBoundMatrix<UOccurrenceSpecification>> onStateInvariant(UStateInvariant invariant) {
			// A state invariant adds no ordering, and fragments treats the empty set as neutral.
			return new HashSet<>();
		}

		@Override
		public Set<DifferenceBoundMatrix<UOccurrenceSpecification>> onAlt(List<UInteractionOperand> operands) {
			// Union of every operand's runs; an operand without constraints still contributes one
			// empty run through operand.
			return operands.stream().flatMap(x -> this.operand(x).stream()).collect(Collectors.toSet());
		}

		@Override
		public Set<DifferenceBoundMatrix<UOccurrenceSpecification>> onPAlt(List<UInteractionOperand> operands) {
			return operands.stream().flatMap(x -> this.operand(x).stream()).collect(Collectors.toSet());
		}

		@Override
		public Set<DifferenceBoundMatrix<UOccurrenceSpecification>> onIgnore(UInteractionOperand operand,
				Set<Identifier> messages) {
			return this.operand(operand);
		}

		@Override
		public Set<DifferenceBoundMatrix<UOccurrenceSpecification>> onConsider(UInteractionOperand operand,
				Set<Identifier> messages) {
			return this.operand(operand);
		}

		@Override
		public Set<DifferenceBoundMatrix<UOccurrenceSpecification>> onStrictLoop(UInteractionOperand operand,
				UnlimitedNatural min, UnlimitedNatural max) {
			return this.operand(operand);
		}

		@Override
		public Set<DifferenceBoundMatrix<UOccurrenceSpecification>> onLoop(UBasicFragment fragment, UnlimitedNatural min,
				UnlimitedNatural max) {
			return this.onBasic(fragment);
		}

		@Override
		public Set<DifferenceBoundMatrix<UOccurrenceSpecification>> onNot(UInteractionOperand operand) {
			// A negated operand contributes no run, and like any empty set it is neutral when
			// fragments combines siblings.
			return new HashSet<>();
		}

		@Override
		public Set<DifferenceBoundMatrix<UOccurrenceSpecification>> onOpt(UInteractionOperand operand) {
			// The extra empty matrix stands for the run in which the optional operand is skipped.
			return Stream
					.concat(this.operand(operand).stream(), Stream.of(new DifferenceBoundMatrix<UOccurrenceSpecification>()))
					.collect(Collectors.toSet());
		}

		@Override
		public Set<DifferenceBoundMatrix<UOccurrenceSpecification>> onPar(List<UInteractionOperand> operands) {
			// Cartesian product with plain merge, so parallel operands get no ordering between
			// them. The identity is one empty matrix, which merging leaves unchanged. Operands
			// with 1 and 2 runs give 2 runs.
			return operands.stream().map(x -> this.operand(x)).reduce(
					new HashSet<>(Arrays.asList(new DifferenceBoundMatrix<UOccurrenceSpecification>())), (a, b) -> {
						return a.stream().flatMap(x -> b.stream().map(y -> DifferenceBoundMatrix.merge(x, y)))
								.collect(Collectors.toSet());
					});
		}

		@Override
		public Set<DifferenceBoundMatrix<UOccurrenceSpecification>> onSeq(List<UInteractionOperand> operands) {
			// Same product as par but joined with sequentialMerge, so each pair of runs gains
			// same-lifeline ordering.
			return operands.stream().map(x -> this.operand(x)).reduce(
					new HashSet<>(Arrays.asList(new DifferenceBoundMatrix<UOccurrenceSpecification>())), (a, b) -> {
						return a.stream().flatMap(x -> b.stream().map(y -> this.sequentialMerge(x, y)))
								.collect(Collectors.toSet());
					});
		}

		/**
		 * Weak sequencing: each occurrence of x that shares a lifeline with an occurrence of y
		 * gets x - y < 0, so it comes first. Occurrences on different lifelines stay unordered
		 * apart from constraints already in x or y.
		 */
		private DifferenceBoundMatrix<UOccurrenceSpecification> sequentialMerge(
				DifferenceBoundMatrix<UOccurrenceSpecification> x, DifferenceBoundMatrix<UOccurrenceSpecification> y) {
			DifferenceBoundMatrix<UOccurrenceSpecification> result = DifferenceBoundMatrix.merge(x, y);
			for (UOccurrenceSpecification xOcc : x.getUnderlying()) {
				for (UOccurrenceSpecification yOcc : y.getUnderlying()) {
					if (xOcc.getLifeline().equals(yOcc.getLifeline())) {
						result.put(xOcc, yOcc, DifferenceBoundMatrix.Bound.limited(DifferenceBoundMatrix.Order.LT, 0));
					}
				}
			}
			return result;
		}

		@Override
		public Set<DifferenceBoundMatrix<UOccurrenceSpecification>> onStrict(List<UInteractionOperand> operands) {
			// Same product again, joined with strictMerge, so later operands follow earlier ones
			// on every lifeline.
			return operands.stream().map(x -> this.operand(x)).reduce(
					new HashSet<>(Arrays.asList(new DifferenceBoundMatrix<UOccurrenceSpecification>())), (a, b) -> {
						return a.stream().flatMap(x -> b.stream().map(y -> this.strictMerge(x, y)))
								.collect(Collectors.toSet());
					});
		}

		/**
		 * Strict sequencing: each occurrence of x precedes each occurrence of y, whatever lifeline
		 * it is on.
		 */
		private DifferenceBoundMatrix<UOccurrenceSpecification> strictMerge(
				DifferenceBoundMatrix<UOccurrenceSpecification> x, DifferenceBoundMatrix<UOccurrenceSpecification> y) {
			DifferenceBoundMatrix<UOccurrenceSpecification> result = DifferenceBoundMatrix.merge(x, y);
			for (UOccurrenceSpecification xOcc : x.getUnderlying()) {
				for (UOccurrenceSpecification yOcc : y.getUnderlying()) {
					result.put(xOcc, yOcc, DifferenceBoundMatrix.Bound.limited(DifferenceBoundMatrix.Order.LT, 0));
				}
			}
			return result;
		}

	}

}
