package com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the metadata of a remote file. Execute it with the file's URL; the callback gets that URL
 * back and ShoutcastInfo.empty() as info, since a file has no stream info.
 */
public class RemoteMetadataTask extends TrackInfoTask<String> {

    public RemoteMetadataTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    String uriOf(String url) {
        return url;
    }

    @Override
    ShoutcastInfo fetch(String url) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url, new HashMap<String, String>());
            return ShoutcastInfo.empty();
        } finally {
            retriever.release();
        }
    }
}
