/*
 * Shows a radio playlist in a RecyclerView and controls its playback through a bound AudioService.
 * Creation either asks the Radio27120_PlaylistManager service to load or expand the list, or
 * builds it from resource arrays; the manager's broadcasts then replace the shared playlist field,
 * which is handed to the service when it plays the same list. Playback news arrives through
 * AudioService broadcasts, which are dropped unless isPlayingThisPlaylist holds, and through a
 * one-second polling runnable. onStart binds and registers the receivers and onStop undoes both,
 * so code reading audioService guards against null. Row context menus offer track info, sharing
 * and sound settings.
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
 * The activity is its own click listener for the control bar and its own row click and row context
 * menu listener, and refreshPlaylistView passes it to the PlaylistAdapter constructor. Several
 * overrides below answer hooks of MivorioActivity, such as the toolbar swatch, parent reachability
 * and custom window colour.
 */
public class Radio27120
    extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.OnPlaylistItemClickListener,
        PlaylistAdapter.OnPlaylistItemContextMenuListener {

    /* Types of items to context menu. */
    private static final int ITEM_RINGTONE = 1;
    /**
     * Each ITEM_ constant is the group id of a context menu entry, while the entry's item id
     * carries the row position. ITEM_RINGTONE, ITEM_NOTIFICATION_SOUND and ITEM_ALARM_SOUND are
     * also pendingType values and the request codes passed to requestPermissions, which
     * onRequestPermissionsResult switches on, so they must stay distinct from each other.
     */
    private static final int ITEM_NOTIFICATION_SOUND = 2;
    private static final int ITEM_ALARM_SOUND = 3;
    private static final int ITEM_SHARE = 4;
    private static final int ITEM_TRACK_INFO = 6;

    /**
     * Action groups that onContextItemSelected matches for downloading, playing, pausing,
     * stopping, reprioritising and uncaching the selected row.
     */
    private static final int ITEM_BACKGROUND_DOWNLOAD = 11;
    private static final int ITEM_STREAM_DOWNLOAD = 12;
    private static final int ITEM_CANCEL_DOWNLOAD = 13;
    private static final int ITEM_PLAY_TRACK = 14;
    private static final int ITEM_STREAM_TRACK = 15;
    private static final int ITEM_PAUSE_TRACK = 16;
    private static final int ITEM_STOP_TRACK = 17;
    private static final int ITEM_CHANGE_PRIORITY = 18;
    private static final int ITEM_REMOVE_FROM_CACHE = 19;

    // Request codes.
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Dialogs:
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed dialogs shown with showDialog. The DIALOG_GETTING_TRACK_INFO spinner
     * starts the lookup from its onPrepareDialog pass, and DIALOG_TRACK_INFO shows the result held
     * in the trackInfo fields.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Platform line separator, used to stack the station title, the song title and each station
     * status line in the track info strings.
     */
    private static final String NEW_LINE = System.getProperty("line.separator");

    private static boolean firstRun = true;
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable passes
     * it this activity and the material key.
     */
    private static MivorioActivity.ParentHelper sParentHelper = new MivorioActivity.ParentHelper();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 marks the id as not yet chosen. onCreate replaces it with FallbackText.getDefaultId, and
     * both share paths pass it to FallbackText.getText to name the station when no track text
     * exists.
     */
    int themeId = -1;

    /**
     * Whether the playlist comes from the PlaylistManager service rather than straight from
     * resources. It decides whether onRestart reloads or expands and whether onStop saves, and it
     * is kept across recreation under PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or playlist refresh starts track 0 and clears the
     * flag. onCreate resets it to false on each creation.
     */
    private boolean playlistRefreshPending;
    /**
     * The list shown in the recycler. When isSameAs reports the service's list as the same list,
     * the service's instance replaces it, so index changes made by the service show up here.
     */
    private Playlist playlist;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved as
     * StatusText and written back on recreation, and the Stopped and text-change handlers compare
     * it with the no_track string.
     */
    private String statusText;
    /**
     * Refreshed from PodcastPreferences.getDefaultPlayMode on each onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;
    private int lastRotation = -1;

    private SeekBar seekBar;
    private ImageButton playButton;
    private TextView currentTimeView;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private int toolbarColor;
    /**
     * One Toast reused by showToast, so each new message replaces the text of the previous one.
     */
    private Toast toast = null;
    /**
     * Colour applied to the control icons and texts; the initial value lasts only until
     * applyThemeColor runs at the end of onCreate.
     */
    private int iconColor = -536870913;
    private int tintColor = -536870913;
    /**
     * Keeps the refresh item in the options menu. It is set when the playlist is expandable and
     * saved as NeedRefreshAction, so a recreated activity builds the same menu.
     */
    private boolean refreshActionNeeded;
    /**
     * Held so the refresh spinner can be set or removed later; null while the menu is not built or
     * after the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before refreshMenuItem existed. onCreateOptionsMenu shows the
     * spinner once it finds the item, and the flag survives recreation as
     * StartProgressWhenActionReady.
     */
    private boolean progressPending;
    /**
     * serviceBound turns true in onServiceConnected, while serviceBinding is set as soon as
     * bindService is called. Together they keep onStart from binding twice while a connection is
     * pending, and onStop unbinds in either case.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheServiceBound;
    /**
     * Reference taken from the service binder. onStop unbinds but leaves it set, and
     * onServiceDisconnected clears only serviceBound; onDestroy is where it is set back to null,
     * so callers null-check it before the first connection.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and set back to false in onPause.
     */
    private boolean retainingInstance;
    private boolean showShareAction = true;
    /**
     * True while the track info dialog is open. showTrackInfo sets it, OK and cancel clear it, and
     * it is saved as ShowingTrackInfo; onPrepareDialog fills the dialog only while it holds, and
     * onCreate then loads the playlist with a zero age limit.
     */
    boolean showingTrackInfo;
    /**
     * A sound request waiting for a permission answer: pendingType holds one of the three sound
     * ITEM_ values and pendingIndex holds the row. -1 in either field means nothing is pending,
     * which onActivityResult checks before resuming.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Gates for the sound and share entries of the row context menu and for acting on them in
     * onContextItemSelected. With these initial values the menu offers track info and share.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Next visibility for the time label in the blink runnable; each tick applies it and then
     * flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so posted runnables such as the track info
     * results run on the UI thread.
     */
    private final Handler handler = new Handler();

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cache state check that onStop cancels and drops.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Content of the track info dialog. The fields are filled before the dialog is shown, saved in
     * onSaveInstanceState and restored in onCreate, so a dialog rebuilt after rotation shows the
     * same text at the same scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a lookup is pending. It is saved as
     * GettingTrackInfo, and when restored it also makes onCreate load the playlist with a zero age
     * limit.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task, kept so the spinner's cancel listener and onDestroy can cancel it.
     */
    Cancellable trackInfoTask;
    /**
     * URL recorded as giving no station status; isNewHtml skips the status lookup for a URL equal
     * to it. It is restored in onCreate and saved in onSaveInstanceState.
     */
    volatile String lastBadHtml;
    /**
     * Inflated once by onCreateDialog. onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    private DialogHolder pendingDialog;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        // This Activity is not a detail activity.
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return sParentHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the colours picked for the toolbar, where -1 for either colour means none was
     * found. The controls bar takes the dominant colour, and applyThemeColor handles the accent,
     * falling back to the theme when it is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int dominantColor, int accentColor) {
        if (dominantColor != -1) {
            // Set items with same color as toolbar.
            toolbarColor = dominantColor;

            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                // Set the background color to match the toolbar.
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // Set items with accent-color.
        applyThemeColor(accentColor);
    }

    /**
     * Picks iconColor from the accent or, when the accent is -1, from textColorPrimary of the
     * toolbar_theme style. It then tints the play, pause and stop images and colours the title and
     * time texts. If the style does not resolve and no accent is given, iconColor keeps its
     * earlier value. Each view is null-checked because the control bar may not have been inflated.
     */
    private void applyThemeColor(int accentColor) {
        if (accentColor == -1) {
            // Get the textColorPrimary from theme.
            int styleResourceId = ThemeAttributes.resolveAttribute(this,
                    R.attr.toolbar_theme);
            if (styleResourceId != 0) {
                iconColor = ThemeAttributes.getTextColorPrimary(
                        ThemeAttributes.getThemedContext(this, styleResourceId));
            }
        } else {
            iconColor = accentColor;
        }

        // Set tint for any toolbar drawables to match the textColorPrimary in the theme.
        tintColor = iconColor;
        // tintColor starts as iconColor and, when the style resolves, becomes the style's accent,
        // with iconColor passed as the fallback.
        int styleResourceId = ThemeAttributes.resolveAttribute(this, R.attr.toolbar_theme);
        if (styleResourceId != 0) {
            tintColor = ThemeAttributes.getAccentColor(
                    ThemeAttributes.getThemedContext(this, styleResourceId),
                    iconColor);
        }

        ImageView playImage = findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(iconColor);
        }

        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(iconColor);
        }

        ImageView stopImage = findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds the share line for one item: the listening_to string around a title with details, or
     * around the bare URL when there is no title. For title Song, artist A, no album and year 1999
     * the inner text is Song (A, 1999), followed by a space and the URL when hasShareableUrl is
     * true. A null item gives the format with an empty argument.
     */
    private String buildNowPlayingText(AudioItem currentItem) {
        String nowPlayingText;

        if (currentItem != null) {
            nowPlayingText = currentItem.title;
            if (nowPlayingText != null && nowPlayingText.length() > 0) {
                String artist = currentItem.artist;
                String album = currentItem.album;
                String year = currentItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Details come in the fixed order artist, album, year, joined by a comma and a
                // space, and parentheses are added only when at least one of them is non-empty;
                // title Song with album B alone gives Song (B).
                if (hasArtist || hasAlbum || hasYear) {
                    String details = nowPlayingText + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    nowPlayingText = details + ")";
                }

                // The title is non-empty at this point, so the URL follows after one space.
                if (currentItem.hasShareableUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += currentItem.url;
                }
            } else {
                // No title, so use the link (if any).
                String url = currentItem.url;
                // Without a title, any non-empty URL is used whether or not hasShareableUrl holds;
                // a null or empty URL yields an empty inner text.
                if (url != null && url.length() > 0) {
                    nowPlayingText = currentItem.url;
                } else {
                    nowPlayingText = "";
                }
            }
        } else {
            nowPlayingText = "";
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Inflates the control bar, wires the buttons and the recycler and restores saved state. It
     * then takes one of three playlist paths: a load request when the list is expandable and the
     * manager is idle, a list built from resource arrays when it is not expandable, or waiting for
     * the manager's broadcasts when a load is already running. Theme colours are applied last,
     * after the control views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio27120_activity_title);

        ViewStub playbackControls = findViewById(R.id.music_controls);
        if (playbackControls != null) {
            // We have this control.
            playbackControls.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root with the id it has in radio_controls instead of an id
            // set on the stub.
            playbackControls.setInflatedId(View.NO_ID);
            View controlsView = playbackControls.inflate();
            if (controlsView == null) {
                // No controls to show.
                playbackControls.setVisibility(View.GONE);
            }
        }

        // The buttons are found once and cached; onClick dispatches on the view id, so every
        // control shares the one listener.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            // OnClickListener to respond to clicks in the play button.
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            // OnClickListener to respond to clicks in the pause button.
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Unlike the controls, the recycler is not null-checked, so audio_main must contain it. A
        // fixed size tells RecyclerView that item changes do not alter the recycler's own size.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the unset value -1 is replaced.
        if (themeId == -1) {
            themeId = FallbackText.getDefaultId(this);
        }

        // Set when a track info lookup was pending at save time; together with showingTrackInfo it
        // chooses the playlist age limit below.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Restore info for getting track info (if running).
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (trackInfoItem != null);

            // Restore track info strings.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore status line.
            statusText = savedInstanceState.getString("StatusText");
            // A saved status line goes back to the title view right away, before any service
            // broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three flags restore the menu state: whether the refresh spinner was still
            // waiting for its item, whether the refresh item is kept, and whether the playlist is
            // expandable.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Each creation starts with no pending auto-play of track 0.
        playlistRefreshPending = false;
        final long millisecsMaxAge;
        // The age limit is zero when a track info dialog was open or loading, otherwise
        // DateUtils.DAY_IN_MILLIS, that is 86,400,000 ms; it is sent to the manager as
        // MAX_AGE_MILLISECS.
        boolean showingTrackInfoMaybe = (showingTrackInfo || gettingTrackInfo);
        if (!Radio27120_PlaylistManager.isLoading(this)) {
            // The assignment inside the condition stores the expandable result in the field and
            // tests it at once. refreshActionNeeded is turned on here; the other branch leaves it
            // as restored or false, which removes the refresh item from the menu.
            if (playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio27120_track_types,
                    R.array.Radio27120_track_files)) {
                refreshActionNeeded = true;

                // Get any updates to the playlist.
                millisecsMaxAge = showingTrackInfoMaybe ? 0L : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(millisecsMaxAge);
            } else {
                // The playlist was not expandable, so use the basic file.
                Playlist.Builder listBuilder = new Playlist.Builder(this);
                // The uniqueId string matches the one expandPlaylist gives its simple list.
                listBuilder.uniqueId = "Radio27120/radio_playlist_218623_137436_27120";
                Playlist.Builder resourceBuilder = listBuilder.fromResources(this,
                        R.array.Radio27120_track_files,
                        R.array.Radio27120_track_titles,
                        R.array.Radio27120_track_descriptions,
                        R.array.Radio27120_track_types);
                // Order and repeat mode come from the saved preferences through getPlaylistMode
                // and Playlist.savedRepeatMode, and the owner is this activity's class name.
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.order = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.savedRepeatMode(this);
                resourceBuilder.ownerClassName = getClass().getName();
                // The built list is shown at once; onServiceConnected later hands it to the
                // service if the service has no list.
                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        } else {
            // A restored instance already has the expandable flag from its bundle, so the flag is
            // computed only on a fresh start; refreshActionNeeded takes the same value.
            if ((savedInstanceState == null)) {
                refreshActionNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio27120_track_types,
                        R.array.Radio27120_track_files);
            }

            // An expansion in progress shows the spinner, or marks it pending until the menu
            // exists; PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
            if (Radio27120_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Set the Activity volume control stream to the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load a banner ad.
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save the current screen orientation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is recorded at creation; a null display leaves lastRotation at -1.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // With -1 the icon colour comes from the toolbar theme; onToolbarSwatchReady can later
        // replace it with an accent.
        applyThemeColor(-1);
    }

    /**
     * Builds each managed dialog once per id. Activity then calls onPrepareDialog before each
     * showing, and removeDialog discards the instance so the next showDialog builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        final ProgressDialog progressDialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The info layout is kept in trackInfoView and inflated without a parent, since
                // the AlertDialog holds it as its view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both OK and cancel clear the flag, so a later save no longer
                                // records the dialog as open.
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
                // The track info is filled in by onPrepareDialog().
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate spinner shown while the lookup runs; showing it is what starts the
                // lookup, from onPrepareDialog.
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the running task.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return (dialog);
    }

    /**
     * For the info dialog, copies the trackInfo fields into the views, but only while
     * showingTrackInfo is true and the view has been inflated. For the spinner, starts the lookup,
     * which later ends in showTrackInfo or in a fallback or error runnable.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Each section below follows one rule: heading, divider and text become visible, with
            // the text set, when the string is non-null and non-empty; otherwise all three are
            // GONE. The title is not hidden, and an empty one shows track_has_no_title.
            if (showingTrackInfo && (trackInfoView != null)) {
                // Set the track info in the dialog.
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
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

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                // The scroll is posted so it runs after the dialog lays out the new text.
                // trackInfoScrollY is zero after showTrackInfo, or the offset saved in the bundle
                // after recreation.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Scroll to the desired Y position.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The item comes from trackInfoItem, set by the context menu or restored. The lookup
            // is chosen by type: assets get AssetInfoTask, other non-stream files get
            // RemoteInfoTask, and live streams get an ExpansionTask for the station status or the
            // basic info at once.
            final AudioItem currentItem = trackInfoItem;
            if (currentItem != null) {
                if (!currentItem.type.isLiveStream()) {
                    trackInfoItem = currentItem;

                    boolean isAsset = currentItem.isAsset();
                    LoadCallback callback = new Radio27120TrackInfoLoadCallback(this, currentItem);

                    if (isAsset) {
                        // Get the asset file info.
                        AssetInfoTask assetInfoTask;
                        trackInfoTask = assetInfoTask = new AssetInfoTask(callback);
                        try {
                            String path = currentItem.url;
                            // Assets may sit in the playlist's folder: folder audio with url a.mp3
                            // gives the asset path audio/a.mp3, while a null or empty folder
                            // leaves the url as it is.
                            String audioFolder = playlist != null ? playlist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                path = audioFolder + "/" + path;
                            }

                            // openFd throws an IOException when the asset is missing or stored
                            // compressed. The catch clears the lookup and shows the item's own
                            // info.
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            assetInfoTask.execute(afd);
                        } catch (IOException x) {
                            x.printStackTrace();

                            // On failure the task and item are cleared before the fallback runs,
                            // so neither the spinner's cancel listener nor the saved state sees a
                            // lookup.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                // Posted through the handler, so the fallback runs after
                                // onPrepareDialog returns.
                                handler.post(new Radio27120TrackInfoFallbackRunnable(this, currentItem));
                            }
                        }
                    } else {
                        // Get the remote file info.
                        RemoteInfoTask remoteInfoTask =
                                new RemoteInfoTask(callback);
                        // Stored in trackInfoTask before execute, so a cancel during the download
                        // reaches the task.
                        trackInfoTask = remoteInfoTask;

                        remoteInfoTask.execute(currentItem.url);
                    }
                } else {
                    // This is Shoutcast, get the station status.
                    if (isNewHtml(currentItem.url)) {
                        // Expand the M3U and get the status.
                        trackInfoItem = currentItem;
                        ExpansionTask expansionTask = new ExpansionTask(new Radio27120TrackInfoExpansionCallback(this, currentItem));
                        trackInfoTask = expansionTask;
                        expansionTask.execute(currentItem.url);
                    } else {
                        // The station status is known to be unavailable, so show the basic info.
                        showTrackInfo(currentItem, ExpansionResult.empty());
                    }
                }
            } else {
                // There is no item to get the info for.
                if (handler != null) {
                    // With no item the error runnable is posted, which also runs after
                    // onPrepareDialog returns.
                    handler.post(new Radio27120TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Result path for the lookups. It clears the task and item at once, then on the UI thread
     * removes the spinner, fills the fields through setTrackInfoText, resets the scroll to the top
     * and shows the info dialog. showingTrackInfo must be set before showDialog, since
     * onPrepareDialog fills the views only while it is true.
     */
    void showTrackInfo(final AudioItem item, final ExpansionResult result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfoText(item, result);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Drops the finished lookup: the task and the pending item.
     */
    static void clearTrackInfo(Radio27120 owner) {
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
    }

    /**
     * Resets only the stored scroll offset, so the next fill of the info dialog starts at the top.
     */
    static void refreshTrackInfoView(Radio27120 owner) {
        owner.trackInfoScrollY = 0;
    }

    /**
     * Nothing to do here: onPrepareDialog(DIALOG_TRACK_INFO) fills the view from the fields.
     */
    static void prepareTrackInfoDialog(Radio27120 owner) {
    }

    /**
     * Fills the trackInfo strings for a live stream. ExpansionResult.empty() is a shared marker
     * compared by identity that means no station data; with it, only the title and description are
     * set. Artist, album and year are always cleared, so their rows stay hidden.
     */
    private void setTrackInfoText(AudioItem item, ExpansionResult result) {
        // With station data, the song goes below the item title after a blank line, for example
        // Station, then an empty line, then Song. The status block lists online or offline,
        // current and unique listeners, peak, maximum and bitrate, one per line, and any nonzero
        // online value counts as online.
        if ((result != null) && (result != ExpansionResult.empty())) {
            // We have data from the station.
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + NEW_LINE + NEW_LINE + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // Set the station status string.
            trackInfoShoutcast =
                    (
                            (result.online != 0)
                                    ? getString(R.string.metadata_status_online)
                                    : getString(R.string.metadata_status_offline))
                            + NEW_LINE
                            + getString(R.string.metadata_current_listeners,
                            result.currentListeners,
                            result.uniqueListeners) + NEW_LINE
                            + getString(R.string.metadata_peak_listeners,
                            result.peakListeners) + NEW_LINE
                            + getString(R.string.metadata_max_listeners,
                            result.maxListeners) + NEW_LINE
                            + getString(R.string.metadata_bitrate,
                            result.bitrate);
        } else {
            // We have no data from the station.
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Clearing these keeps values from an earlier file lookup out of this dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description is the playlist item's own text, not station data.
        trackInfoDescription = item.description;
    }

    /**
     * Shows a two-button confirmation in which one listener gets both the OK and the cancel press
     * and must switch on whichButton; the cancel listener covers dismissal by back or by touching
     * outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Flags the retain and returns the base class result unchanged.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return (super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * Inflates the options menu into the toolbar, keeps or removes the share and refresh items
     * according to the flags, and stores the refresh item so showRefreshProgress can put a spinner
     * on it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate menu resource file.
        MenuInflater menuInflater = getMenuInflater();

        // Inflate the menu into the Toolbar.
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove the share option.
            menu.removeItem(R.id.share);
        }

        // A spinner requested before the menu existed is applied now. Without the refresh action,
        // the item and its reference are dropped, and later spinner requests only set
        // progressPending.
        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Build the current options menu.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar items. Any item left unhandled here, including the shuffle items, whose
     * cases leave handled false, is also passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Respond to a click on the "Share button".
            case R.id.share: {
                String shareText = "";

                // Share text comes first from the service's now-playing text plus the shareable
                // URL of its current item, then from the playlist's current item; the station name
                // from FallbackText is used whenever these give nothing.
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    // Share the current station and track.
                    String currentTrack = audioService.getNowPlayingText();
                    // The service's no_track text counts as nothing playing, though the current
                    // item's URL may still be shared alone.
                    if (currentTrack != null && currentTrack.length() > 0 &&
                            !currentTrack.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, currentTrack);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Make sure we can share something.
                if (shareText.length() == 0) {
                    String stationName = FallbackText.getText(this, themeId);
                    shareText = getString(R.string.listening_to, stationName);
                }

                // Start the sharing intent.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);

                // Done.
                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    // Stop playback.
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                handled = true;
                break;

            // The scroll position and playback state are saved first, because the expanded list
            // arrives later through PLAYLIST_EXPANDED and refreshPlaylistView scrolls to the saved
            // listIndex.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                handled = true;
                break;

            // Changing the order updates both lists and the saved preference without a toast,
            // since modeText is null.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;

            // The repeat items count as handled only when a playlist exists; otherwise they pass
            // to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // isPlayingThisPlaylist already ensures audioService is non-null here, and the row
            // scrolled to is the current index of the service's list.
            case R.id.goto_current_track:
                // Scroll to the row that plays, if this playlist plays.
                if (isPlayingThisPlaylist() && audioService.hasCurrentTrack()) {
                    layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            default:
                break;
        }

        // If we've handled the click, return true, otherwise pass it up.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return (handled);
    }

    /**
     * Builds the row menu with the position as each entry's item id and the action type as its
     * group id, which onContextItemSelected reads back. Nothing is added for a position outside
     * the playlist; a null item still gets a generic header and the permitted sound and share
     * entries, but no track info entry.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {

            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
                String title = selectedItem.title;
                menu.setHeaderTitle(title);

                menu.add(ITEM_TRACK_INFO,
                        position,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add items based on the flags.
            if (ringtoneAllowed) {
                // Only allow ringtones on phones.
                if (hasCellularService()) {
                    menu.add(ITEM_RINGTONE,
                            position,
                            0,
                            R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(ITEM_NOTIFICATION_SOUND,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(ITEM_ALARM_SOUND,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(ITEM_SHARE,
                        position,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches row menu choices by group id and uses the item id as the playlist position;
     * unknown groups fall through to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        // The item id here is the playlist position set in onCreateItemContextMenu, not a resource
        // id. A value of -1 counts as no selection and goes to super.
        int actionIndex = item.getItemId();
        if (actionIndex != -1) {
            // A Context Menu was clicked on.
            handled = true;
            switch (item.getGroupId()) {
                case ITEM_RINGTONE:
                    if (ringtoneAllowed) {
                        // Make sure we may write the settings.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(ITEM_RINGTONE, actionIndex);
                        } else {
                            requestWriteSettingsPermission(ITEM_RINGTONE,
                                    actionIndex);
                        }
                    }
                    break;

                case ITEM_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        // Make sure we may write the settings.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(ITEM_NOTIFICATION_SOUND,
                                    actionIndex);
                        } else {
                            requestWriteSettingsPermission(ITEM_NOTIFICATION_SOUND,
                                    actionIndex);
                        }
                    }
                    break;

                case ITEM_ALARM_SOUND:
                    if (alarmAllowed) {
                        // Make sure we may write the settings.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(ITEM_ALARM_SOUND,
                                    actionIndex);
                        } else {
                            requestWriteSettingsPermission(ITEM_ALARM_SOUND,
                                    actionIndex);
                        }
                    }
                    break;

                // Sharing rebuilds the text from the chosen row rather than the playing track, and
                // an empty result falls back to the station name.
                case ITEM_SHARE:
                    if (shareAllowed) {
                        Intent sendIntent = null;
                        String shareText = "";

                        // Get the current playlist.
                        if (playlist != null) {
                            // Get the selected item.
                            AudioItem selectedItem = playlist.getItem(actionIndex);
                            if (selectedItem != null) {
                                shareText = buildNowPlayingText(selectedItem);

                                // Make sure we can share something.
                                if (shareText.length() == 0) {
                                    String stationName = FallbackText.getText(this, themeId);
                                    shareText = getString(R.string.listening_to, stationName);
                                }

                                // Create a new Intent and then set the text into it.
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            // Start the sharing intent.
                            startActivity(sendIntent);
                        }
                    }
                    break;

                // trackInfoItem must be set before showDialog, since the spinner's onPrepareDialog
                // reads it to start the lookup.
                case ITEM_TRACK_INFO:
                    if (playlist != null) {
                        // Get the corresponding item.
                        AudioItem selectedItem = playlist.getItem(actionIndex);

                        // Get the track info.
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();

                            // Save the item and then get the track info.
                            trackInfoItem = selectedItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // A downloadable, non-stream item is downloaded directly through a bound cache
                // service; otherwise a DOWNLOAD intent goes to AudioCacheService with AUTOPLAY
                // true. The stream download case below differs only in passing false.
                case ITEM_BACKGROUND_DOWNLOAD:
                    if (playlist != null) {
                        // Get the selected item.
                        AudioItem selectedItem = playlist.getItem(actionIndex);

                        // Make sure we have one.
                        if (selectedItem != null && selectedItem.isDownloadable()
                                && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selectedItem.url, false, true);
                            } else {
                                // Ask the cache service to download the item and play it.
                                Intent intent = new Intent("com.mivorio.dev137436.app218623.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app218623.extra.FROM_URI",
                                        selectedItem.url);
                                intent.putExtra("com.mivorio.dev137436.app218623.extra.AUTOPLAY",
                                        true);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case ITEM_STREAM_DOWNLOAD:
                    if (playlist != null) {
                        // Get the selected item.
                        AudioItem selectedItem = playlist.getItem(actionIndex);

                        // Make sure we have one.
                        if (selectedItem != null && selectedItem.isDownloadable()
                                && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selectedItem.url, false, false);
                            } else {
                                // Ask the cache service to download the item.
                                Intent intent = new Intent("com.mivorio.dev137436.app218623.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app218623.extra.FROM_URI",
                                        selectedItem.url);
                                intent.putExtra("com.mivorio.dev137436.app218623.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; this case has no intent route.
                case ITEM_CANCEL_DOWNLOAD:
                    if ((playlist != null)
                            && (audioCacheService != null)) {
                        // Get the selected item.
                        AudioItem selectedItem = playlist.getItem(actionIndex);

                        // Cancel its download.
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.url);
                        }
                    }
                    break;

                // Both the play and the stream entries call playTrack the same way.
                case ITEM_PLAY_TRACK:
                    // Start playing the selected item.
                    playTrack(actionIndex);
                    break;

                case ITEM_STREAM_TRACK:
                    // Start streaming the selected item.
                    playTrack(actionIndex);
                    break;

                // Only the current row of the list the service is playing can be paused or
                // stopped; autoplay is turned off and the player type set before the intent goes
                // out.
                case ITEM_PAUSE_TRACK:
                    // Make sure we have a playlist and we are playing this one.
                    if ((audioService != null)
                            && (playlist != null)
                            && playlist.isSameAs(audioService.getPlaylist())) {
                        // Pause only the current item.
                        if (playlist.isCurrentIndex(actionIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass()));
                        }
                    }
                    break;

                case ITEM_STOP_TRACK:
                    // Make sure we have a playlist and we are playing this one.
                    if ((audioService != null)
                            && (playlist != null)
                            && playlist.isSameAs(audioService.getPlaylist())) {
                        // Stop only the current item.
                        if (playlist.isCurrentIndex(actionIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()));
                        }
                    }
                    break;

                // The current track of the playing list is stopped directly before its cache
                // priority goes to 0; for other rows only the priority changes, which needs a
                // bound cache service. The rows are redrawn when anything changed.
                case ITEM_CHANGE_PRIORITY:
                    if ((audioService != null)
                            && (playlist != null)) {
                        boolean listChanged;

                        // If this is the track being played, stop it first.
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(actionIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setPriority(playlist.getUrl(actionIndex), 0);
                            }
                            listChanged = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPriority(playlist.getUrl(actionIndex), 0);
                            listChanged = true;
                        } else {
                            listChanged = false;
                        }

                        // Refresh the list if necessary.
                        if (listChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the row's file from the cache through the bound service, or with a
                // DELETE intent when the service is not bound.
                case ITEM_REMOVE_FROM_CACHE:
                    if (playlist != null) {
                        // Get the corresponding item.
                        AudioItem selectedItem = playlist.getItem(actionIndex);

                        // Remove it from the cache if possible.
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                // Ask the cache service to delete the item.
                                audioCacheService.deleteItem(selectedItem.url);
                            } else {
                                // Ask the cache service to delete the item.
                                Intent intent = new Intent("com.mivorio.dev137436.app218623.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app218623.extra.FROM_URI",
                                        selectedItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    // We didn't handle the Context Menu item.
                    handled = false;
                    break;
            }
        }

        // If we have not handled this Context Menu item, get super to handle it.
        if (!handled) {
            handled = super.onContextItemSelected(item);
        }

        return (handled);
    }

    /**
     * Binds to AudioService, registers the three receivers and refreshes the control bar. onStop
     * undoes each step, which keeps the pairs balanced over repeated start and stop cycles.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get the player type.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the audio service, unless we are already bound or binding.
        if (!serviceBound && !serviceBinding) {
            // serviceBinding is set before bindService, so a second onStart during the pending
            // bind does not bind again.
            serviceBinding = true;

            // Bind to the AudioService.
            Intent bindIntent = new Intent("com.mivorio.dev137436.app218623.audio.action.START", null, this,
                    AudioService.class);
            bindIntent.putExtra("com.mivorio.dev137436.app218623.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen for AudioService broadcasts.
        if (audioServiceReceiver == null) {
            // Build an intent filter to listen to the broadcasts.
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app218623.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app218623.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app218623.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app218623.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app218623.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create and register the broadcast receiver.
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Listen for SetRingtoneService broadcasts.
        if (setRingtoneReceiver == null) {
            // Build an intent filter to listen to the broadcasts.
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app218623.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app218623.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create and register the broadcast receiver.
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Listen for PlaylistManager broadcasts (playlist loaded, saved or expanded).
        if (playlistManagerReceiver == null) {
            // These actions cover a load that succeeded or failed, a save, an expansion and
            // errors; PlaylistManagerReceiver answers each one.
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app218623.Radio27120.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app218623.Radio27120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app218623.Radio27120.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app218623.Radio27120.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app218623.Radio27120.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create and register the broadcast receiver.
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // audioService is kept after onStop and cleared only in onDestroy, so on a restart this
        // can refresh from the earlier reference before the new connection arrives;
        // onServiceConnected then refreshes again.
        updateNowPlayingUi();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy.
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes every key that onCreate reads back: the pending lookup item, the track info flag,
     * text and scroll, the spinner and refresh flags, the expandable flag and the status line.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the info for getting track info (if running).
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        // Save the track info position and content.
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the dialog is shown; otherwise no offset is
        // saved, and it restores as 0.
        if (showingTrackInfo && trackInfoView != null) {
            // Get the track info scroll position.
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save track info strings.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save progress and action status.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Status line text.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Returning from the stopped state reuses the manager's last status: EXPANDED requests a new
     * expansion, SAVED reloads the file with a one-day age limit, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.isEnabled();

            // See whether to expand or to reload the playlist.
            PlaylistStatus status = Radio27120_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Saves the scroll position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save the current file list location.
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache check,
     * unbinds, unregisters the three receivers and drops the cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save an expandable playlist unless it is already being saved.
        if (playlistExpandable && !Radio27120_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service if we were bound.
        if (serviceBound || serviceBinding) {
            // Unbinds a completed or pending connection; the binding flag is reset at the same
            // time.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister the receivers.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Reset the references.
        trackTitleView = null;
        // With trackTitleView null, updateNowPlayingUi writes the title again after the next
        // onStart. seekBar is looked up again by the Stopped handler or the progress loop.
        seekBar = null;

        // Get rid of any progress indicator.
        hideRefreshProgress();

        // The service connection starts the blinking again while paused.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Cancels a running lookup and drops the item and service references of this instance.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancel any running track info task.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
    }

    @Override
    protected void onUserLeaveHint() {
        // The audio plays in the background, so we do nothing.
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Connection to the AudioService.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // On connection the activity takes the service reference, refreshes the controls and
        // restarts the blink when this list is paused. It then reconciles playlists: a non-empty
        // service list that isSameAs ours replaces our instance, a missing or empty one receives
        // ours, and a different non-empty list is left alone.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Get a reference to the audio service.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();

            serviceBound = true;

            // Update our interface based on the audio service's current state.
            updateNowPlayingUi();

            // Blink the time while this playlist is paused.
            if ((audioService != null) &&
                    isPlayingThisPlaylist() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                // The blink marks a paused list; the Playing, Preparing and Stopped broadcasts and
                // onStop stop it again.
                if (blinkHelper != null) blinkHelper.start();
            }

            // If we have a playlist, make sure the AudioService has the
            // correct reference.
            if ((playlist != null) && (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();
                if ((serviceList != null) && (serviceList.size() != 0)) {
                    // Make sure the two playlists are the same.
                    if (playlist.isSameAs(serviceList)) {
                        // Adopting the service's instance shares the current index and state with
                        // playback, and the adapter is pointed at the same list.
                        playlist = serviceList;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // Update the displayed list.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // The service has no playlist, so give it ours.
                    audioService.setPlaylist(playlist);

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // We may be awaiting the start of a newly downloaded playlist.
                if (playlistRefreshPending) {
                    playTrack(0);
                    playlistRefreshPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the AudioCacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Takes the cache service reference, marks it bound and selects this activity's cache
        // file.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Get a reference to the cache service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();

            cacheServiceBound = true;

            // Switch to our disk cache.
            audioCacheService.switchCache("Radio27120_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;

            // A disconnect also drops any pending dialog holder.
            pendingDialog = null;
        }
    };

    /**
     * Receives the AudioService broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles playback broadcasts, all of them ignored unless the service is known and playing
         * this playlist, so playback of another list leaves these controls alone.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Verify that we are playing this playlist.
            if ((audioService == null) || !isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev137436.app218623.broadcast.STATE_CHANGED".equals(action)) {
                String stateString =
                        intent.getStringExtra("com.mivorio.dev137436.app218623.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app218623.extra.PLAYER_TYPE", 0);

                // valueOf throws for a null or unknown name, so the STATE extra must hold a
                // PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Paused shows the play button and starts blinking the time.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;

                    case Stopped:
                        // The seek bar may have been dropped in onStop, so it is looked up again
                        // before being reset to 0.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        // Set the current seek position.
                        setCurrentTimeText("0:00");

                        // Show the play button, not the pause button.
                        updatePlayPauseButtons(false);

                        if (blinkHelper != null && currentTimeView != null) {
                            // Stop blinking and show the time again.
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked on stop unless it already shows the no_track text,
                        // which stays.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    // Preparing shows the service's text at once and resets the seek bar and the
                    // time before playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Make sure we show the pause button, NOT the play button.
                        updatePlayPauseButtons(true);

                        if ((blinkHelper != null) && (currentTimeView != null)) {
                            // Stop blinking and show the time again.
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Reset the seek position.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // The bar runs over the item's length.
                        if (seekBar != null) {
                            // The maximum is the duration, so positions from POSITION_CHANGED map
                            // onto the bar; updateNowPlayingUi then restarts the one-second
                            // progress loop.
                            seekBar.setMax(audioService.getDuration());
                        }
                        updateNowPlayingUi();

                        // Make sure we show the pause button, NOT the play button.
                        updatePlayPauseButtons(true);

                        if ((blinkHelper != null) && (currentTimeView != null)) {
                            // Stop blinking and show the time again.
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    default:
                        break;
                }

                // Since the state has changed, we have to redraw the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev137436.app218623.broadcast.POSITION_CHANGED".equals(action)) {
                // The time text updates even when the seek bar is gone, and the position extra
                // defaults to 0.
                if (seekBar != null) {
                    int position =
                            intent.getIntExtra("com.mivorio.dev137436.app218623.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    int position =
                            intent.getIntExtra("com.mivorio.dev137436.app218623.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev137436.app218623.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. A non-empty text is blanked while the service is
                // stopped, unless the title already reads no_track.
                String text = intent.getStringExtra("com.mivorio.dev137436.app218623.extra.NOW_PLAYING_TEXT");
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {

                    // If we are stopped, just show the blank title.
                    if (audioService != null) {
                        AudioService.PlaybackState currentState = audioService.getState();
                        if (currentState == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev137436.app218623.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev137436.app218623.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message changes nothing.
                String errorString = intent.getStringExtra("com.mivorio.dev137436.app218623.extra.ERROR_MESSAGE");
                if (errorString != null) {
                    setTrackTitle(errorString);
                }
            }
        }
    }

    /**
     * Receives the SetRingtoneService broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app218623.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev137436.app218623.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the PlaylistManager broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies playlist manager results. For a loaded or expanded list, the manager's current
         * playlist replaces ours, takes the saved repeat mode and order, is reconciled with the
         * service and shown; a loaded list is also saved again.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app218623.Radio27120.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the replacement, from the old list: true when the service has no
                // list or is playing the list being replaced, and in that case the service is
                // given the new one below.
                boolean currentPlaylistPlaying = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.savedRepeatMode(Radio27120.this);
                Playlist.PlaylistOrder playlistOrder = getPlaylistMode();

                Playlist updatedPlaylist = Radio27120_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    // Repeat mode is the saved one and the order taken from getPlaylistMode,
                    // whatever the loaded list carried.
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistOrder;

                    // Keep the service's position if it plays this playlist.
                    syncPlaylistWithService(playlist);

                    // Show the loaded playlist.
                    refreshPlaylistView();

                    // Save this to disk.
                    savePlaylist();

                    if (currentPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Update the UI.
                    updateNowPlayingUi();

                    // Blink the time while this playlist is paused.
                    if ((audioService != null) &&
                            isPlayingThisPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkHelper != null) blinkHelper.start();
                    }
                }
            } else if ("com.mivorio.dev137436.app218623.Radio27120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist was not loaded, so expand it.
                expandPlaylist();
            } else if ("com.mivorio.dev137436.app218623.Radio27120.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean currentPlaylistPlaying = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.savedRepeatMode(Radio27120.this);
                Playlist.PlaylistOrder playlistOrder = getPlaylistMode();

                Playlist updatedPlaylist = Radio27120_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistOrder;

                    // Keep the service's position if it plays this playlist.
                    syncPlaylistWithService(playlist);

                    // Show the expanded playlist.
                    refreshPlaylistView();

                    if (currentPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Make sure we get rid of any running progress.
                hideRefreshProgress();
            } else if ("com.mivorio.dev137436.app218623.Radio27120.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev137436.app218623.Radio27120.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev137436.app218623.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Only ERROR_EXPANDING gets a reaction; valueOf throws if the STATUS extra is
                    // not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

    /**
     * Handles clicks on the playback control buttons.
     *
     * @param view The control that was clicked.
     */
    @Override
    public void onClick(View view) {
        // A null view is ignored; otherwise the control is picked by its id.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Give the service our playlist and play its current track.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev137436.app218623.extra.TRACK_INDEX",
                            trackIndex);
                    playIntent.putExtra("com.mivorio.dev137436.app218623.extra.PLAYER_TYPE",
                            3);
                    startService(playIntent);
                }
            } else {
                if (id == R.id.pause) {
                    if (audioService != null) {
                        // Pause the current track.
                        startService(new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                } else {
                    if (id == R.id.stop) {
                        if (audioService != null) {
                            // Stop playback.
                            startService(new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()));
                        }
                    } else {
                        if (id == R.id.prev) {
                            // Previous and next act through the service while it plays this list;
                            // otherwise they only move this list's index and redraw, without
                            // starting playback.
                            if (isPlayingThisPlaylist()) {
                                startService(new Intent(audioService.getRewindAction(),
                                        null,
                                        this,
                                        audioService.getClass()));
                            } else {
                                // Move the playlist back without playing.
                                if (playlist != null) {
                                    playlist.previous();

                                    // Update the displayed list.
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_no_playlist,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            if (id == R.id.next) {
                                if (isPlayingThisPlaylist()) {
                                    startService(new Intent(audioService.getSkipAction(),
                                            null,
                                            this,
                                            audioService.getClass()));
                                } else {
                                    // Move the playlist forward without playing.
                                    if (playlist != null) {
                                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                                        // Update the displayed list.
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    } else {
                                        Toast.makeText(this,
                                                R.string.error_no_playlist,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            } else {
                                // Shuffle toggles from the stored mode: SEQUENTIAL becomes
                                // SHUFFLE, any other value becomes SEQUENTIAL, and a toast names
                                // the new state.
                                if (id == R.id.indicator_shuffle) {
                                    // Toggle the playlist order.
                                    if (getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                                        setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE,
                                                getString(R.string.audio_shuffle_is_on));
                                    } else {
                                        setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL,
                                                getString(R.string.audio_shuffle_is_off));
                                    }
                                } else {
                                    if (id == R.id.indicator_repeat) {
                                        // Move on to the next repeat mode.
                                        Playlist.RepeatMode currentMode = Playlist.savedRepeatMode(this);
                                        switch (currentMode) {
                                            case OFF:
                                                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                                        getString(R.string.repeating_current_song));
                                                break;

                                            case ONE_TRACK:
                                                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                                        getString(R.string.repeating_all_songs));
                                                break;

                                            case ALL_TRACKS:
                                                setRepeatMode(Playlist.RepeatMode.OFF,
                                                        getString(R.string.repeat_is_off));
                                                break;

                                            default:
                                                break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Caches the time view on first use; if the view is missing, the call does nothing.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * statusText is stored before the view check, so the text survives recreation even when no
     * title view exists.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Selects the row in the playlist, then, if the adapter has an item there and the service is
     * known, hands over the list and sends the play action with the index. Without a service only
     * the selection changes.
     */
    private void playTrack(int trackIndex) {
        PlaylistAdapter adapter = null;
        AudioItem item = null;

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // Make sure there is a selected item.
        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        item = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // Start playing from the given track.
            Intent trackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            trackIntent.putExtra("com.mivorio.dev137436.app218623.extra.TRACK_INDEX", trackIndex);
            startService(trackIntent);

            // Let the title view be refreshed with the new title.
            trackTitleView = null;

            // If the service is not yet bound, the play intent itself is used to bind so that
            // broadcasts arrive; otherwise the controls refresh now.
            if (!serviceBound) {
                // Bind to the service so we get its broadcasts.
                serviceBinding = true;
                bindService(trackIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Before API 23 the check is skipped and true is returned.
     */
    private boolean canWriteSettings() {
        boolean canDoIt = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Have we the write setting permission (for ringtones)?
            canDoIt = Settings.System.canWrite(this);
        }
        return (canDoIt);
    }

    /**
     * Parks the request, asks for confirmation and, on OK, opens the system write-settings screen
     * for this package; onActivityResult then resumes the request. A negative answer or a cancel
     * clears it.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        // Save the request parameters for later.
        pendingType = type;
        pendingIndex = index;

        // Ask whether to open the write settings screen.
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open the screen to grant the write settings permission.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings screen at this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev137436.app218623"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // The user chose NO.
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // The user cancelled.
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * The request codes here are the sound ITEM_ values from setRingtoneWithPermission, and a
     * grant applies the sound to the parked row. Every code, handled here or passed to the base
     * class, clears the parked request afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case ITEM_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case ITEM_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case ITEM_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // Make sure we clear any pending requests.
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * After the settings screen, a granted permission resumes the parked request through
     * setRingtoneWithPermission, which may still ask for storage access; a refusal clears the
     * parked request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                // We have returned from the write settings screen.
                if (canWriteSettings()) {
                    // Try to set the sound we had before we asked for permission.
                    if ((pendingType != -1) &&
                            (pendingIndex != -1)) {
                        setRingtoneWithPermission(pendingType, pendingIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A null TelephonyManager counts as having service; only PHONE_TYPE_NONE returns false.
     */
    private boolean hasCellularService() {
        // See if we have a phone radio.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean hasIt = ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
        return (hasIt);
    }

    /**
     * Parks the request, then checks the storage permission. If it is missing, the method either
     * explains first or requests at once, with the type as request code; if it is granted, it
     * applies the sound for the type and clears the parked request.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {
        // See if we have permission to write the sound file.
        pendingType = type;
        pendingIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Ask the user to give us access for saving the file.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The parked type is the request code, so
                                        // onRequestPermissionsResult knows which sound to set.
                                        ActivityCompat.requestPermissions(Radio27120.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                // The user cancelled.
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                // Request the permission directly.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case ITEM_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case ITEM_NOTIFICATION_SOUND:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ITEM_ALARM_SOUND:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Make sure we don't use this one again.
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the item is not a live stream and, for a ringtone, that the device has a phone;
     * the first failed check shows a toast. Otherwise SetRingtoneService gets the item, the
     * playlist's folder and the RingtoneManager type.
     */
    private void setAsRingtone(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem selectedItem =
                        playlist.isValidIndex(trackIndex)
                                ? playlist.getItem(trackIndex)
                                : null;
                if (selectedItem != null) {
                    if (!selectedItem.type.isLiveStream()) {
                        // A ringtone needs a phone.
                        if (!hasCellularService() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // Start the ringtone setting service.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev137436.app218623.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.mivorio.dev137436.app218623.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev137436.app218623.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for the error toasts; any other type
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String typeName = "";
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return (typeName);
    }

    /**
     * Gives the manager a simple list with the usual id, order and repeat mode, then sends EXPAND
     * with the four resource arrays and the file name and asks for a save afterwards. The result
     * comes back as PLAYLIST_EXPANDED or as an ERROR broadcast.
     */
    private void expandPlaylist() {

        // Ask the PlaylistManager service to expand the tracks.
        final Intent playlistIntent = new Intent("com.mivorio.dev137436.app218623.Radio27120.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio27120_PlaylistManager.class);

        // Set up a simple playlist while the tracks are expanded.
        Playlist.Builder listBuilder = new Playlist.Builder(this);
        listBuilder.uniqueId = "Radio27120/radio_playlist_218623_137436_27120";
        listBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        listBuilder.order = getPlaylistMode();
        listBuilder.repeatMode = Playlist.savedRepeatMode(this);
        listBuilder.ownerClassName = getClass().getName();
        Radio27120_PlaylistManager.setCurrentPlaylist(listBuilder.build());

        playlistIntent.putExtra("com.mivorio.dev137436.app218623.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio27120_track_files);
        playlistIntent.putExtra("com.mivorio.dev137436.app218623.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio27120_track_titles);
        playlistIntent.putExtra("com.mivorio.dev137436.app218623.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio27120_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev137436.app218623.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio27120_track_types);
        playlistIntent.putExtra("com.mivorio.dev137436.app218623.PlaylistManager.extra.FILENAME",
                "Radio27120_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev137436.app218623.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);

        // Show some progress on the action bar.
        showRefreshProgress();
    }

    /**
     * Asks the manager to load the saved JSON list within the age limit in milliseconds. The
     * answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to an
     * expansion.
     */
    private void loadPlaylist(long maxAge) {
        // Ask the PlaylistManager service to load our current list.
        final Intent playlistIntent = new Intent("com.mivorio.dev137436.app218623.Radio27120.PlaylistManager.action.LOAD", null,
                this, Radio27120_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev137436.app218623.PlaylistManager.extra.FILENAME", "Radio27120_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev137436.app218623.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistIntent);
    }

    /**
     * With the refresh item present, the spinner layout replaces its icon and the pending flag
     * clears; otherwise the request waits in progressPending for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        // If we have a refresh button, show spinning progress on it, otherwise
        // do it when the button is available.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshProgress() {
        // Remove the spinning progress from the refresh button.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * The manager takes the list from its static current playlist, so the list is set there before
     * the SAVE intent is sent.
     */
    private void savePlaylist() {
        // Ask the PlaylistManager service to save our current list.
        final Intent playlistIntent = new Intent("com.mivorio.dev137436.app218623.Radio27120.PlaylistManager.action.SAVE", null,
                this, Radio27120_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev137436.app218623.PlaylistManager.extra.FILENAME", "Radio27120_playlist.json");

        Radio27120_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * True only when the service is known, a playlist exists, and the playlist isSameAs the
     * service's list.
     */
    private boolean isPlayingThisPlaylist() {
        return (
                (audioService != null) &&
                        (playlist != null) &&
                        playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * The saved order wins; without one, the order falls back to this playlist's, then the
     * service's, then SEQUENTIAL.
     */
    private Playlist.PlaylistOrder getPlaylistMode() {
        // The saved order comes first.
        Playlist.PlaylistOrder playlistMode = Playlist.savedOrder(this);
        if (playlistMode == null) {
            // See where to get the value.
            if (playlist != null) {
                playlistMode = playlist.order;
            } else if (audioService != null) {
                playlistMode = audioService.getPlaylistOrder();
            } else {
                playlistMode = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return (playlistMode);
    }

    /**
     * Applies the order to this list and to the service's list, stores its name under
     * PLAYLIST_MODE in the shared AudioActivity preferences, and shows modeText if it is
     * non-empty.
     */
    private void setPlaylistMode(Playlist.PlaylistOrder playlistMode, String modeText) {
        if (playlist != null) {
            playlist.order = playlistMode;
        }
        Playlist currentList = audioService != null ? audioService.getPlaylist() : null;
        if (currentList != null) {
            currentList.order = playlistMode;
        }

        // Save the playlist order preference.
        SharedPreferences settings =
                getSharedPreferences("com.mivorio.dev137436.app218623.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        // Show feedback to the user.
        if ((modeText != null) && (modeText.length() > 0)) {
            showToast(modeText);
        }
    }

    /**
     * Sets the mode on the service and on this list, stores it under REPEAT_MODE with commit,
     * which writes synchronously, and shows modeText if it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String modeText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Save the repeat mode preference.
        SharedPreferences settings =
                getSharedPreferences("com.mivorio.dev137436.app218623.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Show feedback to the user.
        if ((modeText != null) && (modeText.length() > 0)) {
            showToast(modeText);
        }
    }

    /**
     * Negative indices are ignored; any other index starts playback of that row.
     */
    @Override
    public void onItemClick(int index) {
        if (index >= 0) {
            playTrack(index);
        }
    }

    /**
     * Stores the first fully visible row as listIndex, plus the playlist's playback state name and
     * current index, in this activity's own preferences. With no fully visible row the stored
     * index is 0, and nothing is stored when layoutManager is null.
     */
    private void savePlaylistState() {
        // Save the list item we are displaying.
        int itemIndex = 0;
        if (layoutManager != null) {
            itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            itemIndex = (itemIndex != RecyclerView.NO_POSITION) ? itemIndex : 0;

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", itemIndex);

                    // Save the last playlist state.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // Now persist our new state.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                // Make a new toast.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            // Make sure we got one.
            if (toast != null) {
                // Set the message.
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Aligns activePlaylist with what the service plays, then hands it to the service. When the
     * service list does not match this.playlist but is the same list, the current index is taken
     * from the service's list; if that index is -1 or points at another item, the item is searched
     * by identity and then by URL, and an index not found leaves the selection unchanged. A
     * service list that is not the same list ends the method with nothing handed over.
     */
    private void syncPlaylistWithService(Playlist activePlaylist) {
        if ((audioService != null) &&
                (activePlaylist != null)) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.isDebugEnabled();
                if (!serviceList.matches(this.playlist)) {
                    // Only sync if the service plays the same list.
                    if (!serviceList.isSameAs(activePlaylist)) {
                        return;
                    }

                    // Sync the current positions.
                    int TRACK_NOT_FOUND = -1;
                    // Example: the service index is 4, but its item there differs from the
                    // service's current item, which sits at 6 in activePlaylist; the search gives
                    // 6, and that becomes the current index.
                    int trackIndex = serviceList.getCurrentIndex();
                    if (trackIndex == TRACK_NOT_FOUND ||
                            !AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {

                        // Find the track the service is playing.
                        AudioItem selectedItem = audioService.getCurrentItem();
                        if (selectedItem != null) {
                            trackIndex = activePlaylist.indexOf(selectedItem);
                            if (trackIndex == TRACK_NOT_FOUND) {
                                // No match by item, try by link.
                                trackIndex = activePlaylist.indexOfUrl(selectedItem.url);
                            }
                        } else {
                            trackIndex = TRACK_NOT_FOUND;
                        }
                    }
                    if (activePlaylist.isValidIndex(trackIndex)) {
                        activePlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // Set the playlist state.
                activePlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(activePlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Creates the adapter on first use, with this activity, the playlist and the radio row layout,
     * or swaps the list into the existing adapter, then scrolls to the saved listIndex. A pending
     * refresh plays track 0 only if the service is stopped, or paused on another list, and the
     * flag clears in every case.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio27120);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scroll to the saved position.
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int currentPosition = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(currentPosition);
                }
            }

            // Start the first track of a refreshed playlist if needed.
            if (playlistRefreshPending && (playlist != null) && (audioService != null)) {
                boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(0);
                }

                playlistRefreshPending = false;
            }
        }
    }

    /**
     * Refreshes the control bar only when the service plays this playlist: the title if its view
     * reference was dropped, the time from the service position or 0:00 for -1 or no track, the
     * one-second updater while playing, and the play or pause button.
     */
    private void updateNowPlayingUi() {
        // Only when the service plays this playlist.
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Get the current seek position.
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying() && (currentTimeView != null)) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            // Show the pause button while playing, otherwise the play button.
            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }

    /**
     * The pause button shows only while playing and this playlist is the service's; every other
     * case shows play. The buttons are found lazily, since they may not exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Show the pause button while playing this playlist, otherwise the play button.
        if (isPlaying && isPlayingThisPlaylist()) {
            if (playButton == null) {
                playButton = findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null) {
                pauseButton = findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (playButton == null) {
                playButton = findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null) {
                pauseButton = findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // True if the page differs from the last one that gave no station status.
    private boolean isNewHtml(String html) {
            // A null URL counts as not new, so it never starts a station lookup.
            return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Runs every 1000 ms while the service plays, updating the time text and the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        // Each run reads the service position. A -1 position goes to setProgress, which
        // ProgressBar clamps to its minimum, and shows 0:00. The runnable reposts itself only
        // while the service is playing, so a pause or stop ends the loop.
        @Override
        public void run() {
            if (audioService != null) {
                // The seek bar is null on a first open and after onStop, so it is looked up here
                // and given the item's length.
                if (seekBar == null) {
                    seekBar = findViewById(R.id.seekbar);
                    if (seekBar != null) {
                        seekBar.setMax(audioService.getDuration());
                    }
                }
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        // Set the current seek position.
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        // Set the current seek position.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // See if we need another update.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    // See if we need another update.
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each tick applies blinkVisible and then flips it. Starting from false, the first tick hides
     * the time with INVISIBLE, which keeps its space, and the next tick shows it again.
     */
    private PeriodicRunner blinkHelper = new PeriodicRunner(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Checks the cache entry of each row against the files on disk and against the service in the
     * background, and redraws the list only when something changed. It reads fields through
     * activity, which must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio27120 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changedSomething = false;

            // Make sure we have a playlist and the cache service.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {

                // Storage and network availability are read once per run. With storage
                // unavailable, fileExists is false for every entry, so each completed entry is
                // marked not completed.
                boolean hasFileAccessPermission = ConnectivityHelper.isStorageAvailable();
                boolean hasInternetPermission = ConnectivityHelper.isOnline();

                // If the service is running, sync the cache states with what it is playing.
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another list plays, the current item is AudioItem.empty(), and each row
                    // is compared with it through isSameItem.
                    AudioItem currentItem = (isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    int itemCount = activity.playlist.size();
                    for (int index = 0; index < itemCount; ++index) {
                        // Make sure we have not canceled the operation.
                        if (isCancelled()) {
                            break;
                        }

                        // Make sure we have a valid item.
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String fileName = item.url;
                            boolean isTheCurrentItem = item.isSameItem(currentItem);
                            boolean contains = activity.audioCacheService.contains(fileName);
                            if (contains) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileName);

                                // If we think we have it, but we cannot find it, mark it as not cached.
                                if (cacheItem.completed) {
                                    boolean fileExists = hasFileAccessPermission &&
                                            (
                                                    activity.audioCacheService != null) &&
                                                    (fileName != null) &&
                                                    (fileName.length() > 0) &&
                                                    ((new File(activity.audioCacheService.getPath(fileName)).exists()));

                                    if (!fileExists) {
                                        activity.audioCacheService.setCompleted(fileName, false);
                                        changedSomething = true;
                                    }
                                }

                                // Check for the queued items.
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued entries start downloading only when online and the item
                                // is a downloadable file. Entries marked playing or streaming that
                                // are not the current item of this list go back to STOPPED.
                                if (hasInternetPermission && (status == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.url, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING) ||
                                        (status == CacheItem.CacheState.STREAMING)) {
                                    if (!isPlayingThisPlaylist || !isTheCurrentItem) {
                                        // It is not being played, so mark it stopped.
                                        activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
                                        changedSomething = true;
                                    }
                                }
                            }

                            // Set the state of the item being played.
                            if (isPlayingThisPlaylist && isTheCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.STREAMING);
                                        changedSomething = true;
                                    } else {
                                        activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.PLAYING);
                                        changedSomething = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.PAUSED);
                                    changedSomething = true;
                                }
                            }
                        }
                    }
                } else {

                    // No service, so only check that the cached files really exist.
                    int itemCount = activity.playlist.size();
                    // Without the service, only the completed-file check runs.
                    for (int index = 0; index < itemCount; ++index) {
                        // Make sure we have not canceled the operation.
                        if (isCancelled()) {
                            break;
                        }

                        // Make sure we have a valid item.
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {

                            String fileName = item.url;
                            boolean contains = activity.audioCacheService.contains(fileName);
                            if (contains) {

                                // If we think we have it, but we cannot find it, mark it as not cached.
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
                                if (cacheItem.completed) {
                                    boolean fileExists = hasFileAccessPermission &&
                                            (
                                                    activity.audioCacheService != null) &&
                                                    (fileName != null) &&
                                                    (fileName.length() > 0) &&
                                                    ((new File(activity.audioCacheService.getPath(fileName)).exists()));

                                    if (!fileExists) {
                                        activity.audioCacheService.setCompleted(fileName, false);
                                        changedSomething = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changedSomething);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Does nothing after a cancel; otherwise redraws the rows when the run changed any
            // entry.
            if (!isCancelled() && result && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Receives the AudioCacheService broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
