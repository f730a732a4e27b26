package com.mivorio.dev137436.app218623;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class manages the loading, expanding and saving of playlist data in the background.
 *
 * <br/><br/>
 *
 * Its current status is kept in shared preferences, and the results of each action
 * are sent as broadcasts.
 */
public class Radio11730_PlaylistManager extends IntentService {

	/*
		This isn't a Bound Service, but we do define the Names of Intent Actions to call
		on this Service.
	*/

	/** Option to indicate we want to load a playlist from a file. */
	public static final	String	ACTION_LOAD = "com.mivorio.dev137436.app218623.Radio11730.PlaylistManager.action.LOAD";

	/** Option to indicate we want to expand an in-memory Playlist with a set of resource arrays. */
	public static final	String	ACTION_EXPAND = "com.mivorio.dev137436.app218623.Radio11730.PlaylistManager.action.EXPAND";

	/** Option to indicate we want to save the current in-memory Playlist to a file. */
	public static final String	ACTION_SAVE	= "com.mivorio.dev137436.app218623.Radio11730.PlaylistManager.action.SAVE";

	/** Option to indicate we want to cancel any Playlist activity. */
	public static final String	ACTION_CANCEL = "com.mivorio.dev137436.app218623.Radio11730.PlaylistManager.action.CANCEL";

	/** Broadcast action to indicate we have successfully loaded a playlist. */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev137436.app218623.Radio11730.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/** Broadcast action to indicate we were unable to load a playlist. */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app218623.Radio11730.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/** Broadcast action to indicate we have successfully expanded the in-memory playlist. */
	public static final	String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev137436.app218623.Radio11730.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/** Broadcast action to indicate a playlist operation failed or was cancelled. */
	public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app218623.Radio11730.PlaylistManager.broadcast.ERROR";

	/** Broadcast action to indicate we have saved the in-memory playlist. */
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev137436.app218623.Radio11730.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/** Extra to indicate the name of the playlist file. */
	public static final String	EXTRA_FILENAME = "com.mivorio.dev137436.app218623.PlaylistManager.extra.FILENAME";

	/** Extra to indicate the maximum number of milliseconds we will allow before considering a playlist stale. */
	public static final	String	EXTRA_MAX_AGE_MILLISECS	= "com.mivorio.dev137436.app218623.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** Extra to indicate the resource id of the string array of filenames. */
	public static final String	EXTRA_FILENAMES_RES_ID = "com.mivorio.dev137436.app218623.PlaylistManager.extra.FILES_RES_ID";

	/** Extra to indicate the resource id of the string array of titles. */
	public static final String	EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app218623.PlaylistManager.extra.TITLES_RES_ID";

	/** Extra to indicate the resource id of the string array of descriptions. */
	public static final String	EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app218623.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/** Extra to indicate the resource id of the string array of track types. */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app218623.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/** Extra to tell the PlaylistManager to save a playlist after expanding it. Default is false. */
	public static final String	EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app218623.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Extra to indicate the status of the playlist manager when an error was broadcast. */
	public static final String EXTRA_STATUS	= "com.mivorio.dev137436.app218623.PlaylistManager.extra.STATUS";

	/** Extra to indicate the Id of the playlist. */
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app218623.PlaylistManager.extra.PLAYLIST_ID";

	/** Preference file used to store our status. */
	private static final String PREFS_FILE_NAME	= "com.mivorio.dev137436.app218623.Radio11730.PlaylistManager";

	/*
		Playlist Manager state.
	*/

	/** This playlist manager's current status. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set from onStartCommand and read by the worker thread in onHandleIntent. volatile makes the
	 * change visible there. The code here only ever sets it to true.
	 */
	private volatile boolean cancelled;

	/** The current PlaylistStore this playlist has used for reading/writing. */
	private volatile Playlist.PlaylistStore store;

	/** The current PlaylistBuilder. */
	private volatile Playlist.Builder builder;

