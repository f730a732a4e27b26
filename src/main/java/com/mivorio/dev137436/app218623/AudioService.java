/*
 * Keeps one MediaPlayerWrapper at a time. open releases the old player, builds a new one, sets the
 * data source and prepares it asynchronously. The prepared callback sets prepared and starts
 * playback unless a pause came in first. Every state change goes through setPlaybackState, which
 * mirrors the state into the shared Playlist and broadcasts it. Completion picks repeat, next or
 * stop, and errors go through fail, which stops before reporting.
 */
package com.mivorio.dev137436.app218623;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

/**
 * Plays the items of the playlist it is given; screens bind it and drive it with intents, and
 * follow it through broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {
    /**
     * Every action, extra and broadcast name is built from this prefix, so senders and receivers
     * must use the same string.
     */
    private static final String P = "com.mivorio.dev137436.app218623.";

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    enum FocusState { FOCUSED, NO_FOCUS }

    /**
     * Replaced only when a bind or play intent carries PLAYER_TYPE, and echoed in every
     * STATE_CHANGED broadcast.
     */
    public int playerType;
    /**
     * Becomes FOCUSED only after a granted request in refreshState; release and AudioFocusHelper
     * set it back to NO_FOCUS.
     */
    FocusState focusState = FocusState.NO_FOCUS;
    AudioFocusHelper focusHelper;
    PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * Null before the first open and after release; open always replaces it with a new instance.
     */
    MediaPlayerWrapper player;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * For playUrl this is the only record of the source, because currentItem is then null.
     */
    private String currentUrl;
    private String nowPlayingText = "";
    private boolean autoPlay;
    /**
     * False from open until the prepared callback runs. It keeps pause, resume and getDuration
     * from acting on a player that is not prepared yet.
     */
    private boolean prepared;

    @Override
    public void onCreate() {
        super.onCreate();
        focusHelper = new AudioFocusHelper(this);
        // Notification channels exist only from Android O; before that the builder's channel id is
        // ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    getString(R.string.audio_channel_id), getString(R.string.audio_channel_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that wraps this instance.
        playerType = intent.getIntExtra(P + "extra.PLAYER_TYPE", playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The null check matters even with START_NOT_STICKY. Actions that match nothing are
        // ignored.
        if (intent != null) {
            String action = intent.getAction();
            // The first five actions come from overridable getters, so a subclass that overrides
            // them changes which actions it answers.
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if ((P + "audio.action.URL").equals(action)) {
                playUrl(intent);
            } else if ((P + "audio.action.PAUSE_IF_PLAYING").equals(action)) {
                pauseIfPlaying();
            } else if ((P + "audio.action.PLAY_IF_PAUSED").equals(action)) {
                playIfPaused(intent);
            }
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return P + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return P + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return P + "audio.action.STOP";
    }

    public String getSkipAction() {
        return P + "audio.action.SKIP";
    }

    public String getRewindAction() {
        return P + "audio.action.REWIND";
    }

    /** Hooks for subclasses, one per playback change. */
    protected void onPositionChanged(String source, long position) {
    }

    protected void onPlaybackSkipped() {
    }

    protected void onPlaybackStopped() {
    }

    protected void onPlaybackPaused() {
    }

    protected void onPlaybackRewound() {
    }

    protected void onUrlChanged(String url) {
    }

    /** 0: a playlist player (SoundboardService answers its own). */
    int getPlaybackMode() {
        return 0;
    }

    int getSourceType() {
        return 0;
    }

    /** Asks for audio focus unless it is held already. */
    void refreshState() {
        // If the request is refused, the state stays NO_FOCUS, yet startPlayback still starts the
        // player.
        if (focusState != FocusState.FOCUSED && focusHelper != null && focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            focusState = FocusState.FOCUSED;
        }
    }

    /**
     * Plays the item at TRACK_INDEX (else the current one, else the first). The item already
     * loaded resumes when paused and is left alone otherwise.
     */
    void play(Intent intent) {
        // Read before the empty-playlist check, so even an ignored play request updates
        // playerType.
        playerType = intent.getIntExtra(P + "extra.PLAYER_TYPE", playerType);
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // With no TRACK_INDEX the value is -1, which is invalid, so the playlist's current index
        // is used if valid, else 0.
        int index = intent.getIntExtra(P + "extra.TRACK_INDEX", -1);
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        // Same item and not stopped: Paused resumes, while Playing and Preparing are left as they
        // are. A different item, or a stopped player, reopens from the start.
        if (player != null && playbackState != PlaybackState.Stopped && AudioItem.areSame(item, currentItem)) {
            if (playbackState == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        playlist.setCurrentIndex(index);
        open(item, item.url);
    }

    /** Starts the prepared player: state, notification, then playback. */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    void startPlayback() {
        // Asked on every start, including resume; refreshState does nothing while focus is held.
        refreshState();
        player.start();
    }

    /**
     * Pauses a playing player, or one still preparing (it is then not started once prepared); a
     * user pause also lets the notification go.
     */
    void pause(boolean leaveForeground) {
        // Calls in Paused or Stopped are ignored.
        if (playbackState != PlaybackState.Playing && playbackState != PlaybackState.Preparing) {
            return;
        }
        // A player still preparing is only marked Paused, because the prepared callback checks
        // isPaused before starting it.
        if (prepared) {
            player.pause();
        }
        setPlaybackState(PlaybackState.Paused);
        if (leaveForeground) {
            // stopForeground(false) drops foreground status but leaves the notification posted.
            stopForeground(false);
        }
        onPlaybackPaused();
    }

    void pauseIfPlaying() {
        // Used on focus loss; the service stays in the foreground.
        pause(false);
    }

    /** Resumes only when paused on the item given in AUDIO_ITEM. */
    void playIfPaused(Intent intent) {
        AudioItem item = intent.getParcelableExtra(P + "extra.AUDIO_ITEM");
        // A missing AUDIO_ITEM only matches when currentItem is also null, as after playUrl.
        if (playbackState == PlaybackState.Paused && AudioItem.areSame(item, currentItem)) {
            resume();
        }
    }

    /** Starts a paused player again; one paused before it was prepared waits for its callback. */
    private void resume() {
        if (prepared) {
            // Reuses the prepared path, so state, notification and start follow the same order as
            // a first start.
            onPrepared(player);
        } else {
            // Preparing is not Paused, so the pending prepared callback will start the player.
            setPlaybackState(PlaybackState.Preparing);
        }
    }

    /** Plays the intent's data URL outside the playlist. */
    void playUrl(Intent intent) {
        String url = intent.getDataString();
        onUrlChanged(url);
        // A null item opens as a non-asset, non-live source. The playlist's current index stays
        // unchanged.
        open(null, url);
    }

    void skip() {
        if (playlist == null) {
            return;
        }
        // The hook runs before next, which may then stop instead of advancing.
        onPlaybackSkipped();
        next();
    }

    /** The previous item; the first one plays again unless repeating all tracks. */
    void rewind() {
        if (playlist == null) {
            return;
        }
        AudioItem item = playlist.previous();
        // When previous returns null, nothing changes and the current player keeps going.
        if (item != null) {
            onPlaybackRewound();
            open(item, item.url);
        }
    }

    void stop() {
        // Saved here because currentUrl is cleared before onPositionChanged receives it.
        String url = currentUrl;
        // Releases the player and focus first, so the Stopped broadcast below never comes from a
        // live player.
        release();
        currentItem = null;
        currentUrl = null;
        setPlaybackState(PlaybackState.Stopped);
        setNowPlayingText("");
        // true also removes the notification, unlike the false used by a user pause.
        stopForeground(true);
        onPositionChanged(url, 0);
        sendBroadcast(broadcast("POSITION_CHANGED").putExtra(P + "extra.SEEK_POSITION", 0));
        onPlaybackStopped();
    }

    /** At the end of an item: the same item again, the next one, or stop. */
    private void onCompletion() {
        // Playback started by playUrl has no currentItem, so it always stops at its end.
        if (playlist == null || currentItem == null) {
            stop();
        } else if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            // Reopens through a new player rather than seeking, so the item goes through Preparing
            // again.
            open(currentItem, currentItem.url);
        } else {
            next();
        }
    }

    /** Moves on by the playlist's order and repeat mode; past the last item it stops. */
    private void next() {
        // The index is saved before advance, so a move that lands on the same index can be
        // detected.
        int index = playlist.getCurrentIndex();
        AudioItem item = playlist.advance(Playlist.AdvanceReason.MANUAL);
        // && binds tighter than ||: stop when there is no item, or when the index did not move and
        // neither ALL_TRACKS nor SHUFFLE applies. For example, staying at index 4 in SEQUENTIAL
        // order without ALL_TRACKS stops.
        if (item == null || index == playlist.getCurrentIndex() && playlist.repeatMode != Playlist.RepeatMode.ALL_TRACKS
                && playlist.order != Playlist.PlaylistOrder.SHUFFLE) {
            stop();
        } else {
            open(item, item.url);
        }
    }

    private void open(AudioItem item, String url) {
        release();
        currentItem = item;
        currentUrl = url;
        // The wrapper gets false only for a live-stream item; a null item from playUrl gets true.
        player = new MediaPlayerWrapper(item == null || !item.type.isLiveStream());
        prepared = false;
        player.setOnPreparedListener(mp -> {
            // Set before the pause check, so a later resume knows it can start at once.
            prepared = true;
            if (!isPaused()) {
                onPrepared(mp);
            }
        });
        player.setOnCompletionListener(mp -> onCompletion());
        player.setOnErrorListener((mp, what, extra) -> {
            fail(getString(R.string.audio_error, getCurrentTitle()));
            // Returning true marks the error as handled, so the completion listener does not fire
            // as well.
            return true;
        });
        // Keeps the CPU awake while the player plays with the screen off.
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        setNowPlayingText(getCurrentTitle());
        // Sent before the data source is set, so receivers see the new title even if opening then
        // fails.
        sendBroadcast(broadcast("TRACK_CHANGED"));
        try {
            if (item != null && item.isAsset()) {
                // Asset urls are names relative to the playlist's folder. Only playlist items take
                // this branch, because playUrl passes a null item.
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + url);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(url);
            }
            // Preparing is set only once the data source is accepted; any exception before that
            // goes straight to fail.
            setPlaybackState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (Exception e) {
            fail(getString(R.string.audio_error, getCurrentTitle()));
        }
    }

    /** Stops and reports the error to the screens. */
    private void fail(String message) {
        // The message argument is built before this runs, so it still holds the title that stop is
        // about to clear.
        stop();
        sendBroadcast(broadcast("ERROR").putExtra(P + "extra.ERROR_MESSAGE", message));
    }

    private void release() {
        // Called by open, stop and onDestroy. A second call does nothing because player is nulled
        // and focus is abandoned only when held.
        if (player != null) {
            player.release();
            player = null;
        }
        if (focusState == FocusState.FOCUSED) {
            focusHelper.abandonFocus();
            focusState = FocusState.NO_FOCUS;
        }
    }

    private Intent broadcast(String name) {
        Intent intent = new Intent(P + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        // The screens share this playlist; its rows show the play state from it.
        if (playlist != null) {
            playlist.playbackState = state;
        }
        // CURRENT_ITEM is null after stop or during playUrl.
        sendBroadcast(broadcast("STATE_CHANGED").putExtra(P + "extra.STATE", state.name())
                .putExtra(P + "extra.PLAYER_TYPE", playerType).putExtra(P + "extra.CURRENT_ITEM", currentItem));
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(P + "extra.NOW_PLAYING_TEXT", text));
    }

    /** Shows the service's notification, on its channel, and keeps it in the foreground. */
    void updateNotification(String text) {
        // Always id 1, so each call replaces the same notification instead of adding one.
        startForeground(1, new NotificationCompat.Builder(this, getString(R.string.audio_channel_id))
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .build());
    }

    String getCurrentTitle() {
        // Falls back from the item title to the url, then to an empty string; a playUrl source
        // shows its url.
        if (currentItem != null && currentItem.title != null) {
            return currentItem.title;
        }
        return currentUrl != null ? currentUrl : "";
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public int getPosition() {
        // Gives -1 while Preparing or Stopped.
        return player != null && (isPlaying() || isPaused()) ? player.getCurrentPosition() : -1;
    }

    /** The current item's length in ms; 0 for a live stream or while nothing is prepared. */
    public int getDuration() {
        return player != null && prepared && !isStreaming() ? player.getDuration() : 0;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        // False during playUrl, because there is no item to mark a live stream.
        return currentItem != null && currentItem.type.isLiveStream();
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Ignored while no playlist is set.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlaylistOrder getPlaylistOrder() {
        // SEQUENTIAL is reported while no playlist is set.
        return playlist != null ? playlist.order : Playlist.PlaylistOrder.SEQUENTIAL;
    }

    /** Releases the player of the current item (context command). */
    public void stopPlayback() {
        stop();
    }
}
