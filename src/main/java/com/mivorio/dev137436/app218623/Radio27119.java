/*
 * Runs one audio playlist screen: it shows the tracks in a list, drives playback through a bound
 * AudioService, and keeps the play controls, title, time and seek bar in step with broadcasts from
 * that service. The playlist is built at once from resource arrays, or is loaded, expanded and
 * saved by Radio27119_PlaylistManager, whose broadcasts come back through PlaylistManagerReceiver.
 * A bound AudioCacheService, a context menu and the options menu add per-track actions: track
 * info, ringtone, notification or alarm sound, share, download, pause, stop and delete. Binding
 * and receivers are set up in onStart and torn down in onStop, so the service and views are only
 * touched between those calls.
 */
package com.mivorio.dev137436.app218623;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player buttons and its own item click and
 * context-menu listener for the PlaylistAdapter it creates in updateAdapter.
 */
public class Radio27119 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnPlaylistItemClickListener, PlaylistAdapter.OnPlaylistItemContextMenuListener {
    private static boolean sEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * under the "material" key.
     */
    private static MivorioActivity.ParentHelper sParentResolver = new MivorioActivity.ParentHelper();
    /**
     * Set in onServiceConnected and cleared in onDestroy; almost every playback path checks it for
     * null first, because binding is asynchronous.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Connection for AudioService, bound in onStart and in playTrack and unbound in onStop.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service instance comes from the binder's serviceRef, not from the binder itself.
            Radio27119.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            Radio27119.this.serviceBound = true;
            // Once bound, the activity refreshes the title, time and controls; a service already
            // paused on this playlist starts the blinking time text.
            Radio27119.isRadio();
            Radio27119.this.refreshPlayback();
            if (Radio27119.this.audioService != null && Radio27119.this.isPlayingThisPlaylist() && Radio27119.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio27119.this.startBlinking();
            }
            if (Radio27119.this.currentPlaylist != null && Radio27119.this.audioService != null) {
                Playlist playlist = Radio27119.this.audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    // When the service already holds an equal, non-empty playlist, the activity
                    // adopts the service's instance so that its current index and state drive the
                    // list, and the adapter is pointed at it.
                    if (Radio27119.this.currentPlaylist.isSameAs(playlist)) {
                        Radio27119.this.currentPlaylist = playlist;
                        Radio27119.this.audioService.playerType = 3;
                        Radio27119.this.audioService.setAutoPlay(Radio27119.isCachingEnabled());
                        Radio27119.isCachingEnabled();
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Radio27119.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, is given this activity's
                    // playlist instead. isCachingEnabled always returns false, so auto-play is
                    // switched off here.
                    Radio27119.this.audioService.setPlaylist(Radio27119.this.currentPlaylist);
                    Radio27119.this.audioService.playerType = 3;
                    Radio27119.this.audioService.setAutoPlay(Radio27119.isCachingEnabled());
                }
                Radio27119.isCachingEnabled();
                // A play request made before the service was bound runs now, from the first track,
                // and only once.
                if (Radio27119.this.pendingAutoPlay) {
                    Radio27119.this.playTrack(0);
                    Radio27119.this.pendingAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
            Radio27119.this.serviceBound = false;
        }
    };
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cache service comes from the binder's serviceRef and is switched to this
            // screen's own cache file, Radio27119_cache.dat.
            Radio27119.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            Radio27119.this.cacheBound = true;
            Radio27119.this.audioCacheService.switchCache("Radio27119_cache.dat");
            Radio27119.isCachingEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Radio27119.this.cacheBound = false;
            // The dialog holder is dropped together with the cache binding.
            Radio27119.this.dialogHolder = null;
            Radio27119.isCachingEnabled();
        }
    };
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean cacheBound;
    private boolean serviceBound = false;
    /**
     * True from the bindService call until onStop; together with serviceBound it stops onStart
     * from binding twice.
     */
    private boolean serviceBinding = false;
    /**
     * The three flags gate the matching context-menu entries and their handlers. Ringtone,
     * notification and alarm start false and share starts true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar.
     */
    private boolean shareVisible = true;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    protected LinearLayoutManager layoutManager;
    private DialogHolder dialogHolder;
    private View trackInfoView;
    /**
     * True while the track-info dialog (id 2) is shown; saved and restored so the dialog content
     * survives a restart of the activity.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched for the progress dialog (id 3); saved as
     * "GettingTrackInfo".
     */
    AudioItem pendingItem;
    /**
     * The running info lookup, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    Cancellable infoTask;
    /**
     * Compared by isNewHtml against a stream URL before a stream lookup is started; saved under
     * "LastBad7Html".
     */
    volatile String lastErrorHtml;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing, so it can be
     * saved and shown again after a restart.
     */
    private String statusText;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
     */
    private boolean configChanging;
    private MenuItem refreshItem;
    /**
     * Records that a progress spinner is wanted while the refresh menu item does not yet exist;
     * onCreateOptionsMenu shows the spinner once the item is found.
     */
    private boolean progressActive;
    /**
     * True when the playlist can be expanded; only then does the options menu keep its refresh
     * item.
     */
    private boolean needRefresh;
    private Playlist currentPlaylist;
    protected RecyclerView recyclerView;
    private TextView titleView;
    /**
     * Requests playback of track 0 as soon as both the service and the playlist are ready; checked
     * in onServiceConnected and updateAdapter.
     */
    private boolean pendingAutoPlay;
    /**
     * True when Playlist.isExpandable reports that the track arrays need the manager; it decides
     * whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    private SeekBar seekBar;
    private TextView timeView;
    /**
     * -1 means no pending request. Otherwise it holds a set-as type (1 to 3) and the track index,
     * kept across a permission or settings round-trip.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private int swatchColor;
    private PlayMode playerType = PlayMode.STREAM;
    private Toast toast = null;
    /**
     * Replaced in setToolbarColor before it is used to tint the controls.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    private ImageButton playButton;
    private ImageButton stopButton;
    private ImageButton pauseButton;
    private boolean blinkOn = false;
    /**
     * Created on the main thread, so runnables posted through it touch views safely.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Each tick flips the time text between visible and invisible. This shows the paused
     * state.
     */
    private PeriodicRunner blinker = new PeriodicRunner(new Runnable() {
        @Override
        public final void run() {
            // The view is shown when blinkOn is true and hidden when it is false, and then the
            // flag flips, so each two ticks give one on-off cycle.
            boolean nextBlinkOn = false;
            if (Radio27119.this.timeView != null) {
                if (Radio27119.this.blinkOn) {
                    Radio27119.this.timeView.setVisibility(View.VISIBLE);
                } else {
                    Radio27119.this.timeView.setVisibility(View.INVISIBLE);
                }
                if (!Radio27119.this.blinkOn) {
                    nextBlinkOn = true;
                }
                Radio27119.this.blinkOn = nextBlinkOn;
            }
        }
    });
    /**
     * -1 until onCreate replaces it with FallbackText.getDefaultId; the share paths use it when
     * there is no track text.
     */
    int fallbackTextId = -1;
    /**
     * Updates the time text, and the seek bar when present, from the service's position, then
     * posts itself again one second later while the service is playing, so it stops by itself on
     * pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio27119.this.audioService != null) {
                // The seek bar is null on a first open and after onStop, so it is looked up here
                // and given the item's length.
                if (Radio27119.this.seekBar == null) {
                    Radio27119.this.seekBar = Radio27119.this.findViewById(R.id.seekbar);
                    if (Radio27119.this.seekBar != null) {
                        Radio27119.this.seekBar.setMax(Radio27119.this.audioService.getDuration());
                    }
                }
                if (Radio27119.this.seekBar != null) {
                    int position = Radio27119.this.audioService.getPosition();
                    // A position of -1 means there is none; the text then shows "0:00", while the
                    // seek bar still gets -1.
                    if (position != -1) {
                        Radio27119.this.seekBar.setProgress(position);
                        Radio27119.this.setTimeText(TimeFormat.format(position));
                    } else {
                        Radio27119.this.seekBar.setProgress(position);
                        Radio27119.this.setTimeText("0:00");
                    }
                    // The next tick is posted on the seek bar so it runs on the UI thread with
                    // that view.
                    if (Radio27119.this.audioService.isPlaying()) {
                        Radio27119.this.seekBar.postDelayed(Radio27119.this.progressUpdater, 1000L);
                    }
                } else {
                    // Without a seek bar only the time text is updated, and the next tick is
                    // posted on the time view.
                    Radio27119.isRadio();
                    int position = Radio27119.this.audioService.getPosition();
                    if (position != -1) {
                        Radio27119.this.setTimeText(TimeFormat.format(position));
                    } else {
                        Radio27119.this.setTimeText("0:00");
                    }
                    if (Radio27119.this.audioService.isPlaying()) {
                        Radio27119.this.timeView.postDelayed(Radio27119.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Handles the playlist manager's broadcasts: adopts a loaded or expanded playlist, starts an
     * expansion when loading fails, and stops the spinner when expanding ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app218623.Radio27119.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before currentPlaylist is replaced, so it asks whether the service
                // holds no playlist or the playlist this screen showed until now. Only then is the
                // service switched to the new one, and a service playing another screen's list is
                // left alone.
                boolean serviceTakesPlaylist = Radio27119.this.audioService != null && (Radio27119.this.audioService.getPlaylist() == null || Radio27119.this.audioService.getPlaylist().isSameAs(Radio27119.this.currentPlaylist));
                Playlist.RepeatMode repeatMode = Playlist.savedRepeatMode(Radio27119.this);
                Playlist.PlaylistOrder order = Radio27119.this.getOrder();
                // The loaded playlist is read from the manager's static holder, not from the
                // intent. A null result leaves the current list untouched.
                Playlist takePlaylist = Radio27119_PlaylistManager.getCurrentPlaylist();
                if (takePlaylist != null) {
                    Radio27119.this.currentPlaylist = takePlaylist;
                    // A loaded playlist takes the saved repeat mode and the order from getOrder.
                    Radio27119.this.currentPlaylist.repeatMode = repeatMode;
                    Radio27119.this.currentPlaylist.order = order;
                    // syncPlaylist runs first so the new list's current index points at the track
                    // the service is on; updateAdapter then shows it and savePlaylist writes it
                    // back.
                    Radio27119.this.syncPlaylist(Radio27119.this.currentPlaylist);
                    Radio27119.this.updateAdapter();
                    Radio27119.this.savePlaylist();
                    if (serviceTakesPlaylist) {
                        Radio27119.this.audioService.setPlaylist(Radio27119.this.currentPlaylist);
                        Radio27119.this.audioService.playerType = 3;
                    }
                    Radio27119.isPodcast();
                    Radio27119.isRadio();
                    Radio27119.this.refreshPlayback();
                    // A service paused on this list after the swap restarts the blinking time
                    // text.
                    if (Radio27119.this.audioService != null && Radio27119.this.isPlayingThisPlaylist() && Radio27119.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio27119.this.startBlinking();
                    }
                    Radio27119.isCachingEnabled();
                }
            } else if ("com.mivorio.dev137436.app218623.Radio27119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When loading fails, the list is expanded again from the resource arrays.
                Radio27119.this.refreshPlaylist();
            } else if ("com.mivorio.dev137436.app218623.Radio27119.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for a loaded playlist, but nothing is saved here and the refresh
                // spinner is hidden.
                boolean serviceTakesPlaylist = Radio27119.this.audioService != null && (Radio27119.this.audioService.getPlaylist() == null || Radio27119.this.audioService.getPlaylist().isSameAs(Radio27119.this.currentPlaylist));
                Playlist.RepeatMode repeatMode = Playlist.savedRepeatMode(Radio27119.this);
                Playlist.PlaylistOrder order = Radio27119.this.getOrder();
                Playlist takePlaylist = Radio27119_PlaylistManager.getCurrentPlaylist();
                if (takePlaylist != null) {
                    Radio27119.this.currentPlaylist = takePlaylist;
                    Radio27119.this.currentPlaylist.repeatMode = repeatMode;
                    Radio27119.this.currentPlaylist.order = order;
                    Radio27119.this.syncPlaylist(Radio27119.this.currentPlaylist);
                    Radio27119.this.updateAdapter();
                    if (serviceTakesPlaylist) {
                        Radio27119.this.audioService.setPlaylist(Radio27119.this.currentPlaylist);
                        Radio27119.this.audioService.playerType = 3;
                    }
                    Radio27119.isCachingEnabled();
                }
                Radio27119.this.hideProgress();
            } else if (!"com.mivorio.dev137436.app218623.Radio27119.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev137436.app218623.Radio27119.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev137436.app218623.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra is an enum name. Only ERROR_EXPANDING has an effect, hiding
                    // the spinner that refreshPlaylist started.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Radio27119.this.hideProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Radio27119.isCachingEnabled();
        }
    }

    /**
     * Applies AudioService broadcasts to the controls, but only while the service holds this
     * screen's playlist, so playback from another list does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Radio27119.this.isPlayingThisPlaylist()) {
                if ("com.mivorio.dev137436.app218623.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev137436.app218623.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev137436.app218623.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing resets the seek bar and time to zero, shows the pause button
                        // and stops the pause blink before any audio arrives.
                        case Preparing:
                            if (Radio27119.this.audioService != null) {
                                Radio27119.this.setTrackTitle(Radio27119.this.audioService.getNowPlayingText());
                            }
                            Radio27119.this.updateControls(true);
                            Radio27119.this.stopBlinking();
                            if (Radio27119.this.seekBar != null) {
                                Radio27119.this.seekBar.setProgress(0);
                            }
                            Radio27119.this.setTimeText("0:00");
                            break;
                        case Stopped:
                            Radio27119.this.resetProgress();
                            Radio27119.this.updateControls(false);
                            Radio27119.this.stopBlinking();
                            // The title is cleared on stop unless it already shows the no_track
                            // text, so that message stays.
                            if (Radio27119.this.statusText != null && !Radio27119.this.statusText.equals(Radio27119.this.getString(R.string.no_track))) {
                                Radio27119.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            if (Radio27119.this.seekBar != null) {
                                // The seek bar's range is only known once playing starts, so its
                                // max is set from the duration here.
                                Radio27119.this.seekBar.setMax(Radio27119.this.audioService.getDuration());
                            }
                            Radio27119.isPodcast();
                            Radio27119.isRadio();
                            // refreshPlayback restarts the one-second progress updater.
                            Radio27119.this.refreshPlayback();
                            Radio27119.this.updateControls(true);
                            Radio27119.this.stopBlinking();
                            break;
                        case Paused:
                            Radio27119.this.updateControls(false);
                            // Paused shows the play button and makes the time text blink until the
                            // next state change.
                            Radio27119.this.startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Each state change redraws all rows so the adapter can mark the current
                    // track's state.
                    RecyclerView.Adapter adapter = Radio27119.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev137436.app218623.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Radio27119.this.seekBar != null) {
                        // The seek position extra defaults to 0 when it is missing.
                        int position = intent.getIntExtra("com.mivorio.dev137436.app218623.extra.SEEK_POSITION", 0);
                        Radio27119.this.seekBar.setProgress(position);
                        Radio27119.this.setTimeText(TimeFormat.format(position));
                    } else {
                        Radio27119.isRadio();
                        int position = intent.getIntExtra("com.mivorio.dev137436.app218623.extra.SEEK_POSITION", 0);
                        Radio27119.this.setTimeText(TimeFormat.format(position));
                    }
                } else if ("com.mivorio.dev137436.app218623.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    Radio27119.showsNowPlayingText();
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev137436.app218623.extra.NOW_PLAYING_TEXT");
                    // A missing or empty text becomes the no_track string. A non-empty text is
                    // blanked while the service is stopped, unless the title shows no_track; for
                    // example, stopped with title "Song A" and text "Song B" sets "".
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (Radio27119.this.audioService != null && Radio27119.this.audioService.getState() == AudioService.PlaybackState.Stopped
                                && Radio27119.this.statusText != null
                                && !Radio27119.this.statusText.equals(Radio27119.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = Radio27119.this.getString(R.string.no_track);
                    }
                    Radio27119.this.setTrackTitle(nowPlayingText);
                } else if (!"com.mivorio.dev137436.app218623.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev137436.app218623.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev137436.app218623.extra.ERROR_MESSAGE");
                    if (message != null) {
                        Radio27119.this.setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Background pass over the playlist that brings each track's cache record in line with file
     * presence, storage availability, network state and the service's current track, and returns
     * whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Read on the background thread; the task needs this set before it runs.
         */
        Radio27119 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (radio.currentPlaylist != null && radio.audioCacheService != null) {
                // Storage availability and network state are read once for the whole pass.
                boolean wifi = ConnectivityHelper.isStorageAvailable();
                boolean online = ConnectivityHelper.isOnline();
                if (radio.audioService != null) {
                    boolean samePlaylist = radio.currentPlaylist.isSameAs(radio.audioService.getPlaylist());
                    // When the service plays another list, the current item is AudioItem.empty(),
                    // so no track here counts as current.
                    AudioItem currentItem = samePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int size = radio.currentPlaylist.size();
                    changed = false;
                    // The loop checks isCancelled on each item, so cancelling in onStop stops the
                    // pass at the next track.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = radio.currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrent = item.isSameItem(currentItem);
                            if (radio.audioCacheService.contains(url)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(url);
                                // A record marked completed is reset unless storage is available
                                // and the file exists. For example, a completed item is reset when
                                // storage is not available, or when its file is gone.
                                if (cacheItem.completed && !(wifi && radio.isCachedFileAvailable(url))) {
                                    radio.audioCacheService.setCompleted(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Online with a QUEUED record starts the download, but only for
                                // downloadable items that are not live streams; this alone does
                                // not mark the pass as changed.
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.startDownload(item.url, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    radio.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused; stopped leaves the record as it is.
                            if (samePlaylist && isCurrent) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        radio.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the completed flags are checked, with the same
                    // storage and file test as above.
                    int size = radio.currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = radio.currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (radio.audioCacheService.contains(url) && radio.audioCacheService.getItem(url).completed && !(wifi && radio.isCachedFileAvailable(url))) {
                                radio.audioCacheService.setCompleted(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (radio.currentPlaylist != null) {
                    AudioCacheService cacheService = radio.audioCacheService;
                }
                changed = false;
            }
            // The Boolean result tells onPostExecute whether the list needs redrawing.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean bool = (Boolean) obj;
            // A cancelled task, or an activity whose list is gone, skips the redraw.
            if (!isCancelled() && bool && this.radio.recyclerView != null) {
                RecyclerView.Adapter adapter = this.radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the share text for one item, wrapped in the listening_to string. For example, title
     * "Song", artist "A", no album and year "1999" give "Song (A, 1999)", and a shareable URL is
     * added after a space. Without a title the URL, or "", is used alone.
     */
    private String buildNowPlaying(AudioItem audioItem) {
        String str;
        if (audioItem != null) {
            str = audioItem.title;
            if (str == null || str.length() <= 0) {
                str = (audioItem.url == null || audioItem.url.length() <= 0) ? "" : audioItem.url;
            } else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses appear only when at least one of artist, album and year is
                // non-empty, and the present ones are joined with ", ".
                if (hasArtist || hasAlbum || hasYear) {
                    str = str + " (";
                    if (hasArtist) {
                        str = str + artist;
                        if (hasAlbum) {
                            str = str + ", " + album;
                        }
                        if (hasYear) {
                            str = str + ", " + year;
                        }
                    } else if (hasAlbum) {
                        str = str + album;
                        if (hasYear) {
                            str = str + ", " + year;
                        }
                    } else if (hasYear) {
                        str = str + year;
                    }
                    str = str + ")";
                }
                if (audioItem.hasShareableUrl()) {
                    if (str.length() > 0) {
                        str = str + " ";
                    }
                    str = str + audioItem.url;
                }
            }
        } else {
            str = "";
        }
        return getString(R.string.listening_to, str);
    }

    /**
     * Sets track i2 as ringtone (1), notification (2) or alarm (3) once external storage may be
     * written. The pair is stored first so the permission and settings callbacks can finish the
     * request.
     */
    private void setAsType(int i, int i2) {
        this.pendingRingtoneType = i;
        this.pendingTrackIndex = i2;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system wants an explanation, a dialog comes first. Its OK button asks for
            // the permission with the type as request code, and cancel or dismiss clears the
            // pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio27119.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio27119.this.pendingRingtoneType);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Radio27119.this.pendingRingtoneType = -1;
                                Radio27119.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio27119.this.pendingRingtoneType = -1;
                        Radio27119.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // The request code is the type itself (1, 2 or 3), which
                // onRequestPermissionsResult switches on.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, i);
            }
        } else {
            // The set-as types map to the ringtone codes used by setRingtone and getTypeName: 1 to
            // 1, 2 to 2 and 3 to 4. Any other type does nothing, and the pending pair is cleared
            // either way.
            switch (i) {
                case 1:
                    setRingtone(i2, 1);
                    break;
                case 2:
                    setRingtone(i2, 2);
                    break;
                case 3:
                    setRingtone(i2, 4);
                    break;
                default:
                    break;
            }
            this.pendingRingtoneType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sParentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int i, int i2, Intent intent) {
        // Request 50 is the write-settings screen opened by requestWriteSettings. If writing is
        // now allowed and a request is pending, setAsType runs again; otherwise the request is
        // dropped.
        if (i == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingRingtoneType == -1 || this.pendingTrackIndex == -1)) {
                    setAsType(this.pendingRingtoneType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        // The superclass still sees every result, including request 50.
        super.onActivityResult(i, i2, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons and the shuffle and repeat indicators; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands this screen's playlist to the service first, so the play action
                    // starts this list at its current index, or at 0 when there is no playlist.
                    this.audioService.setPlaylist(this.currentPlaylist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev137436.app218623.extra.TRACK_INDEX", this.currentPlaylist != null ? this.currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev137436.app218623.extra.PLAYER_TYPE", 3);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // With the service on this list, previous and next go through the service;
                // otherwise only the local current index moves and the rows are redrawn, and no
                // audio starts.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass()));
                } else if (this.currentPlaylist != null) {
                    this.currentPlaylist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass()));
                } else if (this.currentPlaylist != null) {
                    this.currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, based on getOrder
                // rather than the service's order.
                if (getOrder() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setOrder(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setOrder(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each
                // step saved and shown as a toast.
                switch (Playlist.savedRepeatMode(this)) {
                    case OFF:
                        setRepeat(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeat(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeat(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Menu item ids carry the track index, because onCreateItemContextMenu adds each entry with
        // itemId set to the row position. An id of -1 goes to the superclass.
        int itemId = menuItem.getItemId();
        boolean handled;
        if (itemId != -1) {
            // The group id picks the action; group ids 1 to 4 and 6 come from
            // onCreateItemContextMenu. Groups 1 to 3 need their allow flag, and without
            // write-settings access they first ask for it through requestWriteSettings.
            switch (menuItem.getGroupId()) {
                case 1:
                    if (this.ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setAsType(1, itemId);
                            break;
                        }
                        requestWriteSettings(1, itemId);
                    }
                    break;
                case 2:
                    if (this.notificationAllowed) {
                        if (canWriteSettings()) {
                            setAsType(2, itemId);
                            break;
                        }
                        requestWriteSettings(2, itemId);
                    }
                    break;
                case 3:
                    if (this.alarmAllowed) {
                        if (canWriteSettings()) {
                            setAsType(3, itemId);
                            break;
                        }
                        requestWriteSettings(3, itemId);
                    }
                    break;
                case 4:
                    if (this.shareAllowed) {
                        Intent intent;
                        if (this.currentPlaylist != null) {
                            AudioItem audioItem = this.currentPlaylist.getItem(itemId);
                            if (audioItem != null) {
                                String nowPlaying = buildNowPlaying(audioItem);
                                // Share falls back to the listening_to text with the fallback
                                // string when the built text is empty; a null item or no playlist
                                // shows a toast and starts nothing.
                                String shareText = nowPlaying.length() == 0
                                        ? getString(R.string.listening_to, FallbackText.getText(this, this.fallbackTextId)) : nowPlaying;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (this.currentPlaylist != null) {
                        AudioItem audioItem = this.currentPlaylist.getItem(itemId);
                        if (audioItem != null) {
                            // The track-info progress dialog (id 3) is shown, and onPrepareDialog
                            // starts the lookup for pendingItem.
                            audioItem.type.isLiveStream();
                            this.pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.currentPlaylist != null) {
                        AudioItem audioItem = this.currentPlaylist.getItem(itemId);
                        // Downloads only work for downloadable items that are not live streams.
                        // With the cache service bound the call is direct; otherwise a DOWNLOAD
                        // intent carries the URL. Group 11 passes auto-play true and group 12
                        // false.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(audioItem.url, false, true);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev137436.app218623.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev137436.app218623.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.mivorio.dev137436.app218623.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                    break;
                case 12:
                    if (this.currentPlaylist != null) {
                        AudioItem audioItem = this.currentPlaylist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(audioItem.url, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev137436.app218623.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev137436.app218623.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.mivorio.dev137436.app218623.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                case 13:
                    if (this.currentPlaylist != null && this.audioCacheService != null) {
                        AudioItem audioItem = this.currentPlaylist.getItem(itemId);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                case 14:
                    playTrack(itemId);
                    break;
                case 15:
                    playTrack(itemId);
                    break;
                case 16:
                    // Pause (16) and stop (17) act only when the service holds this playlist and
                    // the chosen row is its current track, with auto-play turned off first.
                    if (this.audioService != null && this.currentPlaylist != null && this.currentPlaylist.isSameAs(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.currentPlaylist != null && this.currentPlaylist.isSameAs(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 18:
                    if (this.audioService != null && this.currentPlaylist != null) {
                        boolean removed;
                        // For the playing track, playback is stopped before its cache priority is
                        // set to 0; for any other track only the priority changes, and without a
                        // cache service nothing happens and no redraw follows.
                        if (this.currentPlaylist.isSameAs(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.stopPlayback();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setPriority(this.currentPlaylist.getUrl(itemId), 0);
                            }
                            removed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setPriority(this.currentPlaylist.getUrl(itemId), 0);
                            removed = true;
                        } else {
                            removed = false;
                        }
                        if (removed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.currentPlaylist != null) {
                        AudioItem audioItem = this.currentPlaylist.getItem(itemId);
                        if (audioItem != null) {
                            // Delete goes straight to the bound cache service, or through a DELETE
                            // intent when it is not bound.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteItem(audioItem.url);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev137436.app218623.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev137436.app218623.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    // An unknown group goes to the superclass, and the known ones return true even
                    // when their guard did nothing.
                    return super.onContextItemSelected(menuItem);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle bundle) {
        // The superclass sets the content view, so the views looked up below exist only after this
        // call.
        super.onCreate(bundle);
        setToolbarTitle(R.string.Radio27119_activity_title);
        boolean restoringTrackInfo = false;
        // The controls stub is inflated with the radio_controls layout; setInflatedId(NO_ID) keeps
        // the inflated view's own id.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Buttons are only looked up when still null, and each one that exists gets this activity
        // as its click listener.
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = findViewById(R.id.recycler);
        // setHasFixedSize tells the list that adapter changes do not alter its own size.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.fallbackTextId == -1) {
            this.fallbackTextId = FallbackText.getDefaultId(this);
        }
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            // State saved by onSaveInstanceState is read back here, including the track-info
            // fields, the title text and the progress and refresh flags.
            this.lastErrorHtml = bundle.getString("LastBad7Html");
            this.pendingItem = bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }
            // restoringTrackInfo is true when a track-info fetch or dialog was open. It changes
            // the max age passed to loadPlaylist below from one day (86 400 000 ms) to 0.
            restoringTrackInfo |= this.showingTrackInfo;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                // The saved title is shown at once, before any service is bound.
                setTrackTitle(this.statusText);
            }
            this.progressActive = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        this.pendingAutoPlay = false;
        // While the manager is idle, the list is either loaded from a file when it needs expanding,
        // or built at once from resource arrays.
        if (!Radio27119_PlaylistManager.isLoadingOrExpanding(this)) {
            // Checking the manager first keeps a load or expansion already running from a previous
            // instance from being started twice.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio27119_track_types, R.array.Radio27119_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                loadPlaylist(this.showingTrackInfo || restoringTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                // This unique id is the same one refreshPlaylist gives the expanded list, so
                // isSameAs can match the two.
                builder.uniqueId = "Radio27119/radio_playlist_218623_137436_27119";
                Playlist.Builder resourceBuilder = builder.fromResources(this, R.array.Radio27119_track_files, R.array.Radio27119_track_titles, R.array.Radio27119_track_descriptions, R.array.Radio27119_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.order = getOrder();
                resourceBuilder.repeatMode = Playlist.savedRepeatMode(this);
                resourceBuilder.ownerClassName = getClass().getName();
                this.currentPlaylist = resourceBuilder.build();
                updateAdapter();
            }
        } else {
            // While the manager is busy only a fresh start works out whether the list is
            // expandable; a restart keeps the restored flags.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio27119_track_types, R.array.Radio27119_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            if (Radio27119_PlaylistManager.isExpanding(this)) {
                // The menu does not exist yet, so showProgress only records the request, and
                // onCreateOptionsMenu shows the spinner later.
                showProgress();
            }
        }
        // The volume keys control the music stream, that is, playback volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 makes setToolbarColor take the text color from the toolbar theme.
        setToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int i) {
        // Dialog 2 shows the track info and dialog 3 is the indeterminate progress dialog shown
        // during a lookup; both are filled in onPrepareDialog.
        switch (i) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        // Closing the info dialog by OK or cancel clears showingTrackInfo, so it
                        // is not restored after a restart.
                        Radio27119.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio27119.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the lookup and removes dialog 3,
                        // so the next lookup gets a freshly created dialog.
                        if (Radio27119.this.infoTask != null) {
                            Radio27119.this.infoTask.cancel(true);
                            Radio27119.this.infoTask = null;
                            Radio27119.this.pendingItem = null;
                            Radio27119.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(i);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // When share is visible it is always shown as a toolbar action with the share icon;
        // otherwise it is taken out of the menu.
        if (this.shareVisible) {
            MenuItem findItem = menu.findItem(R.id.share);
            if (findItem != null) {
                findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (findItem != null) {
                    findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    findItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable lists. Keeping a reference lets
        // showProgress swap its view for a spinner, and a request recorded earlier is applied now.
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressActive) {
                showProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Any running lookup is cancelled so its callback finds no pending item.
        super.onDestroy();
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.share: {
                String nowPlaying = "";
                // With a current track in the service the share text comes from its now-playing
                // text, skipping the no_track string, plus a shareable URL. Otherwise it falls
                // back to the playlist's current item.
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String trackName = this.audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + currentItem.url;
                    }
                } else if (this.currentPlaylist != null && this.currentPlaylist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlaying(this.currentPlaylist.getCurrentItem());
                }
                String shareText = nowPlaying.length() == 0
                        ? getString(R.string.listening_to, FallbackText.getText(this, this.fallbackTextId)) : nowPlaying;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position and state are saved before the list is expanded again.
                savePlaylistState();
                refreshPlaylist();
                handled = true;
                break;
            // The shuffle entries return false, so the superclass still sees them; the repeat
            // entries need a playlist to count as handled.
            case R.id.shuffle_mode_on:
                setOrder(Playlist.PlaylistOrder.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setOrder(Playlist.PlaylistOrder.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.currentPlaylist != null) {
                    setRepeat(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.currentPlaylist != null) {
                    setRepeat(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (this.currentPlaylist != null) {
                    setRepeat(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.goto_current_track:
                // Scrolls to the service's current index, but only when the service holds this
                // playlist and has a current track; otherwise a toast says there is none.
                if (isPlayingThisPlaylist() && this.audioService.hasCurrentTrack()) {
                    this.layoutManager.scrollToPosition(this.audioService.getPlaylist().getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // The superclass gets every item this switch did not handle.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position, playback state and current index are saved on each pause, and
        // updateAdapter reads the scroll position back.
        savePlaylistState();
        this.configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int i, Dialog dialog) {
        super.onPrepareDialog(i, dialog);
        // For dialog 2 the title falls back to track_has_no_title, and each of the five sections
        // below is shown or hidden by its field.
        if (i == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        titleText.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleText.setText(this.trackInfoTitle);
                    }
                }
                // Each section hides its heading, divider and text (GONE) when its field is empty,
                // and shows them (VISIBLE) when it has a value.
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable so it runs after
                        // the dialog view has been laid out; scrolling earlier could be clamped to
                        // zero.
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio27119.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (i == 3) {
            // For dialog 3 a live stream is looked up only when isNewHtml reports its URL as new;
            // otherwise the info is shown at once from the item, with an empty result.
            final AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.url)) {
                        this.pendingItem = audioItem;
                        ExpansionTask expansionTask = new ExpansionTask(new Radio27119TrackInfoExpansionCallback(this, audioItem));
                        this.infoTask = expansionTask;
                        expansionTask.execute(new String[]{audioItem.url});
                    } else {
                        showTrackInfo(audioItem, ExpansionResult.empty());
                    }
                } else {
                    this.pendingItem = audioItem;
                    LoadCallback fileCallback = new Radio27119TrackInfoLoadCallback(this, audioItem);
                    // Assets are opened relative to the playlist folder. For example, folder
                    // "music" and url "a.mp3" open "music/a.mp3", and an empty or null folder uses
                    // the url as is.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(fileCallback);
                        this.infoTask = assetInfoTask;
                        try {
                            String url = audioItem.url;
                            String folder = this.currentPlaylist != null ? this.currentPlaylist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.infoTask = null;
                            this.pendingItem = null;
                            // The info with the item's own title and description is posted
                            // rather than shown inside onPrepareDialog.
                            if (this.handler != null) {
                                this.handler.post(new Radio27119TrackInfoFallbackRunnable(this, audioItem));
                            }
                        }
                    } else {
                        // Other files are read from their URL by RemoteInfoTask, which reports to
                        // the same load callback.
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(fileCallback);
                        this.infoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{audioItem.url});
                    }
                }
            } else if (this.handler != null) {
                // With no pending item, an error runnable is posted instead of starting a lookup.
                this.handler.post(new Radio27119TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int i) {
        // The menu is built only for a valid row. The row index becomes each entry's item id and
        // the group id names the action, which onContextItemSelected reads back.
        if (this.currentPlaylist != null && this.currentPlaylist.isValidIndex(i)) {
            AudioItem item = this.currentPlaylist.getItem(i);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, so devices without a phone never offer it.
            if (this.ringtoneAllowed && hasTelephony()) {
                contextMenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int i, String[] strArr, int[] iArr) {
        // The request code is the set-as type from setAsType; a grant finishes the request with
        // the mapped ringtone code (3 becomes 4), and a denial does nothing more.
        switch (i) {
            case 1:
                if (iArr.length > 0 && iArr[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (iArr.length > 0 && iArr[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (iArr.length > 0 && iArr[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(i, strArr, iArr);
                break;
        }
        // The pending pair is cleared after every result, granted or not.
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to an expandable list picks up work the manager did meanwhile: an EXPANDED
        // status is expanded again and a SAVED one is loaded, accepting a file up to one day old.
        if (this.playlistExpandable) {
            AdManager.isEnabled();
            PlaylistStatus status = Radio27119_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the teardown as a configuration change before the superclass keeps its instance.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The item being looked up is saved only when there is one, so a restore finds null
        // otherwise.
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastErrorHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The live scroll offset is captured only while the info dialog is open; otherwise no
        // offset is written and onCreate reads 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View findViewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (findViewById != null) {
                this.trackInfoScrollY = findViewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressActive);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The default play mode is read on each start, so a preference change made elsewhere is
        // picked up.
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // The bind intent carries player type 3, the same value every playback path sets on
            // the service.
            Intent intent = new Intent("com.mivorio.dev137436.app218623.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app218623.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running.
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only if it is null, and onStop sets them back to
        // null, so every start registers exactly once.
        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app218623.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app218623.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app218623.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app218623.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app218623.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter("com.mivorio.dev137436.app218623.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.mivorio.dev137436.app218623.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                registerReceiver(this.ringtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter("com.mivorio.dev137436.app218623.Radio27119.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.mivorio.dev137436.app218623.Radio27119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.mivorio.dev137436.app218623.Radio27119.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.mivorio.dev137436.app218623.Radio27119.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.mivorio.dev137436.app218623.Radio27119.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                registerReceiver(this.playlistReceiver, intentFilter3);
            }
        }
        // Refreshes the controls for a service that is already bound; a fresh bind refreshes again
        // in onServiceConnected.
        refreshPlayback();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved on stop unless the manager is already saving or expanding.
        if (this.playlistExpandable && !Radio27119_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding also covers a bind still in progress, which is why both flags are checked.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioReceiver != null) {
            unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Dropping the cached views makes the next update look them up again, and makes
        // refreshPlayback rewrite the title.
        this.titleView = null;
        this.seekBar = null;
        hideProgress();
        // The service connection starts the blinking again while paused.
        stopBlinking();
    }

    @Override
    protected void onToolbarSwatchReady(int i, int i2) {
        // A swatch of -1 leaves the controls background as it is; the toolbar color is applied
        // either way.
        if (i != -1) {
            this.swatchColor = i;
            LinearLayout linearLayout = findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.swatchColor);
            }
        }
        setToolbarColor(i2);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets the order on this list and on the service's list, then saves it under PLAYLIST_MODE in
     * the shared AudioActivity preferences; getOrder reads the saved value through
     * Playlist.savedOrder. An empty message shows no toast.
     */
    private void setOrder(Playlist.PlaylistOrder playlistOrder, String str) {
        if (this.currentPlaylist != null) {
            this.currentPlaylist.order = playlistOrder;
        }
        Playlist playlist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.order = playlistOrder;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev137436.app218623.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", playlistOrder.name());
                edit.commit();
            }
        }
        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    /**
     * The repeat mode goes through the service's setter, is set on this list and is saved under
     * REPEAT_MODE; commit writes it before returning.
     */
    private void setRepeat(Playlist.RepeatMode repeatMode, String str) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.currentPlaylist != null) {
            this.currentPlaylist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev137436.app218623.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    private void setToolbarColor(int i) {
        // -1 takes the primary text color of the toolbar theme when the theme attribute resolves;
        // any other value is used as is.
        if (i == -1) {
            int resolveAttribute = ThemeAttributes.resolveAttribute(this, R.attr.toolbar_theme);
            if (resolveAttribute != 0) {
                this.accentColor = ThemeAttributes.getTextColorPrimary(ThemeAttributes.getThemedContext(this, resolveAttribute));
            }
        } else {
            this.accentColor = i;
        }
        // The tint starts as the accent color and is replaced by the theme's accent color when the
        // attribute resolves.
        this.tintColor = this.accentColor;
        int resolveAttribute2 = ThemeAttributes.resolveAttribute(this, R.attr.toolbar_theme);
        if (resolveAttribute2 != 0) {
            this.tintColor = ThemeAttributes.getAccentColor(ThemeAttributes.getThemedContext(this, resolveAttribute2), this.accentColor);
        }
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView2 = findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        TextView textView2 = findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.accentColor);
        }
        ImageView imageView3 = findViewById(R.id.stop);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRingtone(int i, int i2) {
        // Requires mounted external storage, a playlist, a valid non-live item and, for a ringtone
        // (type 1), telephony. Each failure shows its own toast; otherwise SetRingtoneService gets
        // the item, the folder and the type.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.currentPlaylist != null) {
                AudioItem audioItem = null;
                if (this.currentPlaylist.isValidIndex(i)) {
                    audioItem = this.currentPlaylist.getItem(i);
                }
                if (audioItem == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(i2)), Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && i2 == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev137436.app218623.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev137436.app218623.SetRingtoneService.AUDIO_FOLDER", this.currentPlaylist.folder);
                    intent.putExtra("com.mivorio.dev137436.app218623.SetRingtoneService.RINGTONE_TYPE", i2);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(i2)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names ringtone types 1, 2 and 4 for messages; any other value throws, and setRingtone is
     * only called with these three.
     */
    private String getTypeName(int i) {
        String typeName;
        switch (i) {
            case 1:
                typeName = getString(R.string.ringtone);
                break;
            case 2:
                typeName = getString(R.string.notification_sound);
                break;
            case 4:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + i);
        }
        return typeName;
    }

    private void setTimeText(String str) {
        if (this.timeView == null) {
            this.timeView = findViewById(R.id.time_current);
        }
        if (this.timeView != null) {
            this.timeView.setText(str);
        }
    }

    private void setTrackTitle(String str) {
        // The text is stored before the view lookup, so a missing view still leaves statusText
        // correct for saving.
        this.statusText = str;
        if (this.titleView == null) {
            this.titleView = findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(str);
        }
    }

    private void showPermissionDialog(String str, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(str).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * One Toast is reused, so quick taps on shuffle or repeat replace the text shown instead of
     * queuing toasts.
     */
    private void showToast(String str) {
        if (str != null && str.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(str);
                this.toast.show();
            }
        }
    }

    private void updateControls(boolean playing) {
        // Pause is shown only when playing and the service holds this playlist; otherwise play is
        // shown. The stop button is not changed.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton == null) {
            return;
        }
        if (showPause) {
            this.pauseButton.setVisibility(View.VISIBLE);
        } else {
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    private void savePlaylistState() {
        if (this.layoutManager != null) {
            // The first fully visible row is saved, with -1, which means no row is fully visible,
            // stored as 0.
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (this.currentPlaylist != null) {
                        edit.putString("playerState", this.currentPlaylist.playbackState.name());
                        edit.putInt("currentTrack", this.currentPlaylist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private void updateAdapter() {
        if (this.recyclerView != null) {
            // The adapter is created once, with this activity as context and both listeners; later
            // calls only swap its playlist.
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.currentPlaylist, R.layout.audio_list_row_radio27119));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.currentPlaylist);
                }
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                // Restores the scroll position saved by savePlaylistState, or the top when none is
                // saved.
                int i = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(i);
                }
            }
            if (this.pendingAutoPlay && this.currentPlaylist != null && this.audioService != null) {
                boolean isSameAs = this.currentPlaylist.isSameAs(this.audioService.getPlaylist());
                // A pending auto-play starts track 0 only when the service is stopped or paused on
                // another list; the flag is cleared whether or not play starts.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSameAs)) {
                    playTrack(0);
                }
                this.pendingAutoPlay = false;
            }
        }
    }

    /**
     * The saved order wins; without one the order comes from this list, then from the service, and
     * SEQUENTIAL is the last default.
     */
    private Playlist.PlaylistOrder getOrder() {
        Playlist.PlaylistOrder playlistOrder = Playlist.savedOrder(this);
        if (playlistOrder == null) {
            if (this.currentPlaylist != null) {
                playlistOrder = this.currentPlaylist.order;
            } else if (this.audioService != null) {
                playlistOrder = this.audioService.getPlaylistOrder();
            } else {
                playlistOrder = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return playlistOrder;
    }

    private void hideProgress() {
        if (this.refreshItem != null) {
            // Removing the action view puts the plain refresh icon back.
            MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }
        this.progressActive = false;
    }

    private void showProgress() {
        // With the refresh item present the spinner is shown at once; without it the request is
        // recorded for onCreateOptionsMenu.
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.actionbar_indeterminate_progress);
            this.progressActive = false;
        } else {
            this.progressActive = true;
        }
    }

    private void stopBlinking() {
        // Stopping also forces the time text visible, so a blink never leaves it hidden.
        if (this.blinker != null && this.timeView != null) {
            this.blinker.stop();
            this.timeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    private void resetProgress() {
        // The seek bar is looked up again if it was dropped in onStop.
        if (this.seekBar == null) {
            this.seekBar = findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void refreshPlayback() {
        // Does nothing unless the service holds this playlist. The title is rewritten only when
        // the title view was dropped, in onStop or playTrack, so a live broadcast title is not
        // overwritten.
        if (this.audioService != null && isPlayingThisPlaylist()) {
            if (this.audioService.hasCurrentTrack()) {
                if (this.titleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormat.format(position));
                } else {
                    setTimeText("0:00");
                }
                // Starts the one-second progress updater while playing and the time view exists.
                if (this.audioService.isPlaying() && this.timeView != null) {
                    this.timeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updateControls(this.audioService.isPlaying());
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True whenever the service holds a playlist that isSameAs this one, whatever the playback
        // state.
        return this.audioService != null && this.currentPlaylist != null && this.currentPlaylist.isSameAs(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // From Android 6.0 (API 23) the app needs the user's grant to change system settings;
        // earlier versions always allow it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE means the device
        // has no phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean isCachedFileAvailable(String url) {
        // True only when the cache service is bound, the URL is non-empty and the cached file
        // exists on disk.
        return this.audioCacheService != null && url != null && url.length() > 0 && new File(this.audioCacheService.getPath(url)).exists();
    }

    /**
     * These flags are fixed, so every call site gets the same value;
     * setAutoPlay(isCachingEnabled()) always passes false.
     */
    private static boolean isPodcast() {
        return false;
    }

    private static boolean isRadio() {
        return true;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    private static boolean isCachingEnabled() {
        return false;
    }

    private void requestWriteSettings(int i, int i2) {
        this.pendingRingtoneType = i;
        this.pendingTrackIndex = i2;
        // OK opens the system write-settings screen for this package with request code 50, which
        // onActivityResult handles; cancel or dismiss drops the pending request.
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev137436.app218623"));
                        Radio27119.this.startActivityForResult(intent, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Radio27119.this.pendingRingtoneType = -1;
                        Radio27119.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Radio27119.this.pendingRingtoneType = -1;
                Radio27119.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Gives the service the new playlist while keeping its place. When the service's list is the
     * same list but not matching this one, the new list's current index is set to the service's
     * current item, found by the service's own index, then by item, then by URL.
     */
    private void syncPlaylist(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist playlist2 = this.audioService.getPlaylist();
            if (playlist2 != null) {
                Playlist.isDebugEnabled();
                if (!playlist2.matches(this.currentPlaylist)) {
                    // A service playing a different list is left alone and not given this one.
                    if (!playlist2.isSameAs(playlist)) {
                        return;
                    }
                    int currentIndex = playlist2.getCurrentIndex();
                    // The service's index is trusted only if its item equals the service's current
                    // item. For example, if its index 4 now holds another track, the current track
                    // is searched for, and a search result of -1 is not applied.
                    if (currentIndex == -1 || !AudioItem.areSame(playlist2.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = playlist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }
                // The list takes the service's playback state, so rows draw the right state.
                playlist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 3;
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app218623.Radio27119.PlaylistManager.action.SAVE", null, this, Radio27119_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app218623.PlaylistManager.extra.FILENAME", "Radio27119_playlist.json");
        // The playlist goes through the manager's static holder, set before the SAVE intent is
        // sent.
        Radio27119_PlaylistManager.setCurrentPlaylist(this.currentPlaylist);
        startService(intent);
    }

    /**
     * j is the maximum age of the saved file in milliseconds. The receiver handles PLAYLIST_LOADED
     * by adopting the manager's list and PLAYLIST_NOT_LOADED by calling refreshPlaylist.
     */
    private void loadPlaylist(long j) {
        Intent intent = new Intent("com.mivorio.dev137436.app218623.Radio27119.PlaylistManager.action.LOAD", null, this, Radio27119_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app218623.PlaylistManager.extra.FILENAME", "Radio27119_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app218623.PlaylistManager.extra.MAX_AGE_MILLISECS", j);
        startService(intent);
    }

    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app218623.Radio27119.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio27119_PlaylistManager.class);
        // An empty list with this screen's unique id, order, repeat mode and owner is placed in
        // the manager's holder; the manager fills it from the four resource arrays and saves it
        // after expanding.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.uniqueId = "Radio27119/radio_playlist_218623_137436_27119";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.order = getOrder();
        builder.repeatMode = Playlist.savedRepeatMode(this);
        builder.ownerClassName = getClass().getName();
        Radio27119_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev137436.app218623.PlaylistManager.extra.FILES_RES_ID", R.array.Radio27119_track_files);
        intent.putExtra("com.mivorio.dev137436.app218623.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio27119_track_titles);
        intent.putExtra("com.mivorio.dev137436.app218623.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio27119_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app218623.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio27119_track_types);
        intent.putExtra("com.mivorio.dev137436.app218623.PlaylistManager.extra.FILENAME", "Radio27119_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app218623.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches the
        // receiver.
        showProgress();
    }

    @Override
    public void onItemClick(int i) {
        // Negative positions, which RecyclerView uses for rows no longer bound, are ignored.
        if (i >= 0) {
            playTrack(i);
        }
    }

    private boolean isNewHtml(String str) {
        // True for any non-null URL that differs from lastErrorHtml; null is never new.
        return str != null && !str.equals(this.lastErrorHtml);
    }

    private void playTrack(int i) {
        if (this.currentPlaylist != null) {
            // The current index is set even when the service is missing, so the list still marks
            // the chosen row.
            this.currentPlaylist.setCurrentIndex(i);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = playlistAdapter != null ? playlistAdapter.getItem(i) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.currentPlaylist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            // The play action carries the chosen index; if the service is not bound yet, the same
            // intent is used to bind, and onServiceConnected refreshes the controls.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app218623.extra.TRACK_INDEX", i);
            startService(intent);
            // Dropping the title view makes refreshPlayback write the new track's title.
            this.titleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayback();
        }
    }

    /**
     * Clears the lookup state at once, then fills the info fields and swaps the progress dialog
     * for the info dialog on the main thread through the handler.
     */
    void showTrackInfo(AudioItem audioItem, ExpansionResult expansionResult) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            final ExpansionResult expansionResult2 = expansionResult;
            final AudioItem audioItem2 = audioItem;
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio27119.this.removeDialog(3);
                    // With no stream result the title is the item's own. With one, the song title
                    // is added after a blank line, for example "Station", a blank line, then
                    // "Song", and the stream fields fill the status, listener and bitrate lines.
                    if (expansionResult2 == null || expansionResult2 == ExpansionResult.empty()) {
                        Radio27119.this.trackInfoTitle = audioItem2.title;
                        Radio27119.this.trackInfoShoutcast = "";
                    } else {
                        String property = System.getProperty("line.separator");
                        if (expansionResult2.getSongTitle().length() > 0) {
                            Radio27119.this.trackInfoTitle = audioItem2.title + property + property + expansionResult2.getSongTitle();
                        } else {
                            Radio27119.this.trackInfoTitle = audioItem2.title;
                        }
                        Radio27119.this.trackInfoShoutcast = (expansionResult2.online != 0 ? Radio27119.this.getString(R.string.metadata_status_online) : Radio27119.this.getString(R.string.metadata_status_offline)) + property + Radio27119.this.getString(R.string.metadata_current_listeners, expansionResult2.currentListeners, expansionResult2.uniqueListeners) + property + Radio27119.this.getString(R.string.metadata_peak_listeners, expansionResult2.peakListeners) + property + Radio27119.this.getString(R.string.metadata_max_listeners, expansionResult2.maxListeners) + property + Radio27119.this.getString(R.string.metadata_bitrate, expansionResult2.bitrate);
                    }
                    // Artist, album and year are always blanked for this dialog, so
                    // onPrepareDialog hides those sections.
                    Radio27119.this.trackInfoArtist = "";
                    Radio27119.this.trackInfoAlbum = "";
                    Radio27119.this.trackInfoYear = "";
                    Radio27119.this.trackInfoDescription = audioItem2.description;
                    Radio27119.this.trackInfoScrollY = 0;
                    Radio27119.this.showingTrackInfo = true;
                    Radio27119.this.showDialog(2);
                    Radio27119.this.isNewHtml(audioItem2.url);
                }
            });
        }
    }

    /**
     * Drops the finished lookup: the task and the pending item.
     */
    static void clearTrackInfo(Radio27119 radio) {
        radio.infoTask = null;
        radio.pendingItem = null;
    }

    static void refreshTrackInfoView(Radio27119 radio) {
        // Resets the saved offset so the next info dialog opens at the top.
        radio.trackInfoScrollY = 0;
    }

    /**
     * Nothing to do here: onPrepareDialog(2) fills the view from the fields.
     */
    static void prepareTrackInfoDialog(Radio27119 radio) {
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService and
     * unregistered in onStop; its handler shows nothing on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev137436.app218623.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev137436.app218623.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
