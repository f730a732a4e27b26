/*
 * One method, called with the uri and its new CacheState.
 */
package com.mivorio.dev137436.app218623;

/**
 * Told when the state of a cached uri is set.
 */
public interface StatusListener {
	void onStatusChanged(String uri, CacheItem.CacheState state);
}
