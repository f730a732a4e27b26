/*
 * Runs a radio screen that lists tracks or streams and controls playback through a bound
 * AudioService. The playlist is either built straight from resource arrays or, when expandable,
 * loaded and expanded by Radio27117_PlaylistManager, whose results come back as broadcasts to
 * PlaylistManagerReceiver; each new list is then reconciled with whatever the service is already
 * playing. Playback events come back through AudioServiceReceiver, which updates the title, play
 * and pause buttons, time text and pause blink only while the service plays this activity's list.
 * Context menu entries carry an action in the group id and the row in the item id. They lead to
 * sharing, track info lookups, cache downloads, or setting a track as a system sound once the
 * write settings and storage permissions are granted. Binding and receiver registration happen in
 * onStart and are undone in onStop.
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

public class Radio27117 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnPlaylistItemClickListener, PlaylistAdapter.OnPlaylistItemContextMenuListener {
    private static boolean enabled = true;
    /**
     * Vertical scroll offset of the track info dialog's scroll view. onSaveInstanceState captures
     * it from the live view, onPrepareDialog(2) reapplies it with a posted scrollTo, and each new
     * lookup resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track info dialog. showTrackInfo fills them, onSaveInstanceState and onCreate
     * carry them across recreation, and onPrepareDialog(2) hides any section whose text is null or
     * empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up; non-null means a
     * lookup is pending. onSaveInstanceState stores it, and onCreate treats a restored value as a
     * reason to load the playlist with a max age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task, kept so the progress dialog's cancel handler and onDestroy can cancel
     * it with interruption; set to null when a result is shown.
     */
    Cancellable currentTask;
    /**
     * Url that isNewHtml compares against: a live stream whose url equals it gets no new server
     * query. It is carried across recreation under the key LastBad7Html.
     */
    volatile String lastHtml;
    /**
     * FallbackText index used for share text when nothing better exists; -1 means not chosen yet,
     * so onCreate picks FallbackText.getDefaultId for each new instance.
     */
    int fallbackIndex = -1;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on. The ringtone entry also needs isPhoneDevice to be true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Whether the toolbar share action stays in the options menu; when false, onCreateOptionsMenu
     * removes it.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Connection to AudioService, requested by onStart or playItem. On connect it adopts the
     * service, refreshes the now playing area and reconciles playlists. bindRequested is not
     * touched here; only onStop resets it.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through serviceRef; the null checks below guard
            // against a null service.
            Radio27117.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio27117.this.serviceBound = true;
            Radio27117.this.updateNowPlaying();
            // The service is paused on this activity's list, so the blink that onStop turned off
            // starts again.
            if (Radio27117.this.audioService != null && Radio27117.this.isPlayingCurrent()
                    && Radio27117.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio27117.this.startBlinking();
            }

            // A non-empty service list that isSameAs ours replaces our instance, so both sides
            // share one current index and state. An empty or missing service list receives ours. A
            // non-empty list that is not the same stays playing untouched.
            if (Radio27117.this.playlist != null && Radio27117.this.audioService != null) {
                Playlist servicePlaylist = Radio27117.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio27117.this.playlist.isSameAs(servicePlaylist)) {
                        Radio27117.this.playlist = servicePlaylist;
                        // Every setPlaylist call in this class is paired with playerType 3; here
                        // autoplay is also turned off.
                        Radio27117.this.audioService.playerType = 3;
                        Radio27117.this.audioService.setAutoPlay(false);
                        // The adapter may not exist yet; refreshList creates it later from
                        // this.playlist, which now points at the service's instance.
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio27117.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio27117.this.audioService.setPlaylist(Radio27117.this.playlist);
                    Radio27117.this.audioService.playerType = 3;
                    Radio27117.this.audioService.setAutoPlay(false);
                }

                // autoPlayPending delays an automatic start of row 0 until the service is bound;
                // it fires once and is cleared.
                if (Radio27117.this.autoPlayPending) {
                    Radio27117.this.playItem(0);
                    Radio27117.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference, so checks of
            // audioService != null still pass after a disconnect.
            Radio27117.this.serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. On connect the cache switches to the record file named for
     * this activity, and the cache calls in onContextItemSelected and CacheSyncTask then work on
     * that file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio27117.this.audioCache = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio27117.this.cacheBound = true;
            Radio27117.this.audioCache.switchCache("Radio27117_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio27117.this.cacheBound = false;
            Radio27117.this.dialogHolder = null;
        }
    };
    /**
     * True when the resource arrays describe a list that Radio27117_PlaylistManager must load or
     * expand instead of one built in place. Playlist.isExpandable decides it in onCreate, and it
     * is restored across recreation.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Toolbar refresh item that hosts the progress spinner; null until the menu is built, or when
     * the menu has no refresh entry.
     */
    private MenuItem refreshItem;
    /**
     * Set when startProgress runs before the menu exists; onCreateOptionsMenu then starts the
     * spinner once refreshItem is found.
     */
    private boolean progressPending;
    /**
     * Whether the refresh menu entry is kept. onCreate sets it only for expandable lists.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is open. Its OK and cancel handlers clear it, and it is
     * saved so the dialog's content survives recreation.
     */
    boolean showingTrackInfo;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Playlist playlist;
    /**
     * Ringtone type (1 ringtone, 2 notification, 3 alarm) and row index waiting for a permission;
     * -1 in both means nothing is pending. Declined dialogs and each permission result reset them.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Background pass that reconciles cache records with files and with the service; onStop
     * cancels it.
     */
    private Radio27117.CacheSyncTask cacheSyncTask;
    /**
     * Play mode from PodcastPreferences, read again on each onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;
    private Toast toast = null;
    /**
     * Tint that applyToolbarColor puts on the play, pause and stop icons and on the title and time
     * text.
     */
    private int accentColor = -536870913;
    /**
     * applyToolbarColor derives this from the toolbar theme's accent, with accentColor as the
     * default.
     */
    private int secondaryColor = -536870913;
    /**
     * serviceBound is set by the connection callback. bindRequested is set as soon as bindService
     * is called, so onStart does not bind a second time while the callback is still pending.
     * onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    private AudioService audioService;
    private DialogHolder dialogHolder;
    private AudioCacheService audioCache;
    /**
     * Views are looked up on first use. onStop nulls seekBar and trackTitleView, so the next use
     * looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private View trackInfoView;
    private int swatchColor;
    /**
     * Last text put in the title view. It is saved in the instance state and reapplied in
     * onCreate, and AudioServiceReceiver compares it with no_track to decide whether to blank the
     * title.
     */
    private String statusText;
    /**
     * Phase of the pause blink: true means the next tick shows the time view.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so posts run on the UI thread; track info results, fallbacks and
     * errors are posted through it.
     */
    private final Handler handler = new Handler();
    // Toggles the elapsed time view on and off while playback is paused.
    private PeriodicRunner blinkTimer = new PeriodicRunner(new Runnable() {
        @Override
        public final void run() {
            // Invisible rather than gone keeps the time view's space, so the controls do not
            // shift. blinkOn flips every tick, so the view shows on one tick and hides on the
            // next.
            if (Radio27117.this.currentTimeView != null) {
                if (Radio27117.this.blinkOn) {
                    Radio27117.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Radio27117.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Radio27117.this.blinkOn = !Radio27117.this.blinkOn;
            }
        }
    });
    /**
     * Updates the seek bar and time text, then posts itself again after one second while the
     * service is playing, so the chain ends on its own when playback stops. updateNowPlaying
     * starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio27117.this.audioService != null) {
                // The seek bar is null on a first open and after onStop, so it is looked up here
                // and given the item's length.
                if (Radio27117.this.seekBar == null) {
                    Radio27117.this.seekBar = (SeekBar) Radio27117.this.findViewById(R.id.seekbar);
                    if (Radio27117.this.seekBar != null) {
                        Radio27117.this.seekBar.setMax(Radio27117.this.audioService.getDuration());
                    }
                }
                if (Radio27117.this.seekBar != null) {
                    int position = Radio27117.this.audioService.getPosition();
                    // -1 means the service has no position. The bar is given -1 unchanged and the
                    // text shows 0:00.
                    if (position != -1) {
                        Radio27117.this.seekBar.setProgress(position);
                        Radio27117.this.setTimeText(TimeFormat.format(position));
                    } else {
                        Radio27117.this.seekBar.setProgress(position);
                        Radio27117.this.setTimeText("0:00");
                    }
                    // In this branch the next run is queued on the seek bar; in the other branch
                    // it is queued on the time view.
                    if (Radio27117.this.audioService.isPlaying()) {
                        Radio27117.this.seekBar.postDelayed(Radio27117.this.progressUpdater, 1000L);
                    }
                } else {
                    int position = Radio27117.this.audioService.getPosition();
                    if (position != -1) {
                        Radio27117.this.setTimeText(TimeFormat.format(position));
                    } else {
                        Radio27117.this.setTimeText("0:00");
                    }
                    if (Radio27117.this.audioService.isPlaying()) {
                        Radio27117.this.currentTimeView.postDelayed(Radio27117.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Shared helper that answers isParentReachable; created in the static initializer.
     */
    private static MivorioActivity.ParentHelper navigationHelper;
    private int rotation = -1;

    /**
     * Example: title "Song", album "Live", year "1999" and no artist give "Song (Live, 1999)".
     * With hasShareableUrl() the url follows after a space. An empty title falls back to the
     * url alone, and a null item to an empty string. The result is always wrapped in
     * listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details go in parentheses in the order album, artist, year, with a comma only
                // between parts that are present. Title "Song", artist "A" and year "2001" give
                // "Song (A, 2001)", and a year alone gives "Song (2001)".
                if (hasAlbum || hasArtist || hasYear) {
                    String details = text + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasArtist) {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }

                // The title made text non-empty, so the separating space is always added before
                // the url.
                if (item.hasShareableUrl()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.url;
                }
            } else {
                // With no title, the url stands in alone, without the shareable check; an empty or
                // null url leaves an empty string.
                String fileName = item.url;
                if (fileName != null && fileName.length() > 0) {
                    text = item.url;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }

        return this.getString(R.string.listening_to, text);
    }

    /**
     * Handles the storage permission step of setting a sound. The ringtone type 1, 2 or 3 is used
     * as the permission request code, which onRequestPermissionsResult maps to sound types 1, 2
     * and 4. When the permission is already held, the same mapping runs at once: an alarm on row 5
     * calls setAsSound(5, 4).
     */
    private void requestStoragePermission(int ringtoneType, int trackIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        // Without the grant, storage writing still has to be requested.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, the request is made only after the user
            // confirms. The pending values stay set until onRequestPermissionsResult clears them.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK and Cancel share this listener, so which tells them apart; any answer
                        // other than OK drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio27117.this.pendingRingtoneType = -1;
                                Radio27117.this.pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio27117.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio27117.this.pendingRingtoneType);
                                break;
                            default:
                                Radio27117.this.pendingRingtoneType = -1;
                                Radio27117.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio27117.this.pendingRingtoneType = -1;
                        Radio27117.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // The request code is the ringtone type rather than a fixed code, so the result
                // handler knows which sound to set.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case 1:
                    this.setAsSound(trackIndex, 1);
                    break;
                case 2:
                    this.setAsSound(trackIndex, 2);
                    break;
                case 3:
                    this.setAsSound(trackIndex, 4);
                    break;
                default:
                    break;
            }

            // Nothing is left pending after a direct run.
            this.pendingRingtoneType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read Radio27117_playlist.json and passes how old a
     * saved copy may be. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver, which falls back to expandPlaylist on the latter.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev137436.app218623.Radio27117.PlaylistManager.action.LOAD", null, this, Radio27117_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app218623.PlaylistManager.extra.FILENAME", "Radio27117_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app218623.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Fills the track info fields for item and shows dialog 2. The work is posted to handler, so
     * it runs on the UI thread whichever thread calls this. The progress dialog is removed first,
     * and the fields are set before showDialog(2), whose onPrepareDialog reads them.
     */
    void showTrackInfo(final AudioItem item, final ExpansionResult result) {
        // The lookup is over. Clearing these at once means a state save from now on records no
        // pending lookup.
        this.currentTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio27117.this.removeDialog(3);
                    // ExpansionResult.empty() is compared by identity, so null or the very object
                    // that empty() returns both mean no server data.
                    if (result != null && result != ExpansionResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // A song title from the server goes under the item title after a blank
                        // line: "Station", two line separators, then "Now Song".
                        if (result.getSongTitle().length() > 0) {
                            Radio27117.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            Radio27117.this.trackInfoTitle = item.title;
                        }

                        // Server figures, one per line: online or offline, current and unique
                        // listeners, peak, maximum and bitrate, each through its own format
                        // string.
                        Radio27117.this.trackInfoShoutcast = new StringBuilder()
                                .append(result.online != 0
                                        ? Radio27117.this.getString(R.string.metadata_status_online)
                                        : Radio27117.this.getString(R.string.metadata_status_offline))
                                .append(lineSeparator)
                                .append(Radio27117.this.getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
                                .append(lineSeparator)
                                .append(Radio27117.this.getString(R.string.metadata_peak_listeners,
                                        Integer.valueOf(result.peakListeners)))
                                .append(lineSeparator)
                                .append(Radio27117.this.getString(R.string.metadata_max_listeners,
                                        Integer.valueOf(result.maxListeners)))
                                .append(lineSeparator)
                                .append(Radio27117.this.getString(R.string.metadata_bitrate,
                                        Integer.valueOf(result.bitrate)))
                                .toString();
                    } else {
                        Radio27117.this.trackInfoTitle = item.title;
                        Radio27117.this.trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked so onPrepareDialog(2) hides those
                    // sections, and the scroll starts at the top.
                    Radio27117.this.trackInfoArtist = "";
                    Radio27117.this.trackInfoAlbum = "";
                    Radio27117.this.trackInfoYear = "";
                    Radio27117.this.trackInfoDescription = item.description;
                    Radio27117.this.trackInfoScrollY = 0;
                    Radio27117.this.showingTrackInfo = true;
                    Radio27117.this.showDialog(2);
                    Radio27117.this.isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Drops the finished lookup: the task and the pending item.
     */
    static void clearTrackInfo(Radio27117 radio) {
        radio.currentTask = null;
        radio.trackInfoItem = null;
    }

    /**
     * Resets the saved scroll so the next dialog opens at the top.
     */
    static void refreshTrackInfoView(Radio27117 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * Nothing to do here: onPrepareDialog(2) fills the view from the fields.
     */
    static void prepareTrackInfoDialog(Radio27117 radio) {
    }

    /**
     * Sets shuffle or sequential order on this list and on the service's list, which may be the
     * same object, and stores it under PLAYLIST_MODE. commit writes before returning. A null or
     * empty message shows no toast.
     */
    private void setPlaylistOrder(Playlist.PlaylistOrder order, String message) {
        if (this.playlist != null) {
            this.playlist.order = order;
        }

        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.order = order;
        }

        SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev137436.app218623.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Pushes the repeat mode to the service and to this list and stores it under REPEAT_MODE. The
     * repeat toggle in onClick reads the mode back through Playlist.savedRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev137436.app218623.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OK and Cancel report to the same click listener; dismissing the dialog in any other way
     * calls the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * A playing service counts as playing here only when it plays this activity's list. Play and
     * pause share one slot: the hidden button is gone and the other visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && this.isPlayingCurrent();
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache is bound and a file exists at the cache path for fileName.
     * CacheSyncTask uses it to catch entries marked completed whose file is gone.
     */
    private boolean isCachedFilePresent(String fileName) {
        return this.audioCache != null && fileName != null && fileName.length() > 0
                && new File(this.audioCache.getPath(fileName)).exists();
    }

    /**
     * True when fileName is non-null and differs from lastHtml; a null lastHtml makes any non-null
     * name new.
     */
    private boolean isNewHtml(String fileName) {
        return fileName != null && !fileName.equals(this.lastHtml);
    }

    /**
     * Asks the user for the system write settings grant that is needed before a sound can be set.
     * OK opens the system screen for this package with request code 50. onActivityResult then
     * checks again and, if the grant exists, continues with requestStoragePermission using the
     * pending values.
     */
    private void requestWriteSettings(int ringtoneType, int trackIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio27117.this.pendingRingtoneType = -1;
                        Radio27117.this.pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev137436.app218623"));
                        Radio27117.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Radio27117.this.pendingRingtoneType = -1;
                        Radio27117.this.pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio27117.this.pendingRingtoneType = -1;
                Radio27117.this.pendingTrackIndex = -1;
            }
        });
    }

    // Brings the service's playlist in line with a freshly loaded or expanded one.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                // A service list that already matches this.playlist skips the index search.
                if (!servicePlaylist.matches(this.playlist)) {
                    // The service plays some other list, so it is left alone and not replaced.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's current index is kept only while it still points at the item
                    // the service is playing. Otherwise that item is looked up in the new list,
                    // first as an item and then by url. If the playing url was row 3 before and is
                    // row 5 in the new list, index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // A -1 or out-of-range index leaves the new list's current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes on the service's playback state before it replaces the
                // service's list.
                newPlaylist.playbackState = this.audioService.getState();
            }

            // Also reached when the service has no list yet.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Colors the controls. color -1 means use the toolbar theme's primary text color, and any
     * other value is used as given. A theme lookup of 0 means no toolbar theme, which leaves
     * accentColor unchanged.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int theme = ThemeAttributes.resolveAttribute(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.accentColor = ThemeAttributes.getTextColorPrimary(ThemeAttributes.getThemedContext(this, theme));
            }
        } else {
            this.accentColor = color;
        }

        // secondaryColor defaults to accentColor and is replaced by the theme's accent when a
        // toolbar theme exists.
        this.secondaryColor = this.accentColor;
        int theme = ThemeAttributes.resolveAttribute(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.secondaryColor = ThemeAttributes.getAccentColor(ThemeAttributes.getThemedContext(this, theme), this.accentColor);
        }

        ImageView playView = this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.accentColor);
        }

        TextView timeView = this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.accentColor);
        }

        ImageView stopView = this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Starts SetRingtoneService for the row after these checks, in order: external storage
     * mounted, a list present, a valid row, not a live stream, and for ringtones a phone device.
     * Each failed check shows its own toast. The storage and live stream messages name the sound
     * through getSoundTypeName, which accepts only 1, 2 and 4.
     */
    private void setAsSound(int trackIndex, int soundType) {
        // "mounted" is the MEDIA_MOUNTED state string of Environment.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!this.isPhoneDevice() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev137436.app218623.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev137436.app218623.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev137436.app218623.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the time view up on first use; does nothing if the layout has none.
     */
    private void setTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Starts row index on the service. The local current index is set first, even if playback then
     * does not start. Starting needs an item at index in the adapter and a service reference.
     */
    private void playItem(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            // The play action comes from the service itself, and the TRACK_INDEX extra picks the
            // row.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app218623.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view makes updateNowPlaying set the title again, since it
            // does so only while the view is null.
            this.trackTitleView = null;
            // bindRequested stops onStart from binding a second time
            // before the connection arrives.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateNowPlaying();
            }
        }
    }

    /**
     * Keeps the text in statusText for the saved state and for the Stopped check, then shows it if
     * the view exists.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Maps sound types 1, 2 and 4 to their display names. Any other value throws
     * IllegalArgumentException, so callers must pass one of these three.
     */
    private String getSoundTypeName(int soundType) {
        String name;
        switch (soundType) {
            case 1:
                name = this.getString(R.string.ringtone);
                break;
            case 2:
                name = this.getString(R.string.notification_sound);
                break;
            case 4:
                name = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return name;
    }

    /**
     * Rebuilds the list from resource arrays through the playlist manager. A bare Playlist with
     * this list's id, order, repeat mode and owner becomes the manager's current playlist before
     * the EXPAND intent passes the resource array ids. The manager is also told to save the
     * result. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app218623.Radio27117.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio27117_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.uniqueId = "Radio27117/radio_playlist_218623_137436_27117";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.order = this.getDefaultOrder();
        builder.repeatMode = Playlist.savedRepeatMode(this);
        builder.ownerClassName = this.getClass().getName();
        Radio27117_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev137436.app218623.PlaylistManager.extra.FILES_RES_ID", R.array.Radio27117_track_files);
        intent.putExtra("com.mivorio.dev137436.app218623.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio27117_track_titles);
        intent.putExtra("com.mivorio.dev137436.app218623.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio27117_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app218623.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio27117_track_types);
        intent.putExtra("com.mivorio.dev137436.app218623.PlaylistManager.extra.FILENAME", "Radio27117_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app218623.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startProgress();
    }

    /**
     * Shows this.playlist in the recycler: the adapter is created on first use and given the new
     * list after that. The list then scrolls to the row that savePosition stored under listIndex,
     * or 0 if none was stored.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio27117));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            // Track 0 auto-plays only when the service is stopped, or is paused on a different
            // list. The flag is cleared in any case, so it fires at most once.
            if (this.autoPlayPending && this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playItem(0);
                }

                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Order to use: the saved preference first, then this list's order, then the service's, then
     * SEQUENTIAL.
     */
    private Playlist.PlaylistOrder getDefaultOrder() {
        Playlist.PlaylistOrder order = Playlist.savedOrder(this);
        if (order == null) {
            if (this.playlist != null) {
                order = this.playlist.order;
            } else if (this.audioService != null) {
                order = this.audioService.getPlaylistOrder();
            } else {
                order = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }

        return order;
    }

    /**
     * Stores the first fully visible row as listIndex, or 0 when no row is fully visible, plus the
     * list's playback state name and current track, in this activity's private preferences. Does
     * nothing before the layout manager exists.
     */
    private void savePosition() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service plays a list that isSameAs this activity's list; most UI updates
     * depend on it.
     */
    private boolean isPlayingCurrent() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Below API level M no grant is needed, so this is always true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Counts as a phone unless the telephony service reports PHONE_TYPE_NONE; a missing telephony
     * manager also counts as a phone.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Puts the indeterminate spinner in place of the refresh item. If the menu is not built yet,
     * progressPending defers it to onCreateOptionsMenu.
     */
    private void startProgress() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.actionbar_indeterminate_progress);
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }
    }

    /**
     * Stops the pause blink and makes the time view visible again, since the last tick may have
     * hidden it. Skipped while the time view has not been looked up.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removes the spinner and cancels any deferred request for it.
     */
    private void stopProgress() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }

        this.progressPending = false;
    }

    /**
     * Refreshes the title, time and buttons from the service, only while it plays this list. The
     * title is set only when trackTitleView is null, which playItem and onStop arrange. While
     * playing, progressUpdater is scheduled one second later.
     */
    private void updateNowPlaying() {
        if (this.audioService != null && this.isPlayingCurrent()) {
            if (this.audioService.hasCurrentTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getPosition();
                if (position != -1) {
                    this.setTimeText(TimeFormat.format(position));
                } else {
                    this.setTimeText("0:00");
                }

                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Zeros the seek bar and time text, looking the bar up if needed.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setTimeText("0:00");
    }

    /**
     * Hands this list to the manager as its current playlist, then asks it to write
     * Radio27117_playlist.json. The order of these calls matters, because the SAVE intent carries
     * only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app218623.Radio27117.PlaylistManager.action.SAVE", null, this, Radio27117_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app218623.PlaylistManager.extra.FILENAME", "Radio27117_playlist.json");
        Radio27117_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Negative indexes from the adapter are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            this.playItem(index);
        }
    }

    /**
     * Each entry's group id names the action and its item id carries the row;
     * onContextItemSelected decodes both. Group 6 is info, 1 ringtone (phones only), 2
     * notification, 3 alarm and 4 share. Rows outside the list get no entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                // Track info is offered only when the row has an item.
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && this.isPhoneDevice()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the system write settings screen that
     * requestWriteSettings opened. If the grant now exists and a sound is pending, the flow
     * continues with the storage permission; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
                    this.requestStoragePermission(this.pendingRingtoneType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons and the shuffle and repeat indicators.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands this list to the service and starts it at the current row, or at
                    // row 0 when there is no list.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev137436.app218623.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev137436.app218623.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Prev and next go through the service only while it plays this list. Otherwise
                // the local current row moves and the list is redrawn so the highlight follows,
                // without starting playback.
                if (this.isPlayingCurrent()) {
                    this.startService(new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass()));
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
                if (this.isPlayingCurrent()) {
                    this.startService(new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles against the saved order: SEQUENTIAL turns shuffle on, and
                // anything else turns it off.
                if (this.getDefaultOrder() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    this.setPlaylistOrder(Playlist.PlaylistOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistOrder(Playlist.PlaylistOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles from the saved mode through OFF, ONE_TRACK, ALL_TRACKS and back to
                // OFF.
                Playlist.RepeatMode repeatMode = Playlist.savedRepeatMode(this);
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Dispatches on the group id set when the menu was built; the item id is the row index. An
     * item id of -1 and unknown groups go to the superclass. Each known group returns true whether
     * or not it acted.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled;
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                // Setting a sound needs the write settings grant first, then storage; each step
                // stores the type and row as pending.
                case 1:
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(1, itemId);
                        } else {
                            this.requestWriteSettings(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(2, itemId);
                        } else {
                            this.requestWriteSettings(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(3, itemId);
                        } else {
                            this.requestWriteSettings(3, itemId);
                        }
                    }
                    break;
                // Share builds the same kind of text as the toolbar share action, but for the
                // chosen row.
                case 4:
                    if (this.shareEnabled) {
                        Intent intent;
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                String nowPlaying = this.buildNowPlayingText(item);
                                String shareText = nowPlaying.length() == 0
                                        ? this.getString(R.string.listening_to, FallbackText.getText(this, this.fallbackIndex))
                                        : nowPlaying;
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
                            this.startActivity(intent);
                        }
                    }
                    break;
                // Track info remembers the row's item and shows the progress dialog; that dialog's
                // onPrepareDialog starts the lookup.
                case 6:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            item.type.isLiveStream();
                            this.trackInfoItem = item;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Starts a download with the third startDownload flag true, where group 12 passes
                // false. This matches the AUTOPLAY extra of the DOWNLOAD intent that is sent when
                // the cache service is not bound.
                case 11:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        // Only downloadable items that are not live streams are queued.
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (this.audioCache != null) {
                                this.audioCache.startDownload(item.url, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev137436.app218623.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app218623.extra.FROM_URI", item.url);
                                intent.putExtra("com.mivorio.dev137436.app218623.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (this.audioCache != null) {
                                this.audioCache.startDownload(item.url, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev137436.app218623.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app218623.extra.FROM_URI", item.url);
                                intent.putExtra("com.mivorio.dev137436.app218623.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache; without it nothing happens.
                case 13:
                    if (this.playlist != null && this.audioCache != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.audioCache.cancelDownload(item.url);
                        }
                    }
                    break;
                // Groups 14 and 15 both start the row.
                case 14:
                    this.playItem(itemId);
                    break;
                case 15:
                    this.playItem(itemId);
                    break;
                // Pause and stop act only when the service plays this list and the row is its
                // current one.
                case 16:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                // Stops the row if it is the one playing and, when the cache is bound, lowers its
                // cache priority to 0. The list is redrawn only when one of these happened.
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
                // Deletes the cached copy, directly when the cache is bound or through a DELETE
                // intent to the cache service otherwise.
                case 19:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            if (this.audioCache != null) {
                                this.audioCache.deleteItem(item.url);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev137436.app218623.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app218623.extra.FROM_URI", item.url);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }

            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    /**
     * Builds the screen and the playlist. Saved state restores the track info fields, the title
     * and the menu flags. If the manager is not already loading, an expandable list is loaded from
     * its saved file, with a one-day max age or 0 when track info was showing or pending, and a
     * plain list is built from resources and shown at once. If a load is under way, the result is
     * left to PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Radio27117_activity_title);
        ViewStub stub = this.findViewById(R.id.music_controls);
        if (stub != null) {
            // The controls layout is inflated into the stub that holds the music controls.
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated root keep its own id instead of taking one from the stub. A
            // failed inflate hides the stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = this.findViewById(R.id.stop);
        }

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // The recycler must exist before playItem, onClick or AudioServiceReceiver run, since they
        // use it without a null check.
        this.recyclerView = this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Picked once per instance; a recreated activity picks the default again.
        if (this.fallbackIndex == -1) {
            this.fallbackIndex = FallbackText.getDefaultId(this);
        }

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                // A saved pending item means a lookup was under way when the state was saved.
                gettingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Nothing plays automatically on creation.
        this.autoPlayPending = false;
        if (!Radio27117_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio27117_track_types, R.array.Radio27117_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // needRefresh keeps the refresh menu item for expandable lists.
                this.loadPlaylist(!this.showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.uniqueId = "Radio27117/radio_playlist_218623_137436_27117";
                builder = builder.fromResources(this, R.array.Radio27117_track_files, R.array.Radio27117_track_titles, R.array.Radio27117_track_descriptions, R.array.Radio27117_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.order = this.getDefaultOrder();
                builder.repeatMode = Playlist.savedRepeatMode(this);
                builder.ownerClassName = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshList();
            }
        } else {
            // On recreation the flags were restored above; on a fresh start they are worked out
            // here.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio27117_track_types, R.array.Radio27117_track_files);
                this.needRefresh = this.playlistExpandable;
            }

            // A manager that is still expanding gets the spinner back.
            if (Radio27117_PlaylistManager.isExpanding(this)) {
                this.startProgress();
            }
        }

        // The volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }

        // -1 asks for the theme's colors until onToolbarSwatchReady supplies a color.
        this.applyToolbarColor(-1);
    }

    /**
     * Dialog 2 is the track info dialog and dialog 3 the progress dialog shown during a lookup;
     * other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog(2) and onSaveInstanceState can
                // reach its fields and scroll view.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Closing by OK or cancel clears showingTrackInfo so the dialog is not
                        // restored.
                        Radio27117.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio27117.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops a running lookup with interruption
                        // and drops the dialog, so the next request builds a fresh one.
                        if (Radio27117.this.currentTask != null) {
                            Radio27117.this.currentTask.cancel(true);
                            Radio27117.this.currentTask = null;
                            Radio27117.this.trackInfoItem = null;
                            Radio27117.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the options menu. Share stays as an always-visible action only when
     * shareMenuEnabled, and refresh stays only when needRefresh. A spinner requested before the
     * menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.startProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * After the superclass teardown, any running lookup is cancelled and the pending item and
     * service reference are dropped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;
    }

    /**
     * Items that return false here fall through to the superclass. Both shuffle items do so, but
     * only after they have changed the order.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.share: {
                String text = "";
                // A service with a current track wins, even if it plays another list. Its text is
                // used unless it is the no_track placeholder, and the current item's url is
                // appended when it is shareable.
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                // Empty text falls back to FallbackText.
                String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, FallbackText.getText(this, this.fallbackIndex))
                        : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // Refresh saves the scroll row, then expands the list again from resources.
                this.savePosition();
                this.expandPlaylist();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistOrder(Playlist.PlaylistOrder.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                this.setPlaylistOrder(Playlist.PlaylistOrder.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat items count as handled only while a list is present.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                // Jumps the list to the service's current row when the service plays this list.
                if (this.isPlayingCurrent() && this.audioService.hasCurrentTrack()) {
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

        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll row and playback state each time the activity leaves the foreground.
        this.savePosition();
        this.retaining = false;
    }

    /**
     * Fills a dialog each time it is shown. For id 2, the artist, album, year, server figures and
     * description sections each show their heading, line and text only when the text is non-empty;
     * otherwise all three are gone. For id 3, the lookup for trackInfoItem starts here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title string.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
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
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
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
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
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
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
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
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out.
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio27117.this.trackInfoScrollY);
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Chooses the lookup by kind of item: live streams go to ExpansionTask for server
            // data, assets to AssetInfoTask with a file descriptor, and everything else to
            // RemoteInfoTask by url. Each task gets a callback tied to this activity and item and
            // is kept in currentTask so it can be cancelled.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                // A live stream is queried only when its url differs from lastHtml.
                // Otherwise the dialog opens without server data.
                if (item.type.isLiveStream()) {
                    if (this.isNewHtml(item.url)) {
                        this.trackInfoItem = item;
                        ExpansionTask expansionTask = new ExpansionTask(new Radio27117TrackInfoExpansionCallback(this, item));
                        this.currentTask = expansionTask;
                        expansionTask.execute(new String[]{item.url});
                    } else {
                        this.showTrackInfo(item, ExpansionResult.empty());
                    }
                } else {
                    this.trackInfoItem = item;
                    LoadCallback callback = new Radio27117TrackInfoLoadCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        this.currentTask = assetInfoTask;

                        try {
                            String fileName = item.url;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Asset path is folder/name when the list has a non-empty folder, else
                            // the bare name: folder audio and file a.mp3 open audio/a.mp3.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.currentTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Radio27117TrackInfoFallbackRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                        this.currentTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{item.url});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Radio27117TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the ringtone type from requestStoragePermission: 1 ringtone, 2
     * notification, 3 alarm, mapped to sound types 1, 2 and 4. The sound is set only when the
     * first grant result is GRANTED; other codes go to the superclass. The pending values are
     * cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * On return to the activity, an expandable list is refreshed according to the manager's stored
     * status. EXPANDED expands again, SAVED reloads with a one-day max age, and other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.isEnabled();
            PlaylistStatus status = Radio27117_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores: the pending lookup, the track info fields and scroll, the menu
     * flags and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The live scroll offset is captured here; elsewhere the field is only reset to 0 or
        // restored.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Reads the play mode, binds to AudioService unless it is bound or a bind is pending,
     * registers the three receivers, and refreshes the now playing area. onStop nulls each
     * receiver field, so each receiver is registered once per start.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // The bind intent names the START action and player type 3; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.mivorio.dev137436.app218623.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app218623.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app218623.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app218623.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app218623.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app218623.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app218623.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app218623.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app218623.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app218623.Radio27117.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app218623.Radio27117.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app218623.Radio27117.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app218623.Radio27117.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app218623.Radio27117.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, filter);
            }
        }

        this.updateNowPlaying();
    }

    /**
     * Saves an expandable list unless the manager is already saving, cancels the cache pass,
     * unbinds, unregisters the receivers and drops the cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio27117_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // A completed or pending bind is undone. bindRequested is reset so onStart binds again.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.audioReceiver != null) {
            this.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.stopProgress();
        // The service connection starts the blinking again while paused.
        this.stopBlinking();
    }

    /**
     * swatch -1 means no swatch, so the controls keep their background. The color goes on to
     * applyToolbarColor, where -1 selects the theme's colors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int color) {
        if (swatch != -1) {
            this.swatchColor = swatch;
            LinearLayout controls = this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.swatchColor);
            }
        }

        this.applyToolbarColor(color);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    static {
        navigationHelper = new MivorioActivity.ParentHelper();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app218623.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ;
            } else if ("com.mivorio.dev137436.app218623.SetRingtoneService.ERROR".equals(action)) {
                ;
            }
        }
    }

    /**
     * Applies the playlist manager's results to this activity.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // updateService is decided against the old list, before this.playlist is replaced. It
            // stays true only when a service exists and has either no list or one that isSameAs
            // ours.
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app218623.Radio27117.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (Radio27117.this.audioService == null
                        || Radio27117.this.audioService.getPlaylist() != null && !Radio27117.this.audioService.getPlaylist().isSameAs(Radio27117.this.playlist)) {
                    updateService = false;
                }

                // The saved repeat mode and order override whatever the loaded file holds.
                Playlist.RepeatMode repeatMode = Playlist.savedRepeatMode(Radio27117.this);
                Playlist.PlaylistOrder order = Radio27117.this.getDefaultOrder();
                Playlist loadedPlaylist = Radio27117_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio27117.this.playlist = loadedPlaylist;
                    Radio27117.this.playlist.repeatMode = repeatMode;
                    Radio27117.this.playlist.order = order;
                    // The list is reconciled with the service, shown, written back, and handed to
                    // the service when updateService allows it.
                    Radio27117.this.syncServicePlaylist(Radio27117.this.playlist);
                    Radio27117.this.refreshList();
                    Radio27117.this.savePlaylist();
                    if (updateService) {
                        Radio27117.this.audioService.setPlaylist(Radio27117.this.playlist);
                        Radio27117.this.audioService.playerType = 3;
                    }

                    Radio27117.this.updateNowPlaying();
                    if (Radio27117.this.audioService != null && Radio27117.this.isPlayingCurrent()
                            && Radio27117.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio27117.this.startBlinking();
                    }
                }
            } else if ("com.mivorio.dev137436.app218623.Radio27117.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio27117.this.expandPlaylist();
            } else if ("com.mivorio.dev137436.app218623.Radio27117.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio27117.this.audioService == null
                        || Radio27117.this.audioService.getPlaylist() != null && !Radio27117.this.audioService.getPlaylist().isSameAs(Radio27117.this.playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.savedRepeatMode(Radio27117.this);
                Playlist.PlaylistOrder order = Radio27117.this.getDefaultOrder();
                Playlist expandedPlaylist = Radio27117_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Radio27117.this.playlist = expandedPlaylist;
                    Radio27117.this.playlist.repeatMode = repeatMode;
                    Radio27117.this.playlist.order = order;
                    Radio27117.this.syncServicePlaylist(Radio27117.this.playlist);
                    Radio27117.this.refreshList();
                    if (updateService) {
                        Radio27117.this.audioService.setPlaylist(Radio27117.this.playlist);
                        Radio27117.this.audioService.playerType = 3;
                    }
                }

                // The spinner stops even when no expanded list came back.
                Radio27117.this.stopProgress();
            } else if ("com.mivorio.dev137436.app218623.Radio27117.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be the exact name of a PlaylistStatus constant, since
                // valueOf throws for any other string; only ERROR_EXPANDING is acted on.
                String status = intent.getStringExtra("com.mivorio.dev137436.app218623.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Radio27117.this.stopProgress();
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
        }
    }

    /**
     * Mirrors AudioService broadcasts in the control bar. Every broadcast is ignored unless the
     * service plays this activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Radio27117.this.isPlayingCurrent()) {
                if ("com.mivorio.dev137436.app218623.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev137436.app218623.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev137436.app218623.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name an AudioService.PlaybackState constant, since
                    // valueOf throws otherwise.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the new title and the pause button, stops the blink and
                        // zeros the progress.
                        case Preparing:
                            if (Radio27117.this.audioService != null) {
                                Radio27117.this.setTrackTitle(Radio27117.this.audioService.getNowPlayingText());
                            }
                            Radio27117.this.updatePlayPauseButtons(true);
                            Radio27117.this.stopBlinking();
                            if (Radio27117.this.seekBar != null) {
                                Radio27117.this.seekBar.setProgress(0);
                            }
                            Radio27117.this.setTimeText("0:00");
                            break;
                        case Stopped:
                            Radio27117.this.resetProgress();
                            Radio27117.this.updatePlayPauseButtons(false);
                            Radio27117.this.stopBlinking();
                            // Stopped blanks the title unless it already shows no_track.
                            if (Radio27117.this.statusText != null && !Radio27117.this.statusText.equals(Radio27117.this.getString(R.string.no_track))) {
                                Radio27117.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            if (Radio27117.this.seekBar != null) {
                                // Playing sets the bar's maximum to the new item's duration before
                                // the progress updates resume.
                                Radio27117.this.seekBar.setMax(Radio27117.this.audioService.getDuration());
                            }
                            Radio27117.this.updateNowPlaying();
                            Radio27117.this.updatePlayPauseButtons(true);
                            Radio27117.this.stopBlinking();
                            break;
                        // Paused shows the play button and starts the blink on the time view.
                        case Paused:
                            Radio27117.this.updatePlayPauseButtons(false);
                            Radio27117.this.startBlinking();
                            break;
                        default:
                            break;
                    }

                    // Rows are redrawn after each state change so that their play state stays
                    // current.
                    RecyclerView.Adapter adapter = Radio27117.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev137436.app218623.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Radio27117.this.seekBar != null) {
                        // SEEK_POSITION defaults to 0 when missing.
                        int position = intent.getIntExtra("com.mivorio.dev137436.app218623.extra.SEEK_POSITION", 0);
                        Radio27117.this.seekBar.setProgress(position);
                        Radio27117.this.setTimeText(TimeFormat.format(position));
                    } else {
                        int position = intent.getIntExtra("com.mivorio.dev137436.app218623.extra.SEEK_POSITION", 0);
                        Radio27117.this.setTimeText(TimeFormat.format(position));
                    }
                } else if ("com.mivorio.dev137436.app218623.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev137436.app218623.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. Non-empty text that arrives while the service is
                    // stopped is blanked, unless the title is null or already shows no_track.
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        if (Radio27117.this.audioService != null && Radio27117.this.audioService.getState() == AudioService.PlaybackState.Stopped
                                && Radio27117.this.statusText != null
                                && !Radio27117.this.statusText.equals(Radio27117.this.getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = Radio27117.this.getString(R.string.no_track);
                    }

                    Radio27117.this.setTrackTitle(nowPlaying);
                } else if ("com.mivorio.dev137436.app218623.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title text.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app218623.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Radio27117.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache record of each row with the files on storage and with what the service
     * is doing, off the UI thread. onPostExecute redraws the list when any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio27117 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean changed;
            // Nothing is done without a list or a bound cache.
            if (this.activity.playlist != null && this.activity.audioCache != null) {
                boolean storageReady = ConnectivityHelper.isStorageAvailable();
                boolean connected = ConnectivityHelper.isOnline();
                if (this.activity.audioService != null) {
                    boolean isCurrentPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in, so
                    // isSameItem finds no current item.
                    AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    // isCancelled is checked on each row, so a cancel from onStop ends the loop
                    // early.
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            String fileName = item.url;
                            boolean isCurrentItem = item.isSameItem(currentItem);
                            if (this.activity.audioCache.contains(fileName)) {
                                CacheItem cacheItem = this.activity.audioCache.getItem(fileName);
                                // A completed record whose file is missing, or whose storage is
                                // unavailable, is marked incomplete.
                                if (cacheItem.completed && !(storageReady && this.activity.isCachedFilePresent(fileName))) {
                                    this.activity.audioCache.setCompleted(fileName, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With a connection, queued rows that are downloadable and not
                                // live start downloading. Otherwise a row marked PLAYING or
                                // STREAMING that is not the service's current item is set to
                                // STOPPED.
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCache.startDownload(item.url, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    this.activity.audioCache.setStatus(fileName, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current row takes STREAMING, PLAYING or PAUSED from the service.
                            // With three rows, row 1 streaming on the service and row 2 still
                            // marked PLAYING, row 2 becomes STOPPED, row 1 STREAMING, and the
                            // result is true.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCache.setStatus(fileName, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.audioCache.setStatus(fileName, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCache.setStatus(fileName, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the completed check runs.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            String fileName = item.url;
                            if (this.activity.audioCache.contains(fileName) && this.activity.audioCache.getItem(fileName).completed
                                    && !(storageReady && this.activity.isCachedFilePresent(fileName))) {
                                this.activity.audioCache.setCompleted(fileName, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task or an unchanged result leaves the list as it is.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
