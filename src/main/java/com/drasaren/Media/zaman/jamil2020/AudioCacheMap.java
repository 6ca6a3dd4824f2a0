package com.drasaren.Media.zaman.jamil2020;

import android.content.Context;
import android.webkit.MimeTypeMap;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The offline cache's items by key (a track's URL), kept in a cache file as JSON. Every change
 * of an item is reported to the status listener; a file replaced by a new path is deleted and
 * reported to the delete listener.
 */
public class AudioCacheMap {

    public interface CacheDeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public CacheHandle.CacheStatusListener statusListener;
    public CacheDeleteListener deleteListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(int capacity, CacheDeleteListener deleteListener) {
        this.items = new ConcurrentHashMap<>(Math.max(capacity, 1));
        this.deleteListener = deleteListener;
    }

    /** The tracked item, or an empty one. */
    public CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    public boolean isTracked(String key) {
        return key != null && items.containsKey(key);
    }

    public boolean isCached(String key) {
        return isTracked(key) && items.get(key).complete;
    }

    public String getPath(String key) {
        return getItem(key).fileName;
    }

    /** The path a download of the item is going to, "" once it is complete. */
    public String getTempPath(String key) {
        CacheItem item = getItem(key);
        return item.complete ? "" : item.fileName;
    }

    /** The folder of the downloaded files, in the app's files. */
    public String getCacheDir() {
        return new File(NetworkUtils.context.getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /** A new file in the cache folder for the key, with the extension of its URL. */
    public String newTempPath(String key) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        return new File(getCacheDir(), "track_" + Integer.toHexString(key.hashCode()) + "_"
                + System.currentTimeMillis() + (extension.length() > 0 ? "." + extension : "")).getAbsolutePath();
    }

    private synchronized CacheItem track(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem item) {
        if (statusListener != null) {
            statusListener.onStatusChanged(key, item.state);
        }
    }

    /** Points the item at a new, not yet complete file; the file it had is deleted. */
    public void setPath(String key, String path) {
        CacheItem item = track(key);
        String old = item.fileName;
        if (old.length() > 0 && !old.equals(path) && new File(old).exists()) {
            boolean deleted = new File(old).delete();
            if (deleteListener != null) {
                deleteListener.onDeleted(key, old, deleted);
            }
        }
        item.fileName = path;
        item.complete = false;
        changed(key, item);
    }

    public void setProgress(String key, int progress) {
        CacheItem item = track(key);
        item.progress = progress;
        changed(key, item);
    }

    public void updateProgress(String key, int progress, CacheItem.CacheState state) {
        CacheItem item = track(key);
        item.progress = progress;
        item.state = state;
        changed(key, item);
    }

    public void setComplete(String key, boolean complete) {
        CacheItem item = track(key);
        item.complete = complete;
        changed(key, item);
    }

    public void setStatus(String key, CacheItem.CacheState state) {
        CacheItem item = track(key);
        item.state = state;
        changed(key, item);
    }

    public CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    /** Takes in every item of the other map; its items replace this map's. */
    public void mergeFrom(AudioCacheMap other) {
        items.putAll(other.items);
    }

    /** Reads a cache file of the app's files; FileNotFoundException when there is none. */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        StringBuilder json = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.openFileInput(fileName), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                json.append(line);
            }
        }
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try {
            JSONObject object = new JSONObject(json.toString());
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject o = object.getJSONObject(key);
                CacheItem item = new CacheItem();
                item.fileName = o.getString("path");
                item.complete = o.getBoolean("complete");
                item.state = CacheItem.CacheState.valueOf(o.getString("state"));
                item.progress = o.getInt("progress");
                map.items.put(key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Not a cache file: " + fileName, e);
        }
        return map;
    }

    void write(Context context, String fileName) throws IOException {
        JSONObject object = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                object.put(entry.getKey(), new JSONObject()
                        .put("path", item.fileName)
                        .put("complete", item.complete)
                        .put("state", item.state.name())
                        .put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(object.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
