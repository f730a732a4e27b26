/*
 * STREAM is the only constant, so valueOf accepts just that one stored preference value.
 */
package com.mivorio.dev137436.app218623;

/**
 * The play modes the podcast preferences offer; the names are the preference's entry values.
 */
public enum PlayMode {
    STREAM
}
