/*
 * Runs on the IntentService worker thread. It writes the map as a count followed by fixed-order
 * records, the format AudioCacheLoader reads back, and then sends one broadcast whose action ends
 * with the result.
 */
package com.mivorio.dev137436.app218623;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes the AudioCacheMap of extra AUDIO_CACHE to the private file of extra FILENAME and broadcasts
 * SAVED, CANCELLED (stopped while writing) or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {
	/**
	 * Set by onDestroy from another thread and checked only after the file is closed, so CANCELLED
	 * means the file was still written in full.
	 */
	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra("com.mivorio.dev137436.app218623.extra.FILENAME");
		final AudioCacheMap cache = intent.getParcelableExtra("com.mivorio.dev137436.app218623.extra.AUDIO_CACHE");
		String result = "SAVED";
		try {
			// MODE_PRIVATE replaces any earlier file of the same name instead of appending to it.
			final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
			try {
				out.writeInt(cache.items.size());
				for (Map.Entry<String, CacheItem> entry : cache.items.entrySet()) {
					final CacheItem item = entry.getValue();
					// writeUTF throws an IOException for a string longer than 65535 encoded bytes,
					// which turns the whole save into ERROR.
					out.writeUTF(entry.getKey());
					out.writeUTF(item.path);
					out.writeUTF(item.state.name());
					out.writeBoolean(item.completed);
					out.writeInt(item.priority);
				}
			} finally {
				// Closing also flushes the buffer, so a failure here still counts as ERROR.
				out.close();
			}
			if (cancelled)
				result = "CANCELLED";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		// Receivers listen for the AudioCacheSaver action with the suffix SAVED, CANCELLED or
		// ERROR, and match the file name extra to their request.
		final Intent broadcast = new Intent("com.mivorio.dev137436.app218623.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev137436.app218623.extra.FILENAME", filename);
		sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
}
