/*
 * Drives the Radio27118 screen through Robolectric while delivering its service commands by hand:
 * sent() pulls the next queued intent, skipping start requests, and deliver() passes it to
 * AudioService.onStartCommand. This lets each test assert both the action the screen chose and the
 * service's resulting state. Tests call open() themselves, after any change to the service, and
 * then idle the main looper in 50 ms steps. Track-info tests pick a context-menu entry by command
 * group, wait up to ten seconds on trackInfoTask and read the text of the latest dialog.
 */
package com.mivorio.dev137436.app218623;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.google.android.gms.ads.InterstitialAd;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Radio27118Test {
    private static final String P = "com.mivorio.dev137436.app218623.";
    /**
     * Only this URL and the live stream get media info in setUp, so only those two sources can be
     * prepared.
     */
    private static final String SONG = "http://localhost:8000/song.mp3";
    private AudioService service;
    private ActivityController<Radio27118> controller;
    private Radio27118 activity;
    private HttpServer server;

    @Before
    public void setUp() {
        // Each source gets a 60000 ms duration with no preparation delay, so the clock can advance
        // while the looper idles.
        for (String url : new String[] {"http://localhost:8000/stream", SONG}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        // The activity is not built here; tests such as
        // withTheServiceOnAnotherListPrevAndNextMoveTheLocalSelection must change the service
        // before open().
        service = ScreenHost.bindAudioService();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void open() {
        controller = Robolectric.buildActivity(Radio27118.class).setup();
        activity = controller.get();
        // A short idle lets the work the screen posted at start run before the first assertion.
        idle(50);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private View row(int position) {
        // The layout manager returns null for a position not laid out, so callers scroll a row
        // into view before using it.
        return list().getLayoutManager().findViewByPosition(position);
    }

    private AudioItem item(int position) {
        return ((PlaylistAdapter) list().getAdapter()).getItem(position);
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle(50);
    }

    /** The next intent the screen sent to AudioService, handed to the service as Android would. */
    private Intent deliver() {
        Intent intent = sent();
        // Flags 0 and start id 1 are passed for every command.
        service.onStartCommand(intent, 0, 1);
        idle(50);
        return intent;
    }

    /** The next service intent the screen started, past its binds. */
    private Intent sent() {
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedService();
        } while (intent != null && (P + "audio.action.START").equals(intent.getAction()));
        return intent;
    }

    /** The row's context menu entry of the given command group, as a long press fills it. */
    private MenuItem contextItem(int position, int command) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        // Entries are matched on group id, the command, and not on position; null means the menu
        // had no entry for that command.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == command) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Chooses Track info on a row and waits for its lookup; returns the text of the dialog shown. */
    private String trackInfo(int position) throws Exception {
        // Robolectric fills a kept dialog only when it creates it; Android refills it at each show.
        activity.removeDialog(2);
        activity.onContextItemSelected(contextItem(position, 6));
        // Null when the screen answers without a lookup, for example for a station whose status
        // already failed.
        Object task = activity.trackInfoTask;
        if (task != null) {
            ((AsyncTask<?, ?, ?>) task).get(10, TimeUnit.SECONDS);
        }
        idle(50);
        return dialogText();
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // A progress dialog here would mean the lookup had not finished.
        assertFalse(dialog instanceof ProgressDialog);
        return ShadowView.innerText(dialog.getWindow().getDecorView());
    }

    private static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(50);
    }

    private SharedPreferences modes() {
        return activity.getSharedPreferences(P + "AudioActivity", 0);
    }

    @Test
    public void opensWithTitleStationsControlsAndBanner() {
        open();
        assertEquals("Radio 27118", activity.getSupportActionBar().getTitle().toString());
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Local Live", text(row(0), R.id.title));
        assertEquals("A song from this machine", text(row(2), R.id.description));
        assertEquals("No track", text(activity.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        // The ad container stays empty in this environment.
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.contentAdLayout)).getChildCount());
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getMenu().findItem(R.id.share));
        // The refresh entry is left out of the toolbar menu, while share is present.
        assertNull(toolbar.getMenu().findItem(R.id.refresh));
    }

    @Test
    public void tapOrPlayPlaysTheStationAndControlsSendTheirActions() {
        open();
        row(2).performClick();
        Intent play = deliver();
        assertEquals(service.getPlayAction(), play.getAction());
        // The play command names the tapped row by index in the TRACK_INDEX extra; -1 would mean
        // the extra was missing.
        assertEquals(2, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertEquals("Evening Song", text(activity.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertTrue(row(2).isActivated());
        // The playing row is activated and shows a state icon.
        assertNotNull(((ImageView) row(2).findViewById(R.id.state_icon)).getDrawable());
        idle(2100);
        // 2100 ms gives two whole seconds of playback.
        assertEquals("0:02", text(activity.getWindow().getDecorView(), R.id.time_current));

        click(R.id.pause);
        assertEquals(service.getPauseAction(), deliver().getAction());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        play = deliver();
        assertEquals(2, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertTrue(service.isPlaying());
        click(R.id.prev);
        // Prev and next map to the service's rewind and skip actions.
        assertEquals(service.getRewindAction(), deliver().getAction());
        click(R.id.next);
        assertEquals(service.getSkipAction(), deliver().getAction());
        click(R.id.stop);
        assertEquals(service.getStopAction(), deliver().getAction());
        // Stop resets the clock and shows play again.
        assertEquals("0:00", text(activity.getWindow().getDecorView(), R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void withTheServiceOnAnotherListPrevAndNextMoveTheLocalSelection() {
        Playlist.Builder other = new Playlist.Builder("other", "Other");
        // The service plays a one-item list before the screen opens, so the screen's own rows are
        // not the service's.
        other.tracks.add(new AudioItem(SONG, "Elsewhere", null, AudioItem.TrackType.REMOTE_FILE));
        service.setPlaylist(other.build());
        open();
        click(R.id.next);
        click(R.id.next);
        // From no selection, two nexts reach row 1 and a prev returns to row 0.
        assertTrue(row(1).isActivated());
        click(R.id.prev);
        assertTrue(row(0).isActivated());
        assertFalse(row(1).isActivated());
        // Moving the selection sends no command, and the service keeps its list.
        assertNull(sent());
        assertEquals("Elsewhere", service.getPlaylist().getItem(0).title);
    }

    @Test
    public void shuffleRepeatStopGoToCurrentAndShare() {
        open();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Each change is saved as an enum name and applied to the service's playlist.
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, service.getPlaylist().order);
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);

        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        row(2).performClick();
        deliver();
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Evening Song " + SONG, share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(activity).clickMenuItem(R.id.stop);
        assertEquals(service.getStopAction(), deliver().getAction());
        assertTrue(service.isStopped());
    }

    @Test
    public void contextMenuSharesAndShowsAStreamStatusFromItsServer() throws Exception {
        server = ScreenHost.serve(0, Collections.singletonMap("/7.html", "<body>12,1,30,100,9,128,Artist - Song</body>"));
        open();
        // Group 4 on row 2 is Share, which uses the same text as the menu share.
        activity.onContextItemSelected(contextItem(2, 4));
        assertEquals("Listening to Evening Song " + SONG,
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // The adapter's item is changed in place, so the lookup fetches this server's /7.html
        // status page.
        item(0).url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        String info = trackInfo(0);
        assertTrue(info, info.contains("Local Live\n\nArtist - Song"));
        assertTrue(info, info.contains("Online"));
        assertTrue(info, info.contains("12 current listeners (9 unique)"));
        assertTrue(info, info.contains("128 kbit/s"));
    }

    @Test
    public void aStationWhoseStatusFailedOpensAtOnce() throws Exception {
        // The server has no pages, so fetching a station's status fails.
        server = ScreenHost.serve(0, Collections.<String, String>emptyMap());
        open();
        // A file lookup comes first, so the stream's dialog must not keep the previous file's
        // title.
        assertTrue(trackInfo(2).contains("Evening Song"));
        ok();
        item(0).url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        String info = trackInfo(0);
        assertTrue(info, info.contains("Local Live"));
        // After the failed status, only the station's title is shown, with no status lines and
        // nothing from the earlier file.
        assertFalse(info, info.contains("Online") || info.contains("Evening Song"));
        ok();

        activity.onContextItemSelected(contextItem(0, 6));
        // The status already failed for this URL, so no task starts and the dialog opens on the
        // next looper pass.
        assertNull(activity.trackInfoTask);
        idle(50);
        assertTrue(dialogText().contains("A live stream from this machine"));
    }

    @Test
    public void trackInfoOnAFileShowsItsTags() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Hits");
        ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        open();
        String info = trackInfo(2);
        for (String part : new String[] {"Evening Song", "Band", "Hits", "1999", "A song from this machine"}) {
            assertTrue(info, info.contains(part));
        }
    }

    @Test
    public void failedLookupsShowTheFallbackOrTheError() throws Exception {
        open();
        item(1).url = "missing.wav";
        String info = trackInfo(1);
        // The asset cannot be opened, so a toast reports it and the dialog falls back to the row's
        // title and description.
        assertEquals("File not found", ShadowToast.getTextOfLatestToast());
        assertTrue(info, info.contains("Beep") && info.contains("A short beep from the app"));

        ok();
        // Showing the progress dialog with nothing pending gives the error toast and removes that
        // dialog.
        activity.showDialog(3);
        idle(50);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(3));
    }

    @Test
    @Config(qualifiers = "w320dp-h300dp")
    public void rotationKeepsTheTrackInfoTheTitleAndTheListPosition() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        open();
        ((LinearLayoutManager) list().getLayoutManager()).scrollToPositionWithOffset(2, 0);
        idle(50);
        row(2).performClick();
        deliver();
        int first = ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        // A first fully visible position above 0 shows that the list was really scrolled.
        assertTrue(first > 0);
        trackInfo(2);

        // Recreating rebuilds the activity as a rotation does; the field must then be read again
        // from the controller.
        controller.recreate();
        activity = controller.get();
        idle(50);
        // Android restores the managed dialog; this host leaves that out, so the test does it.
        activity.showDialog(2);
        assertTrue(dialogText().contains("Band"));
        assertEquals("Evening Song", text(activity.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // The rebuilt list returns to the same first fully visible row.
        assertEquals(first, ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void theScreenForwardsItsLifecycleToAdManager() {
        open();
        // Gives the screen's interstitial a loaded ad before the screen goes through pause, stop
        // and destroy.
        InterstitialAd.newestForTest().loadForTest();
        controller.pause().stop().destroy();
        int[] runs = {0};
        // After destroy, AdManager does not show the interstitial, returns false and runs the
        // callback exactly once.
        assertFalse(AdManager.showInterstitial(activity, () -> runs[0]++));
        assertEquals(1, runs[0]);
    }
}
