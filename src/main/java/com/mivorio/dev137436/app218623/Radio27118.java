/*
 * Shows a radio playlist as a list, drives a bound audio service and a cache service from its
 * buttons, menus and rows, and mirrors the service's state back through broadcasts. The list is
 * either built at once from resource arrays or, when expandable, comes from a playlist manager
 * service. That service loads, expands and saves the list and answers with broadcasts that replace
 * the playlist field. The activity gives that field to the audio service when the service holds no
 * list or the same list, so both follow one current index. Ringtone-type commands first pass a
 * write-settings check and then a storage-permission check, with the command and row parked in two
 * pending fields.
 */
package com.mivorio.dev137436.app218623;

import android.Manifest;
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

public class Radio27118 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnPlaylistItemClickListener, PlaylistAdapter.OnPlaylistItemContextMenuListener {
    private static boolean sActive = true;
    /**
     * Static, so every instance of this screen shares one helper; isParentReachable asks it with
     * the key "material".
     */
    private static MivorioActivity.ParentHelper sParentHelper = new MivorioActivity.ParentHelper();

    /**
     * Codes 1 to 3 serve twice: as context menu group ids and as runtime permission request codes.
     * That lets onRequestPermissionsResult map a request code straight back to a RingtoneManager
     * type. onCreateItemContextMenu adds only track info, the three sound entries and share; the
     * other codes are group ids that onContextItemSelected also handles.
     */
    protected static final int CONTEXT_MENU_COMMAND_RINGTONE = 1;
    protected static final int CONTEXT_MENU_COMMAND_NOTIFICATION_SOUND = 2;
    protected static final int CONTEXT_MENU_COMMAND_ALARM_SOUND = 3;
    protected static final int CONTEXT_MENU_COMMAND_SHARE = 4;
    protected static final int CONTEXT_MENU_COMMAND_TRACK_INFO = 6;
    protected static final int CONTEXT_MENU_COMMAND_DOWNLOAD_AND_PLAY = 11;
    protected static final int CONTEXT_MENU_COMMAND_DOWNLOAD = 12;
    protected static final int CONTEXT_MENU_COMMAND_CANCEL_CACHE = 13;
    protected static final int CONTEXT_MENU_COMMAND_PLAY_TRACK = 14;
    protected static final int CONTEXT_MENU_COMMAND_PLAY = 15;
    protected static final int CONTEXT_MENU_COMMAND_PAUSE = 16;
    protected static final int CONTEXT_MENU_COMMAND_STOP = 17;
    protected static final int CONTEXT_MENU_COMMAND_RESET = 18;
    protected static final int CONTEXT_MENU_COMMAND_DELETE_DOWNLOAD = 19;

    /**
     * Keys in this activity's private preferences. saveListPosition writes the first fully visible
     * row and the playlist's current index under them, and refreshPlaylistView scrolls back to the
     * stored row.
     */
    protected static final String SCROLL_POSITION_PREF_NAME = "listIndex";
    protected static final String DISPLAYED_PAGE_PREF_NAME = "currentTrack";

    /**
     * Actions for the playlist manager service: load reads the saved json list with an age limit,
     * save writes the current list, and expand is sent with the resource array ids for files,
     * titles, descriptions and types.
     */
    protected static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev137436.app218623.Radio27118.PlaylistManager.action.LOAD";
    protected static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev137436.app218623.Radio27118.PlaylistManager.action.SAVE";
    protected static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev137436.app218623.Radio27118.PlaylistManager.action.EXPAND";

