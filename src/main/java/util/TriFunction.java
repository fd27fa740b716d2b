/*
 * Function interface taking three arguments, in the style of BiFunction.
 */
package util;

@FunctionalInterface
public interface TriFunction<T, U, S, R> {
    R apply(T t, U u, S s);
}
