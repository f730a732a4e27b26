/*
 * Gives InfoTask's retriever the byte range of an asset inside the APK, taking the offset and
 * length from the asset's descriptor.
 */
package com.mivorio.dev137436.app218623;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an asset through its file descriptor, which it closes.
 */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor> {

    public AssetInfoTask(LoadCallback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor asset) throws Exception {
        try {
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        } finally {
            // Runs even when setDataSource throws, so the caller hands over the descriptor and
            // must not use it afterwards.
            asset.close();
        }
    }
}
