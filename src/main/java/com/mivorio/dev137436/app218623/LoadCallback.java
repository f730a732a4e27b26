/*
 * Receives the tag data that one InfoTask has read.
 */
package com.mivorio.dev137436.app218623;

public interface LoadCallback {
    /**
     * Called on the main thread; info is null when the file has no tags or cannot be read.
     */
    void onLoaded(PlaylistInfo info);
}
