/*
 * Subtype of Cancellable that adds no methods of its own.
 */
package com.mivorio.dev137436.app218623;

public interface CancellableTask extends Cancellable {
}
