/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, a seek bar and a
 * time text, and drives playback through a bound AudioService that gets the activity's Playlist
 * with player type 3. The list is built from resource arrays or, when expandable, loaded or
 * expanded by the Radio11730_PlaylistManager service, whose broadcasts install it and pass it to
 * the audio service. Playback broadcasts update title, buttons, seek bar and time. Row menus open
 * a track-info lookup, share text, act on the audio cache and, when enabled, set a ringtone-type
 * sound. Binding and receivers live from onStart to onStop.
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
import android.media.RingtoneManager;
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
 * Acts as click listener for the control buttons and as PlaylistAdapter's row-click and
 * context-menu listener, since refreshList passes this activity for both. audioService stays null
 * until playbackConnection connects, so code that uses it checks it first or goes through
 * isPlayingThisPlaylist, which compares this activity's playlist with the one the service holds.
 */
public class Radio11730 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnPlaylistItemClickListener, PlaylistAdapter.OnPlaylistItemContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * StatusText and compared with R.string.no_track, so a Stopped state or empty now-playing text
     * clears a track title but leaves the no-track message.
     */
    private String statusText;
    /**
     * Service instance taken from the binder in onServiceConnected; onServiceDisconnected leaves
     * it set and only onDestroy nulls it, so serviceBound, not this field, tells whether the
     * binding is live.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * cacheBound and audioCache are set by cacheConnection; when audioCache is null, the context
     * menu sends the same requests to AudioCacheService as intents instead.
     */
    private AudioCacheService audioCache;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled with interrupt and cleared in onStop; onPostExecute also skips the list redraw
     * once the task is cancelled.
     */
    private CacheRefreshTask cacheRefreshTask;
    /**
     * Root view of the track-info dialog, inflated in onCreateDialog(2); onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll view offset.
     */
    private View infoView;
    /**
     * Vertical scroll of the info dialog, restored by a posted scrollTo after the description is
     * filled and reset to 0 by showTrackInfo for each new result.
     */
    int infoScrollY;
    /**
     * Texts shown by the info dialog, saved and restored through the bundle; a null or empty value
     * hides that section's heading, divider and text.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info lookup is pending: onContextItemSelected sets it before showDialog(3), and
     * onPrepareDialog(3) reads it to start the task. It is parcelled under GettingTrackInfo so it
     * survives recreation.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task; the progress dialog's cancel listener and onDestroy cancel it with
     * interrupt, and showTrackInfo clears it when a result arrives.
     */
    Cancellable infoTask;
    /**
     * A live-stream URL equal to this value skips the network lookup in onPrepareDialog(3) and
     * shows an empty result; it is saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Result of Playlist.isExpandable on the track type and file arrays; true means the list comes
     * from the playlist manager, is saved in onStop and is reloaded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track (index 0) is played once both list and service exist;
     * onServiceConnected and refreshList each consume and clear it.
     */
    private boolean pendingStart;
    /**
     * Set when the framework asks for a retained instance, cleared again in onPause.
     */
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view becomes the indeterminate spinner; null before the menu
     * is built or when the menu has no refresh item.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before refreshItem existed; onCreateOptionsMenu replays it,
     * and it is saved under StartProgressWhenActionReady.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu; set for expandable lists and saved under
     * NeedRefreshAction.
     */
    private boolean refreshNeeded;
    /**
     * True while the info dialog counts as open; the dialog's OK and cancel clear it, and
     * onPrepareDialog(2) fills the view only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The list shown by the RecyclerView; replaced by manager broadcasts, and by the service's own
     * instance when the service already holds the same list.
     */
    private Playlist playlist;
    private DialogHolder dialogHolder;
    private SeekBar seekBar;
    private TextView timeText;
    private TextView titleText;
    /**
     * Shared helper that isParentReachable asks with the theme name material.
     */
    private static MivorioActivity.ParentHelper themeChecker = new MivorioActivity.ParentHelper();
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Resource id of the fallback share text; -1 means not looked up yet, and onCreate fills it
     * from FallbackText.getDefaultId.
     */
    int fallbackId = -1;
    /**
     * Background color for the controls bar, taken from the toolbar swatch.
     */
    private int toolbarColor;
    /**
     * Sound type awaiting a permission (1 ringtone, 2 notification, 3 alarm, matching the context
     * menu groups) and, in pendingIndex, its playlist index; -1 means none. The type doubles as
     * the permission request code, so onRequestPermissionsResult knows which sound to set.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Replaced in each onStart with the value from PodcastPreferences.getDefaultPlayMode.
     */
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the same toast.
     */
    private Toast toast = null;
    /**
     * Tint for the control icons and texts; applyToolbarColor replaces this starting value unless
     * it gets -1 and the toolbar theme attribute does not resolve.
     */
    private int textColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound is true from connect until disconnect or onStop; serviceBinding marks a bind
     * started by onStart or playTrack, and onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Context menu switches: the ringtone, notification and alarm entries are off, so they are
     * neither added nor acted on; sharing is on in both menus.
     */
    private boolean contextRingtoneEnabled = false;
    private boolean contextNotificationEnabled = false;
    private boolean contextAlarmEnabled = false;
    private boolean contextShareEnabled = true;
    private boolean optionsShareEnabled = true;
    /**
     * Phase of the pause blink; each blinker tick shows the time text when true and hides it when
     * false, then flips.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so posted runnables run on the UI thread; used to move
     * info-lookup results and errors onto it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int orientation = -1;
    /**
     * Connection to AudioService shared by onStart, playTrack and onStop.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Takes the service from the binder, refreshes the controls and restarts the blink if this
        // list is paused, since onStop stopped it. Then it reconciles playlists: a non-empty
        // service list that isSameAs ours replaces our object, an empty or absent one receives
        // ours, and a different non-empty list is left alone. Both handover cases set player type
        // 3 and turn autoplay off.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Radio11730.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            Radio11730.this.serviceBound = true;
            Radio11730.this.updateNowPlaying();
            if (Radio11730.this.audioService != null && Radio11730.this.isPlayingThisPlaylist() && Radio11730.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio11730.this.blinker != null) {
                Radio11730.this.blinker.start();
            }
            if (Radio11730.this.playlist == null || Radio11730.this.audioService == null) {
                return;
            }
            Playlist s = Radio11730.this.audioService.getPlaylist();
            if (s != null && s.size() != 0) {
                if (Radio11730.this.playlist.isSameAs(s)) {
                    // Adopting the service's instance keeps the current index and playback state
                    // it tracks, and the adapter then draws that same object.
                    Radio11730.this.playlist = s;
                    Radio11730.this.audioService.playerType = 3;
                    Radio11730.this.audioService.setAutoPlay(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) Radio11730.this.recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(s);
                    }
                }
            } else {
                // A service with no list, or an empty one, gets this activity's list without
                // autoplay.
                Radio11730.this.audioService.setPlaylist(Radio11730.this.playlist);
                Radio11730.this.audioService.playerType = 3;
                Radio11730.this.audioService.setAutoPlay(false);
            }
            // A start requested before the connection plays the first track now.
            if (Radio11730.this.pendingStart) {
                Radio11730.this.playTrack(0);
                Radio11730.this.pendingStart = false;
            }
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Radio11730.this.serviceBound = false;
        }
    };
    /**
     * Receives the playback broadcasts registered in onStart. Each broadcast is dropped unless the
     * service's playlist isSameAs this activity's, so another list playing does not touch these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio11730.this.isPlayingThisPlaylist()) {
                return;
            }
            // The STATE extra must be the exact name of a PlaybackState constant, otherwise
            // valueOf throws.
            if ("com.mivorio.dev137436.app218623.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev137436.app218623.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app218623.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button, stops the blink and resets seek bar and
                    // time to 0:00 before the track starts.
                    case Preparing:
                        if (Radio11730.this.audioService != null) {
                            Radio11730.this.setTrackTitle(Radio11730.this.audioService.getNowPlayingText());
                        }
                        Radio11730.this.updatePlayButtons(true);
                        if (Radio11730.this.blinker != null && Radio11730.this.timeText != null) {
                            Radio11730.this.blinker.stop();
                            Radio11730.this.timeText.setVisibility(View.VISIBLE);
                        }
                        if (Radio11730.this.seekBar != null) {
                            Radio11730.this.seekBar.setProgress(0);
                        }
                        Radio11730.this.setTimeText("0:00");
                        break;
                    // The seek bar is looked up again because onStop nulls it. Stopping clears a
                    // track title but keeps the no-track message. Example: title Song A becomes
                    // empty; a title equal to R.string.no_track stays.
                    case Stopped:
                        if (Radio11730.this.seekBar == null) {
                            Radio11730.this.seekBar = Radio11730.this.findViewById(R.id.seekbar);
                        }
                        if (Radio11730.this.seekBar != null) {
                            Radio11730.this.seekBar.setProgress(0);
                        }
                        Radio11730.this.setTimeText("0:00");
                        Radio11730.this.updatePlayButtons(false);
                        if (Radio11730.this.blinker != null && Radio11730.this.timeText != null) {
                            Radio11730.this.blinker.stop();
                            Radio11730.this.timeText.setVisibility(View.VISIBLE);
                        }
                        if (!(Radio11730.this.statusText == null || Radio11730.this.statusText.equals(Radio11730.this.getString(R.string.no_track)))) {
                            Radio11730.this.setTrackTitle("");
                        }
                        break;
                    // Playing sets the seek bar range to the service's duration; the loop started
                    // by updateNowPlaying moves the thumb afterwards.
                    case Playing:
                        if (Radio11730.this.seekBar != null) {
                            Radio11730.this.seekBar.setMax(Radio11730.this.audioService.getDuration());
                        }
                        Radio11730.this.updateNowPlaying();
                        Radio11730.this.updatePlayButtons(true);
                        if (Radio11730.this.blinker != null && Radio11730.this.timeText != null) {
                            Radio11730.this.blinker.stop();
                            Radio11730.this.timeText.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts the blink; Preparing, Playing and
                    // Stopped each stop it and make the time visible again.
                    case Paused:
                        Radio11730.this.updatePlayButtons(false);
                        if (Radio11730.this.blinker != null) {
                            Radio11730.this.blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows so they reflect the new state.
                RecyclerView.Adapter adapter = Radio11730.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev137436.app218623.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio11730.this.seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev137436.app218623.extra.SEEK_POSITION", 0);
                    Radio11730.this.seekBar.setProgress(position);
                    Radio11730.this.setTimeText(TimeFormat.format(position));
                    return;
                }
                Radio11730.this.setTimeText(TimeFormat.format(intent.getIntExtra("com.mivorio.dev137436.app218623.extra.SEEK_POSITION", 0)));
            } else if ("com.mivorio.dev137436.app218623.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev137436.app218623.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = Radio11730.this.getString(R.string.no_track);
                } else if (Radio11730.this.audioService != null && Radio11730.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio11730.this.statusText != null && !Radio11730.this.statusText.equals(Radio11730.this.getString(R.string.no_track))) {
                    text = "";
                }
                Radio11730.this.setTrackTitle(text);
            } else if (!"com.mivorio.dev137436.app218623.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev137436.app218623.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev137436.app218623.extra.ERROR_MESSAGE");
                if (message != null) {
                    Radio11730.this.setTrackTitle(message);
                }
            }
        }
    }
    /**
     * Receives the playlist manager's broadcasts. LOADED and EXPANDED install the manager's
     * current playlist with the saved repeat mode and order, pass it to the service and redraw;
     * NOT_LOADED asks for an expansion; ERROR with ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cleared when there is no service or the service holds a different non-null list,
            // which keeps the direct setPlaylist below off a null service and off another list.
            boolean mayHandOver = true;
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app218623.Radio11730.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (Radio11730.this.audioService == null || (Radio11730.this.audioService.getPlaylist() != null && !Radio11730.this.audioService.getPlaylist().isSameAs(Radio11730.this.playlist))) {
                    mayHandOver = false;
                }
                // Repeat mode and order are read before the field is replaced, so when no order is
                // saved currentOrder falls back to the previous list's order.
                Playlist.RepeatMode repeatMode = Playlist.savedRepeatMode(Radio11730.this);
                Playlist.PlaylistOrder currentOrder = Radio11730.this.currentOrder();
                Playlist loaded = Radio11730_PlaylistManager.getCurrentPlaylist();
                // A null current playlist leaves the activity and the service unchanged.
                if (loaded != null) {
                    Radio11730.this.playlist = loaded;
                    Radio11730.this.playlist.repeatMode = repeatMode;
                    Radio11730.this.playlist.order = currentOrder;
                    syncServicePlaylist(Radio11730.this.playlist);
                    Radio11730.this.refreshList();
                    // The loaded list is written back with the modes just applied.
                    Radio11730.this.savePlaylist();
                    if (mayHandOver) {
                        Radio11730.this.audioService.setPlaylist(Radio11730.this.playlist);
                        Radio11730.this.audioService.playerType = 3;
                    }
                    Radio11730.this.updateNowPlaying();
                    if (Radio11730.this.audioService != null && Radio11730.this.isPlayingThisPlaylist() && Radio11730.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio11730.this.blinker != null) {
                        Radio11730.this.blinker.start();
                    }
                }
            } else if ("com.mivorio.dev137436.app218623.Radio11730.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio11730.this.expandPlaylist();
            } else if ("com.mivorio.dev137436.app218623.Radio11730.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio11730.this.audioService == null || (Radio11730.this.audioService.getPlaylist() != null && !Radio11730.this.audioService.getPlaylist().isSameAs(Radio11730.this.playlist))) {
                    mayHandOver = false;
                }
                Playlist.RepeatMode repeatMode2 = Playlist.savedRepeatMode(Radio11730.this);
                Playlist.PlaylistOrder currentOrder2 = Radio11730.this.currentOrder();
                Playlist expanded = Radio11730_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Radio11730.this.playlist = expanded;
                    Radio11730.this.playlist.repeatMode = repeatMode2;
                    Radio11730.this.playlist.order = currentOrder2;
                    syncServicePlaylist(Radio11730.this.playlist);
                    Radio11730.this.refreshList();
                    if (mayHandOver) {
                        Radio11730.this.audioService.setPlaylist(Radio11730.this.playlist);
                        Radio11730.this.audioService.playerType = 3;
                    }
                }
                Radio11730.this.hideRefreshProgress();
            } else if (!"com.mivorio.dev137436.app218623.Radio11730.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev137436.app218623.Radio11730.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev137436.app218623.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Radio11730.this.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        // Carries the service's current track over to a freshly loaded playlist and hands it to the service.
        private void syncServicePlaylist(Playlist playlist) {
            // Both callers pass the field itself, so matches compares the service list with the
            // new one. When they differ yet isSameAs holds, the current index is carried over: the
            // service's index if its item is the service's current item, else that item's position
            // from indexOf, then indexOfUrl. Example: service index 4 holds another item than the
            // one playing, which sits at 2 in the new list, so the new index becomes 2. With no
            // service list, the new list is simply handed over.
            if (Radio11730.this.audioService != null && playlist != null) {
                Playlist s = Radio11730.this.audioService.getPlaylist();
                if (s != null) {
                    Playlist.isDebugEnabled();
                    if (!s.matches(Radio11730.this.playlist)) {
                        if (!s.isSameAs(playlist)) {
                            return;
                        }
                        int c = s.getCurrentIndex();
                        if (c == -1 || !AudioItem.areSame(s.getItem(c), Radio11730.this.audioService.getCurrentItem())) {
                            AudioItem current = Radio11730.this.audioService.getCurrentItem();
                            if (current != null) {
                                c = playlist.indexOf(current);
                                if (c == -1) {
                                    c = playlist.indexOfUrl(current.url);
                                }
                            } else {
                                c = -1;
                            }
                        }
                        // An index of -1 or out of range leaves the new list's index as it was.
                        if (playlist.isValidIndex(c)) {
                            playlist.setCurrentIndex(c);
                        }
                    }
                    // The service's playback state is copied whenever the service has a list.
                    playlist.playbackState = Radio11730.this.audioService.getState();
                }
                Radio11730.this.audioService.setPlaylist(playlist);
                Radio11730.this.audioService.playerType = 3;
            }
        }
    }
    /**
     * Registered in onStart for RINGTONE_SET and ERROR; the handler compares the action but
     * changes no state.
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
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * On connect, points the cache service at this activity's own cache file,
     * Radio11730_cache.dat. On disconnect, clears cacheBound and dialogHolder, while audioCache
     * keeps its reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Radio11730.this.audioCache = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            Radio11730.this.cacheBound = true;
            Radio11730.this.audioCache.switchCache("Radio11730_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Radio11730.this.cacheBound = false;
            Radio11730.this.dialogHolder = null;
        }
    };

    /**
     * Background pass that reconciles cache records with disk and with playback, returning whether
     * anything changed so onPostExecute can redraw. The radio field must be set before execute,
     * and isCancelled is checked before each item so onStop's cancel ends the loop early.
     */
    final class CacheRefreshTask extends AsyncTask {
        Radio11730 radio;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (this.radio.playlist != null && this.radio.audioCache != null) {
                // Storage and network are sampled once for the whole pass.
                boolean storageAvailable = ConnectivityHelper.isStorageAvailable();
                boolean downloadAllowed = ConnectivityHelper.isOnline();
                if (this.radio.audioService != null) {
                    boolean sameList = this.radio.playlist.isSameAs(this.radio.audioService.getPlaylist());
                    // The service's current item counts only when the service plays this list;
                    // otherwise an empty item is compared.
                    AudioItem current = sameList ? this.radio.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.radio.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = this.radio.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrent = item.isSameItem(current);
                            if (this.radio.audioCache.contains(url)) {
                                CacheItem cacheItem = this.radio.audioCache.getItem(url);
                                // A completed entry is marked incomplete when storage is
                                // unavailable or its file is gone.
                                if (cacheItem.completed && !(storageAvailable && this.radio.isCachedFileAvailable(url))) {
                                    this.radio.audioCache.setCompleted(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start a background download when online, for
                                // downloadable items that are not live streams. Otherwise an entry
                                // still marked PLAYING or STREAMING that is not the service's
                                // current item is set to STOPPED.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.radio.audioCache.startDownload(item.url, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!sameList || !isCurrent)) {
                                    this.radio.audioCache.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, unchanged otherwise.
                            if (sameList && isCurrent) {
                                if (this.radio.audioService.isPlaying()) {
                                    if (this.radio.audioService.isStreaming()) {
                                        this.radio.audioCache.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.radio.audioCache.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.radio.audioService.isPaused()) {
                                    this.radio.audioCache.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the completed-file check runs.
                    int size = this.radio.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = this.radio.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (this.radio.audioCache.contains(url) && this.radio.audioCache.getItem(url).completed && !(storageAvailable && this.radio.isCachedFileAvailable(url))) {
                                this.radio.audioCache.setCompleted(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && this.radio.recyclerView != null) {
                RecyclerView.Adapter adapter = this.radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Each tick flips the time text between VISIBLE and INVISIBLE. INVISIBLE keeps its
     * space, so the controls do not shift while paused.
     */
    private PeriodicRunner blinker = new PeriodicRunner(new Runnable() {
        @Override
        public final void run() {
            if (Radio11730.this.timeText != null) {
                if (Radio11730.this.blinkOn) {
                    Radio11730.this.timeText.setVisibility(View.VISIBLE);
                } else {
                    Radio11730.this.timeText.setVisibility(View.INVISIBLE);
                }
                // The flip comes after the visibility is applied, so with blinkOn initially false
                // the first tick hides the text.
                Radio11730.this.blinkOn = !Radio11730.this.blinkOn;
            }
        }
    });
    /**
     * Refreshes seek bar and time once, then re-posts itself after 1000 ms while the service is
     * playing; when playback stops it simply does not re-post. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio11730.this.audioService != null) {
                // The seek bar is null on a first open and after onStop, so it is looked up here
                // and given the item's length.
                if (Radio11730.this.seekBar == null) {
                    Radio11730.this.seekBar = Radio11730.this.findViewById(R.id.seekbar);
                    if (Radio11730.this.seekBar != null) {
                        Radio11730.this.seekBar.setMax(Radio11730.this.audioService.getDuration());
                    }
                }
                if (Radio11730.this.seekBar != null) {
                    int position = Radio11730.this.audioService.getPosition();
                    if (position != -1) {
                        Radio11730.this.seekBar.setProgress(position);
                        Radio11730.this.setTimeText(TimeFormat.format(position));
                    } else {
                        Radio11730.this.seekBar.setProgress(position);
                        Radio11730.this.setTimeText("0:00");
                    }
                    if (Radio11730.this.audioService.isPlaying()) {
                        Radio11730.this.seekBar.postDelayed(Radio11730.this.progressUpdater, 1000);
                        return;
                    }
                    return;
                }
                // No seek bar in the layout: only the time text is updated.
                int position = Radio11730.this.audioService.getPosition();
                if (position != -1) {
                    Radio11730.this.setTimeText(TimeFormat.format(position));
                } else {
                    Radio11730.this.setTimeText("0:00");
                }
                if (Radio11730.this.audioService.isPlaying()) {
                    Radio11730.this.timeText.postDelayed(Radio11730.this.progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds share text for an item: the title, then a parenthesised list of the non-empty artist,
     * album and year, then the URL when hasShareableUrl allows it, all formatted into
     * R.string.listening_to. Example: title Song, artist A, no album, year 1999 gives Song (A,
     * 1999). Without a title the URL is used whatever its shareability; a null item or empty URL
     * gives an empty argument.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String str;
        if (audioItem != null) {
            str = audioItem.title;
            if (str != null && str.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = str + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    str = details + ")";
                }
                // The URL is joined to the title text with one space.
                if (audioItem.hasShareableUrl()) {
                    if (str.length() > 0) {
                        str = str + " ";
                    }
                    str = str + audioItem.url;
                }
            } else {
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    str = audioItem.url;
                } else {
                    str = "";
                }
            }
        } else {
            str = "";
        }
        return getString(R.string.listening_to, str);
    }

    /**
     * Type 1, 2 or 3 selects ringtone, notification or alarm for playlist index i2. Without
     * WRITE_EXTERNAL_STORAGE the request is stored in pendingType and pendingIndex and the
     * permission is asked for, after an explanation dialog when the system says one should be
     * shown; onRequestPermissionsResult finishes it. With the permission the sound is set at once
     * and the pending values cleared. Other types only clear them.
     */
    private void setSoundWithPermission(int i, int i2) {
        this.pendingType = i;
        this.pendingIndex = i2;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // showPermissionDialog gives this listener to both buttons, so the button
                        // code decides: OK requests the permission with the pending type as
                        // request code, and anything else drops the request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio11730.this.pendingType = -1;
                                Radio11730.this.pendingIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio11730.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio11730.this.pendingType);
                                return;
                            default:
                                Radio11730.this.pendingType = -1;
                                Radio11730.this.pendingIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio11730.this.pendingType = -1;
                        Radio11730.this.pendingIndex = -1;
                    }
                });
                return;
            }
            // No explanation needed: the permission is requested directly, with the type as
            // request code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, i);
        } else {
            switch (i) {
                case 1:
                    setAudioAs(i2, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAudioAs(i2, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAudioAs(i2, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingType = -1;
            this.pendingIndex = -1;
        }
    }

    /**
     * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException,
     * and every caller in this class passes one of the three constants.
     */
    private String typeName(int i) {
        switch (i) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + i);
        }
    }

    /**
     * Asks the playlist manager to load the saved list file, passing maxAge in milliseconds as the
     * age limit; the outcome is handled by PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev137436.app218623.Radio11730.PlaylistManager.action.LOAD", null, this, Radio11730_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app218623.PlaylistManager.extra.FILENAME", "Radio11730_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app218623.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Publishes, as the manager's current playlist, one built with the same unique id, source,
     * order, repeat mode and owner as the fixed list in onCreate but without the resource arrays.
     * The arrays go in the intent for the manager to expand, with a request to save afterwards.
     * The spinner stays until EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app218623.Radio11730.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio11730_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.uniqueId = "Radio11730/radio_playlist_218623_137436_11730";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.order = currentOrder();
        builder.repeatMode = Playlist.savedRepeatMode(this);
        builder.ownerClassName = getClass().getName();
        Radio11730_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev137436.app218623.PlaylistManager.extra.FILES_RES_ID", R.array.Radio11730_track_files);
        intent.putExtra("com.mivorio.dev137436.app218623.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio11730_track_titles);
        intent.putExtra("com.mivorio.dev137436.app218623.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio11730_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app218623.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio11730_track_types);
        intent.putExtra("com.mivorio.dev137436.app218623.PlaylistManager.extra.FILENAME", "Radio11730_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app218623.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Installs the playlist in the adapter, creating it on first use with this activity as both
     * listeners, then scrolls to the row saved by savePosition under listIndex (0 by default). A
     * pending start plays the first track only if the service is stopped, or paused on another
     * list; the request is cleared once both list and service exist.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio11730));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int i = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(i);
                }
            }
            if (this.pendingStart && this.playlist != null && this.audioService != null) {
                boolean sameList = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
                this.pendingStart = false;
            }
        }
    }

    /**
     * Marks index i current in the activity's list and plays it through the service with autoplay
     * off; without an adapter item or a service nothing is sent. Clearing titleText makes
     * updateNowPlaying write the service's now-playing text, since it sets the title only while
     * that view is not cached. When not yet bound, the same intent binds, and onServiceConnected
     * refreshes the controls.
     */
    private void playTrack(int i) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(i);
        }
        // The adapter is read after the index is set; recyclerView is assumed to exist, as
        // onCreate creates it.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = playlistAdapter != null ? playlistAdapter.getItem(i) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app218623.extra.TRACK_INDEX", i);
            startService(intent);
            this.titleText = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the button code; back or an outside
     * touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String str, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(str).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Applies the order to the activity's list and to the service's list, then stores it under
     * PLAYLIST_MODE in the shared AudioActivity preferences with a synchronous commit. A null or
     * empty message shows no toast, which the options menu relies on.
     */
    private void setPlaylistOrder(Playlist.PlaylistOrder playlistOrder, String str) {
        if (this.playlist != null) {
            this.playlist.order = playlistOrder;
        }
        Playlist s = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (s != null) {
            s.order = playlistOrder;
        }
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev137436.app218623.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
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
     * Before API 23 writing system settings needs no runtime grant, so the check passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Only a device reporting PHONE_TYPE_NONE counts as lacking telephony; a missing
     * TelephonyManager counts as having it. Used to hide and refuse the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Applies the repeat mode through the service and on the activity's list, stores it under
     * REPEAT_MODE in the same preferences, and toasts a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String str) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev137436.app218623.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    /**
     * Shows pause instead of play only when asked for the playing look and the service plays this
     * list. Example: with the service playing another list, play stays visible even when z is
     * true. Buttons are looked up lazily and skipped when absent.
     */
    private void updatePlayButtons(boolean z) {
        boolean z2 = z && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (z2) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (z2) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A color of -1 takes the primary text color of the toolbar theme; any other value is used
     * directly. The accent color starts as the text color and is replaced from the toolbar theme
     * when that resolves. Play, pause and stop icons are tinted with SRC_IN, and the title and
     * time texts are recoloured.
     */
    private void applyToolbarColor(int i) {
        if (i == -1) {
            int themeId = ThemeAttributes.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.textColor = ThemeAttributes.getTextColorPrimary(ThemeAttributes.getThemedContext(this, themeId));
            }
        } else {
            this.textColor = i;
        }
        this.accentColor = this.textColor;
        int accentThemeId = ThemeAttributes.resolveAttribute(this, R.attr.toolbar_theme);
        if (accentThemeId != 0) {
            this.accentColor = ThemeAttributes.getAccentColor(ThemeAttributes.getThemedContext(this, accentThemeId), this.textColor);
        }
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView2 = findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
        TextView textView2 = findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.textColor);
        }
        ImageView imageView3 = findViewById(R.id.stop);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets item i as sound type i2 by sending the item, the playlist folder and the type to
     * SetRingtoneService. Checks run in order: external storage mounted, a playlist present, a
     * valid index with an item, not a live stream, and for ringtones a telephony device; each
     * failure shows a long toast instead.
     */
    private void setAudioAs(int i, int i2) {
        AudioItem audioItem;
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(i)) {
                    audioItem = this.playlist.getItem(i);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName(i2)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && i2 == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev137436.app218623.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev137436.app218623.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev137436.app218623.SetRingtoneService.RINGTONE_TYPE", i2);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName(i2)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Ignores null or empty text; otherwise reuses one Toast so repeated toggles replace its text.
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

    /**
     * Looks up the time view on first use; does nothing when the layout has none.
     */
    private void setTimeText(String str) {
        if (this.timeText == null) {
            this.timeText = findViewById(R.id.time_current);
        }
        if (this.timeText != null) {
            this.timeText.setText(str);
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; a null URL counts as known, so
     * onPrepareDialog(3) skips the network lookup for it.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    // True when the cache service holds a file for this URL that is present on disk.
    private boolean isCachedFileAvailable(String url) {
        return this.audioCache != null && url != null && url.length() > 0 && new File(this.audioCache.getPath(url)).exists();
    }

    /**
     * The text is recorded before the view is touched, so onSaveInstanceState keeps it even when
     * the view is missing.
     */
    private void setTrackTitle(String str) {
        this.statusText = str;
        if (this.titleText == null) {
            this.titleText = findViewById(R.id.track_title);
        }
        if (this.titleText != null) {
            this.titleText.setText(str);
        }
    }

    /**
     * Saves the first fully visible row, 0 when none is, plus the list's playback state name and
     * current index, into this activity's private preferences. Runs on pause and before a manual
     * refresh; nothing is written without a layout manager.
     */
    private void savePosition() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == RecyclerView.NO_POSITION) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Request codes 1, 2 and 3 are the pending sound types from setSoundWithPermission; a grant
     * sets that sound for the stored index. An empty result array counts as a refusal. The pending
     * request is dropped for every code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int i, String[] strArr, int[] iArr) {
        switch (i) {
            case 1:
                if (iArr.length > 0 && iArr[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(this.pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (iArr.length > 0 && iArr[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(this.pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (iArr.length > 0 && iArr[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(this.pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(i, strArr, iArr);
                break;
        }
        this.pendingType = -1;
        this.pendingIndex = -1;
    }

    /**
     * Asks, with the same pending bookkeeping, for permission to write system settings; OK opens
     * the system screen for this package with request code 50, and onActivityResult retries
     * through setSoundWithPermission once the grant is there.
     */
    private void setSoundWithSettingsPermission(int i, int i2) {
        this.pendingType = i;
        this.pendingIndex = i2;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio11730.this.pendingType = -1;
                        Radio11730.this.pendingIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        startActivityForResult(new Intent("android.settings.action.MANAGE_WRITE_SETTINGS", Uri.parse("package:com.mivorio.dev137436.app218623")), 50);
                        return;
                    default:
                        Radio11730.this.pendingType = -1;
                        Radio11730.this.pendingIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Radio11730.this.pendingType = -1;
                Radio11730.this.pendingIndex = -1;
            }
        });
    }

    /**
     * Order precedence: the saved preference, then the activity's list, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.PlaylistOrder currentOrder() {
        Playlist.PlaylistOrder playlistOrder = Playlist.savedOrder(this);
        if (playlistOrder != null) {
            return playlistOrder;
        }
        if (this.playlist != null) {
            return this.playlist.order;
        }
        if (this.audioService != null) {
            return this.audioService.getPlaylistOrder();
        }
        return Playlist.PlaylistOrder.SEQUENTIAL;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int i) {
        if (i >= 0) {
            playTrack(i);
        }
    }

    /**
     * Builds the row menu for index i: the group id names the action and the item id carries i,
     * which onContextItemSelected decodes. Invalid indexes get no entries. Track info (group 6)
     * needs an item, ringtone also needs telephony, and the context flags gate groups 1 to 4.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int i) {
        if (this.playlist != null && this.playlist.isValidIndex(i)) {
            AudioItem item = this.playlist.getItem(i);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.contextRingtoneEnabled && hasTelephony()) {
                contextMenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.contextNotificationEnabled) {
                contextMenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.contextAlarmEnabled) {
                contextMenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.contextShareEnabled) {
                contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Code 50 returns from the write-settings screen: with the grant now present and a request
     * pending, the request is retried; without the grant it is dropped.
     */
    @Override
    protected void onActivityResult(int i, int i2, Intent intent) {
        if (i == 50) {
            if (canWriteSettings()) {
                if (this.pendingType != -1 && this.pendingIndex != -1) {
                    setSoundWithPermission(this.pendingType, this.pendingIndex);
                }
            } else {
                this.pendingType = -1;
                this.pendingIndex = -1;
            }
        }
        super.onActivityResult(i, i2, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates the radio controls into the music_controls stub, wires the buttons, sets up the
     * list, restores saved state and obtains a playlist, then routes volume keys to the music
     * stream, shows the banner and applies theme colors until the toolbar swatch arrives.
     */
    @Override
    public void onCreate(Bundle bundle) {
        boolean hasPending;
        super.onCreate(bundle);
        setToolbarTitle(R.string.Radio11730_activity_title);
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated layout keeps the id from its own XML.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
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
        // The list view is required: later code reads its adapter without null checks.
        this.recyclerView = findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.fallbackId == -1) {
            this.fallbackId = FallbackText.getDefaultId(this);
        }
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = bundle.getParcelable("GettingTrackInfo");
            // hasPending is true when a lookup was running or the info dialog was open at save
            // time; it forces a fresh load below.
            hasPending = this.pendingItem != null || this.showingTrackInfo;
            this.trackTitle = bundle.getString("TrackInfoTitle");
            this.trackAlbum = bundle.getString("TrackInfoAlbum");
            this.trackArtist = bundle.getString("TrackInfoArtist");
            this.trackYear = bundle.getString("TrackInfoYear");
            this.trackShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackDescription = bundle.getString("TrackInfoDescription");
            this.infoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            hasPending = false;
        }
        // No automatic start on creation, so refreshList and onServiceConnected find the flag
        // cleared.
        this.pendingStart = false;
        // While the manager is idle, an expandable list is loaded from file. A restored
        // track-info state forces max age 0 instead of 86400000 ms (24 hours). A fixed list is
        // built directly from the resource arrays.
        if (!Radio11730_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio11730_track_types, R.array.Radio11730_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                startPlaylistLoad((this.showingTrackInfo || hasPending) ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.uniqueId = "Radio11730/radio_playlist_218623_137436_11730";
                Playlist.Builder a = builder.fromResources(this, R.array.Radio11730_track_files, R.array.Radio11730_track_titles, R.array.Radio11730_track_descriptions, R.array.Radio11730_track_types);
                a.source = Playlist.PlaylistSource.AUTOMATIC;
                a.order = currentOrder();
                a.repeatMode = Playlist.savedRepeatMode(this);
                a.ownerClassName = getClass().getName();
                this.playlist = a.build();
                refreshList();
            }
        } else {
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio11730_track_types, R.array.Radio11730_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            if (Radio11730_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.orientation = defaultDisplay.getRotation();
        }
        applyToolbarColor(-1);
    }

    /**
     * Handles a finished lookup: clears the task and pending item at once, then on the UI thread
     * removes the progress dialog, fills the fields and shows dialog 2. A null or empty() result
     * gives the item title alone and no stream stats. Otherwise a non-empty song title follows two
     * line separators, and the stream text lists online status, current and unique listeners,
     * peak, max and bitrate, one per line. Artist, album and year are blanked so those sections
     * hide; audioItem must be non-null.
     */
    void showTrackInfo(final AudioItem audioItem, final ExpansionResult expansionResult) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio11730.this.removeDialog(3);
                    if (expansionResult == null || expansionResult == ExpansionResult.empty()) {
                        Radio11730.this.trackTitle = audioItem.title;
                        Radio11730.this.trackShoutcast = "";
                    } else {
                        String property = System.getProperty("line.separator");
                        if (expansionResult.getSongTitle().length() > 0) {
                            Radio11730.this.trackTitle = audioItem.title + property + property + expansionResult.getSongTitle();
                        } else {
                            Radio11730.this.trackTitle = audioItem.title;
                        }
                        Radio11730.this.trackShoutcast = (expansionResult.online != 0 ? Radio11730.this.getString(R.string.metadata_status_online) : Radio11730.this.getString(R.string.metadata_status_offline)) + property + Radio11730.this.getString(R.string.metadata_current_listeners, Integer.valueOf(expansionResult.currentListeners), Integer.valueOf(expansionResult.uniqueListeners)) + property + Radio11730.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(expansionResult.peakListeners)) + property + Radio11730.this.getString(R.string.metadata_max_listeners, Integer.valueOf(expansionResult.maxListeners)) + property + Radio11730.this.getString(R.string.metadata_bitrate, Integer.valueOf(expansionResult.bitrate));
                    }
                    Radio11730.this.trackArtist = "";
                    Radio11730.this.trackAlbum = "";
                    Radio11730.this.trackYear = "";
                    Radio11730.this.trackDescription = audioItem.description;
                    Radio11730.this.infoScrollY = 0;
                    Radio11730.this.showingTrackInfo = true;
                    Radio11730.this.showDialog(2);
                    Radio11730.this.isNewBadHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * Drops the finished lookup: the task and the pending item.
     */
    static void clearTrackInfo(Radio11730 radio) {
        radio.infoTask = null;
        radio.pendingItem = null;
    }

    /**
     * Sends the info dialog back to the top for the next fill.
     */
    static void refreshTrackInfoView(Radio11730 radio) {
        radio.infoScrollY = 0;
    }

    /**
     * Nothing to do here: onPrepareDialog(2) fills the view from the fields.
     */
    static void prepareTrackInfoDialog(Radio11730 radio) {
    }

    /**
     * Dialog 2 is the track-info view, kept in infoView for filling and scroll saving; OK and
     * cancel clear showingTrackInfo so saved state no longer reports it open. Dialog 3 is an
     * indeterminate progress dialog whose cancel stops the lookup and removes the dialog, so the
     * next showDialog(3) builds a fresh one and onPrepareDialog starts a new lookup.
     */
    @Override
    protected Dialog onCreateDialog(int i) {
        switch (i) {
            case 2:
                this.infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Radio11730.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio11730.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Radio11730.this.infoTask != null) {
                            Radio11730.this.infoTask.cancel(true);
                            Radio11730.this.infoTask = null;
                            Radio11730.this.pendingItem = null;
                            Radio11730.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(i);
        }
    }

    /**
     * True only with a service, a playlist, and a service list that isSameAs this one; many
     * controls use it to choose between acting on the service and acting on the local list only.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Play hands the list to the service and plays its current index, 0 without a list; pause and
     * stop send the service's actions. Previous and next go to the service when it plays this
     * list, and otherwise only move the local list's cursor and redraw. Shuffle toggles SEQUENTIAL
     * and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int i = 0;
                    if (this.playlist != null) {
                        i = this.playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev137436.app218623.extra.TRACK_INDEX", i);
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
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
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
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (currentOrder() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setPlaylistOrder(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistOrder(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The cycle starts from the saved mode, not the list's field. Example: saved
                // ONE_TRACK becomes ALL_TRACKS.
                Playlist.RepeatMode repeatMode = Playlist.savedRepeatMode(this);
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share is pinned to the action bar with its icon, or removed, by optionsShareEnabled. The
     * refresh item is kept only when refreshNeeded, and a spinner requested earlier is shown now
     * that the item exists; otherwise refreshItem is cleared so the spinner helpers do nothing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.optionsShareEnabled) {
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
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                showRefreshProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Only handled items skip the superclass call: the shuffle items leave handled false, so the
     * superclass sees them too, and the repeat items count as handled only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls to the service's current index, or explains by toast that this list has
                // no current track.
                if (isPlayingThisPlaylist() && this.audioService.hasCurrentTrack()) {
                    this.layoutManager.scrollToPosition(this.audioService.getPlaylist().getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            // Share text prefers the service's now-playing text plus a shareable current URL; with
            // no current service track it uses the local list's current item; if still empty, the
            // fallback text.
            case R.id.share:
                String str = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        str = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = this.audioService.getCurrentItem();
                    if (current != null && current.hasShareableUrl()) {
                        if (str.length() > 0) {
                            str = str + " ";
                        }
                        str = str + current.url;
                    }
                } else if (!(this.playlist == null || this.playlist.getCurrentIndex() == -1)) {
                    str = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if (str.length() == 0) {
                    str = getString(R.string.listening_to, FallbackText.getText(this, this.fallbackId));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", str);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            // The scroll position is saved first so refreshList restores it once the expanded list
            // arrives.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistOrder(Playlist.PlaylistOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistOrder(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The first value is the controls background color, ignored when -1; the second goes to
     * applyToolbarColor, where -1 means the theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int i, int i2) {
        if (i != -1) {
            this.toolbarColor = i;
            LinearLayout linearLayout = findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(i2);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The keys must match those read in onCreate. The dialog scroll is read from the live view
     * only while the info dialog shows; otherwise TrackInfoScrollY is not written and restores as
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.infoView != null) {
            View findViewById = this.infoView.findViewById(R.id.scrollview);
            if (findViewById != null) {
                this.infoScrollY = findViewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.infoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackTitle);
        bundle.putString("TrackInfoAlbum", this.trackAlbum);
        bundle.putString("TrackInfoArtist", this.trackArtist);
        bundle.putString("TrackInfoYear", this.trackYear);
        bundle.putString("TrackInfoShoutcast", this.trackShoutcast);
        bundle.putString("TrackInfoDescription", this.trackDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressPending);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Marks that an instance is being retained; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Dialog 2 fills each section from the fields: a null or empty value hides heading, divider
     * and text, and an empty title shows the no-title text. Dialog 3 starts the lookup for
     * pendingItem: ExpansionTask for a live stream with a new URL, an immediate empty result for a
     * known one, AssetInfoTask for an asset file, and RemoteInfoTask otherwise.
     */
    @Override
    protected void onPrepareDialog(int i, Dialog dialog) {
        super.onPrepareDialog(i, dialog);
        if (i == 2) {
            if (this.showingTrackInfo && this.infoView != null) {
                TextView titleText = this.infoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackTitle == null || this.trackTitle.length() <= 0) {
                        titleText.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleText.setText(this.trackTitle);
                    }
                }
                View artistHeading = this.infoView.findViewById(R.id.artist_heading);
                View artistLine = this.infoView.findViewById(R.id.artist_line);
                TextView artistText = this.infoView.findViewById(R.id.artist_text);
                if (this.trackArtist == null || this.trackArtist.length() <= 0) {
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
                        artistText.setText(this.trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = this.infoView.findViewById(R.id.album_heading);
                View albumLine = this.infoView.findViewById(R.id.album_line);
                TextView albumText = this.infoView.findViewById(R.id.album_text);
                if (this.trackAlbum == null || this.trackAlbum.length() <= 0) {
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
                        albumText.setText(this.trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = this.infoView.findViewById(R.id.year_heading);
                View yearLine = this.infoView.findViewById(R.id.year_line);
                TextView yearText = this.infoView.findViewById(R.id.year_text);
                if (this.trackYear == null || this.trackYear.length() <= 0) {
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
                        yearText.setText(this.trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = this.infoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.infoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = this.infoView.findViewById(R.id.shoutcast_text);
                if (this.trackShoutcast == null || this.trackShoutcast.length() <= 0) {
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
                        shoutcastText.setText(this.trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = this.infoView.findViewById(R.id.description_heading);
                View descriptionLine = this.infoView.findViewById(R.id.description_line);
                TextView descriptionText = this.infoView.findViewById(R.id.description_text);
                // Without a description the method returns here, so the saved scroll offset is
                // restored only when a description is shown.
                if (this.trackDescription == null || this.trackDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The scroll is posted to the scroll view's queue so it runs after the texts
                    // set above are applied.
                    final ScrollView scrollView = this.infoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Radio11730.this.infoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (i == 3) {
            final AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewBadHtml(audioItem.url)) {
                        this.pendingItem = audioItem;
                        ExpansionTask expansionTask = new ExpansionTask(new Radio11730TrackInfoExpansionCallback(this, audioItem));
                        this.infoTask = expansionTask;
                        expansionTask.execute(new String[]{audioItem.url});
                    } else {
                        showTrackInfo(audioItem, ExpansionResult.empty());
                    }
                } else {
                    this.pendingItem = audioItem;
                    LoadCallback infoListener = new Radio11730TrackInfoLoadCallback(this, audioItem);
                    // Asset paths get the playlist folder as prefix when it is non-empty. Example:
                    // folder music and URL a.mp3 open music/a.mp3.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                        this.infoTask = assetInfoTask;
                        try {
                            String str = audioItem.url;
                            String str2 = this.playlist != null ? this.playlist.folder : null;
                            if (!(str2 == null || "".equals(str2))) {
                                str = str2 + "/" + str;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(str)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.infoTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Radio11730TrackInfoFallbackRunnable(this, audioItem));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoListener);
                        this.infoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{audioItem.url});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio11730.this.removeDialog(3);
                        Radio11730.this.showingTrackInfo = false;
                        Radio11730.this.pendingItem = null;
                        Radio11730.this.infoTask = null;
                    }
                });
                this.handler.post(new Radio11730TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * The group id selects the action and the item id carries the playlist index, as set by
     * onCreateItemContextMenu. An item id of -1 goes straight to the superclass, and so does any group
     * not listed here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                // Groups 1 to 3 set a sound type only when enabled; without the write-settings
                // grant the settings screen is offered first and the request resumes in
                // onActivityResult.
                case 1:
                    if (this.contextRingtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, itemId);
                            break;
                        }
                        setSoundWithSettingsPermission(1, itemId);
                    }
                    break;
                case 2:
                    if (this.contextNotificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, itemId);
                            break;
                        }
                        setSoundWithSettingsPermission(2, itemId);
                    }
                    break;
                case 3:
                    if (this.contextAlarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, itemId);
                            break;
                        }
                        setSoundWithSettingsPermission(3, itemId);
                    }
                    break;
                // Shares the row's item text from buildNowPlayingText, or the fallback text when
                // that is empty.
                case 4:
                    if (this.contextShareEnabled) {
                        Intent intent;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                String buildNowPlayingText = buildNowPlayingText(audioItem);
                                if (buildNowPlayingText.length() == 0) {
                                    buildNowPlayingText = getString(R.string.listening_to, FallbackText.getText(this, this.fallbackId));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", buildNowPlayingText);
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
                // Track info stores the item and opens the progress dialog, whose preparation
                // starts the lookup.
                case 6:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            this.pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 11 and 12 download a downloadable, non-live item with autoplay on and
                // off; without a bound cache the same request goes to AudioCacheService as a
                // DOWNLOAD intent.
                case 11:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (this.audioCache != null) {
                                this.audioCache.startDownload(audioItem.url, false, true);
                                break;
                            }
                            Intent intent2 = new Intent("com.mivorio.dev137436.app218623.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent2.putExtra("com.mivorio.dev137436.app218623.extra.FROM_URI", audioItem.url);
                            intent2.putExtra("com.mivorio.dev137436.app218623.extra.AUTOPLAY", true);
                            startService(intent2);
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (this.audioCache != null) {
                                this.audioCache.startDownload(audioItem.url, false, false);
                                break;
                            }
                            Intent intent3 = new Intent("com.mivorio.dev137436.app218623.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent3.putExtra("com.mivorio.dev137436.app218623.extra.FROM_URI", audioItem.url);
                            intent3.putExtra("com.mivorio.dev137436.app218623.extra.AUTOPLAY", false);
                            startService(intent3);
                        }
                    }
                    break;
                // Cancelling needs the bound cache; without it nothing happens.
                case 13:
                    if (this.playlist != null && this.audioCache != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            this.audioCache.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row.
                case 14:
                    playTrack(itemId);
                    break;
                case 15:
                    playTrack(itemId);
                    break;
                // Groups 16 and 17 pause or stop only when the row is the current track of the
                // list the service plays.
                case 16:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                // On the current row of the playing list, stops playback; on any row with a bound
                // cache, sets that URL's cache priority to 0. The list redraws after either.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.stopPlayback();
                            if (this.audioCache != null) {
                                this.audioCache.setPriority(this.playlist.getUrl(itemId), 0);
                            }
                            changed = true;
                        } else if (this.audioCache != null) {
                            this.audioCache.setPriority(this.playlist.getUrl(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy through the bound cache, or with a DELETE intent to
                // AudioCacheService.
                case 19:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (this.audioCache != null) {
                                this.audioCache.deleteItem(audioItem.url);
                                break;
                            }
                            Intent intent4 = new Intent("com.mivorio.dev137436.app218623.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent4.putExtra("com.mivorio.dev137436.app218623.extra.FROM_URI", audioItem.url);
                            startService(intent4);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            // Every listed group counts as handled, whether or not it acted.
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Cancels a running info lookup and drops the service reference; unbinding happens in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
    }

    /**
     * BIND_AUTO_CREATE creates the service. serviceBinding stops a second bind while the first
     * is still connecting. The receivers are registered only when their field is null and are
     * released in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Read on every start so a changed preference takes effect.
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // Binds with the START action and player type 3.
            Intent intent = new Intent("com.mivorio.dev137436.app218623.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app218623.extra.PLAYER_TYPE", 3);
            bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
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
            IntentFilter intentFilter3 = new IntentFilter("com.mivorio.dev137436.app218623.Radio11730.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.mivorio.dev137436.app218623.Radio11730.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.mivorio.dev137436.app218623.Radio11730.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.mivorio.dev137436.app218623.Radio11730.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.mivorio.dev137436.app218623.Radio11730.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                registerReceiver(this.playlistReceiver, intentFilter3);
            }
        }
        // On the first start audioService is still null, so nothing shows until
        // onServiceConnected; on later starts it reflects the service kept from before.
        updateNowPlaying();
    }

    /**
     * Refreshes controls only when the service plays this list. The title is written only while
     * titleText is not cached (before the first lookup, or after onStop or playTrack cleared it),
     * so broadcasts own it otherwise. With a current track the time shows its position, 0:00 for
     * -1, and a playing service starts progressUpdater after 1000 ms; without one the time reads
     * 0:00.
     */
    private void updateNowPlaying() {
        if (this.audioService != null && isPlayingThisPlaylist()) {
            if (this.audioService.hasCurrentTrack()) {
                if (this.titleText == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormat.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (this.audioService.isPlaying() && this.timeText != null) {
                    this.timeText.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Saves the list position and playback index each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        this.retaining = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * For an expandable list, a restart repeats the manager's last step: EXPANDED expands again
     * and SAVED loads the file with a one-day age limit; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.isEnabled();
            PlaylistStatus status = Radio11730_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, stops the cache
     * pass, unbinds even while a bind is still in flight, stops the blink, and unregisters and
     * nulls each receiver so onStart registers fresh ones. The title and seek bar caches are
     * cleared so later updates look them up again, and the spinner is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio11730_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheRefreshTask != null) {
            this.cacheRefreshTask.cancel(true);
            this.cacheRefreshTask = null;
        }
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        // The service connection starts the blinking again while paused.
        if (this.blinker != null && this.timeText != null) {
            this.blinker.stop();
            this.timeText.setVisibility(View.VISIBLE);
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
        this.titleText = null;
        this.seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * With the refresh item present the spinner shows now; otherwise the request is parked in
     * progressPending for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.actionbar_indeterminate_progress);
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }
    }

    /**
     * A parked spinner request is dropped as well.
     */
    private void hideRefreshProgress() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }
        this.progressPending = false;
    }

    /**
     * The manager takes the list to save from its static current playlist, so that is set before
     * the SAVE intent goes out.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app218623.Radio11730.PlaylistManager.action.SAVE", null, this, Radio11730_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app218623.PlaylistManager.extra.FILENAME", "Radio11730_playlist.json");
        Radio11730_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }
}
