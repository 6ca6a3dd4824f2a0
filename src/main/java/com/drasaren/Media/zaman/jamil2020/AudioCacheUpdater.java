package com.drasaren.Media.zaman.jamil2020;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: the item KEY gets the
 * file PATH, complete and DOWNLOADED. Broadcasts SAVED, CANCELLED or ERROR with the request's
 * extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST = "com.drasaren.Media.zaman.jamil2020.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "com.drasaren.Media.zaman.jamil2020.extra.";
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "CANCELLED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, fileName);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
            map.setComplete(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            if (!cancelled) {
                map.write(this, fileName);
                result = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        AudioCacheSaver.broadcast(this, BROADCAST + result, intent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
