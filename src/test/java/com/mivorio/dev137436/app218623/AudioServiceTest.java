/*
 * Runs AudioService and SoundboardService under Robolectric, with ShadowMediaPlayer in place of
 * real playback. Intents go in through a ServiceController, and the state broadcasts the service
 * sends back are read out. Each test gets a fresh service loaded with a two-track playlist of A
 * and B; C is known only to the media shadow and is played by URL. The main looper is idled after
 * every intent, so prepare and completion callbacks that are due have already run; playback time
 * is advanced with idleFor. states() joins the STATE_CHANGED broadcasts in order, which records
 * the sequence of transitions.
 */
package com.mivorio.dev137436.app218623;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.mivorio.dev137436.app218623.";
    /**
     * The media shadow answers these URLs from the info registered in setUp.
     */
    private static final String A = "http://127.0.0.1/a.mp3", B = "http://127.0.0.1/b.mp3", C = "http://127.0.0.1/c.mp3";
    private ServiceController<? extends AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        for (String url : new String[] {A, B, C}) {
            // Each source lasts 1000 ms and prepares with no delay, so a play intent reaches
            // Playing within one idle.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        start(AudioService.class);
    }

    private void start(Class<? extends AudioService> type) {
        // Only create() runs here; intents arrive later through startCommand in send().
        controller = Robolectric.buildService(type).create();
        service = controller.get();
        Playlist.Builder builder = new Playlist.Builder("list", "List");
        builder.tracks.add(new AudioItem(A, "One", null, AudioItem.TrackType.REMOTE_FILE));
        builder.tracks.add(new AudioItem(B, "Two", null, AudioItem.TrackType.REMOTE_FILE));
        // A is at index 0 and B at index 1.
        service.setPlaylist(builder.build());
    }

    private void send(Intent intent) {
        // Every send uses start id 1, and the idle afterwards runs the callbacks the intent set
        // off.
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(int index) {
        // Player type 3 must come back unchanged in the state broadcast.
        send(new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", index).putExtra(P + "extra.PLAYER_TYPE", 3));
    }

    private List<Intent> broadcasts(String name) {
        List<Intent> list = new ArrayList<>();
        // Broadcasts are read in the order they were sent.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ((P + "broadcast." + name).equals(intent.getAction())) {
                list.add(intent);
            }
        }
        return list;
    }

    private String states() {
        StringBuilder text = new StringBuilder();
        for (Intent intent : broadcasts("STATE_CHANGED")) {
            text.append(intent.getStringExtra(P + "extra.STATE")).append(' ');
        }
        // For example "Preparing Playing Paused Playing".
        return text.toString().trim();
    }

    private Intent last(String name) {
        List<Intent> list = broadcasts(name);
        return list.get(list.size() - 1);
    }

    private String currentUrl() {
        // Reads CURRENT_ITEM from the latest state broadcast.
        return ((AudioItem) last("STATE_CHANGED").getParcelableExtra(P + "extra.CURRENT_ITEM")).url;
    }

    @Test
    public void playPreparesAndPlaysTheGivenTrack() {
        play(1);
        // One play from idle gives exactly two states, Preparing and then Playing.
        assertEquals("Preparing Playing", states());
        assertEquals(B, currentUrl());
        assertEquals(3, last("STATE_CHANGED").getIntExtra(P + "extra.PLAYER_TYPE", 0));
        assertEquals("Two", service.getNowPlayingText());
        assertEquals("Two", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.player).getState());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The foreground notification shows the title followed by its state.
        assertEquals("Two (playing)", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void pauseResumeAndStop() {
        play(0);
        send(new Intent(service.getPauseAction()));
        assertEquals("Paused", last("STATE_CHANGED").getStringExtra(P + "extra.STATE"));
        assertEquals(A, currentUrl());
        // Playing the paused index again resumes it: only Playing is added, with no new Preparing.
        play(0);
        assertEquals("Preparing Playing Paused Playing", states());
        // Kept because after the stop the shadow must be in END, which means the player was
        // released.
        MediaPlayer player = service.player;
        send(new Intent(service.getStopAction()));
        assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(P + "extra.STATE"));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertFalse(service.hasCurrentTrack());
    }

    @Test
    public void playingNotificationIsOnTheServiceChannel() {
        play(0);
        String channel = shadowOf(service).getLastForegroundNotification().getChannelId();
        assertEquals(service.getString(R.string.audio_channel_id), channel);
        assertNotNull(((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(channel));
    }

    @Test
    public void pauseWhilePreparingHoldsThePlayerUntilPlay() {
        // Replaces A's info so that preparing takes 500 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(A), new ShadowMediaPlayer.MediaInfo(1000, 500));
        play(0);
        // The pause arrives before the 500 ms preparation is over.
        send(new Intent(service.getPauseAction()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // After 600 ms the player is prepared but not started, because a pause was requested.
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(service.player).getState());
        play(0);
        // There is no second Preparing; the player that was held is started directly.
        assertEquals("Preparing Paused Playing", states());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.player).getState());
    }

    @Test
    public void skipRewindAndCompletionFollowRepeatMode() {
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(1);
        // With ALL_TRACKS, a skip from B, the last track, wraps to A, and the rewind that follows
        // wraps back to B.
        send(new Intent(service.getSkipAction()));
        assertEquals(A, currentUrl());
        send(new Intent(service.getRewindAction()));
        assertEquals(B, currentUrl());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat OFF, two rewinds from B must end on A.
        send(new Intent(service.getRewindAction()));
        send(new Intent(service.getRewindAction()));
        assertEquals(A, currentUrl());
        // 1100 ms is longer than A's 1000 ms, so completion moves playback on to B.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(B, currentUrl());
        // B is the last track and repeat is OFF, so its completion stops playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(service.isStopped());
        assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(P + "extra.STATE"));
    }

    @Test
    public void sourceThatFailsToPrepareBroadcastsError() {
        // Preparing B now throws, so play(1) must broadcast an error naming the track title and
        // stop.
        ShadowMediaPlayer.addException(DataSource.toDataSource(B), new IOException("unreadable"));
        play(1);
        assertEquals("Unable to play Two", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }

    @Test
    public void adPauseAndResume() {
        send(new Intent(P + "audio.action.PAUSE_IF_PLAYING"));
        // With nothing playing, PAUSE_IF_PLAYING sends no state change.
        assertEquals("", states());
        play(0);
        send(new Intent(P + "audio.action.PAUSE_IF_PLAYING"));
        assertTrue(service.isPaused());
        // PLAY_IF_PAUSED resumes only when its item is the current one; B leaves the paused A as
        // it is.
        send(new Intent(P + "audio.action.PLAY_IF_PAUSED").putExtra(P + "extra.AUDIO_ITEM", service.getPlaylist().getItem(1)));
        assertTrue(service.isPaused());
        send(new Intent(P + "audio.action.PLAY_IF_PAUSED").putExtra(P + "extra.AUDIO_ITEM", service.getCurrentItem()));
        assertTrue(service.isPlaying());
    }

    @Test
    public void soundboardRestartsOnPlayAndPlaysUrls() {
        // Replaces the AudioService from setUp with a SoundboardService that has the same
        // playlist.
        start(SoundboardService.class);
        play(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // After 500 ms of idling, the position has advanced by at least that much.
        assertTrue(service.getPosition() >= 500);
        play(0);
        // On the soundboard, playing the same index again starts the track over from 0 and adds no
        // state broadcasts.
        assertEquals(0, service.getPosition());
        assertEquals("Preparing Playing", states());
        // The URL comes from the intent data; C plays even though it is not in the playlist, and
        // its URL becomes the now-playing text.
        send(new Intent(P + "soundboard.action.URL", Uri.parse(C)));
        assertTrue(service.isPlaying());
        assertEquals(C, service.getNowPlayingText());
        send(new Intent(P + "soundboard.action.PAUSE"));
        assertTrue(service.isPaused());
    }
}
