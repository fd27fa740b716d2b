/*
 * Signals an empty queue; as an EmptyStackException, existing stack handlers also catch it.
 */
package util;

import java.util.EmptyStackException;

import org.eclipse.jdt.annotation.NonNullByDefault;

@NonNullByDefault
public class EmptyQueueException extends EmptyStackException {

}
