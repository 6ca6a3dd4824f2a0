package com.drasaren.Media.zaman.jamil2020;

/** One tracked item of the offline cache. */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** The file is fully downloaded. */
    public boolean complete;
    /** The path of the item's file. */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    public int progress;

    /** An untracked item: no file, state NONE. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
