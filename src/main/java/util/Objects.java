package util;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class Objects {

   /**
    * Asserts that its argument is not null.
    *
    * @param x is the argument.
    * @return x as {@link @NonNull}.
    */
   public static <T> @NonNull T assertNonNull(@Nullable T x) {
      // Checked only when assertions are enabled. Otherwise null passes through.
      assert x != null : "@NonNull invariant violated";
      return x;
   }
   
   /**
    * Asserts that its argument is not null.
    *
    * @param x is the argument.
    * @return x as {@link @NonNull}.
    */
   public static <T> @NonNull T requireNonNull(@Nullable T x) {
      assert x != null : "@NonNull precondition violated";
      return (@NonNull T)x;
   }

   /**
    * Returns a function that tries to cast its input to a given type.
    *
    * @param type is the type to which inputs are cast.
    * @return a function that tries to cast its inputs to type.
    */
   public static <T, U> Function<T, Stream<U>> toType(Class<U> type) {
      // With a null type, every input maps to an empty stream.
      if(type == null) return x -> Stream.empty();
      // Meant for flatMap: it keeps instances of type, cast, and drops the rest.
      return x -> type.isInstance(x) ? Stream.of(type.cast(x)) : Stream.empty();
   }

   /**
    * Puts the given argument in a stream, ignoring null values.
    * @return a stream with the non-null element, or an empty stream if it is null.
    */
   public static <T> Stream<@NonNull T> ignoreNull(@Nullable T x) {
      return x != null ? Stream.of(x) : Stream.empty();
   }

   /**
    * @return the set of all non-null T elements from xs.
    */
   public static <@NonNull T extends U, U> @NonNull Set<@NonNull T> subSetOf(@NonNull Set<U> xs, Class<T> clas) {
      // Nulls are skipped explicitly, because isInstance is false for null anyway.
      Set<T> result = new HashSet<>();
      for(U x : xs)
         if(x != null && clas.isInstance(x))
            result.add(clas.cast(x));
      return result;
   }

}
