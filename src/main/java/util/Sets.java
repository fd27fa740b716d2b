/*
 * Static helpers that build and combine sets; each returns a new set and none changes its
 * arguments. Most results start from empty(), a fresh HashSet, while intersection and difference
 * collect a stream with Collectors.toSet. The two product helpers turn sets into lists, pass them
 * to Lists.product, and fold each combination back into a set.
 */
package util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.NonNullByDefault;

@NonNullByDefault
public class Sets {
	
	public static <T> Set<T> empty() {
		return new HashSet<>();
	}
	
	public static <T> Set<T> singleton(T x) {
		Set<T> result = empty();
		result.add(x);
		return result;
	}

	@SafeVarargs
    public static <T> Set<T> elements(T...xs) {
		Set<T> result = empty();
		// Duplicates in xs collapse to one element; with no arguments the result is empty.
		result.addAll(Arrays.asList(xs));
		return result;
	}
	
	public static <T> Set<T> union(Set<T> lhs, Set<T> rhs) {
		Set<T> result = empty();
		result.addAll(lhs);
		result.addAll(rhs);
		return result;
	}
	
	public static <T> Set<T> intersection(Set<T> lhs, Set<T> rhs) {
		return lhs.stream().filter(x -> rhs.contains(x)).collect(Collectors.toSet());
	}

	public static <T> Set<T> difference(Set<T> lhs, Set<T> rhs) {
		return lhs.stream().filter(x -> ! rhs.contains(x)).collect(Collectors.toSet());
	}

	public static <T> Set<Set<T>> powerSet(Set<T> xs) {
		Set<Set<T>> result = empty();
		// Base case: the power set of the empty set has exactly one member, the empty set.
		if (xs.isEmpty()) {
			result.add(empty());
			return result;
		}
		// Any element will do; xs is copied into rest so the caller's set keeps it. For {a,b} with
		// elem a, rest {b} yields {{},{b}}, and adding a gives {{},{b},{a},{a,b}}, so n elements
		// give 2^n subsets.
		T elem = xs.iterator().next();
		Set<T> rest = empty();
		rest.addAll(xs);
		rest.remove(elem);
		Set<Set<T>> restPowerSet = powerSet(rest);
		result.addAll(restPowerSet);
		for (Set<T> subset:restPowerSet) {
			// Each subset is copied before elem is added, because the originals from restPowerSet
			// are already stored in result.
			Set<T> newSubSet = empty();
			newSubSet.addAll(subset);
			newSubSet.add(elem);
			result.add(newSubSet);
		}
		return result;
	}

	public static <T> boolean isDisjoint(Set<T> xs, Set<T> ys) {
		for (T x : xs) {
			if (ys.contains(x)) {
				return false;
			}
		}
		return true;
	}
	
    /** Returns a set containing all the sets consisting of exactly one element of {@code xss} for each element {@code xs} in {@code xss}. */
	public static <T> Set<Set<T>> product(Set<Set<T>> xss) {		
		return Lists.product(xss.stream().map(xs -> new ArrayList<>(xs)).collect(Collectors.toList())).stream().map(xs -> new HashSet<>(xs)).collect(Collectors.toSet());
	}
      
    /** Returns a set containing the union of all sets consisting of exactly one element per-set of {@code xsss}. */
	public static <T> Set<Set<T>> unionProduct(Set<Set<Set<T>>> xsss) {
        Set<Set<T>> output = empty();
        List<List<Set<T>>> lst = new ArrayList<>();
        for (Set<Set<T>> xss : xsss) {
            // Lists.product works on lists, so each inner set is copied into a list in its
            // iteration order.
            lst.add(new ArrayList<>(xss));
        }
        for (List<Set<T>> xs : Lists.product(lst)) {
			// All sets in one combination are merged; combinations whose unions coincide are kept
			// only once in output.
			Set<T> ys = new HashSet<>();
			for (Set<T> y : xs) {
				ys.addAll(y);
			}
			output.add(ys);
		}
        return output;
	}
	
}
