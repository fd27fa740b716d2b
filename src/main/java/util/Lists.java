/*
 * Static list helpers for building, appending, combinatorial expansion (cartesian product,
 * mergings of alternatives, permutations), sorting by a string key, and ordering by a
 * partial-order comparator. The combinatorial methods recurse on shorter subList views and copy
 * each result into a fresh ArrayList.
 */
package util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

@NonNullByDefault
public class Lists {

   /* ================= General purpose list functions ================ */

   public static <T> List<T> empty() {
      return new ArrayList<>();
   }

   @SafeVarargs
   public static <T> List<T> elements(T... elements) {
      // Returns a fixed-size list backed by the array, so adding or removing elements fails.
      return Arrays.asList(elements);
   }

   public static <T> List<T> append(@Nullable List<T> xs, @Nullable List<T> ys) {
      List<T> zs = new ArrayList<>();
      if(xs != null) zs.addAll(xs);
      if(ys != null) zs.addAll(ys);
      return zs;
   }

   public static <T> @NonNull T last(List<T> xs) {
      return xs.get(xs.size() - 1);
   }

   public static <T> List<@NonNull List<T>> product(List<List<T>> xss) {
      List<@NonNull List<T>> result = new ArrayList<>();
      // The product of no lists is one empty tuple; any empty inner list yields no tuples.
      if(xss.size() == 0) {
         result.add(new ArrayList<>());
         return result;
      }
      List<T> last = xss.get(xss.size() - 1);
      List<List<T>> beforeLast = xss.subList(0, xss.size() - 1);
      assert beforeLast != null;
      // Extends each tuple of the earlier lists by each element of the last one, so [[1,2],[3]]
      // gives [[1,3],[2,3]].
      for(@NonNull List<T> sublists : product(beforeLast)) {
         for(T x : last) {
            List<T> l = new ArrayList<>();
            l.addAll(sublists);
            l.add(x);
            result.add(l);
         }
      }
      return result;
   }

   /**
    * Each input entry is a list of alternatives; every result picks one alternative per entry and
    * concatenates them, so [[[a],[b]],[[c]]] gives [a,c] and [b,c].
    */
   public static <T> List<List<T>> mergings(List<List<List<T>>> xss) {
      List<List<T>> result = new ArrayList<>();
      if(xss.size() == 0) {
         result.add(new ArrayList<>());
         return result;
      }
      List<List<T>> first = xss.get(0);
      List<List<List<T>>> rest = xss.subList(1, xss.size());
      assert rest != null;
      for(List<T> mg : mergings(rest)) {
         for(List<T> a : first) {
            List<T> l = new ArrayList<>();
            l.addAll(a);
            l.addAll(mg);
            result.add(l);
         }
      }
      return result;
   }

   public static <T> List<List<T>> permutations(List<T> xs) {
      List<List<T>> result = new ArrayList<>();
      // For zero or one element, the input list itself is the only permutation, not a copy.
      if(xs.size() <= 1) {
         result.add(xs);
         return result;
      }
      T a = xs.get(0);
      List<T> l = xs.subList(1, xs.size());
      assert l != null;
      for(List<T> ys : permutations(l)) {
         int n = ys.size();
         // Inserts the first element at every position of each permutation of the rest, so [1,2]
         // gives [1,2] and [2,1]; n elements give n! lists, and equal elements give repeated
         // lists.
         for(int i = 0; i <= ys.size(); i++) {
            List<T> left = ys.subList(0, i);
            List<T> right = ys.subList(i, n);
            List<T> zs = new ArrayList<>();
            zs.addAll(left);
            zs.add(a);
            zs.addAll(right);
            result.add(zs);
         }
      }
      return result;
   }
   
   public static <T> List<T> sort(List<T> xs, Function<T,@NonNull String> toString) {
      // Sorts a copy by comparing key strings, leaving xs unchanged.
      ArrayList<T> result = new ArrayList<T>(xs);
      (result).sort(
            (T x, T y) ->
               Objects.requireNonNull(
                  toString.apply(x)
               ).compareTo(
                  toString.apply(y)
               )
            );
      return result;
   }
   
   public static <T> List<T> topologicalSort(List<T> xs, Comparator<? super T> comparator) {
      if(xs.size() == 0)
         return xs;
      // Find an x in xs which is not bigger than any other y in xs
      int index = -1;
      // Picks the first element that compares less than or equal to every element, itself
      // included; for [b,a] with a ordered before b it picks a, then orders the rest recursively.
      for(int i = 0; index < 0 && i < xs.size(); i++) {
         T x = xs.get(i);
         boolean xNotBiggest = true;
         for(int j = 0; xNotBiggest && j < xs.size(); j++) {
            xNotBiggest &= comparator.compare(x, xs.get(j)) <= 0;
         }
         if(xNotBiggest)
            index = i;
      }
      assert index >= 0 : "Cyclic dependencies in " + xs;
      List<T> xsWithoutX = new ArrayList<>();
      xsWithoutX.addAll(xs.subList(0, index));
      if(index < xs.size() - 1)
         xsWithoutX.addAll(xs.subList(index + 1, xs.size()));
      List<T> result = new ArrayList<>();
      result.add(xs.get(index));
      result.addAll(topologicalSort(xsWithoutX, comparator));
      return result;
   }

   /**
    * Uses == rather than equals.
    */
   public static <T> boolean containsByIdentity(List<T> collection, T element) {
      for(T t : collection)
         if(t == element)
            return true;
      return false;
   }

}
