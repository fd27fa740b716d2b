/*
 * Static helpers that turn values and collections into display strings: quoted, parenthesised and
 * separated text, set, list, tuple and map notation, and XML escaping. The collection forms build
 * on separated. Each overload without a function falls back to toString, with null elements shown
 * as "null". A null collection or map gives an empty string rather than failing.
 */
package util;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import org.eclipse.jdt.annotation.NonNull;

/**
 * String formatter utilities.
 */
public class Formatter {

   /* ====================================== Basic ===================================== */

   public static <T> @NonNull String plain(T x, @NonNull Function<@NonNull T, String> toString) {
      // A null value never reaches the function; a null result from the function is appended by
      // StringBuilder as the text null.
      if(x == null) return "null";
      StringBuilder builder = new StringBuilder();
      builder.append(toString.apply(x));
      return builder.toString();
   }

   public static <T> @NonNull String quoted(T x) {
      StringBuilder builder = new StringBuilder();
      // Wraps the value in a backtick and an apostrophe, so 5 becomes `5'.
      builder.append("`");
      builder.append(x);
      builder.append("'");
      return builder.toString();
   }

   public static <T> @NonNull String parenthesised(T x) {
      StringBuilder builder = new StringBuilder();
      builder.append("(");
      builder.append(x);
      builder.append(")");
      return builder.toString();
   }

   public static <T> @NonNull String separated(Collection<T> xs, @NonNull Function<T, String> toString, String separator) {
      StringBuilder builder = new StringBuilder();
      // The separator is empty for the first element and set afterwards, so a, b, c with ", "
      // gives "a, b, c" with no leading or trailing separator; an empty collection gives an empty
      // string.
      String sep = "";
      for(T x : xs) {
         builder.append(sep);
         builder.append(toString.apply(x));
         sep = separator;
      }
      return builder.toString();
   }

   public static <T> @NonNull String separated(Collection<T> xs, String separator) {
      return separated(xs, x -> x == null ? "null" : x.toString(), separator);
   }


   /* ====================================== Sets ====================================== */

   public static <T> @NonNull String set(Collection<T> xs, @NonNull Function<T, String> toString) {
      if(xs == null) return "";
      // Only sets treat emptiness specially: an empty set shows as "{ }", while list and tuple
      // show "[]" and "()".
      if(xs.isEmpty()) return "{ }";
      StringBuilder builder = new StringBuilder();
      builder.append("{ ");
      builder.append(separated(xs, toString, ", "));
      builder.append(" }");
      return builder.toString();
   }

   public static <T> @NonNull String set(Collection<T> xs) {
      return set(xs, x -> x == null ? "null" : x.toString());
   }

   public static <T> @NonNull String array(List<T> as, @NonNull Function<T, String> toString) {
      // Lists shown this way use set braces, as in { 1, 2 }, not brackets.
      return set(as, toString);
   }


   /** Returns a `set` unless `xs` has exactly one element, in which case returns that element. */
   public static <T> @NonNull String setOrSingleton(Collection<T> xs, @NonNull Function<T, String> toString) {
      if(xs == null) return "";
      // A one-element collection gives its text alone, with a null text turned into an empty
      // string; any other size, including empty, goes through set.
      if(xs.size() == 1) {
         String text = toString.apply(xs.iterator().next());
         return text != null ? text : "";
      } else
         return set(xs, toString);
   }

   /** Returns a `set` unless `xs` has exactly one element, in which case returns that element. */
   public static <T> @NonNull String setOrSingleton(Collection<T> xs) {
      return setOrSingleton(xs, x -> x == null ? "null" : x.toString());
   }



   /* ====================================== Lists ===================================== */

   public static <T> @NonNull String list(Collection<T> xs, @NonNull Function<T, String> toString) {
      if(xs == null) return "";
      StringBuilder builder = new StringBuilder();
      builder.append("[");
      builder.append(separated(xs, toString, ", "));
      builder.append("]");
      return builder.toString();
   }

