/*
 * Static helpers. isStorageAvailable needs no context, while isOnline reads the stored context, so
 * setContext must run before isOnline.
 */
package com.mivorio.dev137436.app218623;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Storage and network checks, on the application context handed over by setContext.
 */
public final class ConnectivityHelper {
	/**
	 * Holds the application context, so no activity is kept alive by this static field.
	 */
	private static Context context;

	private ConnectivityHelper() {
	}

	public static void setContext(Context context) {
		ConnectivityHelper.context = context.getApplicationContext();
	}

	// External storage is mounted, so cached files can be read
	public static boolean isStorageAvailable() {
		final String state = Environment.getExternalStorageState();
		// Read-only media counts as available, because the check is about reading cached files.
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	// A network is connected, so downloads may start
	public static boolean isOnline() {
		final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo info = manager.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null with no network, which reads as offline.
		return info != null && info.isConnected();
	}
}