	/** The currently loaded playlist. */
	private static Playlist currentPlaylist;

 	/** Creates a Radio11730_PlaylistManager instance. */
	public Radio11730_PlaylistManager () {
		super("Radio11730_PlaylistManager");
	}

	/**
	 * The playlist is static, so it outlives any one service instance and is shared across the
	 * package.
	 */
	static Playlist getCurrentPlaylist () {
		return currentPlaylist;
	}

	static void setCurrentPlaylist (Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns the current status of the playlist manager for the specified Context.
	 *
	 * @param context The context to use.
	 *
	 * @return The current playlist status.
	 */
	static PlaylistStatus getStatus (ContextWrapper context) {
		// Status is read from the preference file, so other components can see it without the
		// service. It is UNKNOWN when nothing is stored, and a name that matches no constant makes
		// valueOf throw.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusName = prefs
					.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);

		}
		return status;
	}

	/**
	 * Returns true if the playlist is loading or expanding for the specified Context.
	 *
	 * @param context The context to use.
	 *
	 * @return True if the playlist is loading or expanding for the given Context; false otherwise.
	 */
	static boolean isLoadingOrExpanding (ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true if the playlist is saving or expanding for the specified Context.
	 *
	 * @param context The context to use.
	 *
	 * @return True if the playlist is saving or expanding for the given Context; false otherwise.
	 */
	static boolean isSavingOrExpanding (ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true if the playlist is being expanded for the specified Context.
	 *
	 * @param context The context to use.
	 *
	 * @return True if the playlist is being expanded for the given Context; false otherwise.
	 */
	static boolean isExpanding (ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	/**
	 * Keeps the in-memory status and the stored copy in step. commit writes synchronously, so
	 * getStatus called right afterwards sees the new value.
	 */
	private void setStatus (PlaylistStatus value) {
		status = value;
		SharedPreferences prefs = this.getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", value.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate () {
		super.onCreate();
	}

	/**
	 * CANCEL is acted on here because onHandleIntent runs intents one at a time on the worker
	 * thread. A queued cancel there would wait until the running work finished.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {

		if (intent != null) {

			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {

				cancelled = true;

				if (store != null) {

					// Marking the store and builder as cancelled lets an operation that is already
					// running notice it.
					store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}

				if (builder != null) {

					builder.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy () {

		// A save in progress is left to finish. A load or an expand is cancelled.
		if (status != PlaylistStatus.SAVING && store != null
				&& (store.isPending() || store.isRunning())) {
			// Cancel any further store activity
			store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		}

		if (builder != null && (builder.isPending() || builder.isRunning())) {
			// Cancel any further playlist building
			builder.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent (Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				// The default below is 24 × 60 × 60 × 1000 = 86,400,000 ms. Zero or a negative
				// value turns off the age check in loadPlaylist.
				final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is one day.
				final long maxAgeMilliSecs =
						intent.getLongExtra(
								EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				// A null or empty filename is an error, and the store is never opened.
				if (filename != null && !"".equals(filename)) {
					// Try loading from a filestore we've saved before...
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

					// The result is thrown away if the service, the store or the builder saw a
					// cancellation.
					if (!cancelled && (store == null || !store.isCancelled())
							&& (builder == null || !builder.isCancelled())) {

						if (playlist != null) {

							if (playlist != null) {

								// Broadcast the news that we've successfully loaded the playlist...
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is replaced before the broadcast goes out, so
								// receivers find the new one.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcast);
							}
						} else {

							// status carries the reason, such as NOT_FOUND or STALE, and receivers
							// read it from EXTRA_STATUS.
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					} else {

						// Load operation cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {

					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {

				// Appends tracks from four resource string arrays to the current playlist. Its id,
				// title, status, description and selected index are kept.
				setStatus(PlaylistStatus.EXPANDING);

				Playlist originalPlaylist	= currentPlaylist;
				if (originalPlaylist != null) {
					final String playlistId = originalPlaylist.id;
					// All four ids must be passed. A missing extra gives 0, which no resource has,
					// so getStringArray throws.
					final int filenamesResId =
							intent.getIntExtra(EXTRA_FILENAMES_RES_ID, 0);
					final int titlesResId =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename =
							intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding =
							!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;

					if (!cancelled) {

						if (originalPlaylist != null) {
							Resources resources	= this.getResources();
							if (resources != null) {

								builder =
										new Playlist.Builder(originalPlaylist.id, originalPlaylist.title);
								if (builder != null) {
									String[] filenames =
											resources.getStringArray(filenamesResId);
									String[] titles =
											resources.getStringArray(titlesResId);
									String[] descriptions =
											resources.getStringArray(descriptionsResId);
									String[] trackTypes =
    										resources.getStringArray(trackTypesResId);

									Playlist.Builder expandingBuilder = builder;
									expandingBuilder.status = originalPlaylist.status;
									expandingBuilder.description = originalPlaylist.description;
									expandingBuilder.tracks = originalPlaylist.tracks;
									expandingBuilder.selectedIndex = originalPlaylist.selectedIndex;

									expandedPlaylist =
										expandingBuilder
												.addTracks(filenames, titles, descriptions, trackTypes)
												.build();

								}
							}
						}
					} else {

						// Expand operation cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					}

					// Builder cancellation wins over a playlist that was already built.
					if (builder != null && builder.isCancelled()) {

						// Expand operation cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

					} else if (expandedPlaylist != null) {

						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							// Broadcast the news that we've successfully expanded the playlist...
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is replaced before the broadcast goes out, so receivers
							// find the expanded one.
							currentPlaylist = expandedPlaylist;
							broadcast
									.putExtra(
											EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcast);
						}
						// The save runs on this worker thread after EXPANDED is broadcast. Status
						// then moves to SAVING and ends at SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							// Save the expanded playlist to the filestore...
							savePlaylist(expandedPlaylist, filename);
						}
					} else {

						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}

				} else {

					// No playlist has been loaded.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Nothing is loaded, so there is no playlist id to report.
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				final String filename =
						intent.getStringExtra(EXTRA_FILENAME);

				// A null current playlist or an empty filename ends in ERROR_SAVING with an error
				// broadcast.
				savePlaylist(currentPlaylist, filename);

			} else if (ACTION_CANCEL.equals(action)) {

				// Handled in onStartCommand.
			}
		}
    }

	/**
	 * Success broadcasts BROADCAST_PLAYLIST_SAVED. A null playlist, a null or empty filename, or
	 * an IOException all fall through to ERROR_SAVING. The store is kept in a field so cancel and
	 * onDestroy can reach it.
	 */
	private void savePlaylist (Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistStore(playlist);
			if (store == null) {
				return;
			}
			try {
				store.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				// Broadcast the news that we've successfully saved the playlist...
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);

				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Save operation failed.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Receivers tell failures apart by EXTRA_STATUS. The filename and playlist id are added only
	 * when they are non-null.
	 */
	private void broadcastError (String filename, String playlistId) {
		// Broadcast the news that we've not been able to load, expand or save the playlist...
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}

	/**
	 * Returns null unless a stored playlist opens without error and is fresh. now is read before
	 * open, so time spent opening does not count toward the age.
	 */
	private Playlist loadPlaylist (String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		store = new Playlist.PlaylistStore();
		if (store != null) {
			try {
				long now = System.currentTimeMillis();
				store.load(this, filename);
				if (!store.isCancelled()
						&& !store.isFailed()) {

					final long age = now - store.timestamp;
					// A negative age means a timestamp in the future, which counts as stale. For
					// example, with a max age of 86,400,000 and a timestamp 90,000,000 ms before
					// now, the status is STALE.
					if (maxAgeMillisecs <= 0
							|| (age >= 0
						        && age <= maxAgeMillisecs)) {
						playlist = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (store.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND, apart from other read errors. This
				// catch must come first because FileNotFoundException is an IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
}
