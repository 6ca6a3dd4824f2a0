/*
 * Reads artist, album and year from a URL on an AsyncTask background thread and hands the result
 * to a callback on the main thread.
 */
package com.drasaren.Media.zaman.jamil2020;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/** Reads the tags of an audio file at a URL. */
final class StreamMetadataTask extends AsyncTask<String, Void, TrackInfo> implements TrackInfoTask {
    private final TrackInfoCallback callback;

    StreamMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return TrackInfo.of(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            // A failed read reports null, which the callback cannot tell apart from a file with no
            // tags.
            return null;
        } finally {
            // The retriever is released whether reading succeeded or threw.
            TrackInfo.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfoLoaded(trackInfo);
    }
}
