/*
 * Models a playable list: track items and metadata strings, a current position that advance and
 * previous move according to the order and repeat mode, and conversion to and from JSON. Builder
 * assembles a list from parallel string arrays and fetches M3U or PLS playlists for remote rows.
 * Its build copies the fields into a new Playlist whose current index starts at -1. PlaylistStore
 * writes a playlist and its save time to a private file as JSON and reads it back, keeping a state
 * that a cancel can overwrite. currentIndex is the only private state; the other fields are public
 * and set directly.
 */
package com.mivorio.dev137436.app218623;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;

/**
 * A list of tracks with its play position, order and repeat mode.
 */
public class Playlist {

    public enum PlaylistOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    public String id, title, description, status, creator, annotation, info, image, type, folder, subfolder,
            category, settings;
    public PlaylistOrder order;
    public RepeatMode repeatMode;
    public List<AudioItem> tracks;
    public int selectedIndex, sortOrder;
    /**
     * Every new or loaded playlist starts as Stopped, because toJson does not store this field.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * -1 means nothing is current, so getCurrentItem returns null until an index is set or advance
     * moves to 0.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    public int size() {
        return tracks.size();
    }

    /** True for the same list (same id). */
    public boolean isSameAs(Playlist other) {
        // Two separate instances count as the same list when their ids are equal, including when
        // both ids are null.
        return other != null && Objects.equals(id, other.id);
    }

    /** True for this very instance. */
    public boolean matches(Object other) {
        return this == other;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // There is no range check: an out-of-range index is stored as it is and makes
        // getCurrentItem return null.
        currentIndex = index;
    }

