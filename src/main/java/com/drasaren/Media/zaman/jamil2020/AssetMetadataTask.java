/*
 * Reads a track's tags from an asset file descriptor on a background thread. It hands the
 * resulting TrackInfo, or null on any failure, to the callback on the main thread.
 */
package com.drasaren.Media.zaman.jamil2020;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/** Reads the tags of an asset's audio file. */
final class AssetMetadataTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements TrackInfoTask {
    private final TrackInfoCallback callback;

    AssetMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Only the first descriptor is read, and try-with-resources closes it, so the caller hands
        // it over and must not use it afterwards.
        try (AssetFileDescriptor afd = files[0]) {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackInfo.of(retriever);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // The retriever is passed to TrackInfo.release on success and failure alike.
            TrackInfo.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfoLoaded(trackInfo);
    }
}
