/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread and
 * reports each outcome by broadcast. onHandleIntent runs the load, expand and save requests one at
 * a time, while onStartCommand handles a cancel request at once by flagging the shared store and
 * builder. Each setStatus call writes the status both to a field and to a private
 * SharedPreferences file, so the static helpers can report progress from any context. The loaded
 * or expanded playlist lives in a static field that expand and save read, so they have nothing to
 * work on until a load or expand has succeeded.
 */
package com.mivorio.dev137436.app218623;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio27118_PlaylistManager extends IntentService {

	private static final String SETTINGS_FILENAME = "com.mivorio.dev137436.app218623.Radio27118.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	/**
	 * Static, so it outlives a single service instance; it is null until a load or expand succeeds
	 * or setCurrentPlaylist is called.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy set its state on the main thread while the
	 * worker thread uses it; load and save each replace it with a new store.
	 */
	private volatile Playlist.PlaylistStore playlistFile;
	/**
	 * Kept in a field only so that cancel and onDestroy can reach the builder of a running expand.
	 */
	private volatile Playlist.Builder expander;
	/**
	 * Set only by the cancel action; load checks it after loading and expand checks it before
	 * building.
	 */
	private volatile boolean cancelled;
	/**
	 * The status name from this field is what broadcasts carry in EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	public Radio27118_PlaylistManager() {
		super("Radio27118_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	/**
	 * Returns null unless the file loaded and is fresh enough, and sets the status to match. A
	 * maxAge of zero or less turns off the age check; a timestamp in the future counts as stale.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistStore();
		if (playlistFile != null) {
			try {
				// The clock is read before the load, so time spent loading does not add to the
				// age.
				final long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A cancelled load that did not fail leaves the status unchanged; the caller
				// detects the cancellation from the store.
				if (playlistFile.isCancelled() || playlistFile.isFailed()) {
					playlist = null;
					if (playlistFile.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else {
					final long age = now - playlistFile.timestamp;
					if (maxAge <= 0) {
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						// With maxAge of one day, 86,400,000 ms, a file saved 90,000,000 ms ago
						// gives an age above maxAge, so the result is STALE and null.
						if (age < 0 || age > maxAge) {
							setStatus(PlaylistStatus.STALE);
							playlist = null;
						}
						else {
							playlist = playlistFile.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
						}
					}
				}
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException is caught before IOException because it is a subclass;
				// this gives a missing file its own NOT_FOUND status.
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				playlist = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}


	/**
	 * Returns UNKNOWN when nothing is stored; a stored name that matches no constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = wrapper.getSharedPreferences(SETTINGS_FILENAME, MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(STATUS_KEY)) {
				String statusName = settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusName);
			}
		}
		return result;
	}


	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * On success, broadcasts PLAYLIST_SAVED with the filename. A null playlist, a null or empty
	 * filename, or an IOException all fall through to the error path at the end.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			// nothing to save; reported as an error below
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistStore(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Radio27118_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(Radio27118_PlaylistManager.EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
					// This return keeps the ERROR_SAVING status and error broadcast below from
					// running after a successful save.
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a readStatus call in another component sees the new value as
	 * soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(SETTINGS_FILENAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor edit = settings.edit();
			if (edit != null) {
				edit.putString(STATUS_KEY, status.name());
				edit.commit();
			}
		}
	}

	/**
	 * The current status is always included so receivers can tell which step failed; the filename
	 * and playlist id are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Radio27118_PlaylistManager.BROADCAST_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Radio27118_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(Radio27118_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	/**
	 * These helpers read the persisted status, so they report the last status written, even when
	 * no service instance is running.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		boolean result = false;
		result = (readStatus(wrapper) == PlaylistStatus.EXPANDING);
		return result;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		boolean result = false;
		PlaylistStatus status = readStatus(wrapper);
		result = (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
		return result;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		boolean result = false;
		PlaylistStatus status = readStatus(wrapper);
		result = (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While saving, the store is not cancelled, so a write already under way is allowed to
		// finish; a running builder is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the intent has no max-age extra, the age limit defaults to one day.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);


				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the null result, so a cancelled load reports
					// CANCELLED_LOADING and not PLAYLIST_NOT_LOADED. The expander test looks at
					// whatever builder an earlier expand left behind.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null) {
						// The status sent here tells why nothing loaded: NOT_FOUND, STALE or
						// ERROR_LOADING, or still LOADING when the store was cancelled without
						// failing.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Radio27118_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(Radio27118_PlaylistManager.EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(Radio27118_PlaylistManager.EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
					else {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Radio27118_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is published before the broadcast, so a receiver can
							// read it through getCurrentPlaylist; the status stays FRESH as
							// loadPlaylist set it.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(Radio27118_PlaylistManager.EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
			    }
			}
			else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				final Playlist existingPlaylist = getCurrentPlaylist();
				Playlist expandedPlaylist = null;
				if (existingPlaylist != null) {
					final String playlistId = existingPlaylist.id;
					Resources resources;

					final int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving. A null filename passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived earlier ends the expand before any builder is made.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existingPlaylist.id);
						return;
					}
					else if (existingPlaylist == null || (resources = getResources()) == null) {
						expandedPlaylist = null;
					}
					else {


						expander = new Playlist.Builder(existingPlaylist.id, existingPlaylist.title);
						if (expander != null) {

							final String[] files = resources.getStringArray(fileNamesResId);
							final String titles[] = resources.getStringArray(titlesResId);
							final String descriptions[] = resources.getStringArray(descriptionsResId);
							final String types[] = resources.getStringArray(typesResId);

							// The existing metadata is copied onto the builder so the expanded
							// playlist keeps the title, image, description and type.
							expander.title = existingPlaylist.title;
							expander.image = existingPlaylist.image;
							expander.description = existingPlaylist.description;
							expander.type = existingPlaylist.type;

							expandedPlaylist = expander.addTracks(files, titles, descriptions, types)
									.build();
						}
					}

					// Builder cancellation is checked before the null result, so a cancelled build
					// reports CANCELLED_EXPANDING and not ERROR_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Radio27118_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast,
							// so a later save or expand works on it.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(Radio27118_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							// savePlaylist then sets SAVING and afterwards SAVED or ERROR_SAVING,
							// replacing the EXPANDED status set above.
							savePlaylist(expandedPlaylist, filename);
						}
					}



				}
				else {
					// With no current playlist there is nothing to expand, so the error broadcast
					// carries no id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; if it is null, the result is ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * This runs on the main thread as each intent arrives, before it is queued, so a cancel takes
	 * effect while a job is running. The cancel intent still goes to super and is queued, but
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The ACTION values name the requests this service handles, BROADCAST values name the results
	 * it sends, and EXTRA values are the intent keys both sides use.
	 */
	static final String ACTION_CANCEL = "com.mivorio.dev137436.app218623.Radio27118.PlaylistManager.action.CANCEL",
	ACTION_SAVE = "com.mivorio.dev137436.app218623.Radio27118.PlaylistManager.action.SAVE",
	BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev137436.app218623.Radio27118.PlaylistManager.broadcast.PLAYLIST_SAVED",
	ACTION_EXPAND = "com.mivorio.dev137436.app218623.Radio27118.PlaylistManager.action.EXPAND",
	BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app218623.Radio27118.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
	BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev137436.app218623.Radio27118.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
	ACTION_LOAD = "com.mivorio.dev137436.app218623.Radio27118.PlaylistManager.action.LOAD",
	BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev137436.app218623.Radio27118.PlaylistManager.broadcast.ERROR",
	BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev137436.app218623.Radio27118.PlaylistManager.broadcast.PLAYLIST_LOADED",

	EXTRA_STATUS = "com.mivorio.dev137436.app218623.PlaylistManager.extra.STATUS",
	EXTRA_FILENAME = "com.mivorio.dev137436.app218623.PlaylistManager.extra.FILENAME",
	EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app218623.PlaylistManager.extra.PLAYLIST_ID",
	EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app218623.PlaylistManager.extra.FILES_RES_ID",
	EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app218623.PlaylistManager.extra.TITLES_RES_ID",
	EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app218623.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
	EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app218623.PlaylistManager.extra.TRACK_TYPES_RES_ID",
	EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app218623.PlaylistManager.extra.MAX_AGE_MILLISECS",
	EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app218623.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


}
