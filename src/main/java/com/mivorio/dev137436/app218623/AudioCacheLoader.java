/*
 * Runs on the IntentService worker thread and handles one intent at a time. It rebuilds the index
 * record by record into a fresh map. The result name becomes the suffix of the broadcast action,
 * and only a LOADED broadcast carries the map.
 */
package com.mivorio.dev137436.app218623;

import android.app.IntentService;
import android.content.Intent;

import com.mivorio.dev137436.app218623.CacheItem.CacheState;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the AudioCacheMap from the private file of extra FILENAME, as AudioCacheSaver wrote it, and broadcasts
 * LOADED with the map, CANCELLED (stopped while reading) or ERROR, each with the file name. A file not yet
 * written loads as an empty map, so the service has a file to save to.
 */
public class AudioCacheLoader extends IntentService {
	/**
	 * Set from onDestroy on another thread, hence volatile. It is checked only after the whole
	 * file is read, so a cancelled load still finishes reading but reports no map.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra("com.mivorio.dev137436.app218623.extra.FILENAME");
		final AudioCacheMap cache = new AudioCacheMap();
		String result = "LOADED";
		try {
			final DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
			try {
				// The format is a count, then for each record: uri, path, state name, completed
				// flag and priority. This must match the write order in AudioCacheSaver exactly.
				for (int n = in.readInt(); n > 0; n--) {
					final CacheItem item = new CacheItem();
					// A short or corrupt file throws an IOException partway through, which gives
					// ERROR, and the partly filled map is dropped.
					cache.items.put(in.readUTF(), item);
					item.path = in.readUTF();
					// A state name that no CacheState constant has throws
					// IllegalArgumentException, which is also reported as ERROR.
					item.state = CacheState.valueOf(in.readUTF());
					item.completed = in.readBoolean();
					item.priority = in.readInt();
				}
			} finally {
				in.close();
			}
			if (cancelled)
				result = "CANCELLED";
		} catch (FileNotFoundException e) {
			// no index saved yet: an empty cache
		} catch (IOException | IllegalArgumentException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		final Intent broadcast = new Intent("com.mivorio.dev137436.app218623.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev137436.app218623.extra.FILENAME", filename);
		// A missing file keeps the result LOADED, so the empty map is sent.
		if (result.equals("LOADED"))
			broadcast.putExtra("com.mivorio.dev137436.app218623.extra.AUDIO_CACHE", cache);
		sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
}
