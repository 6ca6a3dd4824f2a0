/*
 * Holds the artist, album and year tags read through a MediaMetadataRetriever, with helpers to
 * build one and to release the retriever.
 */
package com.drasaren.Media.zaman.jamil2020;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** The tags of an audio file. */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    private TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** The tags the retriever found in its data source, or null when it found none. */
    static TrackInfo of(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // One tag present is enough to build an instance; the missing ones then stay null.
        if (artist == null && album == null && year == null) {
            return null;
        }
        return new TrackInfo(artist, album, year);
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // Exceptions from release are logged and dropped, so calling this from a finally block
            // cannot throw.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
