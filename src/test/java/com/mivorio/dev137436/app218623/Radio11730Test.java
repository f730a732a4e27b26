/*
 * Drives the Radio11730 screen under Robolectric against an AudioService from ScreenHost. Clicks
 * only queue service starts, and deliver() passes them to the service, after which the tests check
 * its state and the views the screen updates. Every media source reports a fixed duration, so
 * playback and the time display advance as the main looper idles. Track info is looked up by
 * activity.infoTask and shown in dialog 2: tests wait for the task, idle the looper and read the
 * dialog's fields, while an HttpServer stands in for a station's status page.
 */
package com.mivorio.dev137436.app218623;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Radio11730Test {
    private static final String P = "com.mivorio.dev137436.app218623.";
    private static final String STREAM = "http://localhost:8000/stream";
    private AudioService service;
    private ActivityController<Radio11730> controller;
    private Radio11730 activity;
    private HttpServer server;

    @Before
    public void setUp() {
        // MediaInfo(60000, 0) gives every source a 60000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        service = ScreenHost.bindAudioService();
        controller = Robolectric.buildActivity(Radio11730.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

    /**
     * Without deliver() the click's service start stays queued and the service state would not
     * change.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        deliver();
    }

    private void deliver() {
        ScreenHost.deliverStartedServices(service);
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Chooses a row's context command (group = command, id = row) and waits for its lookup. */
    private void trackInfo(int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        // infoTask is null when no lookup was started, such as for a station already remembered as
        // bad.
        if (activity.infoTask != null) {
            try {
                ((AsyncTask<?, ?, ?>) activity.infoTask).get();
            } catch (Exception ignored) {
            }
        }
        // Runs the result the task posted to the main thread, which shows or updates the info
        // dialog.
        ShadowLooper.idleMainLooper();
    }

    /**
     * The user closes the info dialog with OK. Robolectric's showDialog prepares a dialog only when
     * it creates it (Android prepares it on every show), so the test drops it for the next lookup.
     */
    private void closeInfo() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        activity.removeDialog(2);
    }

    /** The text of a track-info field, null when the dialog hides it. */
    private static String shown(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private AudioItem row(int index) {
        return ((PlaylistAdapter) list().getAdapter()).getItem(index);
    }

    @Test
    public void opensWithTitleRowsControlsAndBanner() {
        assertEquals("Radio 11730", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Local Live", ((TextView) list().getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals("A short beep from the app", ((TextView) list().getChildAt(1).findViewById(R.id.description)).getText().toString());
        for (int id : new int[] {R.id.play, R.id.stop, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.contentAdLayout}) {
            assertEquals(View.VISIBLE, visibility(id));
        }
        assertEquals(View.GONE, visibility(R.id.pause));
        assertEquals("No track", text(R.id.track_title));
        // A fixed list is built from the arrays and handed to the service; no refresh, and its
        // manager is neither asked to load nor to save.
        assertEquals(STREAM, service.getPlaylist().getItem(0).url);
        assertNull(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
        controller.pause().stop();
        // Drains every service start made during setup and stop; any start other than AudioService
        // fails here.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            assertEquals(AudioService.class.getName(), intent.getComponent().getClassName());
        }
    }

    @Test
    public void rowTapAndControlsPlayThroughTheService() {
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(STREAM, service.getCurrentItem().url);
        assertEquals("Local Live", text(R.id.track_title));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        // After 2.5 s of looper time the display reads 0:02, because only whole seconds are shown.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        // While paused the time blinks.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // 500 ms into the pause, the time view is INVISIBLE, the off half of the blink.
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));

        list().getChildAt(1).performClick();
        deliver();
        assertTrue(service.isPlaying());
        assertEquals("Beep", text(R.id.track_title));
        // From row 1, next moves to row 2 and prev returns to beep.wav, so the controls step
        // through the list in order.
        click(R.id.next);
        assertEquals("Evening Song", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("beep.wav", service.getCurrentItem().url);

        // Stop clears the title to "No track" and the time to 0:00, as before any playback.
        click(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));

        // A station that cannot be played: the service's error shows in the title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(row(2).url), new IOException("unreadable"));
        // The preparation fails with the exception added above, so the service stops and the title
        // reports that the track could not be played.
        list().getChildAt(2).performClick();
        deliver();
        assertTrue(service.isStopped());
        assertEquals("Unable to play Evening Song", text(R.id.track_title));
    }

    @Test
    public void indicatorsAndOptionsMenu() {
        android.content.SharedPreferences prefs = activity.getSharedPreferences(P + "AudioActivity", 0);
        // The first repeat click moves the list to ONE_TRACK.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, service.getPlaylist().order);
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);

        // The menu items store the mode names in the AudioActivity preferences file and apply them
        // to the service's list.
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);

        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        list().getChildAt(2).performClick();
        deliver();
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Share while a track is playing gives "Listening to" plus its title and url.
        assertEquals("Listening to Evening Song http://localhost:8000/song.mp3", share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(activity).clickMenuItem(R.id.stop);
        deliver();
        assertTrue(service.isStopped());

        // The row's own Share command.
        RoboMenuItem item = new RoboMenuItem(1);
        // Group 4 is the row's Share command, and the id picks row 1.
        item.setGroupId(4);
        activity.onContextItemSelected(item);
        assertEquals("Listening to Beep", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void streamTrackInfoShowsStationStatus() throws Exception {
        // Serves only /7.html; its comma-separated body supplies the listener counts and the song
        // title that the dialog shows.
        server = ScreenHost.serve(0, Collections.singletonMap("/7.html", "<html><body>12,1,30,100,9,128,Artist - Song</body></html>"));
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Points the row at the local server so that the lookup requests that server's status
        // page.
        row(0).url = base + "/stream";
        trackInfo(0);
        assertEquals("Local Live\n\nArtist - Song", shown(R.id.title_text));
        assertTrue(shown(R.id.shoutcast_text).startsWith("Online\n12 current listeners (9 unique)"));
        assertEquals("A live stream from this machine", shown(R.id.description_text));
        assertNull(shown(R.id.artist_text));

        // A station without a status page is remembered and not asked again.
        closeInfo();
        assertFalse(activity.showingTrackInfo);
        row(0).url = base + "/down";
        // With no context left, every request fails. The lookup records the url in lastBadHtml and
        // shows only the row's title.
        server.removeContext("/");
        trackInfo(0);
        assertEquals(base + "/down", activity.lastBadHtml);
        assertEquals("Local Live", shown(R.id.title_text));
        assertNull(shown(R.id.shoutcast_text));
        closeInfo();
        trackInfo(0);
        // The same url is now known to be bad, so no lookup task starts and the dialog opens
        // straight away with the title.
        assertNull(activity.infoTask);
        assertEquals("Local Live", shown(R.id.title_text));
    }

    @Test
    public void fileTrackInfoShowsTagsOrTitleOnly() {
        // The shadow returns these tags for the row's url; album is not set, so that field stays
        // hidden.
        ShadowMediaMetadataRetriever.addMetadata(row(2).url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(row(2).url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        trackInfo(2);
        assertEquals("Evening Song", shown(R.id.title_text));
        assertEquals("Singer", shown(R.id.artist_text));
        assertEquals("1999", shown(R.id.year_text));
        assertNull(shown(R.id.album_text));

        // An untagged asset: title and description only.
        closeInfo();
        trackInfo(1);
        assertEquals("Beep", shown(R.id.title_text));
        assertNull(shown(R.id.artist_text));
        assertEquals("A short beep from the app", shown(R.id.description_text));
    }

    @Test
    public void trackInfoFailures() {
        // Radio11730TrackInfoFallbackRunnable: the asset cannot be opened; the dialog still shows the row.
        row(1).url = "missing.wav";
        trackInfo(1);
        assertEquals("Beep", shown(R.id.title_text));
        assertNull(shown(R.id.year_text));
        assertTrue(activity.showingTrackInfo);

        // Radio11730TrackInfoErrorRunnable: the progress dialog comes up with no row pending.
        activity.showDialog(3);
        ShadowLooper.idleMainLooper();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void rotationKeepsPlaybackAndTrackInfo() {
        list().getChildAt(1).performClick();
        deliver();
        trackInfo(1);
        // Playback lives in the service, so it survives the new activity instance.
        // showingTrackInfo comes back from the saved state.
        controller.recreate();
        activity = controller.get();
        ShadowLooper.idleMainLooper();
        assertEquals("Beep", text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        // Android shows the saved dialog again on restore; Robolectric leaves that to the test.
        assertTrue(activity.showingTrackInfo);
        activity.showDialog(2);
        assertEquals("Beep", shown(R.id.title_text));
        assertEquals("A short beep from the app", shown(R.id.description_text));

        // Pause from the recreated activity still reaches the same service.
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }
}
