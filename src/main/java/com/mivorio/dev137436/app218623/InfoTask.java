/*
 * Base for background tag readers. A subclass supplies setDataSource for its kind of source,
 * doInBackground reads four tags from the first source into a PlaylistInfo, and onPostExecute
 * passes that result, or null, to the LoadCallback on the main thread.
 */
package com.mivorio.dev137436.app218623;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads a file's title, artist, album and year through MediaMetadataRetriever and hands them to
 * the callback on the main thread.
 */
abstract class InfoTask<Source> extends AsyncTask<Source, Void, PlaylistInfo> implements Cancellable {
    private final LoadCallback callback;

    InfoTask(LoadCallback callback) {
        this.callback = callback;
    }

    abstract void setDataSource(MediaMetadataRetriever retriever, Source source) throws Exception;

    @SafeVarargs
    @Override
    protected final PlaylistInfo doInBackground(Source... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, sources[0]);
            PlaylistInfo info = new PlaylistInfo();
            info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            // tag turns missing values into "", so the concatenation is empty only when all four
            // tags are absent; a file with only the year "1999" gives length 4 and its info is
            // kept.
            return (info.title + info.artist + info.album + info.year).length() > 0 ? info : null;
        } catch (Exception e) {
            // Any failure, including a data source that cannot be opened, gives null instead of an
            // exception.
            return null;
        } finally {
            // release runs on every path, and its own exceptions are dropped so they cannot
            // replace the result.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(PlaylistInfo info) {
        callback.onLoaded(info);
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
