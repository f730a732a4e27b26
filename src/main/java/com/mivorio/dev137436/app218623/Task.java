/*
 * Contract for a unit of work: execute runs it, isDone reports completion.
 */
package com.mivorio.dev137436.app218623;

public interface Task {
    void execute();

    boolean isDone();
}
