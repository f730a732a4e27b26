/*
 * Runs ExpansionTask, AssetInfoTask and RemoteInfoTask against a local HTTP server that serves
 * whatever each test puts in pages. Both callbacks append what they receive to calls, with an
 * error as the string "url errorType", so each test checks the order and content of the callbacks.
 * await blocks until a task ends and then idles the main looper, because the callbacks are
 * delivered there. The last test cancels tasks right after starting them and expects no callback
 * at all.
 */
package com.mivorio.dev137436.app218623;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private HttpServer server;
    private String base;
    /**
     * The server reads this map at each request, so pages put in after startServer are still
     * served.
     */
    private final Map<String, String> pages = new HashMap<>();
    /**
     * JUnit makes a new test instance per test, so this log starts empty in each test.
     */
    private final List<Object> calls = new ArrayList<>();

    private final ExpansionTask.ExpansionCallback expansion = new ExpansionTask.ExpansionCallback() {
        @Override
        public void onExpanded(ExpansionResult result) {
            calls.add(result);
        }

        @Override
        public void onError(String url, int errorType) {
            calls.add(url + " " + errorType);
        }
    };
    private final LoadCallback load = new LoadCallback() {
        @Override
        public void onLoaded(PlaylistInfo info) {
            // Fails the test if onLoaded is ever delivered off the main thread.
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            calls.add(info);
        }
    };

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = ScreenHost.serve(0, pages);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // stop(0) closes the server without waiting for exchanges still in progress.
        server.stop(0);
    }

    private static void await(AsyncTask<?, ?, ?> task) {
        try {
            // get waits for the background work; its exceptions, cancellation included, are
            // ignored because the tests judge by calls.
            task.get();
        } catch (Exception ignored) {
        }
        // Results posted to the paused main looper reach the callbacks only when it is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void plsStreamStatusIsRead() {
        pages.put("/radio.pls", "[playlist]\nNumberOfEntries=1\nFile1=" + base + "/stream\nTitle1=Radio\n");
        pages.put("/7.html", "<html><body>12,1,30,100,9,128,Artist - Song</body></html>");
        await(new ExpansionTask(expansion).execute(base + "/radio.pls"));

        assertEquals(1, calls.size());
        ExpansionResult result = (ExpansionResult) calls.get(0);
        assertEquals(12, result.currentListeners);
        assertEquals(1, result.online);
        assertEquals(30, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(9, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Artist - Song", result.getSongTitle());
    }

    @Test
    public void missingOrMalformedStatusGivesErrorThenEmpty() {
        String url = base + "/stream";
        // No /7.html exists yet, so the server answers 404.
        await(new ExpansionTask(expansion).execute(url));
        pages.put("/7.html", "<html><body>no status here</body></html>");
        await(new ExpansionTask(expansion).execute(url));

        // Each failure gives two callbacks: onError with the URL and a code, -1 for the missing
        // page and -3 for a body with no status, and then the one shared empty result.
        assertEquals(url + " -1", calls.get(0));
        assertSame(ExpansionResult.empty(), calls.get(1));
        assertEquals(url + " -3", calls.get(2));
        assertSame(ExpansionResult.empty(), calls.get(3));
    }

    @Test
    public void tagsOfAssetAndRemoteFile() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        // Describes the whole 3-byte temp file: offset 0, length 3.
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 3);
        // The shadow looks up metadata by data source, so this must equal the one built from the
        // same descriptor, offset and length when the task sets its source, or no tags are found.
        DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), 0, 3);
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        String remote = base + "/track.mp3";
        // A remote source is keyed by its URL string.
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote");

        await(new AssetInfoTask(load).execute(asset));
        await(new RemoteInfoTask(load).execute(remote));
        // untagged.mp3 has no registered metadata; its task still calls onLoaded, with null.
        await(new RemoteInfoTask(load).execute(base + "/untagged.mp3"));

        PlaylistInfo info = (PlaylistInfo) calls.get(0);
        assertEquals("Song Artist Album 1999", info.title + " " + info.artist + " " + info.album + " " + info.year);
        assertEquals("Remote", ((PlaylistInfo) calls.get(1)).artist);
        assertNull(calls.get(2));
        // One callback per task, in the order the tasks were awaited.
        assertEquals(3, calls.size());
    }

    @Test
    public void cancelledTasksCallNothing() throws InterruptedException {
        // The status page exists, so a task that is not cancelled could succeed, and only
        // cancellation keeps calls empty.
        pages.put("/7.html", "12,1,30,100,9,128,Song");
        ExpansionTask expansionTask = new ExpansionTask(expansion);
        RemoteInfoTask infoTask = new RemoteInfoTask(load);
        expansionTask.execute(base + "/stream");
        infoTask.execute(base + "/track.mp3");
        Cancellable[] tasks = {expansionTask, infoTask};
        for (Cancellable task : tasks) {
            // Cancelling before the main looper is idled lets AsyncTask's finish step see
            // isCancelled and call onCancelled rather than onPostExecute.
            task.cancel(true);
        }
        // A task may end before the cancel; either way it is finished once its end reaches the main thread.
        for (AsyncTask<?, ?, ?> task : new AsyncTask<?, ?, ?>[] {expansionTask, infoTask}) {
            // Up to 1000 rounds of idle plus 10 ms, about 10 s, per task.
            for (int i = 0; i < 1000 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
        }

        assertTrue(calls.isEmpty());
    }
}