   public static <T> @NonNull String list(Collection<T> xs) {
      return list(xs, x -> x == null ? "null" : x.toString());
   }

   public static <T> @NonNull String tuple(Collection<T> xs, @NonNull Function<T, String> toString) {
      if(xs == null) return "";
      StringBuilder builder = new StringBuilder();
      builder.append("(");
      builder.append(separated(xs, toString, ", "));
      builder.append(")");
      return builder.toString();
   }

   public static <T> @NonNull String tuple(Collection<T> xs) {
      return tuple(xs, x -> x == null ? "null" : x.toString());
   }


   /* ====================================== Maps ====================================== */

   public static <K, V> @NonNull String map(Map<K, V> kvs, @NonNull Function<K, String> keyToString, @NonNull Function<V, String> valueToString) {
      if(kvs == null) return "";
      if(kvs.isEmpty()) return "{ }";
      StringBuilder builder = new StringBuilder();
      builder.append("{ ");
      // Each entry shows as key = value, giving for example { a = 1, b = 2 } in the map's
      // iteration order.
      builder.append(separated(kvs.entrySet(),
                               kv -> keyToString.apply(kv.getKey()) + " = " + valueToString.apply(kv.getValue()),
                               ", "));
      builder.append(" }");
      return builder.toString();
   }

   public static <K, V> @NonNull String map(Map<K, V> kvs) {
      return map(kvs, x -> x == null ? "null" : x.toString(), y -> y == null ? "null" : y.toString());
   }


   /** Formats x, in parentheses unless the predicate holds for it. */
   public static <T> @NonNull String parenthesised(T x, @NonNull Predicate<T> dontParenthesisePredicate, Function<T, String> toString) {
      // When the predicate holds, the text is returned bare, with a null result mapped to "null";
      // otherwise it is wrapped, as in (a + b).
      if(dontParenthesisePredicate.test(x)) {
         String s = toString.apply(x);
         return s == null ? "null" : s;
      } else {
         StringBuilder builder = new StringBuilder();
         builder.append("(");
         builder.append(toString.apply(x));
         builder.append(")");
         return builder.toString();
      }
   }

   /** Formats x, in parentheses unless the predicate holds for it. */
   public static <T> @NonNull String parenthesised(T x, @NonNull Predicate<T> dontParenthesisePredicate) {
      return parenthesised(x, dontParenthesisePredicate, y -> y == null ? "null" : y.toString());
   }

   public static <T, U> @NonNull String type(T x, U type) {
      StringBuilder builder = new StringBuilder();
      // Produces for example `x' : `int'.
      builder.append(quoted(x));
      builder.append(" : ");
      builder.append(quoted(type));
      return builder.toString();
   }

   public static <T, U> @NonNull String context(T x, U context) {
      StringBuilder builder = new StringBuilder();
      builder.append(quoted(x));
      builder.append(" in context ");
      // Produces for example `x' in context `f'.
      builder.append(quoted(context));
      return builder.toString();
   }

   /** Converts the given string into XML. */
   public static @NonNull String toXML(@NonNull String s) {
      java.util.Formatter result = new java.util.Formatter();
      int len = s.length();
      // Steps by code points rather than chars, so a surrogate pair is written as one character;
      // only <, > and & are escaped, so a<b becomes a&lt;b.
      for (int offset = 0; offset < len; ) {
         int codepoint = s.codePointAt(offset);  
         switch(codepoint) {
         case '<': result.format("&lt;"); break;
         case '>': result.format("&gt;"); break;
         case '&': result.format("&amp;"); break;
         default:
            result.format("%c", codepoint); break;
         }
         offset = s.offsetByCodePoints(offset, 1);
      }
      
      assert result.toString() != null;
      @NonNull String nonnullResult = (@NonNull String) result.toString();
      
      // The text is read before closing, because toString on a closed java.util.Formatter throws.
      result.close();
      return nonnullResult;
   }
}
