package com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata of a bundled asset. Execute it with the asset's descriptor, which the task
 * closes. The callback gets the descriptor's toString as uri and ShoutcastInfo.empty() as info,
 * since a bundled file has no stream info.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetMetadataTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    String uriOf(AssetFileDescriptor afd) {
        return afd.toString();
    }

    @Override
    ShoutcastInfo fetch(AssetFileDescriptor afd) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return ShoutcastInfo.empty();
        } finally {
            retriever.release();
            afd.close();
        }
    }
}