    /**
     * Marks lastRotation as not yet read until onCreate stores the default display's rotation.
     */
    private static final int ROTATION_NULL = -1;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult; it stays
     * apart from the codes 1 to 3 used for the storage permission request.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    private int toolbarSwatchColor;
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * hold the instance after a disconnect; callers test it for null rather than testing
     * serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set together with cacheBound in cacheServiceConnection. While it is null, the download and
     * delete commands start the cache service with an intent instead of calling it.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop. CacheStatusTask reads every playlist and service reference
     * through its own activity field.
     */
    private CacheStatusTask cacheTask;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details dialog 3 is fetching. It survives recreation under the
     * GettingTrackInfo key and is cleared when the lookup ends, is cancelled or the activity is
     * destroyed.
     */
    AudioItem pendingTrackInfoItem;
    Cancellable trackInfoTask;
    /**
     * Compared with a live stream's url in isNewErrorHtml; when they are equal, the stream lookup
     * is skipped and the details open with an empty result. Saved and restored under the
     * LastBad7Html key.
     */
    volatile String lastErrorHtml;
    /**
     * True when the resource arrays describe a list the playlist manager must load or expand. It
     * makes onStop save the list and onRestart reload or expand it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is started once, either when the service connects or when the
     * list view is refreshed with a service present. Both places clear it right after, so it fires
     * a single time.
     */
    private boolean needsPlaylistRefresh;
    /**
     * Set true in onRetainCustomNonConfigurationInstance, which the framework calls when the
     * activity is recreated for a configuration change, and reset in onPause.
     */
    private boolean configurationChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show the refresh spinner made before the options menu existed.
     * onCreateOptionsMenu shows it, and showRefreshProgress and hideRefreshProgress clear it.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh action in the options menu. It is set for expandable lists and restored
     * from the saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while the details dialog 2 is open; its OK and cancel handlers clear it. onCreate uses
     * it to pick a zero age limit when loading the saved list.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private DialogHolder pendingTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate asks FallbackText for a default. The id selects the fallback text used
     * when a share message comes out empty.
     */
    int stationId = -1;
    /**
     * Command code and row index parked while a permission prompt or the settings screen is open;
     * -1 in either means nothing is pending. The prompts' negative, cancel and result paths reset
     * both.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;
    private PlayMode playerType = PlayMode.STREAM;
    private Toast toast = null;
    /**
     * Start values that applyToolbarColor replaces. toolbarColor changes when a swatch color
     * arrives or the toolbar theme attribute resolves; resolvedToolbarColor is reassigned on every
     * call.
     */
    private int toolbarColor = -536870913;
    private int resolvedToolbarColor = -536870913;
    /**
     * serviceBound follows the connection callbacks. serviceBindRequested marks a bindService call
     * whose connection may not have arrived yet. onStart binds only when both are false, and
     * onStop unbinds when either is true and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Switches for the context menu entries. onContextItemSelected checks them again before
     * running the matching command.
     */
    protected boolean ringtoneAllowed = false;
    protected boolean notificationSoundAllowed = false;
    protected boolean alarmSoundAllowed = false;
    protected boolean shareAllowed = true;
    protected boolean shareMenuVisible = true;
    /**
     * Phase of progressBlinker: false makes the next tick hide the time, true makes it show the
     * time.
     */
    private boolean progressBlinkOn = false;
    /**
     * Created with the activity on its thread. Track info results and error toasts are posted
     * through it so that the dialogs change on that thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = ROTATION_NULL;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // get() on the binder's reference yields the service instance. After the UI is brought
            // up to date, a paused session of this list restarts the blinking that onStop stopped.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            // Three cases. If the service holds a non-empty list that isSameAs this one, the
            // activity adopts the service's instance so both share index and state. If the service
            // holds nothing or an empty list, it receives this one. If it holds a different
            // non-empty list, neither side changes and the service keeps playing it.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // take over the service's instance of this playlist
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // the service has no playlist yet, so give it this one
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Cleared right after the first row starts, so a later reconnect does not restart
                // playback.
                if (needsPlaylistRefresh) {
                    playTrack(0);
                    needsPlaylistRefresh = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag drops; audioService keeps the last instance until onDestroy. onStop
            // still unbinds, because serviceBindRequested stays true until then.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Each bind points the cache service at this screen's own cache file name.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchCache("Radio27118_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // pendingTask is dropped together with the binding.
            pendingTask = null;
        }
    };

    // toggles the visibility of the time display while playback is paused
    private PeriodicRunner progressBlinker = new PeriodicRunner(new Runnable() {
        @Override
        public void run() {
            // Each tick flips progressBlinkOn, so the time alternates between hidden and shown.
            // Stopping can leave it hidden, which is why each caller of stop() sets it visible
            // again.
            if (currentTimeView != null) {
                if (progressBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                progressBlinkOn = !progressBlinkOn;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Polls the service once a second while it reports isPlaying and stops rescheduling as
            // soon as it does not, so pause or stop end the loop; updatePlaybackUi posts it again.
            if (audioService != null) {
                // The seek bar is null on a first open and after onStop, so it is looked up here
                // and given the item's length.
                if (seekBar == null) {
                    seekBar = findViewById(R.id.seekbar);
                    if (seekBar != null) {
                        seekBar.setMax(audioService.getDuration());
                    }
                }
                int position;
                if (seekBar != null) {
                    position = audioService.getPosition();
                    // With no known position, the bar gets -1 and the text reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The next tick is posted on whichever view is present: the seek bar, or
                        // else the time text.
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormat.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. With a title, any non-empty album, artist and year
     * follow in parentheses, separated by commas; with none of them, the title stands alone.
     * Example: title Song, no album, artist Band and year 1999 give Song (Band, 1999). A shareable
     * url is then added after a space. Without a title, the item's url is used whether or not it
     * is shareable, and a null item gives an empty string.
     */
    private String describeNowPlaying(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String albumArtist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist  = (albumArtist != null && albumArtist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying = nowPlaying + title + " (";
                    if (hasAlbum) {
                        nowPlaying = nowPlaying + album;
                        if (hasArtist) {
                            nowPlaying = nowPlaying + ", " + albumArtist;
                        }
                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlaying = nowPlaying + albumArtist;
                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying = nowPlaying + year;
                    }
                    nowPlaying = nowPlaying + ")";
                } else {
                    nowPlaying = nowPlaying + title;
                }
                if (audioItem.hasShareableUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + audioItem.url;
                }
            } else {
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    nowPlaying = audioItem.url;
                }
            }
        }
        // Even an empty description is passed into the listening_to string, so the result also
        // carries that string's own text.
        return getString(R.string.listening_to, nowPlaying);
    }

    private void handleStoragePermission(int commandCode, int trackIndex) {
            // The command and row are parked before anything else, because the rationale dialog's
            // buttons and onRequestPermissionsResult read them from the fields. When the
            // permission is already held, the command runs at once and both fields reset; commands
            // other than the three sound types then do nothing.
            pendingPermissionCode = commandCode;
            pendingTrackIndex = trackIndex;
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {

                // After an earlier refusal the explanation comes first. OK asks the system using
                // pendingPermissionCode as the request code, while Cancel or back drops the parked
                // command.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    // explain first, then request the permission if the user agrees
                    showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio27118.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
                } else {
                    // The command code doubles as the request code, which is how
                    // onRequestPermissionsResult knows which sound type to set.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, commandCode);
                }
            } else {

                // permission already granted: proceed with the current operation
                switch (commandCode) {
                    case CONTEXT_MENU_COMMAND_RINGTONE:
                        setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                        break;
                    case CONTEXT_MENU_COMMAND_NOTIFICATION_SOUND:
                        setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                        break;
                    case CONTEXT_MENU_COMMAND_ALARM_SOUND:
                        setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                        break;
                    default:
                        break;
                }
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes 1, 2 and 3 map to ringtone, notification and alarm. An empty grantResults
        // array, as for an interrupted request, or a refusal leaves the sound unset. The parked
        // command is cleared after every result, including codes handed to the superclass.
        switch (requestCode) {
            case CONTEXT_MENU_COMMAND_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case CONTEXT_MENU_COMMAND_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case CONTEXT_MENU_COMMAND_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    private boolean cachedFileExists(String path) {
        // False without a bound cache service or for a null or empty path. Otherwise the cache
        // service maps the url to a local path, and whether that file exists decides.
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getPath(path)).exists();
    }

    /**
     * Reconciles the cache records with the files on disk and with the audio service's state, off
     * the main thread. doInBackground returns whether any record changed, and onPostExecute
     * redraws the list only then. Everything is read through the activity field, which has to be
     * set before execute. The loops stop early once the task is cancelled, as onStop does.
     */
    final class CacheStatusTask extends AsyncTask {
        Radio27118 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean anyChanged;
            if (activity.playlist != null && activity.cacheService != null) {
                // isConnected holds storage availability and gates the file check; wifiAvailable
                // holds the online state and gates starting queued downloads.
                boolean isConnected = ConnectivityHelper.isStorageAvailable();
                boolean wifiAvailable = ConnectivityHelper.isOnline();
                if (activity.audioService != null) {
                    // When the activity's list is not the service's, every currentServiceItem test
                    // below is paired with isAudioPlaylist, so no row is treated as the playing
                    // one.
                    boolean isAudioPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem serviceItem = isAudioPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    anyChanged = false;
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.url;
                            boolean currentServiceItem = item.isSameItem(serviceItem);
                            // Only rows the cache already tracks are checked for completion,
                            // queued downloads and leftover playing marks.
                            if (activity.cacheService.contains(path)) {
                                CacheItem cacheItem = activity.cacheService.getItem(path);
                                // a completed download whose file is gone is no longer complete
                                if (cacheItem.completed && !(isConnected && activity.cachedFileExists(path))) {
                                    activity.cacheService.setCompleted(path, false);
                                    anyChanged = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued rows start downloading only while online, and never for
                                // live streams or rows that are not downloadable. The last
                                // argument is the one the menu's download-and-play path sets to
                                // true.
                                if (wifiAvailable && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.url, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) &&
                                        (!isAudioPlaylist || !currentServiceItem)) {
                                    activity.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                    anyChanged = true;
                                }
                            }
                            // The current row's mark is rewritten from the live service state on
                            // every pass and counts as a change each time, so the list redraws
                            // after each run while playing or paused. A stopped service leaves the
                            // mark as it is.
                            if (isAudioPlaylist && currentServiceItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                        anyChanged = true;
                                    } else {
                                        activity.cacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                        anyChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                    anyChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the completion check runs.
                    int playlistSize = activity.playlist.size();
                    anyChanged = false;
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.url;
                            if (activity.cacheService.contains(path) && activity.cacheService.getItem(path).completed
                                    && !(isConnected && activity.cachedFileExists(path))) {
                                activity.cacheService.setCompleted(path, false);
                                anyChanged = true;
                            }
                        }
                    }
                }
            } else {
                anyChanged = false;
            }
            return new Boolean(anyChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object anyChangedObj) {
            Boolean anyChanged = (Boolean) anyChangedObj;
            // A cancelled task or an unchanged cache leaves the list alone, and a missing recycler
            // view or adapter is skipped.
            if (!isCancelled() && anyChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if( adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void startPlaylistLoad(long maxAgeMillis){
        // Asks the playlist manager to load this screen's saved json list with the given age
        // limit. Callers pass one day, 86,400,000 ms, or 0 while track info is shown or being
        // restored.
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, this, Radio27118_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app218623.PlaylistManager.extra.FILENAME", "Radio27118_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app218623.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // ==== MivorioActivity overrides ====

    @Override
    protected boolean isParentReachable() {
        return sParentHelper.isReachable(this, "material");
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

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio27118_activity_title);
        // The controls stub is replaced by the radio controls layout. With the inflated id left at
        // NO_ID, the inflated root keeps the id from its own layout instead of taking one from the
        // stub.
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only when not already held, and all three report to onClick
        // through this activity.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // audio_main must contain the recycler view. Its adapter is set later by
        // refreshPlaylistView, once a playlist exists.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationId == -1) {
            stationId = FallbackText.getDefaultId(this);
        }
        boolean restoringTrackInfo;
        // Restores the track info fields, the status title and the menu flags written in
        // onSaveInstanceState. restoringTrackInfo is true when a lookup was pending or the details
        // dialog was open, and it selects the zero age limit below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        needsPlaylistRefresh = false;
        // Three paths. If the playlist manager is idle and the list is expandable, the saved list
        // is loaded and the refresh action enabled. If the manager is idle and the list is fixed,
        // the list is built here from the resource arrays and shown at once. If the manager is
        // still loading or expanding, the screen waits for its broadcast, recomputes expandability
        // only on a fresh start and shows the spinner while it expands.
        if (!Radio27118_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio27118_track_types, R.array.Radio27118_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // reload the saved playlist if it is less than a day old, unless track info is being shown
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                // expandPlaylist uses the same identity string, so a list built here and an
                // expanded one carry one id.
                builder.uniqueId = "Radio27118/radio_playlist_218623_137436_27118";
                builder = builder.fromResources(this, R.array.Radio27118_track_files, R.array.Radio27118_track_titles,
                        R.array.Radio27118_track_descriptions, R.array.Radio27118_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle order and repeat mode come from the saved preferences where present, so
                // a rebuilt list keeps the last choice.
                builder.order = currentShuffleMode();
                builder.repeatMode = Playlist.savedRepeatMode(this);
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio27118_track_types, R.array.Radio27118_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio27118_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, findViewById(R.id.contentAdLayout));
        // The display rotation at creation is kept in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyToolbarColor take the color from the toolbar theme, before any swatch
        // color is known.
        applyToolbarColor(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The default play mode is read again on each start, so a changed preference applies after
        // returning to the screen.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // BIND_AUTO_CREATE creates the service when it is not running. The flag pair also keeps a
        // bind already requested by playTrack from being repeated.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent audioServiceIntent = new Intent("com.mivorio.dev137436.app218623.audio.action.START", null, this, AudioService.class);
            audioServiceIntent.putExtra("com.mivorio.dev137436.app218623.extra.PLAYER_TYPE", 3);
            bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The three receivers are registered here and unregistered in onStop, and a null field
        // means not registered, so each is registered once per start. Broadcasts sent while
        // stopped are missed; updatePlaybackUi at the end catches the controls up.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev137436.app218623.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev137436.app218623.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev137436.app218623.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev137436.app218623.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev137436.app218623.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev137436.app218623.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev137436.app218623.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev137436.app218623.Radio27118.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev137436.app218623.Radio27118.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev137436.app218623.Radio27118.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev137436.app218623.Radio27118.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev137436.app218623.Radio27118.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists react: a manager status of EXPANDED expands again and SAVED
        // reloads the saved list, while any other status leaves the list as it is.
        if (playlistExpandable) {
            AdManager.isEnabled();
            PlaylistStatus status = Radio27118_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Same one-day limit as in onCreate.
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The save is skipped while the manager is still saving or expanding.
        if (playlistExpandable && !Radio27118_PlaylistManager.isSavingOrExpanding(this)) {
            // save the current playlist if there is no valid saved one
            savePlaylist();
        }
        // cancel(true) may interrupt the background thread, and the task's loops stop at their
        // next check.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A completed or pending bind is undone. Both flags are reset so the next onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached views are dropped so setTrackTitle, the Stopped handler and the progress
        // loop look them up again. updatePlaybackUi also rewrites the title only while
        // trackTitleView is null.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
        // The service connection starts the blinking again while paused.
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playlist state are stored on every pause, so a later
        // refreshPlaylistView can scroll back to them.
        saveListPosition();
        // Only onRetainCustomNonConfigurationInstance sets this to true, during teardown for a
        // configuration change; each pause clears it.
        configurationChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // onCreate reads back every key written here. The scroll offset is taken from the dialog's
        // scroll view only while the details dialog is open; otherwise no key is written and
        // onCreate falls back to 0.
        super.onSaveInstanceState(outState);
        // A null pending item is not stored, so onCreate reads null and treats the lookup as
        // finished.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A running lookup is cancelled and the pending item dropped, so dialog 3 has nothing left
        // to resume. The audio service reference is released here rather than on disconnect.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play gives this list to the service and starts it at the list's current index,
                // or at 0 without a list; player type 3 is set on the service field and also sent
                // in the intent.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int startIndex = 0;
                    if (playlist != null) {
                        startIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.mivorio.dev137436.app218623.extra.TRACK_INDEX", startIndex);
                    playIntent.putExtra("com.mivorio.dev137436.app218623.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                }
            } else if (id == R.id.pause) {
                // Pause and stop go to the service whatever list it is playing.
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // Previous and next move the service only when it holds this list. Otherwise only
                // this list's selection moves and the rows are redrawn, without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the effective order
                // from currentShuffleMode, and shows a toast.
                if (currentShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each
                // step. The saved mode, not the list's own field, decides the next step.
                switch (Playlist.savedRepeatMode(this)) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // ==== Callbacks from list ====

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Each entry's group id is the command and its item id is the row index, which is how
        // onContextItemSelected reads a choice. An invalid index or a missing list gives an empty
        // menu. A null item keeps the sound and share entries but drops track info.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_COMMAND_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, as reported by hasTelephony.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(CONTEXT_MENU_COMMAND_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                menu.add(CONTEXT_MENU_COMMAND_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(CONTEXT_MENU_COMMAND_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(CONTEXT_MENU_COMMAND_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (index >= 0) {
            playTrack(index);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        boolean processed;
        if (index != -1) {
            // The group id selects the command and the item id is the playlist index set in
            // onCreateItemContextMenu. An id of -1 is left to the superclass.
            switch (item.getGroupId()) {
                // The three sound commands need write-settings access first. With it they go on to
                // the storage-permission step; without it, the settings dialog parks the command.
                // A flag turned off after the menu was built turns the choice into a no-op.
                case CONTEXT_MENU_COMMAND_RINGTONE:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            handleStoragePermission(CONTEXT_MENU_COMMAND_RINGTONE, index);
                            break;
                        }
                        requestWriteSettingsPermission(CONTEXT_MENU_COMMAND_RINGTONE, index);
                    }
                    break;
                case CONTEXT_MENU_COMMAND_NOTIFICATION_SOUND:
                    if (notificationSoundAllowed) {
                        if (canWriteSettings()) {
                            handleStoragePermission(CONTEXT_MENU_COMMAND_NOTIFICATION_SOUND, index);
                            break;
                        }
                        requestWriteSettingsPermission(CONTEXT_MENU_COMMAND_NOTIFICATION_SOUND, index);
                    }
                    break;
                case CONTEXT_MENU_COMMAND_ALARM_SOUND:
                    if (alarmSoundAllowed) {
                        if (canWriteSettings()) {
                            handleStoragePermission(CONTEXT_MENU_COMMAND_ALARM_SOUND, index);
                            break;
                        }
                        requestWriteSettingsPermission(CONTEXT_MENU_COMMAND_ALARM_SOUND, index);
                    }
                    break;
                // Share builds the text from the chosen row and falls back to the station's
                // fallback text when it comes out empty. A missing list or row shows an error
                // toast and sends nothing.
                case CONTEXT_MENU_COMMAND_SHARE:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                String nowPlaying = describeNowPlaying(selectedItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, FallbackText.getText(this, stationId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Track info only parks the row and shows the spinner dialog 3; the lookup itself
                // starts in onPrepareDialog.
                case CONTEXT_MENU_COMMAND_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            pendingTrackInfoItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Download-and-play and download skip live streams and rows that are not
                // downloadable. With the cache service bound, the call goes straight to it;
                // otherwise the service is started with a DOWNLOAD intent whose AUTOPLAY extra
                // matches the last argument of the direct call.
                case CONTEXT_MENU_COMMAND_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(selectedItem.url, false, true);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev137436.app218623.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev137436.app218623.extra.FROM_URI", selectedItem.url);
                            intent.putExtra("com.mivorio.dev137436.app218623.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                    break;
                case CONTEXT_MENU_COMMAND_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(selectedItem.url, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev137436.app218623.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev137436.app218623.extra.FROM_URI", selectedItem.url);
                            intent.putExtra("com.mivorio.dev137436.app218623.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                // Cancel works only through a bound cache service; without one the choice does
                // nothing.
                case CONTEXT_MENU_COMMAND_CANCEL_CACHE:
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.url);
                        }
                    }
                    break;
                // Both play commands start the chosen row through playTrack.
                case CONTEXT_MENU_COMMAND_PLAY_TRACK:
                    playTrack(index);
                    break;
                case CONTEXT_MENU_COMMAND_PLAY:
                    playTrack(index);
                    break;
                // Pause and stop act only on the row the service is currently on within this same
                // list; any other row is ignored.
                case CONTEXT_MENU_COMMAND_PAUSE:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case CONTEXT_MENU_COMMAND_STOP:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                // Reset on the service's current row of this list stops playback and, when the
                // cache service is bound, sets the row's cache priority to 0. On any other row
                // only the priority changes, which needs the cache service. The rows are redrawn
                // when something changed.
                case CONTEXT_MENU_COMMAND_RESET:
                    if (audioService != null && playlist != null) {
                        boolean dataChanged;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setPriority(playlist.getUrl(index), 0);
                            }
                            dataChanged = true;
                        } else if (cacheService != null) {
                            cacheService.setPriority(playlist.getUrl(index), 0);
                            dataChanged = true;
                        } else {
                            dataChanged = false;
                        }
                        if (dataChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Delete goes to the bound cache service or, without it, starts that service with
                // a DELETE intent carrying the url.
                case CONTEXT_MENU_COMMAND_DELETE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(selectedItem.url);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev137436.app218623.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev137436.app218623.extra.FROM_URI", selectedItem.url);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    // An unknown group returns the superclass's answer directly instead of
                    // reporting the item as handled.
                    return super.onContextItemSelected(item);
            }
            processed = true;
        } else {
            processed = super.onContextItemSelected(item);
        }
        return processed;
    }

    // ==== Overrides ====

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share action is pinned to the toolbar with its icon, or removed when
        // shareMenuVisible is false.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set. Holding its reference lets
        // showRefreshProgress put the spinner on it, and a spinner requested before the menu
        // existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed;
        String message;
        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;
            }
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                processed = true;
                break;
            }
            // Share prefers the service's now-playing text, skipped when empty or equal to the
            // no-track text, plus the current item's url when shareable. Without a service track
            // it describes this list's current row. An empty result falls back to the station
            // text.
            case R.id.share: {
                message = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String currentTrackTitle = audioService.getNowPlayingText();
                    if (currentTrackTitle != null && currentTrackTitle.length() > 0 && !currentTrackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, currentTrackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentItem.url;
                    }
                } else if (playlist != null) {
                    // A current index of -1 means no current row and leaves the message empty.
                    if (playlist.getCurrentIndex() != -1) {
                        message = describeNowPlaying(playlist.getCurrentItem());
                    }
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, FallbackText.getText(this, stationId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                processed = true;
                break;
            }
            // Shuffle changes here show no toast. Since processed stays false, the item is then
            // also passed to the superclass.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                processed = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                processed = false;
                break;
            }
            // Repeat changes need a list; without one, the item goes to the superclass and the
            // mode stays unchanged.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                } else {
                    processed = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                } else {
                    processed = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                } else {
                    processed = false;
                }
                break;
            }
            // The index scrolled to is the service's, which matches this list's rows because
            // isPlayingThisPlaylist confirmed the service holds this list.
            case R.id.goto_current_track:
                if (isPlayingThisPlaylist() && audioService.hasCurrentTrack()) {
                    layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                processed = true;
                break;
            default: {
                processed = false;
                break;
            }
        }
        if (processed) {
            processed = true;
        } else {
            processed = super.onOptionsItemSelected(item);
        }
        return processed;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

 @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog progressDialog;
        // Dialog id 2 is the track details view and id 3 is the spinner shown while details are
        // fetched. The details view is inflated per creation and kept in trackInfoView, where
        // onPrepareDialog fills it and onSaveInstanceState reads its scroll offset.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing with OK or back clears showingTrackInfo, so the dialog
                                // is not restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner stops a running lookup, forgets the item and
                        // removes the managed dialog, so the next track info request builds a new
                        // one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        String path;
        // Fills the details dialog from the trackInfo fields each time it is shown. Artist, album,
        // year, stream status and description each have a heading, a divider line and a text view.
        // All three are shown when the value is non-empty and hidden otherwise, and a missing
        // title shows a placeholder text.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // restore the scroll position once the layout has been done
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        // The saved offset is restored only when a description is present; without
                        // one, the scroll position stays as it is.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Preparing the spinner starts the lookup for the parked item. Live streams use
            // ExpansionTask unless the url equals lastErrorHtml, in which case the details open at
            // once with an empty result. Other items read asset metadata through AssetInfoTask or
            // remote metadata through RemoteInfoTask. Each task is stored in trackInfoTask so that
            // cancelling can reach it.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewErrorHtml(item.url)) {
                        pendingTrackInfoItem = item;
                        ExpansionTask task = new ExpansionTask(new TrackInfoExpansionCallback(this, item));
                        trackInfoTask = task;
                        task.execute(item.url);
                    } else {
                        showTrackInfo(item, ExpansionResult.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    LoadCallback callback = new TrackInfoLoadCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            path = item.url;
                            // An asset path is taken relative to the list's folder when there is
                            // one: folder audio and url a.mp3 open audio/a.mp3.
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                path = assetFolder + "/" + path;
                            }
                            task.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            // When the asset cannot be opened, the lookup is dropped, the toast
                            // names the uri only for downloadable items, and the info opens with
                            // the item's own title and description.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        String message;
                                        if (item.isDownloadable()) {
                                            message = getString(R.string.file_not_found_long, item.url);
                                        } else {
                                            message = getString(R.string.file_not_found);
                                        }
                                        showToast(message);
                                    }
                                });
                                handler.post(new TrackInfoFallbackRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.url);
                    }
                }
            } else {
                // With no parked item, an error runnable is posted instead of a task.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code of the write-settings screen is not used; canWriteSettings is asked
        // again instead. If access was granted, a parked command continues to the
        // storage-permission step; if not, the parked command is dropped. Every result, whatever
        // its code, also reaches the superclass.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                    handleStoragePermission(pendingPermissionCode, pendingTrackIndex);
                }
            } else {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // ==== Private methods ====

    // Toolbar color support

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int color) {
        // A swatch of -1 means none and leaves the controls background alone. The text color is
        // applied either way, with -1 again meaning the theme's color.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColor(color);
    }

    private void applyToolbarColor(int color) {
        // -1 means: take the color from the toolbar theme
        if (color == -1) {
            int themeResource = ThemeAttributes.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeResource != 0) {
                toolbarColor = ThemeAttributes.getTextColorPrimary(ThemeAttributes.getThemedContext(this, themeResource));
            }
        } else {
            toolbarColor = color;
        }

        // resolvedToolbarColor starts as toolbarColor and is replaced by the theme's accent color,
        // computed with toolbarColor passed in, whenever the toolbar theme resolves.
        resolvedToolbarColor = toolbarColor;

        int themeResource = ThemeAttributes.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeResource != 0) {
            resolvedToolbarColor = ThemeAttributes.getAccentColor(ThemeAttributes.getThemedContext(this, themeResource), toolbarColor);
        }

        // The plain toolbarColor tints play, pause and stop and colors the title and time text.
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }

        imageView = findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updatePlaybackUi() {
        int currentPosition;
        // Does nothing unless the service holds this list. The title is written only when
        // trackTitleView is null, as after onStop or playTrack; otherwise the broadcasts keep it
        // current. While playing, the progress loop is posted one second ahead, and the buttons
        // then follow the service's isPlaying.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    setTimeText(TimeFormat.format(currentPosition));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) { // start time updater
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // When both buttons exist, exactly one is visible: pause only while playing this list,
        // play in every other case.
        boolean relevant = (isPlaying && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (relevant) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (relevant) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setShuffleMode(Playlist.PlaylistOrder order, String toastText) {
        // Sets the order on this list and on the service's list, which are the same object once
        // the activity has adopted the service's instance. The order's name is then stored under
        // PLAYLIST_MODE. commit writes synchronously, and a null or empty toast text shows
        // nothing.
        if (playlist != null) {
            playlist.order = order;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.order = order;
        }
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev137436.app218623.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // The service gets the mode through its setter and this list through its field. The name
        // is stored under REPEAT_MODE in the same preferences file as the shuffle order.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev137436.app218623.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void saveListPosition() {
        // Stores the first completely visible row, or 0 when no row is fully visible as with an
        // empty list, together with the playlist's playback state name and current index. Nothing
        // is written before the layout manager exists.
        if (layoutManager != null) {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == RecyclerView.NO_POSITION) {
                firstVisibleIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(SCROLL_POSITION_PREF_NAME, firstVisibleIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt(DISPLAYED_PAGE_PREF_NAME, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * A null url never counts as new, so no lookup is started for it.
     */
    private boolean isNewErrorHtml(String url) {
        return url != null && !url.equals(lastErrorHtml);
    }

    void showTrackInfo(final AudioItem item, final ExpansionResult result) {
        // The task and pending item are cleared at once, before the posted work runs. The display
        // itself runs on the handler's thread, so lookup callbacks can call this from another
        // thread.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String newLine = System.getProperty("line.separator");
                    // With a result, the stream status section lists online or offline, current
                    // and unique listeners, peak, maximum and bitrate, one per line. Without a
                    // result, or with the value ExpansionResult.empty() returns, the section is
                    // blank and hidden.
                    if (result != null && result != ExpansionResult.empty()) {
                        String songTitle = result.getSongTitle();
                        // With a song title, the title becomes title, a blank line, then the
                        // song title. With "\n" as separator, "Station" and "Live" give
                        // "Station\n\nLive".
                        if (songTitle.length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + songTitle;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        String shoutcastText;
                        if (result.online != 0) {
                            shoutcastText = getString(R.string.metadata_status_online);
                        } else {
                            shoutcastText = getString(R.string.metadata_status_offline);
                        }
                        shoutcastText = shoutcastText + newLine + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                                newLine + getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                newLine + getString(R.string.metadata_max_listeners, result.maxListeners) +
                                newLine + getString(R.string.metadata_bitrate, result.bitrate);
                        trackInfoShoutcast = shoutcastText;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream lookups give no artist, album or year, so those sections are hidden.
                    // The description comes from the item, and the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewErrorHtml(item.url);
                }
            });
        }
    }

    /**
     * Drops the finished lookup: the task and the pending item.
     */
    static void clearTrackInfo(Radio27118 radio) {
        radio.trackInfoTask = null;
        radio.pendingTrackInfoItem = null;
    }

    static void refreshTrackInfoView(Radio27118 radio) {
        // Resets only the stored scroll offset, so the next preparation of dialog 2 scrolls to the
        // top.
        radio.trackInfoScrollY = 0;
    }

    /**
     * Nothing to do here: onPrepareDialog(2) fills the view from the fields.
     */
    static void prepareTrackInfoDialog(Radio27118 radio) {
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves OK and Cancel and tells them apart by which. Dismissing with
        // back goes to cancelListener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void showToast(String message) {
        // One Toast is created lazily and reused, so a new message replaces the text of the shown
        // toast instead of queuing another; null or empty messages are dropped.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores every broadcast while the service holds a different list. A STATE_CHANGED
            // state name must match a PlaybackState constant, since valueOf throws for a null or
            // unknown name. Each state change ends with a redraw of the rows.
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev137436.app218623.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev137436.app218623.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev137436.app218623.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Preparing shows the pause button, stops the blinking and zeroes the seek
                        // bar and time, with the service's now-playing text as title.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        // Playing sets the bar's maximum to the duration, and updatePlaybackUi
                        // restarts the once-a-second progress loop.
                        case Playing:
                            if (seekBar != null) {
                                seekBar.setMax(audioService.getDuration());
                            }
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused swaps back to the play button and starts the blinking time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                            break;
                        // Stopped resets the bar and time and clears the title, unless it already
                        // shows the no-track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev137436.app218623.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra counts as 0.
                        int position = intent.getIntExtra("com.mivorio.dev137436.app218623.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormat.format(position));
                    } else {
                        int position = intent.getIntExtra("com.mivorio.dev137436.app218623.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormat.format(position));
                    }
                } else if ("com.mivorio.dev137436.app218623.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev137436.app218623.extra.NOW_PLAYING_TEXT");

                    // an empty text shows "No track"; while stopped, a title other than "No track" is cleared
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if(audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.mivorio.dev137436.app218623.broadcast.TRACK_CHANGED".equals(action)) {
                    // do nothing
                } else if ("com.mivorio.dev137436.app218623.broadcast.ERROR".equals(action)) {
                    // A null error message leaves the title as it is.
                    String message = intent.getStringExtra("com.mivorio.dev137436.app218623.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev137436.app218623.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev137436.app218623.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean playlistWasSet;
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app218623.Radio27118.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service should take the new list is decided before the field is
                // replaced, by comparing the service's list with the old one; a service with no
                // list also takes it.
                playlistWasSet = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        playlistWasSet = true;
                    }
                }

                // A loaded list takes the saved repeat mode and the current shuffle order, whatever
                // was stored with it.
                Playlist.RepeatMode repeatMode = Playlist.savedRepeatMode(Radio27118.this);
                Playlist.PlaylistOrder order = currentShuffleMode();
                Playlist newPlaylist = Radio27118_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    // The field is assigned before syncing, so syncWithServicePlaylist sees the
                    // new list both as playlist and as its argument. A loaded list is saved back
                    // right away.
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (playlistWasSet) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app218623.Radio27118.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded is rebuilt by expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev137436.app218623.Radio27118.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expansion follows the same steps without saving here, because the expand request
                // asked the manager to save afterwards. The spinner is hidden even when no list
                // came back.
                playlistWasSet = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        playlistWasSet = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.savedRepeatMode(Radio27118.this);
                Playlist.PlaylistOrder order = currentShuffleMode();
                Playlist newPlaylist = Radio27118_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (playlistWasSet) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                }

                hideRefreshProgress();
            } else if ("com.mivorio.dev137436.app218623.Radio27118.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // do nothing
            } else if ("com.mivorio.dev137436.app218623.Radio27118.PlaylistManager.broadcast.ERROR".equals(action)) {
                PlaylistStatus status;
                // The status name must match a PlaylistStatus constant. Only ERROR_EXPANDING hides
                // the spinner, and a missing status extra is ignored.
                String statusCode = intent.getStringExtra("com.mivorio.dev137436.app218623.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // hands a newly loaded playlist to the service, keeping the service's current track selected
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                // When the service's list matches the activity's, no index work is needed.
                // Otherwise, a service list that is not the same as the new one is left alone and
                // the method returns without a handover. For the same list, the service's index is
                // kept if it still points at the service's current item; else that item is looked
                // up in the new list by item, then by url. Example: the service plays X at index 4
                // and the new list holds X at 6, so 6 becomes current.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    if (serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem playlistItem = audioService.getCurrentItem();
                        if (playlistItem != null) {
                            serviceIndex = newPlaylist.indexOf(playlistItem);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUrl(playlistItem.url);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // The new list takes the service's playback state before the handover.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void refreshPlaylistView() {
        int savedIndex;
        // The first call creates the adapter, with this activity as click and context menu
        // listener; later calls swap the list into it. The stored scroll row is applied on every
        // refresh, including after a load or expansion.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio27118));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // A missing key gives 0, the top of the list.
                savedIndex = prefs.getInt(SCROLL_POSITION_PREF_NAME, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(savedIndex);
                }
            }

            if (needsPlaylistRefresh && playlist != null && audioService != null) {
                boolean isAudioPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isAudioPlaylist)) {
                    // stopped, or paused in a different playlist: start this list from the beginning
                    playTrack(0);
                }
                needsPlaylistRefresh = false;
            }
        }
    }

    private Playlist.PlaylistOrder currentShuffleMode() {
        // Precedence: the saved order first, then this list's order, then the service's, then
        // SEQUENTIAL.
        Playlist.PlaylistOrder order = Playlist.savedOrder(this);

        if (order == null) {
            if (playlist != null) {
                order = playlist.order;
            } else if (audioService != null) {
                order = audioService.getPlaylistOrder();
            } else {
                order = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    private boolean isPlayingThisPlaylist() {
        // True whenever the service holds a list that isSameAs this one, whether it is playing,
        // paused or stopped.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private void playTrack(int listIndex) {
        AudioItem selectedItem;
        // The index is set on the list first, then the row is read from the adapter; nothing
        // starts without that row or a service instance. The play intent carries only the track
        // index. trackTitleView is dropped so updatePlaybackUi rewrites the title. After a lost
        // connection, the play intent is reused to bind again and onServiceConnected refreshes the
        // UI.
        if (playlist != null) {
            playlist.setCurrentIndex(listIndex);
        }
        selectedItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            selectedItem = adapter.getItem(listIndex);
        }

        if (selectedItem != null && audioService != null) {

            // hand the service this playlist before starting playback
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev137436.app218623.extra.TRACK_INDEX", listIndex);
            startService(playIntent);

            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void setAsRingtone(int index, int ringtoneType) {
        // Checks in order: mounted external storage, a list, a valid row, not a live stream, and
        // for the ringtone type a phone radio. Each failure shows its own toast. When all pass,
        // SetRingtoneService gets the item, the list's folder and the RingtoneManager type.
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            AudioItem selectedItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    selectedItem = playlist.getItem(index);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.mivorio.dev137436.app218623.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            ringtoneIntent.putExtra("com.mivorio.dev137436.app218623.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.mivorio.dev137436.app218623.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(ringtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasTelephony() {
        // A missing telephony manager counts as telephony present; only PHONE_TYPE_NONE reports
        // none.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {

        // Below API 23 there is no separate grant, so the answer is true; from API 23,
        // Settings.System.canWrite decides.
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * commandCode is a context menu command code, not a RingtoneManager type, and is kept in
     * pendingPermissionCode for onActivityResult.
     */
    private void requestWriteSettingsPermission (int commandCode, int index) {
        // This permission is special; it can't be requested using the normal dialog mechanism.
        pendingPermissionCode = commandCode;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system page where write-settings access is granted to this
                        // package. The outcome returns to onActivityResult under
                        // WRITE_SETTINGS_REQUEST_CODE.
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev137436.app218623"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private String ringtoneTypeName(int ringtoneType) {
        String result;
        // Only the three RingtoneManager types have names; any other value throws, and the shown
        // callers pass only those three.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }


    private void expandPlaylist() {
        // Gives the manager a list built only from the identity, source, order and repeat
        // settings. It then sends the resource array ids for files, titles, descriptions and
        // types, the file name and a request to save once expanded. The spinner stays until a
        // PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast arrives or onStop hides it.
        Intent expandIntent = new Intent(ACTION_EXPAND_PLAYLIST, null, getApplicationContext(), Radio27118_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.uniqueId = "Radio27118/radio_playlist_218623_137436_27118";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.order = currentShuffleMode();
        builder.repeatMode = Playlist.savedRepeatMode(this);
        builder.ownerClassName = getClass().getName();
        Radio27118_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev137436.app218623.PlaylistManager.extra.FILES_RES_ID", R.array.Radio27118_track_files);
        expandIntent.putExtra("com.mivorio.dev137436.app218623.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio27118_track_titles);
        expandIntent.putExtra("com.mivorio.dev137436.app218623.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio27118_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev137436.app218623.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio27118_track_types);
        expandIntent.putExtra("com.mivorio.dev137436.app218623.PlaylistManager.extra.FILENAME", "Radio27118_playlist.json");
        expandIntent.putExtra("com.mivorio.dev137436.app218623.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshProgress();
    }

    private void savePlaylist() {
        // The manager reads the list from its static current slot, so the slot is filled before
        // the service is started.
        Intent saveIntent = new Intent(ACTION_SAVE_PLAYLIST, null, this, Radio27118_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev137436.app218623.PlaylistManager.extra.FILENAME", "Radio27118_playlist.json");
        Radio27118_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }


    private void showRefreshProgress() {
        // the progress is shown on the refresh action once the menu exists
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        // Also clears a pending request, so a menu created later does not show a stale spinner.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    private void setTrackTitle(String title) {
        // statusText is kept even when the view is missing, so onSaveInstanceState and the Stopped
        // handler still see the latest title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }

    }

    private void setTimeText(String text) {
        // The time view is found on first use and then kept, since onStop does not drop it.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
}
