package com.mivorio.dev137436.app218623;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class Radio27119Test {
    private static final String P = "com.mivorio.dev137436.app218623.";
    private static final String PM = P + "Radio27119.PlaylistManager.";
    private static final String FILE = "Radio27119_playlist.json";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, String> pages = new HashMap<>();
    private HttpServer server;
    private String base;
    private AudioService service;
    private ActivityController<Radio27119> controller;
    private Radio27119 radio;

    @Before
    public void setUp() throws Exception {
        service = ScreenHost.bindAudioService();
        server = ScreenHost.serve(0, pages);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Saves a list the way the manager does, then opens the screen, which loads it. */
    private void openSaved(AudioItem... items) throws Exception {
        Playlist.Builder builder = new Playlist.Builder("Radio27119/radio_playlist_218623_137436_27119", null);
        Collections.addAll(builder.tracks, items);
        new Playlist.PlaylistStore(builder.build()).save(app, FILE);
        controller = Robolectric.buildActivity(Radio27119.class).setup();
        radio = controller.get();
        runManager();
    }

    private void openStations() throws Exception {
        openSaved(new AudioItem(base + "/stream", "Local Live", "Live", AudioItem.TrackType.SHOUTCAST_STREAM),
                new AudioItem(base + "/song.mp3", "Evening Song", "A file", AudioItem.TrackType.REMOTE_FILE),
                new AudioItem("missing.wav", "Missing", "No asset", AudioItem.TrackType.ASSET_FILE));
    }

    /** Android runs the playlist manager for each intent the screen started; its broadcasts come back. */
    private void runManager() {
        for (boolean ran = true; ran; ) {
            idle();
            ran = false;
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                if (intent.getComponent().getClassName().equals(Radio27119_PlaylistManager.class.getName())) {
                    Robolectric.buildService(Radio27119_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
                    ran = true;
                }
            }
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last intent the screen sent to AudioService, handed to it as Android does. */
    private String toService() {
        Intent last = null;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            last = intent;
        }
        service.onStartCommand(last, 0, 1);
        idle();
        return last.getAction().substring((P + "audio.action.").length());
    }

    private View view(int id) {
        return radio.findViewById(id);
    }

    private RecyclerView list() {
        RecyclerView list = (RecyclerView) view(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    private String rowTitle(int row) {
        return ((TextView) list().getChildAt(row).findViewById(R.id.title)).getText().toString();
    }

    private void contextItem(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        radio.onContextItemSelected(item);
    }

    private String dialogText(int id) {
        View text = ShadowDialog.getLatestDialog().findViewById(id);
        return text.getVisibility() == View.VISIBLE ? ((TextView) text).getText().toString() : null;
    }

    /** Waits for the screen's track info lookup and delivers its result. */
    private void awaitInfo() throws Exception {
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
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());
        assertEquals(0, ((ViewGroup) view(R.id.contentAdLayout)).getChildCount());
    }

    @Test
    public void expandsWhenNoneSavedRefreshShowsProgressAndStopSaves() throws Exception {
        HttpServer fixed = null;
        for (int tries = 0; fixed == null; tries++) {
            try {
                fixed = ScreenHost.serve(8000, Collections.singletonMap("/stations.m3u",
                        "#EXTM3U\nhttp://localhost:8000/one\nhttp://localhost:8000/two\n"));
            } catch (BindException busy) {
                if (tries == 100) {
                    throw busy;
                }
                Thread.sleep(200);
            }
        }
        try {
            controller = Robolectric.buildActivity(Radio27119.class).setup();
            radio = controller.get();
            runManager();
            assertEquals(3, list().getAdapter().getItemCount());
            assertEquals("Local Stations", rowTitle(1));
            assertTrue(new File(app.getFilesDir(), FILE).exists());

            MenuItem refresh = shadowOf(radio).getOptionsMenu().findItem(R.id.refresh);
            shadowOf(radio).clickMenuItem(R.id.refresh);
            assertNotNull(refresh.getActionView());
            runManager();
            assertNull(refresh.getActionView());

            new File(app.getFilesDir(), FILE).delete();
            controller.pause().stop();
            runManager();
            assertTrue(new File(app.getFilesDir(), FILE).exists());
        } finally {
            fixed.stop(0);
        }
    }
}
