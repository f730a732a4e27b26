/*
 * Lists the states of loading, expanding and saving a playlist; renaming a constant changes its
 * stored name.
 */
package com.mivorio.dev137436.app218623;

/**
 * Status of a playlist manager, stored by name in its preferences and sent in its broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
