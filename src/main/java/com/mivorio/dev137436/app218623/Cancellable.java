/*
 * Contract for work that can be cancelled, optionally interrupting it while it runs.
 */
package com.mivorio.dev137436.app218623;

public interface Cancellable {
    boolean cancel(boolean mayInterruptIfRunning);
}
