/*
 * Runs playlist work in the background as an IntentService: it loads a playlist from a file,
 * expands the current playlist from string-array resources, and saves a playlist to a file. Each
 * status change is stored in SharedPreferences and progress is announced through broadcasts.
 * Intents are queued and handled one at a time on the service's worker thread by onHandleIntent.
 * CANCEL is caught earlier, in onStartCommand, so it can stop the store or builder that a running
 * job is using. A successful load or expand replaces the static current playlist, which EXPAND and
 * SAVE then read.
 */
package com.mivorio.dev137436.app218623;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio27119_PlaylistManager extends IntentService {

	// Current playlist
	private static Playlist currentPlaylist = null;
	/**
	 * Static, so one current playlist is shared across the process. It is replaced only after a
	 * successful load or expand.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	// Other member variables
	private volatile Playlist.Builder builder;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
	 * objects while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistStore store;
	/**
	 * Set only by a CANCEL intent. LOAD checks it after loading and EXPAND checks it before
	 * building.
	 */
	private volatile boolean cancelled = false;
	
	// Status of this service
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Uses commit, which writes synchronously, so getStatus called from elsewhere sees the new
	 * value at once. The field copy is what broadcastError reports.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Store the current status
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app218623.Radio27119.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	/**
	 * Returns UNKNOWN when no status was ever stored. valueOf throws if the stored name matches no
	 * constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences("com.mivorio.dev137436.app218623.Radio27119.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS"))) {
			String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}

	// Constructor
	public Radio27119_PlaylistManager() {
	    // IntentService uses this name for its worker thread.
	    super("Radio27119_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Any other running or pending store is marked
		// cancelled, and the builder is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (store != null) {
				if (store.isRunning() || store.isPending()) {
					store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
			}
		}
		if (builder != null) {
			if (builder.isRunning() || builder.isPending()) {
				builder.cancel();
			}
		}
		super.onDestroy();
	}

	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app218623.Radio27119.PlaylistManager.action.LOAD".equals(action)) {
				// Update status
				setStatus(PlaylistStatus.LOADING);
				// Look for a filename
				String filename = intent.getStringExtra("com.mivorio.dev137436.app218623.PlaylistManager.extra.FILENAME");
				// Maximum age of stored playlist (e.g. 24 hours)
				long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev137436.app218623.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000*60*60*24);
				// Try and load this file
				if ((filename != null) && (!"".equals(filename))) {
					// Load the playlist
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before success, so a playlist that finished loading
					// after a CANCEL is still reported as CANCELLED_LOADING and is not made
					// current.
					if ((cancelled) || ((store != null) && (store.isCancelled())) || ((builder != null) && (builder.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// We loaded the playlist
						if (playlist != null) {
							// Broadcast we're done loading
							Intent statusIntent = new Intent();
							// On this path the status stays as loadPlaylist set it, normally
							// FRESH.
							statusIntent.setAction("com.mivorio.dev137436.app218623.Radio27119.PlaylistManager.broadcast.PLAYLIST_LOADED");
							statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Update the current playlist
							setCurrentPlaylist(playlist);
							// Add any extras
							statusIntent.putExtra("com.mivorio.dev137436.app218623.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(statusIntent);
						}
					} else {
						// Broadcast we couldn't load it
						Intent statusIntent = new Intent();
						statusIntent.setAction("com.mivorio.dev137436.app218623.Radio27119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status that loadPlaylist left, for example STALE or
						// NOT_FOUND, so receivers can tell why nothing loaded.
						statusIntent.putExtra("com.mivorio.dev137436.app218623.PlaylistManager.extra.STATUS", status.name());
						statusIntent.putExtra("com.mivorio.dev137436.app218623.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(statusIntent);
					}
				} else {
					// No filename given
					setStatus(PlaylistStatus.ERROR_LOADING);
					// Reached when the filename extra is missing or empty.
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev137436.app218623.Radio27119.PlaylistManager.action.EXPAND".equals(action)) {
				// Update status
				setStatus(PlaylistStatus.EXPANDING);
				// Make sure we have a current playlist
				Playlist oldPlaylist = currentPlaylist;
				// The playlist is captured once, so a concurrent setCurrentPlaylist does not
				// change what gets expanded.
				if (oldPlaylist != null) {
					// Get playlist id
					String oldPlaylistId = oldPlaylist.id;
					// Get resource info
					int staticFilesResId = intent.getIntExtra("com.mivorio.dev137436.app218623.PlaylistManager.extra.FILES_RES_ID", 0);
					int staticTitlesResId = intent.getIntExtra("com.mivorio.dev137436.app218623.PlaylistManager.extra.TITLES_RES_ID", 0);
					int staticDescriptionsResId = intent.getIntExtra("com.mivorio.dev137436.app218623.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int staticTrackTypesResId = intent.getIntExtra("com.mivorio.dev137436.app218623.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					// Build the playlist
					Playlist playlist = null;
					// Will we need to save to disk?
					String filename = intent.getStringExtra("com.mivorio.dev137436.app218623.PlaylistManager.extra.FILENAME");
					// A missing filename still passes the empty-string test here. savePlaylist
					// then rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev137436.app218623.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// Did we cancel? Or fail?
					if (cancelled == true) {
						// We were cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Cancelled before any resources were read, so the current playlist stays
						// as it was.
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {
						// Get resources
						Resources resources = getResources();
						if (resources != null) {
							// Create builder
							builder = new Playlist.Builder(oldPlaylist.id, oldPlaylist.title);
							if (builder != null) {
								// Load resources
								String[] files = resources.getStringArray(staticFilesResId);
								String[] titles = resources.getStringArray(staticTitlesResId);
								String[] descriptions = resources.getStringArray(staticDescriptionsResId);
								String[] trackTypes = resources.getStringArray(staticTrackTypesResId);
								// Load other information
								builder.folder = oldPlaylist.folder;
								builder.subfolder = oldPlaylist.subfolder;
								builder.category = oldPlaylist.category;
								builder.sortOrder = oldPlaylist.sortOrder;
								// Build the playlist
								playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Did we fail to build the playlist ... or cancel?
					if ((builder != null) && (builder.isCancelled())) {
						// We were cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Checked before the null result, so a cancelled build reports
						// CANCELLED_EXPANDING and not ERROR_EXPANDING.
						broadcastError(null, oldPlaylistId);
					} else if (playlist == null) {
						// Failed to build playlist
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// Now broadcast we're done
						if (playlist != null) {
							// Broadcast we're done loading
							Intent statusIntent = new Intent();
							statusIntent.setAction("com.mivorio.dev137436.app218623.Radio27119.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Update the current playlist
							setCurrentPlaylist(playlist);
							// Add any extras
							statusIntent.putExtra("com.mivorio.dev137436.app218623.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(statusIntent);
						}
						// Save playlist to disk
						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast, so the status then moves on to
							// SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
				} else {
					// We don't have a current playlist
					// Update status
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// With no current playlist there is no id to report, so both extras are left
					// out.
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev137436.app218623.Radio27119.PlaylistManager.action.SAVE".equals(action)) {
				// Update status
				setStatus(PlaylistStatus.SAVING);
				// Look for a filename
				String filename = intent.getStringExtra("com.mivorio.dev137436.app218623.PlaylistManager.extra.FILENAME");
				// Save current playlist
				savePlaylist(currentPlaylist, filename);
			} else if ("com.mivorio.dev137436.app218623.Radio27119.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/*
	 *  ONSTARTCOMMAND
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so CANCEL can
			// reach a job already running on the worker thread. The CANCEL intent itself is still
			// queued by super and does nothing in onHandleIntent.
			if ("com.mivorio.dev137436.app218623.Radio27119.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancel
				cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				// Stop this service
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/*
	 * LOADPLAYLIST
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		
		Playlist playlist = null;
		store = new Playlist.PlaylistStore();
		if (store != null) {
			try {			
				// The time is taken before load, so the time spent reading the file does not count
				// toward the playlist's age.
				long now = System.currentTimeMillis();
				store.load(this, filename);
				if ((!store.isCancelled()) && (!store.isFailed())) {
					long timeDifference = now - store.timestamp;
					// For example, with a 24-hour maxAge (86400000 ms) and a timestamp 25 hours
					// old, timeDifference is 90000000, which is more than 86400000, so the result
					// is STALE and null is returned. A timestamp in the future also counts as
					// stale. A maxAge of 0 or less turns the check off.
					if ((maxAgeMillisecs > 0) && ((timeDifference < 0) || (timeDifference > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (store.isFailed()) {
					// A cancelled store falls through with no status change here, and
					// onHandleIntent reports it as cancelled.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file is kept apart from other I/O errors so receivers can see
				// NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/*
	 * SAVEPLAYLIST
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Each precondition that fails (null playlist, null filename or empty filename) drops to
		// the ERROR_SAVING broadcast below.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			// Change status
			setStatus(PlaylistStatus.SAVING);
			// Save playlist
			store = new Playlist.PlaylistStore(playlist);
			if (store != null) {
				try {
					// While the status is SAVING, onDestroy leaves this store alone, so the write
					// is not marked cancelled.
					store.save(this, filename);
					// Update status
					setStatus(PlaylistStatus.SAVED);
					// Success!
					Intent statusIntent = new Intent();
					statusIntent.setAction("com.mivorio.dev137436.app218623.Radio27119.PlaylistManager.broadcast.PLAYLIST_SAVED");
					statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
					statusIntent.putExtra("com.mivorio.dev137436.app218623.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(statusIntent);
					// We're done
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
    	}
		// We have an error
		setStatus(PlaylistStatus.ERROR_SAVING);
		// Reached both when a precondition fails and after an IOException.
		broadcastError(filename, null);
	}
	
	/**
	 * Reports whichever status field was set last, so callers set the status first and then
	 * broadcast.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Error!
		Intent statusIntent = new Intent();
		statusIntent.setAction("com.mivorio.dev137436.app218623.Radio27119.PlaylistManager.broadcast.ERROR");
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra("com.mivorio.dev137436.app218623.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			statusIntent.putExtra("com.mivorio.dev137436.app218623.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			statusIntent.putExtra("com.mivorio.dev137436.app218623.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(statusIntent);
	}
	
    /*
     * TOOLS
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
    	// Reads the stored status, so it shows the service's last recorded state even from another
    	// component.
    	PlaylistStatus status = getStatus(cw);
    	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    static boolean isSavingOrExpanding(ContextWrapper cw) {
    	// EXPANDING counts here too, because an expand can end with a save.
    	PlaylistStatus status = getStatus(cw);
    	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    static boolean isExpanding(ContextWrapper cw) {
    	// True only while an expand is in progress. Once it moves on to SAVING after a successful
    	// build, this returns false.
    	PlaylistStatus status = getStatus(cw);
    	return (status == PlaylistStatus.EXPANDING);
    }
	
}
