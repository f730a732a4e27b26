package com.mivorio.dev137436.app218623;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Runs one download at a time on the IntentService worker thread, while cancel requests arrive
 * through onStartCommand on the main thread. Progress and results go out as broadcasts with
 * CATEGORY_DEFAULT.
 */
public class FileDownloader extends IntentService {
	
	/**
	 * Volatile because the worker thread writes it and onStartCommand reads it on the main thread
	 * to match cancel requests.
	 */
	private volatile String fromUri;
	
	/**
	 * Set from the main thread by onStartCommand or onDestroy, and read by the worker thread after
	 * downloadFile returns.
	 */
	private volatile boolean cancelled;
    /**
     * Replaced for each download, so a cancel only flags the listener of the transfer in progress.
     * Volatile because the main thread reads it to flag the worker's transfer.
     */
    volatile DownloadProgressListener listener;
	
	/**
	 * URIs of queued downloads cancelled from the main thread. Each is dropped when its cancel
	 * intent reaches the worker, so only the downloads queued before the cancel are skipped.
	 */
	private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());
	
	public FileDownloader() {
		super("FileDownloader");
	}
	
	/**
	 * Download a file to the specified path and broadcast download progress as it
	 * downloads. The file to be downloaded is specified using a URI. The path can be a
	 * path to a file which might not yet exist, or can be a path to a directory. If the
	 * path is a directory then the name of the file will be guessed from the URI. If
	 * no name is able to be guessed, an IllegalArgumentException will be thrown.
	 * @param uri The URI of the file to be downloaded.
	 * @param path The path at which to save the downloaded file, or a path to an existing
	 * directory under which to save the file, using a name automatically guessed from the URI. 
	 * @param requestMimeType The value of the Accept header sent with the request.
	 * @param unacceptableMimeTypes Content types for which the download is rejected, or null.
	 * @param overwrite Whether an existing file at the path is downloaded again.
	 * @return The path where the download was saved, or null if it failed.
	 */
	private File downloadFile(String uri, String path, String requestMimeType, Collection<String> unacceptableMimeTypes, boolean overwrite) {
		// Missing input returns null without an error broadcast, so onHandleIntent broadcasts
		// nothing further.
		if (uri == null || path == null) return null;
		File file = new File(path);
		if (file.isDirectory()) {
			// guess the name of the file from the uri
			String name = URLUtil.guessFileName(uri, null, null);
			if (name == null) {
				// Thrown outside the try blocks, so it leaves onHandleIntent with no error
				// broadcast.
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			file = new File(file, name);
		}
		// if not overwriting and the file already exists, return it
		if (!overwrite && file.exists()) return file;
		// get a wifi lock, in case the device sleeps and turns off wifi
		// during the file download
		WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
		try {
			if (wifiLock != null) {
				// Not reference counted, so the single release in the finally block undoes the
				// acquire.
				wifiLock.setReferenceCounted(false);
				try {
					// A failed acquire is only logged, and the download goes on without the lock.
					wifiLock.acquire();
				} catch(UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}
			// broadcast download started
			String filePath = file.getAbsolutePath();
			// Sent before the connection opens, so an error or cancel broadcast can follow it for
			// the same URI.
			broadcastDownloading(uri, filePath);
			// initiate the http request
			listener = new DownloadProgressListener(uri);
			if (uri == null) {
				throw new IllegalArgumentException("spec cannot be null");
			}
		    HttpURLConnection httpConnection = null;
			try {
				httpConnection = HttpHelper.openConnection(uri, requestMimeType, null, 30000, 60000);
				if (httpConnection != null) {
					// check the mime type
					if (unacceptableMimeTypes != null && HttpHelper.hasContentTypeIn(httpConnection, unacceptableMimeTypes)) {
						// Thrown as an IOException so a rejected content type takes the same catch
						// path and is broadcast as an error with this message.
						httpConnection.disconnect();
						throw new FileNotFoundException("Unacceptable content-type.");
					}
					// download the file
					HttpHelper.saveToFile(httpConnection, file, listener);
				}
			} catch (IOException e) {
				e.printStackTrace();
				broadcastError(uri, e.getMessage());
				// A null result tells onHandleIntent not to broadcast a completed download.
				return null;
			}
		} finally {
			// Runs on every path, including the early return and uncaught exceptions, so the lock
			// is not left held.
			if (wifiLock != null) {
				if (wifiLock.isHeld()) {
					wifiLock.release();
				}
			}
		}
		// Returned even if the transfer was cancelled, so onHandleIntent checks the cancelled flag
		// before this result.
		return file;
	}
	
	private void broadcastCancelled(String uri) {
		Intent intent = new Intent();
		intent.setAction(ACTION_CANCELLED);
		intent.putExtra(EXTRA_FROM_URI, uri);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}
	
	private void broadcastError(String uri, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, uri);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		sendBroadcast(intent);
	}
	
	@Override
	public void onDestroy() {
		// Flags any running transfer so its next progress callback reports the cancel.
		cancelled = true;
		if (listener != null) listener.cancelled = true;
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel was handled in onStartCommand and has nothing to download; the downloads queued
		// before it have passed, so its URI no longer skips one.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			cancelledUris.remove(intent.getStringExtra(EXTRA_FROM_URI));
			return;
		}
		// get the parameters from the request
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		// A queued download cancelled before it started is skipped.
		if (fromUri != null && cancelledUris.contains(fromUri)) {
			broadcastCancelled(fromUri);
			return;
		}
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String requestMimeType = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// When the extra is absent, an existing file is downloaded again.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		// make sure we have the necessary data
		if (fromUri == null || toPath == null) {
			// fromUri may be null in this broadcast.
			broadcastError(fromUri, getString(R.string.error_invalid_parameters));
			return;
		}
		// download the file
		File file = downloadFile(fromUri, toPath, requestMimeType, unacceptableMimeTypes, overwrite);
		// if the download was cancelled, broadcast it... 
		if (cancelled) {
			// Checked before the result, so a cancel wins even if the file finished saving.
			broadcastCancelled(fromUri);
		} else {
			// ...otherwise, if the download was successful, broadcast downloaded
			if (file != null) {
				// Read only on success, and passed back in the completed broadcast.
				boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
				broadcastDownloaded(fromUri, file.getAbsolutePath(), autoPlay);
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel without a URI stops whatever is running. A URI cancels the current download
		// when it equals it, and otherwise a queued download of that URI; an empty URI never
		// matches.
		boolean cancel = false;
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				String cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (cancelUri == null) {
					cancel = true;
				} else {
					if (cancelUri.length() > 0 && cancelUri.equals(this.fromUri)) {
						cancel = true;
					} else if (cancelUri.length() > 0) {
						cancelledUris.add(cancelUri);
					}
				}
			}
		}
		if (cancel) {
			cancelled = true;
			if (listener != null) listener.cancelled = true;
			broadcastCancelled(this.fromUri);
			stopSelf();
		}
		// Every intent, including a cancel, is still passed on to the IntentService.
		return super.onStartCommand(intent, flags, startId);
	}
	
	public static final String ACTION_CANCEL = "com.mivorio.dev137436.app218623.FileDownloader.action.CANCEL";
	public static final String ACTION_CANCELLED = "com.mivorio.dev137436.app218623.FileDownloader.broadcast.CANCELLED";
	public static final String ACTION_DOWNLOADED = "com.mivorio.dev137436.app218623.FileDownloader.broadcast.DOWNLOADED";
	public static final String ACTION_DOWNLOADING = "com.mivorio.dev137436.app218623.FileDownloader.broadcast.DOWNLOADING";
	public static final String ACTION_ERROR = "com.mivorio.dev137436.app218623.FileDownloader.broadcast.ERROR";
	public static final String ACTION_PROGRESS = "com.mivorio.dev137436.app218623.FileDownloader.broadcast.PROGRESS";
	public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev137436.app218623.extra.ACCEPT_HEADER";
	public static final String EXTRA_AUTOPLAY = "com.mivorio.dev137436.app218623.extra.AUTOPLAY";
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev137436.app218623.extra.ERROR_MESSAGE";
	public static final String EXTRA_FROM_URI = "com.mivorio.dev137436.app218623.extra.FROM_URI";
	public static final String EXTRA_OVERWRITE = "com.mivorio.dev137436.app218623.extra.OVERWRITE";
	public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev137436.app218623.extra.PROGRESS_BYTES";
	public static final String EXTRA_TO_PATH = "com.mivorio.dev137436.app218623.extra.TO_PATH";
	public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev137436.app218623.extra.TOTAL_BYTES";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev137436.app218623.extra.UNACCEPTABLE_MIME_TYPES";

	/**
	 * Report download complete.
	 */
	private void broadcastDownloaded(String fromUri, String toPath, boolean autoPlay) {
		Intent intent = new Intent();
		intent.setAction(FileDownloader.ACTION_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
		intent.putExtra(FileDownloader.EXTRA_TO_PATH, toPath);
		intent.putExtra(FileDownloader.EXTRA_AUTOPLAY, autoPlay);
		sendBroadcast(intent);
	}

	/**
	 * Download started notification.
	 */
	private void broadcastDownloading(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction(FileDownloader.ACTION_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FileDownloader.EXTRA_FROM_URI, uri);
		intent.putExtra(FileDownloader.EXTRA_TO_PATH, path);
		sendBroadcast(intent);
	}

	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PROGRESS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
		intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		sendBroadcast(intent);
	}
	
	/**
	 * Adds up the total length reported through addBytes and broadcasts progress against it until
	 * cancelled.
	 */
	private final class DownloadProgressListener implements HttpHelper.ProgressListener {

		private String fromUri;
		private long totalBytes;
		volatile boolean cancelled;
		
		DownloadProgressListener(String fromUri) {
			this.fromUri = fromUri;
		}
		
		@Override
		public final void addBytes(long value) {
			totalBytes += value;
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			if (!cancelled) {
				broadcastProgress(fromUri, progressBytes, totalBytes);
			}
			// Returns the cancel flag to HttpHelper on every progress callback.
			return cancelled;
		}
		
	}

}
