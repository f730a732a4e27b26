/*
 * Holds the index in a HashMap. Setters create entries on demand, and getters fall back to a
 * default item. Only setStatus notifies the listener. The same records cross processes in
 * writeToParcel and CREATOR, with the fields in the same order AudioCacheSaver writes them to
 * disk.
 */
package com.mivorio.dev137436.app218623;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import com.mivorio.dev137436.app218623.CacheItem.CacheState;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache index: a map from uri to CacheItem, handed to AudioCacheSaver and back from AudioCacheLoader.
 */
public class AudioCacheMap implements AudioCacheBackend, Parcelable {
	/**
	 * A single shared instance. Its setters add entries like those of any other map.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Package-visible so AudioCacheLoader and AudioCacheSaver can read and fill it directly.
	 */
	final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	/**
	 * Not parcelled, so a map rebuilt from a Parcel has no listener until setListener is called.
	 */
	private StatusListener listener;

	public AudioCacheMap() {
	}

	// The item of a uri, added if missing
	private CacheItem item(String uri) {
		// Only the setters go through here; getItem never inserts, so reading an unknown uri
		// leaves the map unchanged.
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	@Override
	public CacheItem getItem(String uri) {
		final CacheItem item = items.get(uri);
		// The fallback item is new and not stored, so writing to it has no effect on the map.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getCacheDirPath() {
		// A fixed folder under external storage, so ConnectivityHelper.isStorageAvailable matters
		// before any file in it is read.
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev137436.app218623/cache").getPath();
	}

	@Override
	public void setListener(StatusListener listener) {
		this.listener = listener;
	}

	@Override
	public void setPriority(String uri, int priority) {
		// Changes the priority without notifying the listener.
		item(uri).priority = priority;
	}

	@Override
	public void setPriorityStatus(String uri, int priority, CacheState status) {
		// The priority is set before setStatus, so a listener reacting to the status already sees
		// the new priority.
		item(uri).priority = priority;
		setStatus(uri, status);
	}

	@Override
	public void setStatus(String uri, CacheState status) {
		item(uri).state = status;
		if (listener != null)
			listener.onStatusChanged(uri, status);
	}

	@Override
	public void setPath(String uri, String path) {
		item(uri).path = path;
	}

	@Override
	public void setCompleted(String uri, boolean completed) {
		item(uri).completed = completed;
	}

	@Override
	public boolean contains(String uri) {
		return items.containsKey(uri);
	}

	@Override
	public boolean isCompleted(String uri) {
		return getItem(uri).completed;
	}

	@Override
	public CacheState getStatus(String uri) {
		return getItem(uri).state;
	}

	@Override
	public String getPath(String uri) {
		return getItem(uri).path;
	}

	@Override
	public String getFileName(String uri) {
		// An unknown uri has an empty path, so its file name is empty too.
		return new File(getPath(uri)).getName();
	}

	@Override
	public String generatePath(String uri) {
		// The hex hash prefix keeps apart uris that guess the same file name. For example, a hash
		// of 0x1a2b and a guessed name song.mp3 give cache/1a2b_song.mp3; a negative hash prints
		// as eight hex digits.
		return new File(getCacheDirPath(), Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null)).getPath();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The count comes first, then five fields per entry. CREATOR must read them back in
		// exactly this order.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			final CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			out.writeString(item.path);
			out.writeString(item.state.name());
			out.writeInt(item.completed ? 1 : 0);
			out.writeInt(item.priority);
		}
	}

	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			final AudioCacheMap map = new AudioCacheMap();
			for (int n = in.readInt(); n > 0; n--) {
				// Goes through item(), so each key read creates its entry before the fields are
				// filled in.
				final CacheItem item = map.item(in.readString());
				item.path = in.readString();
				item.state = CacheState.valueOf(in.readString());
				item.completed = in.readInt() != 0;
				item.priority = in.readInt();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
