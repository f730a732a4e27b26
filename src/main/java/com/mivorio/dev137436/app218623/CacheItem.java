/*
 * A mutable record of one file's cache state, path, completion and priority; getItem hands back a
 * new default one for unknown uris.
 */
package com.mivorio.dev137436.app218623;

/**
 * State of one cached audio file, kept by AudioCacheMap under its uri.
 */
public class CacheItem {
	public boolean completed;
	public CacheState state = CacheState.NONE;
	/**
	 * Defaults to empty rather than null, so getFileName works on unknown uris.
	 */
	public String path = "";
	public int priority;

	public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

	// An item for a uri that is not in the cache
	public static CacheItem empty() {
		return new CacheItem();
	}
}
