/*
 * Robolectric tests drive the Radio27120 screen with its three rows, Local Live, Beep and Evening
 * Song, against an AudioService instance. Unlike the manual delivery in the Radio27119 tests,
 * idle() runs the main looper and then passes every started intent to the service through
 * ScreenHost.deliverStartedServices, so one click helper covers the whole round trip. Track info
 * lookups finish off the main thread, so trackInfo() polls through await() until the dialog is
 * showing. Tests change rows in place through row(), for example pointing row 0 at a local status
 * server.
 */
package com.mivorio.dev137436.app218623;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class Radio27120Test {
    private AudioService service;
    private ActivityController<Radio27120> controller;
    private Radio27120 activity;
    private HttpServer server;

    @Before
    public void start() {
        // Every data source reports 60000 ms and no prepare delay, so any row can be played; a
        // test can still make one source fail with addException.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        service = ScreenHost.bindAudioService();
        controller = Robolectric.buildActivity(Radio27120.class).setup();
        activity = controller.get();
        // Idling once lets startup intents and broadcasts settle before any test runs.
        idle();
    }

    @After
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        // The looper runs first so that intents posted from the main thread are started before
        // they are handed to the service.
        ScreenHost.deliverStartedServices(service);
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 500 times with 10 ms sleeps, about 5 s, idling between checks so results
        // posted to the main thread are handled; the final assert fails when time runs out.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private RecyclerView list() {
        return view(R.id.recycler);
    }

    private AudioItem row(int position) {
        return ((PlaylistAdapter) list().getAdapter()).getItem(position);
    }

    private void click(int id) {
        view(id).performClick();
        idle();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    /** Long-presses the row and picks the context menu entry with that title. */
    private void context(int position, String entry) {
        list().findViewHolderForAdapterPosition(position).itemView.performLongClick();
        idle();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (entry.equals(menu.getItemAtPosition(i).toString())) {
                // Every entry whose title matches is clicked; with no match nothing happens.
                shadowOf(menu).performItemClick(i);
            }
        }
    }

    private View trackInfo() throws InterruptedException {
        await(() -> activity.showingTrackInfo && ShadowDialog.getLatestDialog().isShowing());
        // The info dialog is up, so dialog 3 must no longer exist; the root of its title view is
        // returned for field lookups.
        assertNull(shadowOf(activity).getDialogById(3));
        return ShadowDialog.getLatestDialog().findViewById(R.id.title_text).getRootView();
    }

    private void serve(String status) throws Exception {
        server = ScreenHost.serve(0, Collections.singletonMap("/7.html", status));
        // The row's item is changed in place, so the next lookup for row 0 requests the status
        // page from this server.
        row(0).url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    @Test
    public void opensWithTitleRowsControlsAndBanner() {
        assertEquals(activity.getString(R.string.Radio27120_activity_title), activity.getSupportActionBar().getTitle());
        assertEquals(3, list().getAdapter().getItemCount());
        View first = list().findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Local Live", text(first, R.id.title));
        assertEquals("A live stream from this machine", text(first, R.id.description));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());
        assertEquals(activity.getString(R.string.no_track), text(view(R.id.music_controls), R.id.track_title));
        assertNotNull(view(R.id.contentAdLayout));
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.share));
        // This screen offers share but no refresh.
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void rowTapAndControlsPlayPauseStopThroughTheService() {
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        assertTrue(service.isPlaying());
        assertEquals("Beep", service.getCurrentItem().title);
        assertEquals("Beep", text(view(R.id.music_controls), R.id.track_title));
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        // 2100 ms of playback shows as "0:02".
        assertEquals("0:02", text(view(R.id.music_controls), R.id.time_current));

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // While paused, the elapsed time is hidden after 600 ms, and resuming shows it again.
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Beep", service.getCurrentItem().title);
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        click(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals("0:00", text(view(R.id.music_controls), R.id.time_current));
        assertEquals(activity.getString(R.string.no_track), text(view(R.id.music_controls), R.id.track_title));

        ShadowMediaPlayer.addException(DataSource.toDataSource(row(2).url), new IOException("unreadable"));
        list().findViewHolderForAdapterPosition(2).itemView.performClick();
        idle();
        // An IOException for row 2's source makes the controls report that the title could not be
        // played.
        assertEquals("Unable to play Evening Song", text(view(R.id.music_controls), R.id.track_title));
    }

    @Test
    public void nextPrevIndicatorsAndOptionsMenu() {
        menu(R.id.share);
        // With nothing playing, the share text names the app label.
        assertEquals(activity.getString(R.string.listening_to, activity.getString(activity.getApplicationInfo().labelRes)),
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        context(2, "Share");
        assertEquals(activity.getString(R.string.listening_to, "Evening Song " + row(2).url),
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // From the initial state Next plays row 0; two more Next steps reach row 2, and Prev
        // returns to row 1.
        click(R.id.next);
        assertEquals("Local Live", service.getCurrentItem().title);
        click(R.id.next);
        click(R.id.next);
        assertEquals("Evening Song", service.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Beep", service.getCurrentItem().title);

        click(R.id.indicator_shuffle);
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, service.getPlaylistOrder());
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaylistOrder.SEQUENTIAL, service.getPlaylistOrder());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        // The repeat mode goes to the same preference file and key that the Radio27119 tests
        // check.
        assertEquals("ALL_TRACKS", activity.getSharedPreferences("com.mivorio.dev137436.app218623.AudioActivity", 0)
                .getString("REPEAT_MODE", null));

        menu(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.listening_to, "Beep"),
                share.getStringExtra(Intent.EXTRA_TEXT));
        menu(R.id.stop);
        assertTrue(service.isStopped());
        menu(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void streamTrackInfoShowsStationStatus() throws Exception {
        serve("<html><body>5,1,10,100,4,128,Artist - Song</body></html>");
        context(0, "Track info");
        View info = trackInfo();
        assertEquals("Local Live\n\nArtist - Song", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).startsWith(activity.getString(R.string.metadata_status_online)));
        // A stream hides the artist field and shows the online status.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void streamWithoutStatusShowsBasicInfoAndIsNotAskedAgain() throws Exception {
        serve(null);
        context(0, "Track info");
        View info = trackInfo();
        assertEquals("Local Live", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // With no status body the lookup fails; lastBadHtml records the URL, and a second request
        // for it starts no task.
        assertEquals(row(0).url, activity.lastBadHtml);
        context(0, "Track info");
        assertNull(activity.trackInfoTask);
    }

    @Test
    public void fileTrackInfoShowsItsTags() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(row(2).url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(row(2).url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        context(2, "Track info");
        View info = trackInfo();
        assertEquals("Evening Song", text(info, R.id.title_text));
        assertEquals("Singer", text(info, R.id.artist_text));
        assertEquals("1999", text(info, R.id.year_text));
        // Only tags that were set are shown, so the album field stays hidden.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void unreadableAssetShowsTheItemAndNoItemGivesToast() throws Exception {
        row(1).url = "missing.wav";
        context(1, "Track info");
        View info = trackInfo();
        assertEquals("Beep", text(info, R.id.title_text));
        assertEquals("A short beep from the app", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());

        activity.showDialog(3);
        idle();
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // Dialog 3 with no item creates no dialog and shows a toast.
        assertNull(shadowOf(activity).getDialogById(3));
    }

    @Test
    public void rotationDuringAFileLookupWhileTheListLoadsShowsTheRowsOwnInfo() throws Exception {
        // The pending info item and a LOADING status are stored before recreate, so the new screen
        // starts while the list is still loading and must use this item's data.
        activity.trackInfoItem = row(1);
        activity.getSharedPreferences(Radio27120_PlaylistManager.PREFERENCES_KEY, 0).edit()
                .putString(Radio27120_PlaylistManager.PREFERENCES_STATUS, PlaylistStatus.LOADING.name()).commit();
        controller.recreate();
        activity = controller.get();
        // Android shows the managed progress dialog again, which restarts the lookup.
        activity.showDialog(3);
        idle();
        assertEquals("Beep", text(trackInfo(), R.id.title_text));
    }

    @Test
    public void rotationKeepsPlaybackAndTrackInfo() throws Exception {
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        context(1, "Track info");
        trackInfo();
        controller.recreate();
        activity = controller.get();
        idle();
        // Playback continues across recreate: Pause stays visible and the title is kept.
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals("Beep", text(view(R.id.music_controls), R.id.track_title));
        // Android shows the managed dialog again (Robolectric's recreate does not).
        activity.showDialog(2);
        assertEquals("Beep", text(trackInfo(), R.id.title_text));
        // The recreated screen still controls the service, since pausing reaches it.
        click(R.id.pause);
        assertTrue(service.isPaused());
    }
}
