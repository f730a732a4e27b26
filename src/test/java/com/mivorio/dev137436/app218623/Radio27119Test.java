/*
 * Robolectric tests drive the Radio27119 screen against an AudioService instance and a local
 * HttpServer that serves the stations' pages. Each test saves a playlist file with PlaylistStore,
 * opens the screen through an ActivityController, then calls runManager, which runs
 * Radio27119_PlaylistManager inline for every intent the screen started. Clicks on the controls
 * only queue intents. sent() reads the action of the newest one, and deliver() passes it to the
 * service and idles the main looper so the service's broadcasts update the screen. Track info
 * lookups run in the screen's infoTask, and awaitInfo blocks on that task before the dialog is
 * inspected.
 */
package com.mivorio.dev137436.app218623;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.BindException;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class Radio27119Test {
    /**
     * Prefix shared by intent actions, extras and the preference file name; sent() strips P +
     * "audio.action." from an action, so the PLAY action comes back as "PLAY".
     */
    private static final String P = "com.mivorio.dev137436.app218623.";
    /**
     * The dialog joins its title lines with the platform separator, so expected dialog texts are
     * built with NL rather than a literal newline.
     */
    private static final String NL = System.getProperty("line.separator");
    /**
     * Name of the playlist file in the app's files directory; openSaved writes it before the
     * screen opens, and one test deletes it to prove that stopping writes it again.
     */
    private static final String FILE = "Radio27119_playlist.json";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Path-to-body map for the local server; tests put pages here before serve() builds the server
     * from it.
     */
    private final Map<String, String> pages = new HashMap<>();
    private HttpServer server;
    /**
     * URL root with the bound port, set by serve(); every station URL is built from it, so serve()
     * must run before items are created.
     */
    private String base;
    private AudioService service;
    private ActivityController<Radio27119> controller;
    private Radio27119 radio;
    /**
     * Kept between sent() calls: when no new intent was started, sent() returns the previous
     * action again.
     */
    private Intent lastSent;

    @Before
    public void setUp() {
        // The tests call onStartCommand on this service directly and read its playlist and state.
        service = ScreenHost.bindAudioService();
    }

    @After
    public void tearDown() {
        // Only tests that serve a page set server, so it stays null elsewhere.
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves the pages put so far on a free port of this machine. */
    private void serve() throws Exception {
        // Port 0 lets the system choose a free port, and base reads the chosen port back from the
        // bound address.
        server = ScreenHost.serve(0, pages);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Saves a list the way the manager does, then opens the screen, which loads it. */
    private void openSaved(AudioItem... items) throws Exception {
        Playlist.Builder builder = new Playlist.Builder("Radio27119/radio_playlist_218623_137436_27119", null);
        Collections.addAll(builder.tracks, items);
        // The file must exist before the activity is built, because the screen loads it when it
        // opens.
        new Playlist.PlaylistStore(builder.build()).save(app, FILE);
        controller = Robolectric.buildActivity(Radio27119.class).setup();
        radio = controller.get();
        // Without this pass the manager's load never runs and the list stays empty.
        runManager();
    }

    private void openStations() throws Exception {
        serve();
        openSaved(new AudioItem(base + "/stream", "Local Live", "Live", AudioItem.TrackType.SHOUTCAST_STREAM),
                new AudioItem(base + "/song.mp3", "Evening Song", "A file", AudioItem.TrackType.REMOTE_FILE),
                new AudioItem("missing.wav", "Missing", "No asset", AudioItem.TrackType.ASSET_FILE));
    }

    /** Android runs the playlist manager for each intent the screen started; its broadcasts come back. */
    private void runManager() {
        // Repeats whole passes because idling can deliver a manager broadcast that makes the
        // screen start another manager intent; the loop ends after a pass that ran none. Intents
        // for other services are taken off the queue and dropped here.
        for (boolean ran = true; ran; ) {
            idle();
            ran = false;
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                if (intent.getComponent().getClassName().equals(Radio27119_PlaylistManager.class.getName())) {
                    // onHandleIntent is called on the test thread, so the manager's file and
                    // network work has finished when it returns.
                    Robolectric.buildService(Radio27119_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
                    ran = true;
                }
            }
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The action of the last intent the screen sent to AudioService. */
    private String sent() {
        // Drains every queued start and keeps the newest; earlier intents in the same batch are
        // lost.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            lastSent = intent;
        }
        // For example P + "audio.action.SKIP" yields "SKIP".
        return lastSent.getAction().substring((P + "audio.action.").length());
    }

    /** Hands that intent to AudioService as Android does; its broadcasts reach the screen. */
    private void deliver() {
        sent();
        // Flags 0 and start id 1; the idle that follows delivers the service's broadcasts to the
        // screen.
        service.onStartCommand(lastSent, 0, 1);
        idle();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private View view(int id) {
        return radio.findViewById(id);
    }

    private RecyclerView list() {
        RecyclerView list = (RecyclerView) view(R.id.recycler);
        // The list is measured and laid out at a fixed 1000 by 2000 size so that child rows exist
        // for getChildAt; rows beyond that area get no child view.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    private String rowTitle(int row) {
        return ((TextView) list().getChildAt(row).findViewById(R.id.title)).getText().toString();
    }

    /** Track info of a row. Robolectric prepares a dialog only when it creates it (Android on every show), so the old one goes. */
    private void trackInfo(int row) throws Exception {
        // Removing dialog 2 makes the next request create it again, so the new row's data is
        // filled in instead of the previous row's.
        radio.removeDialog(2);
        // Group 6 with the row as the item id asks the screen for that row's track info.
        contextItem(6, row);
        awaitInfo();
    }

    private void contextItem(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        radio.onContextItemSelected(item);
    }

    private String dialogText(int id) {
        View text = ShadowDialog.getLatestDialog().findViewById(id);
        // Returns null for a hidden field, so a test can assert that a section is not shown.
        return text.getVisibility() == View.VISIBLE ? ((TextView) text).getText().toString() : null;
    }

    /** Waits for the screen's track info lookup and delivers its result. */
    private void awaitInfo() throws Exception {
        // infoTask is null when no lookup was started, as after a cached failure; get() blocks
        // until the background work ends, and idle then runs its result on the main thread.
        if (radio.infoTask != null) {
            ((AsyncTask<?, ?, ?>) radio.infoTask).get();
        }
        idle();
    }

    @Test
    public void opensWithTitleSavedStationsControlsAndBanner() throws Exception {
        openStations();
        assertEquals("Radio 27119", ((Toolbar) view(R.id.toolbar)).getTitle().toString());
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Local Live", rowTitle(0));
        // Before anything plays, Play shows and Pause is hidden, and the ad container has no
        // children.
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());
        assertEquals(0, ((ViewGroup) view(R.id.contentAdLayout)).getChildCount());

        // A screen that stops before the host connects its bind lets the pending bind go.
        ActivityController<Radio27119> early = Robolectric.buildActivity(Radio27119.class).create().start();
        int unbound = shadowOf(app).getUnboundServiceConnections().size();
        early.stop();
        assertEquals(unbound + 1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void expandsWhenNoneSavedRefreshShowsProgressUntilDoneAndStopSaves() throws Exception {
        // The m3u refers to localhost:8000, so this server needs that fixed port; a busy port is
        // retried every 200 ms, and the BindException is thrown on the 101st failure, about 20 s
        // in.
        for (int tries = 0; server == null; tries++) {
            try {
                server = ScreenHost.serve(8000, Collections.singletonMap("/stations.m3u",
                        "#EXTM3U\nhttp://localhost:8000/one\nhttp://localhost:8000/two\n"));
            } catch (BindException busy) {
                if (tries == 100) {
                    throw busy;
                }
                Thread.sleep(200);
            }
        }
        // No playlist file was saved, so the manager builds the list from the served page, and the
        // file exists afterwards.
        controller = Robolectric.buildActivity(Radio27119.class).setup();
        radio = controller.get();
        runManager();
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Local Stations", rowTitle(1));
        assertTrue(new File(app.getFilesDir(), FILE).exists());

        MenuItem refresh = shadowOf(radio).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(radio).clickMenuItem(R.id.refresh);
        // The refresh item carries a progress action view while the manager works, and runManager
        // clears it.
        assertNotNull(refresh.getActionView());
        runManager();
        assertNull(refresh.getActionView());
        // A failed expansion ends the progress too and keeps the list.
        server.stop(0);
        shadowOf(radio).clickMenuItem(R.id.refresh);
        runManager();
        assertNull(refresh.getActionView());
        assertEquals(3, list().getAdapter().getItemCount());

        // Deleting the file first proves that pause and stop write the list again, 3 items,
        // through the manager.
        new File(app.getFilesDir(), FILE).delete();
        controller.pause().stop();
        runManager();
        Playlist.PlaylistStore saved = new Playlist.PlaylistStore();
        saved.load(app, FILE);
        assertEquals(3, saved.getPlaylist(app).size());
    }

    @Test
    public void tapOrPlayPlaysTheStationAndTheControlsFollowTheService() throws Exception {
        openStations();
        // MediaInfo of 1000 ms duration and 0 ms prepare delay lets the shadow player prepare this
        // stream at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + "/stream"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        list().getChildAt(0).performClick();
        // The tap only queues a PLAY intent carrying row index 0; the service plays nothing until
        // deliver().
        assertEquals("PLAY", sent());
        assertEquals(0, lastSent.getIntExtra(P + "extra.TRACK_INDEX", -1));
        deliver();
        assertEquals(base + "/stream", service.getCurrentItem().url);
        assertEquals("Local Live", text(R.id.track_title));
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());

        // These actions are read with sent() and never delivered, so the service stays playing
        // while each button's action is checked.
        view(R.id.pause).performClick();
        assertEquals("PAUSE", sent());
        view(R.id.prev).performClick();
        assertEquals("REWIND", sent());
        view(R.id.next).performClick();
        assertEquals("SKIP", sent());
        view(R.id.play).performClick();
        assertEquals("PLAY", sent());
        view(R.id.stop).performClick();
        // deliver() consumes the STOP intent, and sent() then returns it again from lastSent.
        deliver();
        assertEquals("STOP", sent());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());

        // With the service on another list, Next moves the local selection.
        service.setPlaylist(new Playlist.Builder("other", "Other").build());
        view(R.id.next).performClick();
        assertTrue(list().getChildAt(1).isActivated());
        assertFalse(list().getChildAt(0).isActivated());
    }

    @Test
    public void shuffleAndRepeatButtonsCycleStoreTheModeAndReopeningKeepsIt() throws Exception {
        openStations();
        // Modes are stored under PLAYLIST_MODE and REPEAT_MODE in this preference file and are
        // also pushed onto the service's playlist.
        SharedPreferences prefs = app.getSharedPreferences(P + "AudioActivity", 0);
        view(R.id.indicator_shuffle).performClick();
        assertEquals(radio.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, service.getPlaylist().order);
        view(R.id.indicator_shuffle).performClick();
        assertEquals(radio.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistOrder.SEQUENTIAL, service.getPlaylist().order);
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        int[] says = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        // Starting from OFF, each Repeat click advances ONE_TRACK, ALL_TRACKS, OFF, and each step
        // shows its own toast.
        for (int i = 0; i < modes.length; i++) {
            view(R.id.indicator_repeat).performClick();
            assertEquals(radio.getString(says[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i].name(), prefs.getString("REPEAT_MODE", null));
            assertEquals(modes[i], service.getPlaylist().repeatMode);
        }

        shadowOf(radio).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(radio).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        // Reopened, the screen loads its saved list with the saved order and repeat mode.
        controller.pause().stop().destroy();
        // Clearing the service's playlist forces the reopened screen to load the saved file and
        // apply the stored modes to it.
        service.setPlaylist(null);
        controller = Robolectric.buildActivity(Radio27119.class).setup();
        radio = controller.get();
        runManager();
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, service.getPlaylist().order);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
    }

    @Test
    public void optionsMenuStopGoToCurrentTrackAndShare() throws Exception {
        openStations();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + "/stream"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        list().getChildAt(0).performClick();
        deliver();
        shadowOf(radio).clickMenuItem(R.id.share);
        Intent share = shadowOf(radio).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is the title and then the URL of the current item.
        assertEquals("Listening to Local Live " + base + "/stream", share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(radio).clickMenuItem(R.id.stop);
        deliver();
        assertEquals("STOP", sent());
        assertTrue(service.isStopped());
        shadowOf(radio).clickMenuItem(R.id.goto_current_track);
        // After STOP there is no current item, so going to the current track only shows a toast.
        assertEquals(radio.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goToCurrentTrackShowsThePlayingRowAndTheSeekBarRunsOverTheItemsLength() throws Exception {
        serve();
        AudioItem[] items = new AudioItem[30];
        items[0] = new AudioItem(base + "/stream", "Live", null, AudioItem.TrackType.SHOUTCAST_STREAM);
        for (int i = 1; i < items.length; i++) {
            items[i] = new AudioItem(base + "/s" + i + ".mp3", "Song " + i, null, AudioItem.TrackType.REMOTE_FILE);
        }
        openSaved(items);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + "/stream"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Row 25 reports 90000 ms, which becomes the seek bar's maximum.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + "/s25.mp3"), new ShadowMediaPlayer.MediaInfo(90000, 0));
        RecyclerView list = (RecyclerView) view(R.id.recycler);
        radio.onItemClick(25);
        deliver();
        idle();
        // With 30 rows, row 25 has no view holder until going to the current track scrolls it into
        // view.
        assertNull(list.findViewHolderForAdapterPosition(25));
        shadowOf(radio).clickMenuItem(R.id.goto_current_track);
        idle();
        assertNotNull(list.findViewHolderForAdapterPosition(25));

        // From the first open, and again after reopening, the bar runs over the item's length.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        SeekBar bar = (SeekBar) view(R.id.seekbar);
        assertEquals(90000, bar.getMax());
        assertEquals(2, bar.getProgress() / 1000);
        // The bar keeps counting across stop and restart: after a further 1100 ms the total is
        // 3200 ms, so 3 seconds.
        controller.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(3, bar.getProgress() / 1000);
        radio.onItemClick(0);
        deliver();
        // The stream reported 1000 ms, yet playing it sets the maximum to 0.
        assertEquals(0, bar.getMax());
    }

    @Test
    public void rowMenuSharesAndShowsStationStatusOrFileTags() throws Exception {
        // The status page is a comma list; the assertions below show that its first field is the
        // listener count, its fifth the unique count, and its last the song.
        pages.put("/7.html", "<html><body>12,1,30,100,9,128,Artist - Song</body></html>");
        openStations();
        list().getChildAt(1).performLongClick();
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The row menu has two entries, track info first and share second; picking the second
        // sends row 1's title and URL.
        assertEquals(2, menu.getCount());
        assertEquals(radio.getString(R.string.audio_context_menu_track_info), ((MenuItem) menu.getItemAtPosition(0)).getTitle());
        menu.performItemClick(null, 1, 0);
        assertEquals("Listening to Evening Song " + base + "/song.mp3",
                shadowOf(radio).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        trackInfo(0);
        assertEquals("Local Live" + NL + NL + "Artist - Song", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith("Online" + NL + "12 current listeners (9 unique)"));

        ShadowMediaMetadataRetriever.addMetadata(base + "/song.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        trackInfo(1);
        assertEquals("Evening Song", dialogText(R.id.title_text));
        assertEquals("Singer", dialogText(R.id.artist_text));
        // A file row shows its retrieved tags and hides the station status.
        assertNull(dialogText(R.id.shoutcast_text));
    }

    @Test
    public void failedLookupsShowTheItemOrSaySoAndAFailedStationOpensAtOnce() throws Exception {
        openStations();
        trackInfo(0);
        assertEquals("Local Live", dialogText(R.id.title_text));
        // With no status page served, the lookup fails and the dialog shows only the title;
        // lastErrorHtml remembers the stream URL.
        assertEquals(base + "/stream", radio.lastErrorHtml);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        contextItem(6, 0);
        // A repeat request for the failed URL starts no task, and the dialog still opens once the
        // looper idles.
        assertNull(radio.infoTask);
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        trackInfo(2);
        assertEquals("Missing", dialogText(R.id.title_text));
        // The asset cannot be read, so the dialog falls back to the item's title and description.
        assertEquals("No asset", dialogText(R.id.description_text));

        radio.showDialog(3);
        idle();
        // Dialog 3 shown with no pending item creates nothing and shows a toast.
        assertNull(shadowOf(radio).getDialogById(3));
        assertEquals(radio.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationKeepsTrackInfoTitleAndListPosition() throws Exception {
        // A status body without HTML tags is parsed the same way.
        pages.put("/7.html", "12,1,30,100,9,128,Song");
        serve();
        AudioItem[] items = new AudioItem[30];
        for (int i = 0; i < items.length; i++) {
            items[i] = new AudioItem(base + "/s" + i, "Station " + i, null, AudioItem.TrackType.SHOUTCAST_STREAM);
        }
        openSaved(items);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + "/s20"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        RecyclerView list = (RecyclerView) view(R.id.recycler);
        list.scrollToPosition(20);
        idle();
        int first = ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        // Scrolling to row 20 moves the first fully visible row past 0, which recreate must then
        // restore.
        assertTrue(first > 0);
        radio.onItemClick(20);
        deliver();
        trackInfo(20);

        controller.recreate();
        radio = controller.get();
        runManager();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // After recreate the info dialog is showing again with the station's title and song, the
        // controls keep the track title, and the list keeps its first visible row.
        assertEquals("Station 20" + NL + NL + "Song", dialogText(R.id.title_text));
        assertEquals("Station 20", text(R.id.track_title));
        list = (RecyclerView) view(R.id.recycler);
        assertEquals(first, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    }
}
