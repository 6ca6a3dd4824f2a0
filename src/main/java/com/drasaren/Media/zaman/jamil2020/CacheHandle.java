package com.drasaren.Media.zaman.jamil2020;

/**
 * What a client of the offline cache can ask about and change: the state of each tracked item,
 * keyed by its URL, and the downloads that fill it.
 */
public interface CacheHandle {

    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }

    CacheItem getCacheItem(String key);

    boolean isTracked(String key);

    boolean isCached(String key);

    String getPath(String key);

    String getTempPath(String key);

    void setProgress(String key, int progress);

    void updateProgressStatus(String key, int progress, CacheItem.CacheState state);

    void setComplete(String key, boolean success);

    void setStatus(String key, CacheItem.CacheState state);

    boolean downloadFile(String key);
}