    /** The item at index, or null out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /** The url (cache key) of the item at index, or null. */
    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < size(); i++) {
            // AudioItem.isSameItem decides equality, and the first matching position wins.
            if (tracks.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < size(); i++) {
            // A null url never matches, so it always gives -1.
            if (url != null && url.equals(tracks.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /** Moves to the previous item; from the first, to the last only when repeating all tracks. */
    public AudioItem previous() {
        // From -1 with ALL_TRACKS the move wraps to the last item; with repeat off the index stays
        // where it is and the same item is returned again, or null at -1.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = size() - 1;
        }
        return getCurrentItem();
    }

    /** Moves to the next item (a random one when shuffling); past the last only when repeating all tracks. */
    public AudioItem advance(AdvanceReason reason) {
        // Shuffle picks uniformly from all items, the current one included, and ignores the repeat
        // mode; an empty list falls through every branch and keeps its index.
        if (order == PlaylistOrder.SHUFFLE && size() > 0) {
            currentIndex = new Random().nextInt(size());
        } else if (currentIndex + 1 < size()) {
            // With 3 items and repeat off the index goes 0, 1, 2 and then stays at 2, returning
            // the last item again; with ALL_TRACKS the step after 2 is 0.
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && size() > 0) {
            currentIndex = 0;
        }
        return getCurrentItem();
    }

    /** True if a row of the arrays is a remote playlist that the playlist manager must expand. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // Rows are paired by position, and only rows present in both arrays are checked; a type
        // name that is not a TrackType constant makes valueOf throw IllegalArgumentException.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.valueOf(types[i]) == AudioItem.TrackType.REMOTE_PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** The order the screens saved under PLAYLIST_MODE, or null when none is saved. */
    static PlaylistOrder savedOrder(Context context) {
        // A stored name that is not a PlaylistOrder constant makes valueOf throw
        // IllegalArgumentException.
        String name = context.getSharedPreferences("com.mivorio.dev137436.app218623.AudioActivity", 0).getString("PLAYLIST_MODE", null);
        return name != null ? PlaylistOrder.valueOf(name) : null;
    }

    /** The repeat mode the screens saved under REPEAT_MODE, or OFF when none is saved. */
    static RepeatMode savedRepeatMode(Context context) {
        // Reads the same preferences file as savedOrder; the OFF default means valueOf never
        // receives null for a missing key.
        return RepeatMode.valueOf(context.getSharedPreferences("com.mivorio.dev137436.app218623.AudioActivity", 0)
                .getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    public static boolean isDebugEnabled() {
        return false;
    }

    /**
     * Android's JSONObject drops a key whose put value is null, so null metadata strings are left
     * out; order and repeatMode must be non-null, because name() is called on them.
     */
    JSONObject toJson() throws JSONException {
        JSONArray items = new JSONArray();
        for (AudioItem item : tracks) {
            items.put(item.toJson());
        }
        return new JSONObject().put("id", id).put("title", title).put("description", description)
                .put("status", status).put("creator", creator).put("annotation", annotation).put("info", info)
                .put("image", image).put("type", type).put("folder", folder).put("subfolder", subfolder)
                .put("category", category).put("settings", settings).put("order", order.name())
                .put("repeatMode", repeatMode.name()).put("selectedIndex", selectedIndex)
                .put("sortOrder", sortOrder).put("currentIndex", currentIndex).put("tracks", items);
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist p = new Playlist();
        // optString with a null fallback turns absent keys back into null, matching the fields
        // that toJson left out.
        p.id = json.optString("id", null);
        p.title = json.optString("title", null);
        p.description = json.optString("description", null);
        p.status = json.optString("status", null);
        p.creator = json.optString("creator", null);
        p.annotation = json.optString("annotation", null);
        p.info = json.optString("info", null);
        p.image = json.optString("image", null);
        p.type = json.optString("type", null);
        p.folder = json.optString("folder", null);
        p.subfolder = json.optString("subfolder", null);
        p.category = json.optString("category", null);
        p.settings = json.optString("settings", null);
        // The enums, the indices and the tracks are required: a missing key throws JSONException,
        // and an unknown enum name throws IllegalArgumentException.
        p.order = PlaylistOrder.valueOf(json.getString("order"));
        p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        p.selectedIndex = json.getInt("selectedIndex");
        p.sortOrder = json.getInt("sortOrder");
        // The saved position is restored as it is, whereas build always leaves a new playlist at
        // -1.
        p.currentIndex = json.getInt("currentIndex");
        JSONArray items = json.getJSONArray("tracks");
        p.tracks = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            p.tracks.add(AudioItem.fromJson(items.getJSONObject(i)));
        }
        return p;
    }

    /**
     * Builds a playlist from the track arrays, on the screen (Builder(Context)) or in the playlist
     * manager (Builder(id, title)), which may expand remote playlists over the network.
     */
    public static class Builder {
        public String uniqueId, ownerClassName, title, description, status, creator, annotation, info, image,
                type, subfolder, category, settings;
        /** Asset folder of the ASSET_FILE rows. */
        public String folder = "audio";
        public PlaylistSource source;
        public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public List<AudioItem> tracks = new ArrayList<>();
        public int selectedIndex, sortOrder;
        /**
         * volatile because cancel runs on the main thread while addTracks may run on a worker
         * thread, and the status getters are read across threads.
         */
        private volatile boolean running, done, failed, cancelled;

        /**
         * This constructor keeps no reference to the context and leaves uniqueId and title null.
         */
        public Builder(Context context) {
        }

        public Builder(String uniqueId, String title) {
            this.uniqueId = uniqueId;
            this.title = title;
        }

        public Builder fromResources(Context context, int files, int titles, int descriptions, int types) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(files), resources.getStringArray(titles),
                    resources.getStringArray(descriptions), resources.getStringArray(types));
        }

        /**
         * Appends one item per row; a REMOTE_PLAYLIST row is fetched and gives one live stream per
         * entry, with the title and description of its row.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            running = true;
            // The work is done on a copy, so tracks changes only when the loop finishes; a failed
            // fetch leaves the earlier tracks as they were.
            List<AudioItem> list = new ArrayList<>(tracks);
            try {
                // cancelled is checked before each row, so a cancel takes effect between rows;
                // titles, descriptions and types must be at least as long as files, and every type
                // must name a TrackType constant.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType trackType = AudioItem.TrackType.valueOf(types[i]);
                    if (trackType == AudioItem.TrackType.REMOTE_PLAYLIST) {
                        // Each entry of a remote playlist becomes its own SHOUTCAST_STREAM item
                        // sharing the row's title and description, so a PLS listing two urls adds
                        // two items.
                        for (String url : fetchEntries(files[i])) {
                            list.add(new AudioItem(url, titles[i], descriptions[i],
                                    AudioItem.TrackType.SHOUTCAST_STREAM));
                        }
                    } else {
                        list.add(new AudioItem(files[i], titles[i], descriptions[i], trackType));
                    }
                }
                // This is also reached after a cancel, with the rows done so far, but build then
                // returns null.
                tracks = list;
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            }
            running = false;
            // done stays true afterwards, so isPending is false even after a failure.
            done = true;
            return this;
        }

        /** The stream urls of an M3U or PLS playlist. */
        private static List<String> fetchEntries(String url) throws IOException {
            List<String> urls = new ArrayList<>();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // The body is decoded as UTF-8, and try-with-resources closes the reader, and with it
            // the stream, before the finally block disconnects.
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    // A PLS line such as "File1=<url>", in any case, gives the text after the
                    // first '='. An M3U line is kept whole unless it is blank, a '#' comment, a
                    // '[' section, or another key=value line such as "Title1=..." or
                    // "NumberOfEntries=2".
                    if (line.matches("(?i)file\\d+=.*")) {
                        urls.add(line.substring(line.indexOf('=') + 1));
                    } else if (!line.isEmpty() && !line.startsWith("#") && !line.startsWith("[")
                            && !line.matches("\\w+=.*")) {
                        urls.add(line);
                    }
                }
            } finally {
                connection.disconnect();
            }
            return urls;
        }

        /** The playlist, or null if building failed or was cancelled. */
        public Playlist build() {
            // A builder that failed or was cancelled never yields a playlist, even when some
            // tracks were added.
            if (failed || cancelled) {
                return null;
            }
            Playlist p = new Playlist();
            p.id = uniqueId;
            p.title = title;
            p.description = description;
            p.status = status;
            p.creator = creator;
            p.annotation = annotation;
            p.info = info;
            p.image = image;
            p.type = type;
            p.folder = folder;
            p.subfolder = subfolder;
            p.category = category;
            p.settings = settings;
            p.order = order;
            p.repeatMode = repeatMode;
            // The track list is copied, so later changes to the Builder do not reach the playlist;
            // currentIndex is not copied and stays -1.
            p.tracks = new ArrayList<>(tracks);
            p.selectedIndex = selectedIndex;
            p.sortOrder = sortOrder;
            return p;
        }

        public boolean isPending() {
            // Pending means addTracks has not started and no cancel has come; after any addTracks
            // call, even one without remote rows, done is true and this is false.
            return !running && !done && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Called from the main thread; addTracks stops before its next row. */
        public void cancel() {
            // Only the flag is set; a fetch already in progress is not interrupted, and the
            // current row finishes first.
            cancelled = true;
        }
    }

    /**
     * The playlist as a JSON file in app-private storage, with the time it was saved.
     */
    public static class PlaylistStore {

        /**
         * load and save move the state from RUNNING to DONE or FAILED; neither of them ever sets
         * CANCELLED.
         */
        public enum StoreState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Written by CANCEL on the main thread. */
        public volatile StoreState state = StoreState.PENDING;
        /** Save time in ms. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException when it is missing. */
        public void load(Context context, String file) throws IOException {
            // Any earlier state, including CANCELLED, is replaced by RUNNING when a load starts.
            state = StoreState.RUNNING;
            try (InputStream in = context.openFileInput(file)) {
                // The whole file is read before parsing, then decoded as UTF-8 JSON holding the
                // keys timestamp and playlist.
                JSONObject json = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
                timestamp = json.getLong("timestamp");
                // playlist is assigned only after fromJson succeeds, so a failed load keeps the
                // previous value.
                playlist = fromJson(json.getJSONObject("playlist"));
                finish(StoreState.DONE);
            } catch (IOException | JSONException | IllegalArgumentException e) {
                finish(StoreState.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        public void save(Context context, String file) throws IOException {
            state = StoreState.RUNNING;
            try (OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
                // The timestamp is updated before the write, so it changes even when the write
                // then fails.
                timestamp = System.currentTimeMillis();
                // The file holds timestamp and playlist keys, the same layout that load expects.
                String json = new JSONObject().put("timestamp", timestamp).put("playlist", playlist.toJson()).toString();
                out.write(json.getBytes(StandardCharsets.UTF_8));
                finish(StoreState.DONE);
            } catch (IOException | JSONException e) {
                finish(StoreState.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }

        /** Keeps a cancel that came in meanwhile. */
        private void finish(StoreState end) {
            // load sets RUNNING, a cancel sets CANCELLED in the meantime, and finish(DONE) then
            // leaves CANCELLED in place, so isCancelled stays true.
            if (state == StoreState.RUNNING) {
                state = end;
            }
        }

        public Playlist getPlaylist(Context context) {
            // Gives the playlist passed to the constructor or read by the last successful load, or
            // null for a store created empty that has not loaded yet.
            return playlist;
        }

        public boolean isFailed() {
            return state == StoreState.FAILED;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        public boolean isPending() {
            return state == StoreState.PENDING;
        }

        public boolean isRunning() {
            return state == StoreState.RUNNING;
        }
    }
}
