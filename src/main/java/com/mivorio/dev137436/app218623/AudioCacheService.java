/*
 * Tracks a per-URI record of audio downloads and hands the actual work to other services.
 * Downloads go to FileDownloader through startService, and its broadcasts come back to
 * FileDownloaderReceiver, which updates the map and re-broadcasts under AudioCache actions. Saving
 * and restoring the map run through AudioCacheSaver and AudioCacheLoader, and their result
 * broadcasts drive the savingFile, loadingFile and pendingFile bookkeeping. Switching to another
 * cache file first saves the current one, then loads the pending one once that save ends in any
 * way. Every status change in the map is re-broadcast as STATUS_CHANGE and also passed to the
 * optional listener.
 */
package com.mivorio.dev137436.app218623;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev137436.app218623.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheBackend {
	/**
	 * Every AudioCacheBackend call delegates to this map. It is null after onDestroy, which is why
	 * each delegating method falls back to a neutral default. A finished load replaces it with a
	 * new instance.
	 */
	private AudioCacheBackend cache;
	/**
	 * Optional second receiver of status changes, called after the STATUS_CHANGE broadcast has
	 * been sent.
	 */
	private StatusListener listener;
	/**
	 * loadedFile is the file the current map came from and is saved again on destroy. pendingFile
	 * is the file to load once the running save finishes. savingFile and loadingFile name the job
	 * in flight and are matched against the FILENAME extra of result broadcasts. An empty string
	 * means none.
	 */
	private String pendingFile, loadedFile, savingFile, loadingFile;
	/**
	 * Set when a save or load job starts and cleared when any result for that job arrives.
	 */
	private boolean saving, loading;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private final Handler handler;

	public AudioCacheService() {
		super();
		// Both start empty, so the first switchCache call loads directly instead of saving first.
		// savingFile and loadingFile get their empty value in onCreate.
		loadedFile = pendingFile = "";
		handler = new Handler();
		// A map exists from construction, so calls made before onCreate or before any load have
		// something to act on.
		cache = new AudioCacheMap();
	}

	@Override
	public final CacheItem getItem(String uri) {
		// Each delegating method follows this pattern: forward to the map, or return an empty or
		// neutral value once the map has been dropped in onDestroy.
		return cache != null ? cache.getItem(uri) : CacheItem.empty();
	}

	@Override
	public final String getCacheDirPath() {
		return cache != null ? cache.getCacheDirPath() : "";
	}

	@Override
	public final void setListener(StatusListener listener) {
		this.listener = listener;
	}

	@Override
	public final void setPriority(final String uri, final int priority) {
		if (cache != null)
			cache.setPriority(uri, priority);
	}

	@Override
	public final void setPriorityStatus(final String uri, final int priority, final CacheState status) {
		if (cache != null)
			cache.setPriorityStatus(uri, priority, status);
	}

	@Override
	public final void setStatus(final String uri, final CacheState status) {
		if (cache != null)
			cache.setStatus(uri, status);
	}

	@Override
	public final void setPath(final String uri, final String path) {
		if (cache != null)
			cache.setPath(uri, path);
	}

	@Override
	public final void setCompleted(final String uri, final boolean completed) {
		if (cache != null)
			cache.setCompleted(uri, completed);
	}

	/**
	 * Returns true when the file is already cached or a download was handed to FileDownloader.
	 * Returns false for an empty URI, when there is no map, or when offline. For example, with
	 * overwrite false, a completed item whose file exists becomes READY and gets an
	 * ALREADY_IN_CACHE broadcast without touching the network.
	 */
	public final boolean startDownload(final String uri, boolean overwrite, boolean autoplay) {
		if (cache == null || uri == null || uri.length() <= 0)
			return false;
		if (!overwrite && cache.isCompleted(uri)) {
			final String file = cache.getPath(uri);
			// If the recorded file has vanished, the item counts as not cached, and the code falls
			// through to download it again even though it is marked completed.
			if (new File(file).exists()) {
				cache.setStatus(uri, CacheState.READY);
				final Intent intent = new Intent();
				intent.setAction("com.mivorio.dev137436.app218623.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev137436.app218623.extra.FROM_URI", uri);
				intent.putExtra("com.mivorio.dev137436.app218623.extra.TO_PATH", file);
				intent.putExtra("com.mivorio.dev137436.app218623.extra.AUTOPLAY", autoplay);
				sendBroadcast(intent);
				return true;
			}
		}
		// Offline requests are rejected here without changing the item's status.
		if (ConnectivityHelper.isOnline()) {
			// QUEUED is set before the downloader starts. FileDownloaderReceiver moves it to
			// DOWNLOADING once the downloader reports progress.
			cache.setStatus(uri, CacheState.QUEUED);
			// The target directory is created up front. The result is ignored because the
			// directory usually already exists.
			new File(cache.getCacheDirPath()).mkdirs();
			final String path = cache.generatePath(uri);
			// The path is stored in the map first, and the TO_PATH extra below reads it back from
			// the map.
			cache.setPath(uri, path);

			final Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("com.mivorio.dev137436.app218623.extra.FROM_URI", uri);
			intent.putExtra("com.mivorio.dev137436.app218623.extra.TO_PATH", cache.getPath(uri));
			// Requests audio content and lists text/html as unacceptable, so an HTML response is
			// not stored as an audio file. The overwrite argument only controls the cache check
			// above; the downloader always receives OVERWRITE false.
			intent.putExtra("com.mivorio.dev137436.app218623.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("com.mivorio.dev137436.app218623.extra.AUTOPLAY", autoplay);
			intent.putExtra("com.mivorio.dev137436.app218623.extra.OVERWRITE", false);
			final ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
			unacceptableMimeTypes.add("text/html");
			intent.putStringArrayListExtra("com.mivorio.dev137436.app218623.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
			startService(intent);
			return true;
		}
		return false;
	}

	/**
	 * A generic error with an empty FILE extra, used when no message is available and when a load
	 * or save fails.
	 */
	final void sendErrorBroadcast() {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app218623.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app218623.extra.FILE", "");
		sendBroadcast(intent);
	}

	/**
	 * Reached through the listener installed on the map, so every status change produces one of
	 * these. The status travels as its enum name.
	 */
	final void sendStatusBroadcast(final String uri, final CacheState status) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app218623.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app218623.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev137436.app218623.extra.FILE", uri);
		sendBroadcast(intent);
	}

	@Override
	public final boolean contains(String uri) {
		return cache != null ? cache.contains(uri) : false;
	}

	@Override
	public final boolean isCompleted(String uri) {
		return cache != null ? cache.isCompleted(uri) : false;
	}

	@Override
	public final CacheState getStatus(String uri) {
		return cache != null ? cache.getStatus(uri) : CacheState.NONE;
	}

	@Override
	public final String getPath(String uri) {
		return cache != null ? cache.getPath(uri) : "";
	}

	@Override
	public final String getFileName(String uri) {
		return cache != null ? cache.getFileName(uri) : "";
	}

	@Override
	public final String generatePath(String uri) {
		return cache != null ? cache.generatePath(uri) : "";
	}

	/**
	 * Hands loading to AudioCacheLoader and records the file as in flight before starting it. A
	 * second request for the file already loading is ignored, so duplicates never start. If the
	 * file was the pending one, the pending switch is consumed.
	 */
	final void startLoad(final String filename) {
		if (filename == null || filename.length() <= 0 || cache == null || filename.equals(loadingFile))
			return;

		final Intent loadWork = new Intent(this, AudioCacheLoader.class);
		loadWork.putExtra("com.mivorio.dev137436.app218623.extra.FILENAME", filename);
		loading = true;
		loadingFile = filename;
		startService(loadWork);
		if (filename.equals(pendingFile))
			pendingFile = "";
	}

	/**
	 * Sends the whole map as a parcelable extra, which only works while the backend is an
	 * AudioCacheMap. A repeated save of the file already being saved is ignored.
	 */
	private void saveCache(final String filename) {
		if (filename == null || filename.length() <= 0 || cache == null || filename.equals(savingFile))
			return;

		final Intent saveWork = new Intent(this, AudioCacheSaver.class);
		saveWork.putExtra("com.mivorio.dev137436.app218623.extra.AUDIO_CACHE", (AudioCacheMap) cache);
		saveWork.putExtra("com.mivorio.dev137436.app218623.extra.FILENAME", filename);
		saving = true;
		savingFile = filename;
		startService(saveWork);
	}

	/**
	 * Has three cases. If nothing is loaded, the file is loaded at once. If a different file is
	 * loaded, it is saved first. For example, with loadedFile "a.dat", switchCache("b.dat") sets
	 * pendingFile to "b.dat" and saves "a.dat", and the saver receiver then loads "b.dat". Asking
	 * for the file already loaded cancels any pending switch. The filename must not be null.
	 */
	public final void switchCache(final String filename) {
		if (filename.length() <= 0)
			return;

		if (loadedFile == null || loadedFile.length() == 0)
			startLoad(filename);

		else if (!filename.equals(loadedFile)) {
			pendingFile = filename;
			saveCache(loadedFile);
		} else
			pendingFile = "";
	}

	/**
	 * Only an item in DOWNLOADING gets a cancel request; QUEUED and all other states are left
	 * alone. The item becomes CANCELLED only when FileDownloader broadcasts back.
	 */
	public final void cancelDownload(final String uri) {
		if (cache == null || uri == null || uri.length() <= 0)
			return;
		final CacheState status = cache.getStatus(uri);
		if (status == CacheState.QUEUED)
			return;
		if (status != CacheState.DOWNLOADING)
			return;
		final Intent intent = new Intent("com.mivorio.dev137436.app218623.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
		intent.putExtra("com.mivorio.dev137436.app218623.extra.FROM_URI", uri);
		startService(intent);
	}

	/**
	 * Returns false unless the device is online and the item is completed. A true result means
	 * there was nothing to delete, the file was already gone, or deletion was started; success or
	 * failure of the deletion itself is reported later through the callback's broadcasts.
	 */
	public final boolean deleteItem(final String uri) {
		if (cache == null || uri == null || uri.length() <= 0 || !ConnectivityHelper.isOnline() || !cache.isCompleted(uri))
			return false;

		final String path = cache.getPath(uri);
		// An entry with no path counts as handled and is left unchanged.
		if (path == null || path.length() <= 0)
			return true;

		if (new File(path).exists()) {
			new FileDeleter(new FileDeleter.DeleteCallback() {
				@Override
				public final void onResult(boolean success) {
					// On success the entry stays in the map but loses its completed flag, so the
					// next startDownload fetches it again. On failure only an ERROR broadcast with
					// a message is sent, and the entry is not changed.
					if (success) {
						cache.setCompleted(uri, false);
						cache.setStatus(uri, CacheState.READY);
						final Intent intent = new Intent();
						intent.setAction("com.mivorio.dev137436.app218623.AudioCache.broadcast.DELETED");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra("com.mivorio.dev137436.app218623.extra.FROM_URI", uri);
						intent.putExtra("com.mivorio.dev137436.app218623.extra.TO_PATH", path);
						sendBroadcast(intent);
					} else {
						final String message = getString(R.string.unable_to_delete_file, path);
						final Intent intent = new Intent();
						intent.setAction("com.mivorio.dev137436.app218623.AudioCache.broadcast.ERROR");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra("com.mivorio.dev137436.app218623.extra.ERROR_MESSAGE", message);
						intent.putExtra("com.mivorio.dev137436.app218623.extra.FILE", uri);
						sendBroadcast(intent);
					}
				}
			}).execute(path);
		} else {
			// The file is already gone, so only the entry is reset, and no DELETED broadcast is
			// sent.
			cache.setCompleted(uri, false);
			cache.setStatus(uri, CacheState.READY);
		}
		return true;
	}

	/**
	 * Shared by the loader and saver receivers when their job reports cancellation.
	 */
	final void sendCancelledBroadcast(final String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app218623.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app218623.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(final Intent intent) {
		// Bound clients get this service instance through the binder and call its public methods
		// directly.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(final Intent intent) {
		// Returning true asks Android to call onRebind when clients bind again later.
		return true;
	}

	@Override
	public void onCreate() {
		// ConnectivityHelper needs the application context before startDownload or deleteItem
		// check isOnline.
		ConnectivityHelper.setContext(getApplicationContext());
		// Replaces a missing map, or the shared EMPTY instance, before a listener is attached to
		// it.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();

		}
		// The load receiver installs an identical listener on each newly loaded map, because a
		// replaced map's listener does not carry over.
		cache.setListener(new StatusListener() {
			public final void onStatusChanged(String uri, CacheState state) {
				sendStatusBroadcast(uri, state);
				if (listener != null)
					listener.onStatusChanged(uri, state);
			}
		});
		// Each receiver is registered once here and unregistered in onDestroy.
		if (downloaderReceiver == null) {
			// Prepare a BroadcastReceiver to be notified when single files have been downloaded
			final IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev137436.app218623.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.mivorio.dev137436.app218623.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.mivorio.dev137436.app218623.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.mivorio.dev137436.app218623.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				registerReceiver(downloaderReceiver, downloaderFilter);
		}

		if (saverReceiver == null) {
			// Prepare a BroadcastReceiver to be notified when the AudioCacheSaver service has finished
			final IntentFilter saverFilter = new IntentFilter("com.mivorio.dev137436.app218623.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.mivorio.dev137436.app218623.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.mivorio.dev137436.app218623.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerReceiver(saverReceiver, saverFilter);
				// Job state starts idle, so a result broadcast for an earlier job cannot match the
				// empty savingFile.
				saving = false;
				savingFile = "";
			}
		}

		if (loaderReceiver == null) {
			// Prepare a BroadcastReceiver to be notified when the AudioCacheLoader service has finished
			final IntentFilter loaderfilter = new IntentFilter("com.mivorio.dev137436.app218623.AudioCacheLoader.broadcast.LOADED");
			loaderfilter.addAction("com.mivorio.dev137436.app218623.AudioCacheLoader.broadcast.CANCELLED");
			loaderfilter.addAction("com.mivorio.dev137436.app218623.AudioCacheLoader.broadcast.ERROR");
			loaderfilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerReceiver(loaderReceiver, loaderfilter);
				loading = false;
				loadingFile = "";
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		final String action = intent.getAction();
		// START and SET_ITEM only start the service, which runs onCreate the first time and does
		// nothing more.
		if (action.equals("com.mivorio.dev137436.app218623.AudioCache.action.START")) {} else if (action.equals("com.mivorio.dev137436.app218623.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev137436.app218623.extra.FILENAME");
			// Save and load both fall back to the same default filename when none is given.
			if (filename == null || filename.length() == 0)
				filename = "com.mivorio.dev137436.app218623_cache.dat";
			saveCache(filename);

		} else if (action.equals("com.mivorio.dev137436.app218623.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev137436.app218623.extra.FILENAME");
			if (filename == null || filename.length() == 0)
				filename = "com.mivorio.dev137436.app218623_cache.dat";
			startLoad(filename);

		} else if (action.equals("com.mivorio.dev137436.app218623.AudioCache.action.SET_ITEM")) {

		} else if (action.equals("com.mivorio.dev137436.app218623.AudioCache.action.DOWNLOAD")) {
			final String uri = intent.getStringExtra("com.mivorio.dev137436.app218623.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev137436.app218623.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app218623.extra.AUTOPLAY", false);
			startDownload(uri, overwrite, autoplay);
		} else if (action.equals("com.mivorio.dev137436.app218623.AudioCache.action.DELETE")) {
			final String uri = intent.getStringExtra("com.mivorio.dev137436.app218623.extra.FROM_URI");
			deleteItem(uri);
		}
		// After the system kills the service, it is not restarted unless a new intent arrives.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		// Saves the current map on the way out. savingFile was reset just above, so this save is
		// not skipped as a duplicate. The saver receiver is already unregistered, so its result is
		// not seen here.
		saveCache(loadedFile);
		if (cache != null)
			cache.setListener(null);
		// From here on, every delegating method returns its default value.
		cache = null;
	}

	// BROADCAST RECEIVERS

	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev137436.app218623.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String uri = intent.getStringExtra("com.mivorio.dev137436.app218623.extra.FROM_URI");
				// Only URIs already in the map are updated, so broadcasts about other downloads
				// are ignored.
				if (uri != null && uri.length() > 0 && cache.contains(uri)) {
					final String path = intent.getStringExtra("com.mivorio.dev137436.app218623.extra.TO_PATH");
					// The status change emits STATUS_CHANGE through the listener. The separate
					// DOWNLOADING broadcast also carries the target path.
					cache.setStatus(uri, CacheState.DOWNLOADING);
					final Intent downloading = new Intent();
					downloading.setAction("com.mivorio.dev137436.app218623.AudioCache.broadcast.DOWNLOADING");
					downloading.addCategory(Intent.CATEGORY_DEFAULT);
					downloading.putExtra("com.mivorio.dev137436.app218623.extra.FROM_URI", uri);
					downloading.putExtra("com.mivorio.dev137436.app218623.extra.TO_PATH", path);
					sendBroadcast(downloading);
				}
			}
			if ("com.mivorio.dev137436.app218623.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String uri = intent.getStringExtra("com.mivorio.dev137436.app218623.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && cache.contains(uri)) {
					final String path = intent.getStringExtra("com.mivorio.dev137436.app218623.extra.TO_PATH");
					// Marking the item completed lets a later startDownload serve it from disk
					// instead of downloading it again.
					cache.setCompleted(uri, true);
					cache.setStatus(uri, CacheState.DOWNLOADED);
					final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app218623.extra.AUTOPLAY", false);
					final Intent downloaded = new Intent();
					downloaded.setAction("com.mivorio.dev137436.app218623.AudioCache.broadcast.DOWNLOADED");
					downloaded.addCategory(Intent.CATEGORY_DEFAULT);
					downloaded.putExtra("com.mivorio.dev137436.app218623.extra.FROM_URI", uri);
					downloaded.putExtra("com.mivorio.dev137436.app218623.extra.TO_PATH", path);
					downloaded.putExtra("com.mivorio.dev137436.app218623.extra.AUTOPLAY", autoplay);
					sendBroadcast(downloaded);
				}
			} else if ("com.mivorio.dev137436.app218623.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String uri = intent.getStringExtra("com.mivorio.dev137436.app218623.extra.FROM_URI");
				// Cancellation only changes the status, so listeners learn of it through
				// STATUS_CHANGE alone.
				if (uri != null && uri.length() > 0 && cache.contains(uri))
					cache.setStatus(uri, CacheState.CANCELLED);

			} else if ("com.mivorio.dev137436.app218623.FileDownloader.broadcast.ERROR".equals(action)) {
				final String uri = intent.getStringExtra("com.mivorio.dev137436.app218623.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && cache.contains(uri)) {
					cache.setStatus(uri, CacheState.ERROR);
					final String message = intent.getStringExtra("com.mivorio.dev137436.app218623.extra.ERROR_MESSAGE");
					// The downloader's message is forwarded with the URI when there is one.
					// Otherwise the generic error is sent, which names no file.
					if (message != null && message.length() > 0) {
						final Intent error = new Intent();
						error.setAction("com.mivorio.dev137436.app218623.AudioCache.broadcast.ERROR");
						error.addCategory(Intent.CATEGORY_DEFAULT);
						error.putExtra("com.mivorio.dev137436.app218623.extra.ERROR_MESSAGE", message);
						error.putExtra("com.mivorio.dev137436.app218623.extra.FILE", uri);
						sendBroadcast(error);
					} else
						sendErrorBroadcast();
				}
			}
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev137436.app218623.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev137436.app218623.extra.FILENAME");
				// Only results for the load in flight are used, so a late result for an abandoned
				// load is dropped.
				if (filename != null && filename.equals(loadingFile)) {
					loadedFile = filename;
					// The whole map is replaced by the one the loader parceled back. The old map
					// is discarded with its listener, so a new listener is attached below.
					cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev137436.app218623.extra.AUDIO_CACHE");

					if (filename.equals(pendingFile))
						pendingFile = "";

					cache.setListener(new StatusListener() {
						public final void onStatusChanged(String uri, CacheState state) {
							sendStatusBroadcast(uri, state);
							if (listener != null)
								listener.onStatusChanged(uri, state);
						}
					});

					final Intent loaded = new Intent();
					loaded.setAction("com.mivorio.dev137436.app218623.AudioCache.broadcast.LOADED");
					loaded.addCategory(Intent.CATEGORY_DEFAULT);
					loaded.putExtra("com.mivorio.dev137436.app218623.extra.FILENAME", filename);
					sendBroadcast(loaded);
					// The in-flight state is cleared only after the LOADED broadcast has gone out.
					loading = false;
					loadingFile = "";
				}
			} else if ("com.mivorio.dev137436.app218623.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev137436.app218623.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					// A cancelled load leaves loadedFile and the current map unchanged.
					sendCancelledBroadcast(filename);
					loading = false;
					loadingFile = "";
				}
			} else if ("com.mivorio.dev137436.app218623.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev137436.app218623.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					// A failed load also leaves loadedFile and the map unchanged, and reports only
					// the generic error.
					sendErrorBroadcast();
					loading = false;
					loadingFile = "";
				}
			}
		}
	}

	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev137436.app218623.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev137436.app218623.extra.FILENAME");
				// Matching savingFile drops results for saves that were not started from this
				// service instance.
				if (filename != null && filename.equals(savingFile)) {

					final Intent saved = new Intent();
					saved.setAction("com.mivorio.dev137436.app218623.AudioCache.broadcast.SAVED");
					saved.addCategory(Intent.CATEGORY_DEFAULT);
					saved.putExtra("com.mivorio.dev137436.app218623.extra.FILENAME", filename);
					sendBroadcast(saved);
					saving = false;
					savingFile = "";

					// The pending load starts whatever the save's outcome, so a switch always ends
					// up loading. Starting the load already clears the pending file when it
					// matches, and it is cleared again here in every case.
					if (pendingFile != null && pendingFile.length() > 0) {
						startLoad(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("com.mivorio.dev137436.app218623.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev137436.app218623.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					// After a cancelled save, the pending switch still goes ahead, even though the
					// old file may not have been written.
					sendCancelledBroadcast(filename);
					saving = false;
					savingFile = "";

					if (pendingFile != null && pendingFile.length() > 0) {
						startLoad(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("com.mivorio.dev137436.app218623.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev137436.app218623.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					// After a failed save, the pending switch also goes ahead, and the unsaved
					// state of the old map is lost when the new map replaces it.
					sendErrorBroadcast();
					saving = false;
					savingFile = "";

					if (pendingFile != null && pendingFile.length() > 0) {
						startLoad(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}
}
