/*
 * The contract for the cache index kept per uri: state, file path, priority and completion, a
 * listener for state changes, and path generation inside the cache folder.
 */
package com.mivorio.dev137436.app218623;

import com.mivorio.dev137436.app218623.CacheItem.CacheState;

/**
 * The uri to CacheItem index of downloaded audio files.
 */
public interface AudioCacheBackend {
	/**
	 * In AudioCacheMap an unknown uri still yields a default item, so use contains to tell whether
	 * the uri is known.
	 */
	CacheItem getItem(String uri);

	// Folder the files are downloaded to
	String getCacheDirPath();

	void setListener(StatusListener listener);

	void setPriority(String uri, int priority);

	void setPriorityStatus(String uri, int priority, CacheState status);

	// Sets the state, adding an item for an unknown uri, and tells the listener
	void setStatus(String uri, CacheState status);

	void setPath(String uri, String path);

	void setCompleted(String uri, boolean completed);

	boolean contains(String uri);

	boolean isCompleted(String uri);

	CacheState getStatus(String uri);

	String getPath(String uri);

	String getFileName(String uri);

	// Path in the cache folder for the file of a uri
	String generatePath(String uri);
}
