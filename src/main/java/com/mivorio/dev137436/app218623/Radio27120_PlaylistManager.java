/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome by broadcast. onStartCommand sees every intent first on the main
 * thread, so ACTION_CANCEL can set flags and cancel the running store or builder while
 * onHandleIntent is still busy with an earlier request. Progress is kept as a PlaylistStatus that
 * setStatus writes both to a field and to shared preferences, which lets other components poll it
 * through readStatus, isLoading, isSaving and isExpanding. The process-wide currentPlaylist is
 * filled by a successful load or expand and is the input for expand and save, so one of those must
 * succeed before either can produce anything.
 */
package com.mivorio.dev137436.app218623;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio27120_PlaylistManager extends IntentService {

    /**
     * Intent actions handled by onHandleIntent; ACTION_CANCEL is acted on in onStartCommand so it
     * takes effect while earlier work is still running, and it does nothing once it reaches the
     * worker thread.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev137436.app218623.Radio27120.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.mivorio.dev137436.app218623.Radio27120.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.mivorio.dev137436.app218623.Radio27120.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.mivorio.dev137436.app218623.Radio27120.PlaylistManager.action.CANCEL";
    /**
     * Outcome broadcasts, all sent with CATEGORY_DEFAULT; which of EXTRA_FILENAME,
     * EXTRA_PLAYLIST_ID and EXTRA_STATUS they carry depends on the action sent.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev137436.app218623.Radio27120.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev137436.app218623.Radio27120.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app218623.Radio27120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev137436.app218623.Radio27120.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app218623.Radio27120.PlaylistManager.broadcast.ERROR";
    /**
     * Extras read from request intents and written into broadcasts; the four resource id extras
     * name string-array resources used by ACTION_EXPAND, and EXTRA_SAVE_AFTER_EXPANDING only
     * counts when EXTRA_FILENAME is not empty.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev137436.app218623.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app218623.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev137436.app218623.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app218623.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app218623.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app218623.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app218623.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app218623.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app218623.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Private shared-preferences file and key under which setStatus stores the status name, so
     * readStatus works from any ContextWrapper, not just this service instance.
     */
    public static final String PREFERENCES_KEY = "com.mivorio.dev137436.app218623.Radio27120.PlaylistManager";
    public static final String PREFERENCES_STATUS = "STATUS";

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Store of the most recent load or save, replaced on each call so a cancel reaches the
     * operation in progress.
     */
    private volatile Playlist.PlaylistStore store;
    /**
     * Builder of the most recent expand, kept so onStartCommand and onDestroy can cancel it
     * mid-build.
     */
    private volatile Playlist.Builder playlistExpander;
    private volatile boolean cancelled;
    /**
     * Static, so it is shared by every instance in the process and read without locking; load and
     * expand replace it, save and expand read it.
     */
    private static Playlist currentPlaylist;

    public Radio27120_PlaylistManager() {
        super("Radio27120_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Loads a playlist from a file.
     * <p/>
     * NOTE:  This method will be executed by a background thread so DO NOT call any GUI methods.
     *
     * @return playlist, or null if it could not be loaded or is stale
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // The new store is assigned to the field before loading so a concurrent cancel can mark it
        // CANCELLED while load is running.
        store = new Playlist.PlaylistStore();
        if (store != null) {
            try {
                // The time is taken before load, so the time spent reading the file does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                store.load(this, filename);
                // A cancelled store returns null without changing the status, leaving LOADING for
                // onHandleIntent to turn into CANCELLED_LOADING.
                if (store.isCancelled() || store.isFailed()) {
                    // Cancelled or failed
                    if (store.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // A positive maxAgeMillisecs enables the staleness check, and zero or less
                    // accepts any age. With the one-day default of 86,400,000 ms, a timestamp 25
                    // hours old gives an age of 90,000,000 and is STALE; a timestamp later than
                    // now gives a negative age and is STALE too.
                    long ageMillisecs = now - store.timestamp;
                    // Check if the playlist is stale.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        // Stale.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Fresh.
                        playlist = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // NOT_FOUND is kept apart from ERROR_LOADING so receivers of the not-loaded
                // broadcast can tell a missing file from a read failure.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Gives UNKNOWN when nothing has been stored yet; a stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFERENCES_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    /**
     * Saves a playlist to a file
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null or empty filename and an IOException all end below in
        // ERROR_SAVING and an error broadcast.
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set before the write so onDestroy sees it and leaves this store running.
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistStore(playlist);
            if (store != null) {
                try {
                    store.save(this, filename);
                    // SAVED is stored before the broadcast, so a receiver that calls readStatus
                    // already sees it.
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the in-memory status and persists its name; commit blocks until the write is done,
     * on whichever thread called this.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFERENCES_STATUS, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name tells receivers which operation failed and how; filename and
     * playlist id are added only when the caller knows them.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);

    }

    /**
     * EXPANDING counts as both loading and saving in these checks, since an expand builds a new
     * playlist and may save it afterward.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (PlaylistStatus.EXPANDING == readStatus(contextWrapper));
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A store that is saving is not cancelled, so an ongoing write is left to finish.
        if (status != PlaylistStatus.SAVING && store != null && (store.isPending() || store.isRunning())) {
            store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
        // A pending or running builder is cancelled here regardless of status; the expand branch
        // then reports CANCELLED_EXPANDING.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * NOTE:  This method will be executed by a background thread so DO NOT call any GUI methods.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename;
        String playlistId;
        Playlist playlist = null;
        // Intents are handled one at a time in arrival order, and each sets a starting status that
        // the next intent overwrites.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing EXTRA_MAX_AGE_MILLISECS falls back to one day; pass 0 or less to
                // accept a playlist of any age.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after the load and wins over its result, even when a
                    // playlist was read before the cancel arrived.
                    if (cancelled || (store != null && store.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is published before the broadcast so
                                // receivers can fetch it with getCurrentPlaylist.
                                setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // The not-loaded broadcast carries whatever status loadPlaylist left
                            // behind, such as STALE, NOT_FOUND or ERROR_LOADING.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist existingPlaylist = getCurrentPlaylist();
                if (existingPlaylist != null) {
                    // The id is captured here so error broadcasts after a failed build can still
                    // name the playlist.
                    playlistId = existingPlaylist.id;
                    // Each id defaults to 0 when its extra is absent; all four must name string
                    // arrays, because getStringArray throws Resources.NotFoundException for an id
                    // it cannot resolve.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // An empty filename turns saving off, whatever EXTRA_SAVE_AFTER_EXPANDING
                    // says.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // A cancel that arrived before this point stops the expand before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylist.id);
                        return;
                    } else {
                        if (existingPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The new builder takes its id and title from the current playlist
                                // and gets its category, image, description and settings copied
                                // below, with tracks added from the four arrays.
                                playlistExpander = new Playlist.Builder(existingPlaylist.id, existingPlaylist.title);
                                if (playlistExpander != null) {
                                    String[] fileArray = resources.getStringArray(filesResId);
                                    String[] titleArray = resources.getStringArray(titlesResId);
                                    String[] descArray = resources.getStringArray(descriptionsResId);
                                    String[] trackTypeArray = resources.getStringArray(trackTypesResId);
                                    playlistExpander.category = existingPlaylist.category;
                                    playlistExpander.image = existingPlaylist.image;
                                    playlistExpander.description = existingPlaylist.description;
                                    playlistExpander.settings = existingPlaylist.settings;
                                    playlist = playlistExpander.addTracks(fileArray, titleArray, descArray, trackTypeArray).build();
                                }
                            }
                        }
                    }
                    // The builder's cancel flag is checked after build, so a cancel during
                    // addTracks reports CANCELLED_EXPANDING instead of publishing the result.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                sendBroadcast(broadcastIntent);
                            }
                            // The save runs after the expanded broadcast, so receivers see
                            // EXPANDED first and the save result arrives as a broadcast of its
                            // own.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // Expanding needs a playlist from an earlier load or expand; without one, the
                    // error broadcast carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever getCurrentPlaylist holds; when nothing has been loaded,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist existingPlaylist = getCurrentPlaylist();
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(existingPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before IntentService queues it, so a
        // cancel reaches the store and builder of the request being handled right now.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // The cancel intent still goes to super below and so reaches onHandleIntent, where
                // it does nothing.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
