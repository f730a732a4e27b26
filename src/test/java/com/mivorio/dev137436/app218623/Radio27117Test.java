/*
 * Drives the Radio27117 screen through Robolectric against a real AudioService, asserting what the
 * screen shows and what state it leaves in the service. setUp binds the service before building
 * the activity, and every action that starts a service command is followed by host(), which hands
 * the queued commands to that service before any assertion reads it. Track-info tests run the
 * screen's lookup task, wait on it with awaitLookup(), and then read either the managed dialog or
 * the fields the activity keeps for it. tearDown clears the playlist manager's static current list
 * and stops any status server a test started.
 */
package com.mivorio.dev137436.app218623;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class Radio27117Test {
    /**
     * Package prefix shared by the broadcast and service action names and by the preferences file
     * that holds the shuffle and repeat modes.
     */
    private static final String P = "com.mivorio.dev137436.app218623.";
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private ActivityController<Radio27117> controller;
    private Radio27117 activity;
    private HttpServer server;

    @Before
    public void setUp() {
        // Every data source reports a 60000 ms duration with no preparation delay, so a tapped row
        // prepares at once and the clock can tick during idleFor.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Bound before the activity is built, so that opensWithTitleRowsControlsAndBanner can find
        // the screen's three rows already copied into this service's playlist.
        service = ScreenHost.bindAudioService();
        controller = Robolectric.buildActivity(Radio27117.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // The current playlist is static, so a list installed by
        // loadedListFromTheManagerReplacesTheRowsAndIsSavedBack would otherwise leak into later
        // tests.
        Radio27117_PlaylistManager.setCurrentPlaylist(null);
        if (server != null) {
            server.stop(0);
        }
    }

    private void host() {
        // Without this step, commands the screen started would sit in the queue, and service state
        // such as isPlaying would not change.
        ScreenHost.deliverStartedServices(service);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private RecyclerView rows() {
        return (RecyclerView) view(R.id.recycler);
    }

    private void click(int id) {
        // Controls start service commands, so each click is followed by host() before the caller
        // asserts on the service.
        view(id).performClick();
        host();
    }

    /** Long-press command of the row's context menu: group = command, id = row. */
    private void command(int group, int row) {
        // The RoboMenuItem's item id is the row index; the group id chosen below selects the
        // command, for example group 6 for Track info on that row.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    /** Waits for the running track-info lookup and its result on the main thread. */
    private void awaitLookup() throws Exception {
        // currentTask is null when no lookup was started, for instance when a station's status
        // already failed and is not fetched again.
        if (activity.currentTask != null) {
            ((AsyncTask<?, ?, ?>) activity.currentTask).get();
        }
        // Draining the main looper runs the task's result callback and any dialog work it posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensWithTitleRowsControlsAndBanner() {
        // Three rows come from the screen's own list; row 0 is the live stream, row 1 the bundled
        // beep and row 2 the remote song.
        assertEquals("Radio 27117", activity.getTitle().toString());
        assertEquals(3, rows().getAdapter().getItemCount());
        assertEquals("Local Live", text(rows().getChildAt(0), R.id.title));
        assertEquals("A short beep from the app", text(rows().getChildAt(1), R.id.description));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());
        assertNotNull(view(R.id.contentAdLayout));
        assertEquals("Local Live", service.getPlaylist().getItem(0).title);
    }

    @Test
    public void rowTapPlaysAndControlsFollowTheService() {
        rows().getChildAt(0).performClick();
        host();
        assertTrue(service.isPlaying());
        assertEquals("http://localhost:8000/stream", service.getCurrentItem().url);
        assertEquals("Local Live", text(activity.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        // 2100 ms of playback gives two whole seconds, so the clock reads "0:02".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", text(activity.getWindow().getDecorView(), R.id.time_current));

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        // While paused the elapsed time blinks; 600 ms is long enough to reach its hidden phase.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
        // Leaving the screen stops the blinking; coming back while paused starts it again.
        controller.stop();
        // Once stopped, 1100 ms of idling leaves the time visible, which shows that the blinking
        // ended with the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        controller.start();
        // The restarted screen must reconnect to the service before the blink resumes.
        host();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
        click(R.id.play);
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());

        // From row 0, next moves to row 1 ("Beep"), and prev returns to row 0.
        click(R.id.next);
        assertEquals("Beep", service.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Local Live", service.getCurrentItem().title);

        click(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("No track", text(activity.getWindow().getDecorView(), R.id.track_title));
        assertEquals("0:00", text(activity.getWindow().getDecorView(), R.id.time_current));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());

        // A queued IOException for the song's source makes preparing row 2 fail, so the title line
        // shows the failure text instead of the track.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8000/song.mp3"), new IOException("gone"));
        rows().getChildAt(2).performClick();
        host();
        assertEquals("Unable to play Evening Song", text(activity.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatIndicatorsSetTheOrderAndRepeatMode() {
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, service.getPlaylist().order);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        // Both modes are stored as enum names in the "AudioActivity" preferences file, read
        // through prefs().
        assertEquals("SHUFFLE ONE_TRACK", prefs().getString("PLAYLIST_MODE", null) + " " + prefs().getString("REPEAT_MODE", null));
    }

    @Test
    public void prevAndNextMoveOnlyTheSelectionWhileAnotherListPlays() {
        // The service plays a different list, so prev and next only move the highlighted row here:
        // two nexts and a prev end on row 0, and the service neither changes list nor starts
        // playing.
        Playlist other = new Playlist.Builder("other", "Other").build();
        service.setPlaylist(other);
        click(R.id.next);
        click(R.id.next);
        click(R.id.prev);
        assertTrue(rows().getChildAt(0).isActivated());
        assertSame(other, service.getPlaylist());
        assertTrue(service.isStopped());
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(P + "AudioActivity", 0);
    }

    @Test
    public void optionsMenuStopsSetsModesGoesToTrackAndShares() {
        // The refresh entry is left out of the options menu.
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
        shadowOf(activity).clickMenuItem(R.id.share);
        // With nothing playing, the share text is "Listening to" followed by the application label
        // alone.
        assertEquals("Listening to " + activity.getString(app.getApplicationInfo().labelRes),
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        rows().getChildAt(2).performClick();
        host();
        assertTrue(service.isPlaying());
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // While a track plays, its title and URL are appended to the share text.
        assertEquals("Listening to Evening Song http://localhost:8000/song.mp3", share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(activity).clickMenuItem(R.id.stop);
        host();
        assertTrue(service.isStopped());
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, service.getPlaylist().order);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaylistOrder.SEQUENTIAL, service.getPlaylist().order);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, service.getPlaylist().repeatMode);
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // After stop there is no current track, so going to it only shows a toast.
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfAStreamShowsItsStationStatus() throws Exception {
        // Port 0 lets the system pick a free port; the server answers /7.html with a
        // comma-separated status line.
        server = ScreenHost.serve(0, Collections.singletonMap("/7.html", "<body>12,1,30,100,9,128,Artist - Song</body>"));
        // rowItem returns the adapter's own AudioItem, so changing its URL changes where the
        // lookup fetches the status page.
        rowItem(0).url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        rows().getChildAt(0).createContextMenu(menu);
        // Row 0's context menu has two entries: Track info first, Share second.
        assertEquals(2, menu.size());
        activity.onContextItemSelected(menu.getItem(0));
        awaitLookup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View info = dialog.findViewById(R.id.scrollview);
        assertEquals("Local Live\n\nArtist - Song", text(info, R.id.title_text));
        // From the status line, 12 is the current listener count, 9 the unique count, 30 the peak,
        // 100 the maximum and 128 the bit rate; the last field becomes the second part of the
        // title text.
        assertEquals("Online\n12 current listeners (9 unique)\n30 peak listeners\n100 maximum listeners\n128 kbit/s",
                text(info, R.id.shoutcast_text));
        // Stream rows have no tags, so the artist line is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals("A live stream from this machine", text(info, R.id.description_text));
        activity.onContextItemSelected(menu.getItem(1));
        assertEquals("Listening to Local Live " + rowItem(0).url,
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // A station without a status page (Radio27117TrackInfoExpansionCallback.onError): its title
        // alone, and it is not asked again.
        rowItem(0).url = "http://127.0.0.1:1/stream";
        // Port 1 is expected to refuse the connection, so the status fetch fails.
        command(6, 0);
        awaitLookup();
        // lastHtml keeps the URL whose status failed, which is why the second request for the same
        // URL starts no task.
        assertEquals(rowItem(0).url, activity.lastHtml);
        assertEquals("Local Live|", activity.trackInfoTitle + "|" + activity.trackInfoShoutcast);
        command(6, 0);
        assertNull(activity.currentTask);
    }

    @Test
    public void trackInfoOfFilesShowsTheirTagsAndFailuresCloseTheProgress() throws Exception {
        String song = "http://localhost:8000/song.mp3";
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // Group 6 on row 2 looks up the tags that ShadowMediaMetadataRetriever returns for the
        // song's URL.
        command(6, 2);
        awaitLookup();
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Evening Song Singer Album 1999", text(info, R.id.title_text) + " " + text(info, R.id.artist_text)
                + " " + text(info, R.id.album_text) + " " + text(info, R.id.year_text));
        // File rows have no station status, so that line is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        // Robolectric prepares a managed dialog only when it creates it and removes one without
        // dismissing it, so the next results are read from the fields onPrepareDialog(2) shows and
        // from the dialogs left. The untagged asset: its title alone.
        command(6, 1);
        awaitLookup();
        // Dialog 3 is the lookup's progress dialog; it is gone once the result arrives.
        assertNull(shadowOf(activity).getDialogById(3));
        // The beep asset carries no tags, so only its title is filled and the artist and album are
        // empty.
        assertEquals("Beep||", activity.trackInfoTitle + "|" + activity.trackInfoArtist + "|" + activity.trackInfoAlbum);
        assertNull(activity.currentTask);

        // An asset that cannot be opened (Radio27117TrackInfoFallbackRunnable), and the progress shown
        // with no pending item (Radio27117TrackInfoErrorRunnable).
        rowItem(1).url = "missing.wav";
        rowItem(1).title = "Lost";
        command(6, 1);
        // The progress dialog appears as soon as the lookup is asked for and is removed on the
        // next looper pass.
        assertNotNull(shadowOf(activity).getDialogById(3));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getDialogById(3));
        // The fallback shows only the renamed title, and the year stays empty.
        assertEquals("Lost|", activity.trackInfoTitle + "|" + activity.trackInfoYear);
        // Showing the progress dialog with no pending item makes the screen drop it and report the
        // failure in a toast.
        activity.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationKeepsPlaybackAndTrackInfo() throws Exception {
        // Playback and an open track info are both set up so the recreated screen has something to
        // restore.
        rows().getChildAt(2).performClick();
        host();
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8000/song.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        command(6, 2);
        awaitLookup();

        // recreate() destroys and rebuilds the activity as a rotation does, so the activity field
        // is replaced and later lookups read the new instance.
        activity = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Evening Song", text(activity.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertTrue(rows().getChildAt(2).isActivated());
        // The track-info flag and its field values come back with the new instance.
        assertTrue(activity.showingTrackInfo);
        assertEquals("Evening Song Singer", activity.trackInfoTitle + " " + activity.trackInfoArtist);
        // Pausing from the rebuilt screen still reaches the service, so the new instance is
        // connected to it.
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    @Test
    public void loadedListFromTheManagerReplacesTheRowsAndIsSavedBack() {
        Playlist.Builder builder = new Playlist.Builder("Radio27117/radio_playlist_218623_137436_27117", "Saved");
        builder.tracks.add(new AudioItem("http://localhost:8000/stream", "Saved Live", null, AudioItem.TrackType.SHOUTCAST_STREAM));
        Radio27117_PlaylistManager.setCurrentPlaylist(builder.build());
        // The PLAYLIST_LOADED broadcast makes the screen take the manager's current playlist,
        // which replaces both the rows and the service's list.
        activity.sendBroadcast(new Intent(P + "Radio27117.PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rows().getAdapter().getItemCount());
        assertEquals("Saved Live", text(rows().getChildAt(0), R.id.title));
        assertEquals("Saved Live", service.getPlaylist().getItem(0).title);
        Intent save = null;
        // Drains every started service intent and keeps the last one, which must be the request to
        // save the list back.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            save = intent;
        }
        assertEquals(P + "Radio27117.PlaylistManager.action.SAVE", save.getAction());
    }

    private AudioItem rowItem(int row) {
        // The adapter hands out its own item, so callers can change url or title in place.
        return ((PlaylistAdapter) rows().getAdapter()).getItem(row);
    }
}
