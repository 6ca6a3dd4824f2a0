package com.drasaren.Media.zaman.jamil2020;

/** Receives, on the main thread, the tags a metadata task read; null when there were none. */
interface TrackInfoCallback {
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
