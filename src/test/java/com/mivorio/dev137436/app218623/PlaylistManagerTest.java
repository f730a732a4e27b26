/*
 * Exercises the per-screen playlist managers as IntentServices under Robolectric. A test sets a
 * manager's static current playlist and sends an action intent named after the screen (SAVE, LOAD,
 * EXPAND or CANCEL) with a FILENAME extra. It then runs the handler and checks the last broadcast,
 * the stored status and the file in the app's files directory. Expansion fetches an M3U list from
 * a local HttpServer, and two latches let a test hold that request open so that a CANCEL can land
 * while the worker thread waits. A save/load round trip covers the other four managers, and an
 * AudioItem is round-tripped through a Parcel.
 */
package com.mivorio.dev137436.app218623;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every action, broadcast and extra name starts with P; manager extras start with X, for
     * example X + "FILENAME".
     */
    private static final String P = "com.mivorio.dev137436.app218623.";
    private static final String X = P + "PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * requested opens once the server has received a request. release gates the response: at count
     * 0 every response goes out at once, and the cancel test replaces it with a count of 1 to hold
     * the response until CANCEL has been sent.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    private CountDownLatch release = new CountDownLatch(0);

    @After
    public void tearDown() {
        // server is null when a test never served lists or has already stopped the server itself,
        // as the expand test does.
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * For example, intent("Radio27120", "SAVE", "f.json") gives the action P +
     * "Radio27120.PlaylistManager.action.SAVE" with FILENAME "f.json". A null file still puts the
     * extra, just with a null value.
     */
    private static Intent intent(String screen, String action, String file) {
        return new Intent(P + screen + ".PlaylistManager.action." + action).putExtra(X + "FILENAME", file);
    }

    /** Starts the manager with the intent and runs its work as its worker thread would. */
    private static <T extends IntentService> IntentServiceController<T> start(Class<T> c, Intent i) {
        // create() only runs onCreate and handles no intent, so a caller can slip a CANCEL in
        // through onStartCommand before it calls handleIntent.
        return Robolectric.buildIntentService(c, i).create();
    }

    /**
     * Handles the one intent synchronously on the test thread, so its broadcast and status exist
     * before the next assertion runs.
     */
    private static <T extends IntentService> void run(Class<T> c, Intent i) {
        start(c, i).handleIntent().destroy();
    }

    /**
     * Robolectric records broadcasts in send order, so the last one is the outcome of the most
     * recent run; an empty list makes get(-1) throw.
     */
    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    /**
     * A null status skips the STATUS extra check, for outcomes such as PLAYLIST_SAVED where the
     * tests expect none.
     */
    private void assertBroadcast(String screen, String name, PlaylistStatus status) {
        Intent last = lastBroadcast();
        assertEquals(P + screen + ".PlaylistManager.broadcast." + name, last.getAction());
        if (status != null) {
            assertEquals(status.name(), last.getStringExtra(X + "STATUS"));
        }
    }

    /**
     * Sets every builder field, adds one tagged asset track and one stream track, and moves the
     * current index to 1, so comparing a loaded list's JSON with this covers every field a save
     * must keep. Each call builds a fresh list, which is why the tests compare JSON text instead
     * of objects.
     */
    private static Playlist sample() {
        Playlist.Builder b = new Playlist.Builder("Radio/list", "Radio");
        b.description = "d";
        b.status = "s";
        b.creator = "c";
        b.annotation = "a";
        b.info = "i";
        b.image = "img";
        b.type = "t";
        b.subfolder = "sub";
        b.category = "cat";
        b.settings = "set";
        b.selectedIndex = 1;
        b.sortOrder = 2;
        b.order = Playlist.PlaylistOrder.SHUFFLE;
        b.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        AudioItem a = new AudioItem("a.mp3", "A", "first", AudioItem.TrackType.ASSET_FILE);
        a.artist = "Ar";
        a.album = "Al";
        a.year = "1999";
        b.tracks.add(a);
        b.tracks.add(new AudioItem("http://127.0.0.1:1/live", "Live", "on air", AudioItem.TrackType.SHOUTCAST_STREAM));
        Playlist p = b.build();
        p.setCurrentIndex(1);
        return p;
    }

    private static String json(Playlist p) throws Exception {
        return p.toJson().toString();
    }

    /** Serves the M3U list of Radio27119's stations at the url its row names, on this machine. */
    private void serveLists() throws Exception {
        // The handler takes every path. Its body has an #EXTINF line, a blank line and two stream
        // urls, and the expand test expects only those two urls from it.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        server.createContext("/", exchange -> {
            // Counting down before waiting on release lets a test know the manager is inside its
            // download while the response is still held back.
            requested.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            String body = "#EXTM3U\n#EXTINF:-1,One\nhttp://stream.test:8000/one\n\nhttp://stream.test:8000/two\n";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The content length is the UTF-8 byte count, which is what the stream actually
            // carries.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    /**
     * Takes the track arrays from the Radio27119 resources and asks for a save once expanding
     * succeeds. That is why a successful expand ends with PLAYLIST_SAVED after PLAYLIST_EXPANDED.
     */
    private static Intent expandIntent(String file) {
        return intent("Radio27120", "EXPAND", file)
                .putExtra(X + "FILES_RES_ID", R.array.Radio27119_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Radio27119_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Radio27119_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Radio27119_track_types)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    /** The list the screen hands over before it asks for an expansion. */
    private void setScreenPlaylist() {
        // Only the id and the AUTOMATIC source are set; the expand test checks that the expanded
        // list keeps this id.
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.uniqueId = "Radio27120/list";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        Radio27120_PlaylistManager.setCurrentPlaylist(builder.build());
    }

    @Test
    public void saveWritesTheFileOrEndsInErrorSaving() throws Exception {
        Radio27120_PlaylistManager.setCurrentPlaylist(sample());
        run(Radio27120_PlaylistManager.class, intent("Radio27120", "SAVE", "Radio27120_playlist.json"));
        assertBroadcast("Radio27120", "PLAYLIST_SAVED", null);
        assertEquals(PlaylistStatus.SAVED, Radio27120_PlaylistManager.readStatus(app));
        // The saved file wraps the list under "playlist" next to other fields such as "timestamp",
        // which the load test rewrites.
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(
                new File(app.getFilesDir(), "Radio27120_playlist.json").toPath()), StandardCharsets.UTF_8));
        assertEquals(json(sample()), saved.getJSONObject("playlist").toString());

        // A null file name and, below, a null current playlist both end in ERROR with
        // ERROR_SAVING.
        run(Radio27120_PlaylistManager.class, intent("Radio27120", "SAVE", null));
        assertBroadcast("Radio27120", "ERROR", PlaylistStatus.ERROR_SAVING);
        Radio27120_PlaylistManager.setCurrentPlaylist(null);
        run(Radio27120_PlaylistManager.class, intent("Radio27120", "SAVE", "Radio27120_playlist.json"));
        assertBroadcast("Radio27120", "ERROR", PlaylistStatus.ERROR_SAVING);
    }

    @Test
    public void loadRestoresAFreshFileAndReportsStaleMissingAndCorruptOnes() throws Exception {
        Radio27120_PlaylistManager.setCurrentPlaylist(sample());
        run(Radio27120_PlaylistManager.class, intent("Radio27120", "SAVE", "list.json"));
        // Clearing the current playlist first proves that the list compared afterwards came from
        // the file.
        Radio27120_PlaylistManager.setCurrentPlaylist(null);
        run(Radio27120_PlaylistManager.class, intent("Radio27120", "LOAD", "list.json"));
        assertBroadcast("Radio27120", "PLAYLIST_LOADED", null);
        assertEquals(PlaylistStatus.FRESH, Radio27120_PlaylistManager.readStatus(app));
        assertEquals(json(sample()), json(Radio27120_PlaylistManager.getCurrentPlaylist()));

        File file = new File(app.getFilesDir(), "list.json");
        JSONObject old = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Moves the timestamp 90,000,000 ms (25 hours) into the past. With contents unchanged, the
        // manager now declines the file as STALE.
        Files.write(file.toPath(), old.put("timestamp", System.currentTimeMillis() - 90000000L).toString().getBytes());
        run(Radio27120_PlaylistManager.class, intent("Radio27120", "LOAD", "list.json"));
        assertBroadcast("Radio27120", "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);

        run(Radio27120_PlaylistManager.class, intent("Radio27120", "LOAD", "missing.json"));
        assertBroadcast("Radio27120", "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);

        // Leaves a truncated JSON object, so the load's parse fails.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("{\"timestamp\":".getBytes());
        }
        run(Radio27120_PlaylistManager.class, intent("Radio27120", "LOAD", "list.json"));
        // The managers report a corrupt file as PLAYLIST_NOT_LOADED with status ERROR_LOADING.
        assertBroadcast("Radio27120", "PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);
    }

    @Test
    public void expandFetchesTheRemotePlaylistsThenSavesOrEndsInErrorExpanding() throws Exception {
        serveLists();
        setScreenPlaylist();
        run(Radio27120_PlaylistManager.class, expandIntent("Radio27120_playlist.json"));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // PLAYLIST_EXPANDED comes just before the PLAYLIST_SAVED of the follow-up save, so it is
        // the second-to-last broadcast.
        assertEquals(P + "Radio27120.PlaylistManager.broadcast.PLAYLIST_EXPANDED", sent.get(sent.size() - 2).getAction());
        assertBroadcast("Radio27120", "PLAYLIST_SAVED", null);
        assertEquals(PlaylistStatus.SAVED, Radio27120_PlaylistManager.readStatus(app));
        Playlist expanded = Radio27120_PlaylistManager.getCurrentPlaylist();
        List<String> urls = new ArrayList<>();
        for (AudioItem item : expanded.tracks) {
            urls.add(item.url);
        }
        // The two fetched urls replace the row that named the list, and the local stream row stays
        // after them.
        assertEquals("[http://stream.test:8000/one, http://stream.test:8000/two, http://localhost:8000/stream]",
                urls.toString());
        // The second fetched entry has no #EXTINF line and carries the title and description of
        // the row that named the list.
        AudioItem two = expanded.getItem(1);
        assertEquals("Local Stations", two.title);
        assertEquals("Stations listed by this machine", two.description);
        assertTrue(two.type.isLiveStream());
        assertEquals("Radio27120/list", expanded.id);
        assertTrue(new File(app.getFilesDir(), "Radio27120_playlist.json").exists());

        // With no server listening the fetch fails, and the same intent now ends in ERROR with
        // ERROR_EXPANDING.
        server.stop(0);
        server = null;
        run(Radio27120_PlaylistManager.class, expandIntent("Radio27120_playlist.json"));
        assertBroadcast("Radio27120", "ERROR", PlaylistStatus.ERROR_EXPANDING);
    }

    @Test
    public void cancelEndsALoadOrARunningExpandAndTheStatusCallsFollowIt() throws Exception {
        // No manager has run in this test yet, so the status reads UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, Radio27120_PlaylistManager.readStatus(app));
        Intent cancel = new Intent(P + "Radio27120.PlaylistManager.action.CANCEL");
        IntentServiceController<Radio27120_PlaylistManager> load =
                start(Radio27120_PlaylistManager.class, intent("Radio27120", "LOAD", "missing.json"));
        // The CANCEL is handled before the queued LOAD, so the load reports CANCELLED_LOADING
        // instead of NOT_FOUND for its missing file.
        load.get().onStartCommand(cancel, 0, 2);
        load.handleIntent();
        assertBroadcast("Radio27120", "ERROR", PlaylistStatus.CANCELLED_LOADING);

        // An expand that a cancel reaches before it starts ends once, as cancelled.
        Radio27119_PlaylistManager.setCurrentPlaylist(sample());
        IntentServiceController<Radio27119_PlaylistManager> early =
                start(Radio27119_PlaylistManager.class, intent("Radio27119", "EXPAND", ""));
        early.get().onStartCommand(new Intent(P + "Radio27119.PlaylistManager.action.CANCEL"), 0, 2);
        int before = shadowOf(app).getBroadcastIntents().size();
        early.handleIntent();
        // Exactly one broadcast follows, so the cancelled expand does not also report an expand
        // error.
        assertEquals(before + 1, shadowOf(app).getBroadcastIntents().size());
        assertBroadcast("Radio27119", "ERROR", PlaylistStatus.CANCELLED_EXPANDING);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Radio27119_PlaylistManager.getStatus(app));

        // With one count left, the server holds its response until release.countDown() below.
        release = new CountDownLatch(1);
        serveLists();
        setScreenPlaylist();
        // The manager is created with no intent. The expand is handed in through onStartCommand,
        // which queues it for the service's worker thread instead of the test thread.
        Radio27120_PlaylistManager expand = start(Radio27120_PlaylistManager.class, null).get();
        int sent = shadowOf(app).getBroadcastIntents().size();
        // As the host starts it: the intent goes to the service's worker thread.
        expand.onStartCommand(expandIntent("Radio27120_playlist.json"), 0, 1);
        // Waits up to 20 s for the manager's request. While that response is held, the manager
        // reports expanding, loading and saving all at once.
        assertTrue(requested.await(20, TimeUnit.SECONDS));
        assertTrue(Radio27120_PlaylistManager.isExpanding(app));
        assertTrue(Radio27120_PlaylistManager.isLoading(app));
        assertTrue(Radio27120_PlaylistManager.isSaving(app));
        // The CANCEL arrives while the worker is blocked in the download; releasing the response
        // afterwards lets the worker go on and notice it.
        expand.onStartCommand(cancel, 0, 2);
        release.countDown();
        // Polls every 25 ms, at most 400 times (10 s), until a new broadcast appears.
        for (int i = 0; i < 400 && shadowOf(app).getBroadcastIntents().size() == sent; i++) {
            Thread.sleep(25);
        }
        assertBroadcast("Radio27120", "ERROR", PlaylistStatus.CANCELLED_EXPANDING);
        assertFalse(Radio27120_PlaylistManager.isLoading(app));
        // A cancelled expand never runs its follow-up save, so no file is written.
        assertFalse(new File(app.getFilesDir(), "Radio27120_playlist.json").exists());
    }

    @Test
    public void saveThenLoadRoundTripsThroughTheOtherFourManagers() throws Exception {
        // The same save, clear and load sequence runs for each manager; some are checked through
        // getStatus and some through readStatus, and both report FRESH.
        Radio11730_PlaylistManager.setCurrentPlaylist(sample());
        run(Radio11730_PlaylistManager.class, intent("Radio11730", "SAVE", "Radio11730_playlist.json"));
        Radio11730_PlaylistManager.setCurrentPlaylist(null);
        run(Radio11730_PlaylistManager.class, intent("Radio11730", "LOAD", "Radio11730_playlist.json"));
        assertEquals(json(sample()), json(Radio11730_PlaylistManager.getCurrentPlaylist()));
        assertEquals(PlaylistStatus.FRESH, Radio11730_PlaylistManager.getStatus(app));

        Radio27117_PlaylistManager.setCurrentPlaylist(sample());
        run(Radio27117_PlaylistManager.class, intent("Radio27117", "SAVE", "Radio27117_playlist.json"));
        Radio27117_PlaylistManager.setCurrentPlaylist(null);
        run(Radio27117_PlaylistManager.class, intent("Radio27117", "LOAD", "Radio27117_playlist.json"));
        assertEquals(json(sample()), json(Radio27117_PlaylistManager.getCurrentPlaylist()));
        assertEquals(PlaylistStatus.FRESH, Radio27117_PlaylistManager.readStatus(app));

        Radio27118_PlaylistManager.setCurrentPlaylist(sample());
        run(Radio27118_PlaylistManager.class, intent("Radio27118", "SAVE", "Radio27118_playlist.json"));
        Radio27118_PlaylistManager.setCurrentPlaylist(null);
        run(Radio27118_PlaylistManager.class, intent("Radio27118", "LOAD", "Radio27118_playlist.json"));
        assertEquals(json(sample()), json(Radio27118_PlaylistManager.getCurrentPlaylist()));
        assertEquals(PlaylistStatus.FRESH, Radio27118_PlaylistManager.readStatus(app));

        Radio27119_PlaylistManager.setCurrentPlaylist(sample());
        run(Radio27119_PlaylistManager.class, intent("Radio27119", "SAVE", "Radio27119_playlist.json"));
        Radio27119_PlaylistManager.setCurrentPlaylist(null);
        run(Radio27119_PlaylistManager.class, intent("Radio27119", "LOAD", "Radio27119_playlist.json"));
        assertEquals(json(sample()), json(Radio27119_PlaylistManager.getCurrentPlaylist()));
        assertEquals(PlaylistStatus.FRESH, Radio27119_PlaylistManager.getStatus(app));
    }

    @Test
    public void audioItemSurvivesAParcel() throws Exception {
        AudioItem item = sample().getItem(0);
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds to the start so that createFromParcel reads the fields in the order they were
        // written.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(item.toJson().toString(), copy.toJson().toString());
        assertTrue(AudioItem.areSame(item, copy));
        // The copy must still differ from the empty item, so that areSame above is not simply true
        // for every pair.
        assertFalse(copy.isSameItem(AudioItem.empty()));
    }
}
