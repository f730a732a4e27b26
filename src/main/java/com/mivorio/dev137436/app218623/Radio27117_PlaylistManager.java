/*
 * Runs playlist work on the IntentService worker thread: loading a saved playlist from a file,
 * expanding the current playlist with tracks from string-array resources, and saving it back to a
 * file. Each step records its progress as a PlaylistStatus, held in a field and in shared
 * preferences so other components can query it through the static is-methods, and each step ends
 * with a broadcast. A loaded or expanded playlist is kept in a static field that callers share. A
 * cancel intent is handled on the main thread in onStartCommand, which flags the running store or
 * builder; the worker checks those flags after each step.
 */
package com.mivorio.dev137436.app218623;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio27117_PlaylistManager extends IntentService {

    static final String ACTION_LOAD =
            "com.mivorio.dev137436.app218623.Radio27117.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND =
            "com.mivorio.dev137436.app218623.Radio27117.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE =
            "com.mivorio.dev137436.app218623.Radio27117.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL =
            "com.mivorio.dev137436.app218623.Radio27117.PlaylistManager.action.CANCEL";

    static final String PLAYLIST_LOADED_BROADCAST =
            "com.mivorio.dev137436.app218623.Radio27117.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String PLAYLIST_EXPANDED_BROADCAST =
            "com.mivorio.dev137436.app218623.Radio27117.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String PLAYLIST_SAVED_BROADCAST =
            "com.mivorio.dev137436.app218623.Radio27117.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String PLAYLIST_NOT_LOADED_BROADCAST =
            "com.mivorio.dev137436.app218623.Radio27117.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_ERROR_BROADCAST =
            "com.mivorio.dev137436.app218623.Radio27117.PlaylistManager.broadcast.ERROR";

    static final String EXTRA_FILENAME =
            "com.mivorio.dev137436.app218623.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev137436.app218623.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev137436.app218623.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev137436.app218623.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev137436.app218623.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev137436.app218623.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev137436.app218623.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev137436.app218623.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS =
            "com.mivorio.dev137436.app218623.PlaylistManager.extra.STATUS";

    /**
     * Set by onStartCommand on the main thread and read by the worker thread, hence volatile;
     * nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * Holds the latest step; it is read for the EXTRA_STATUS of broadcasts and is mirrored to
     * preferences by setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Builder for the running expansion, kept so that a cancel request or onDestroy can call its
     * cancel method from another thread.
     */
    private volatile Playlist.Builder expander;

    private static final String PLAYLIST_MANAGER_PREF_NAME =
            "com.mivorio.dev137436.app218623.Radio27117.PlaylistManager";
    private static final String STATUS_PREF_NAME =
            "STATUS";

    /**
     * Shared by every instance and by callers through getCurrentPlaylist and setCurrentPlaylist;
     * set after a successful load or expansion, and read by the expand and save actions.
     */
    private static Playlist currentPlaylist;

    /**
     * Store for the running load or save; it is replaced at the start of each one, so a cancel
     * reaches only the latest.
     */
    private volatile Playlist.PlaylistStore store;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a pending or running load is marked cancelled
        // when the service is destroyed.
        if (status != PlaylistStatus.SAVING &&
                store != null && (store.isPending() || store.isRunning())) {
            store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    public Radio27117_PlaylistManager() {
        super("Radio27117_PlaylistManager");
    }

    /**
     * commit writes synchronously, so by the time the following broadcast goes out, readStatus in
     * another component already sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // save newStatus to shared preferences
        SharedPreferences statusPreferences =
                getSharedPreferences(PLAYLIST_MANAGER_PREF_NAME, MODE_PRIVATE);
        if (statusPreferences != null) {
            SharedPreferences.Editor preferencesEditor = statusPreferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString(STATUS_PREF_NAME, newStatus.name());
                preferencesEditor.commit();
            }
        }
    }

    /**
     * Falls back to UNKNOWN when no status has been stored yet, for example before the first
     * action has run.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPreferences =
                context.getSharedPreferences(PLAYLIST_MANAGER_PREF_NAME, MODE_PRIVATE);
        if (statusPreferences != null && statusPreferences.contains(STATUS_PREF_NAME))
            result = PlaylistStatus.valueOf
                    (statusPreferences.getString
                            (STATUS_PREF_NAME, PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, since an expansion can end
     * in a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus result = readStatus(context);
        return result == PlaylistStatus.LOADING
                || result == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus result = readStatus(context);
        return result == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus result = readStatus(context);
        return result == PlaylistStatus.SAVING
                || result == PlaylistStatus.EXPANDING;
    }

    /**
     * Carries the status set just before the call, so receivers can tell which step failed and
     * how; filename and id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_ERROR_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(broadcastIntent);
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The status stays LOADING during the read; loadPlaylist replaces it with FRESH,
                // STALE, NOT_FOUND or ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 1000*60*60*24 = 86,400,000 ms, one day; a value of zero or less
                // turns the age check off in loadPlaylist.
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after the load returns, because a cancel can arrive
                    // on the main thread at any point during it; any one of the three flags
                    // counts.
                    if (cancelled ||
                            (store != null && store.isCancelled()) ||
                            (expander != null && expander.isCancelled()))
                    {
                        // status = cancelled while loading
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(playlist, filename);
                        }
                        else {
                            // A missing playlist without a cancel means the file was stale, not
                            // found or unreadable, and EXTRA_STATUS tells which of these it was.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                }
                else {
                    // A null or empty filename is rejected without creating a store.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                String existingPlaylistId = null;
                // Read once into a local so that a concurrent setCurrentPlaylist cannot swap the
                // playlist partway through; with no current playlist the expansion fails at once.
                final Playlist existingPlaylist = currentPlaylist;
                if (existingPlaylist != null) {
                    existingPlaylistId = existingPlaylist.id;
                    // Each of the four ids must name a string array in the app resources; a
                    // missing extra reads as 0.
                    final int allFilesStringArrayResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int allTitlesStringArrayResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int allDescriptionsStringArrayResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int allTrackTypesStringArrayResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    boolean saveAfterExpanding = false;
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename leaves saveAfterExpanding false, so no save follows the
                    // expansion.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Resources res;
                    // check for cancellation
                    if (cancelled) {
                        // status = cancelled before expanding
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // A cancel that arrived before the builder was created ends the action
                        // here with CANCELLED_EXPANDING.
                        broadcastError(null, existingPlaylist.id);
                        return;
                    }
                    else if (existingPlaylist != null && (res = getResources()) != null) {
                        // The builder starts from the existing id and title and copies creator,
                        // annotation, info and image, then takes its tracks from the four resource
                        // arrays.
                        expander = new Playlist.Builder(
                                existingPlaylist.id, existingPlaylist.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(allFilesStringArrayResId);
                            String[] names = res.getStringArray(allTitlesStringArrayResId);
                            String[] descriptions = res.getStringArray(allDescriptionsStringArrayResId);
                            String[] trackTypes = res.getStringArray(allTrackTypesStringArrayResId);
                            expander.creator = existingPlaylist.creator;
                            expander.annotation = existingPlaylist.annotation;
                            expander.info = existingPlaylist.info;
                            expander.image = existingPlaylist.image;
                            playlist = expander
                                    .addTracks(files, names, descriptions, trackTypes)
                                    .build();
                        }
                    }
                    // A builder cancelled during addTracks or build is reported as cancelled even
                    // if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        // status = cancelled, started to expand
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so that a receiver calling
                            // getCurrentPlaylist gets the expanded playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // The save runs on this same worker thread after EXPANDED is broadcast,
                        // moving status on to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, existingPlaylistId);
                    }
                }
                else {
                    // There is no current playlist to expand, so the id is still null and is left
                    // out of the broadcast.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, existingPlaylistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; if there is none, savePlaylist reports
                // ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // do nothing here
            }
        }
    }

    /**
     * Returns the playlist only when the file loaded and is fresh; every other outcome returns
     * null and leaves the reason in status, except a cancelled store, which leaves status
     * unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        store =
                new Playlist.PlaylistStore();
        if (store != null) {
            try {
                // The time is taken before reading, so a slow load does not add to the computed
                // age.
                long now = System.currentTimeMillis();
                store.load(this, filename);
                if (!store.isCancelled() && !store.isFailed()) {
                    long age = now - store.timestamp;
                    // Example: with the default one-day limit, a file stamped 2 hours ago gives
                    // age 7,200,000 ms and is FRESH; one stamped 25 hours ago is STALE, as is a
                    // timestamp later than now.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        result = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (store.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // Caught before IOException, which it extends, so a missing file gets its own
                // status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        // Nothing is sent for a null playlist.
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending so that receivers can fetch it with getCurrentPlaylist.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(broadcastIntent);
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Both failure paths, bad arguments and a failed write, end in ERROR_SAVING and an error
     * broadcast; the return keeps a handled result from falling through to the error at the end.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The new store wraps the playlist and replaces any earlier load store, so a cancel
            // now targets this save.
            store = new Playlist.PlaylistStore(playlist);
            if (store != null) {
                try {
                    store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy; the cancel intent is still queued through super and then ignored by
     * onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null)
                    // cancel the running load or save
                    store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                if (expander != null)
                    // cancel the running expansion
                    expander.cancel();
                // Stopping the service also runs onDestroy, which checks the store and builder
                // again before cancelling.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
