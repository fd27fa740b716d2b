/*
 * Annotation that tells TState whether it needs parentheses inside an AND chain.
 */
package uppaal;

import org.eclipse.jdt.annotation.NonNullByDefault;

// TGuard

@NonNullByDefault
public interface TGuard extends TAnnotation {

  public boolean hasAndPrecedence();

}
