/*
 * InfoTask whose source is a url string. setDataSource passes the url to MediaMetadataRetriever
 * with an empty header map, and the callback goes to InfoTask unchanged.
 */
package com.mivorio.dev137436.app218623;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a file at a url.
 */
public class RemoteInfoTask extends InfoTask<String> {

    public RemoteInfoTask(LoadCallback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String url) {
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
