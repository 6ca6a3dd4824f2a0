/*
 * Keeps a playlist's tracks in a list and steps through them: next and previous turn the current
 * index into a play position and back, going through the order array in SHUFFLE mode.
 * PlaylistBuilder makes a playlist from resource arrays as they stand. PlaylistExpander makes one
 * while replacing each M3U entry with the tracks it lists. PlaylistLoader saves a playlist as JSON
 * in the app's private files and reads it back. The static appContext is set by the builder's
 * constructor, isExpandable and createPlaylist, and must be set before an expander opens an asset
 * playlist file, or that expansion fails. Until shuffle() is called, SHUFFLE mode follows the
 * identity order the constructor sets.
 */
package com.drasaren.Media.zaman.jamil2020;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current track and the shuffle and repeat modes that choose the
 * next one. Its id is the storage key, "folder/name": asset tracks are found in that folder.
 */
public class Playlist {

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    /** AUTOMATIC: the saved copy is loaded, or the playlist is expanded again from resources. */
    public enum LoadMode {AUTOMATIC}

    /** Why the playlist moves on: the user asked (MANUAL) or the track ended (COMPLETED). */
    public enum AdvanceReason {MANUAL, COMPLETED}

    /** Application context, kept from the builder for expanding playlist files in the assets. */
    private static Context appContext;

    public final String id;
    public final String name;
    /**
     * Derived from id once, in the constructor.
     */
    public final String folder;
    /**
     * These four strings are carried through building, saving and loading; nothing in this class
     * reads them.
     */
    public String metadata;
    public String options;
    public String flags;
    public String extras;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * The constructor keeps the list it is given and sizes order from it then, so next, previous
     * and shuffle assume the list keeps that size.
     */
    private final List<AudioItem> items;
    /** Play order of the item indexes while shuffling. */
    private int[] order;
    /**
     * -1 means no current track; setCurrentIndex maps any invalid index to -1.
     */
    private int currentIndex = -1;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.folder = folderOf(id);
        this.items = items;
        // Starts as the identity order, so SHUFFLE mode before shuffle() plays tracks in list
        // order.
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /** The folder part of a storage key "folder/name", or "" when it has none. */
    private static String folderOf(String id) {
        // For example, "radio/jazz" gives "radio" and "a/b/c" gives "a/b"; "jazz" and "/jazz"
        // (slash at index 0) give "".
        return id != null && id.lastIndexOf('/') > 0 ? id.substring(0, id.lastIndexOf('/')) : "";
    }

    /** Nothing is shared between playlists, so there is nothing to set up before a merge. */
    public static void prepareMerge() {
    }

    /** True when an entry of the arrays is a playlist file that expands into tracks. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // Kept for readPlaylistFile, which opens asset playlists through it.
        appContext = context.getApplicationContext();
        String[] types = context.getResources().getStringArray(typesRes);
        String[] files = context.getResources().getStringArray(filesRes);
        // Only entries present in both arrays are checked.
        for (int i = 0; i < types.length && i < files.length; i++) {
            // valueOf throws IllegalArgumentException for a name that is not a TrackType; a
            // PLAYLIST entry with an empty file name does not count.
            if (AudioItem.TrackType.valueOf(types[i]) == AudioItem.TrackType.PLAYLIST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null for an index outside the playlist. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The cache key of an item: its URL. */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never matches, so with no current track no index counts as current.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves to the next track in play order and returns its index, or -1 at the end with repeat
     * off. A finished track is played again with ONE_TRACK; ALL_TRACKS wraps around.
     */
    public int next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return -1;
        }
        // Only a completed track repeats under ONE_TRACK; a MANUAL skip moves on even then.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        // playPosition gives -1 when there is no current track, so playback starts at position 0.
        // For example, with shuffle order [2,0,1] and current track 0, the position is 1+1 = 2, so
        // the next track is order[2] = 1.
        int position = playPosition(currentIndex) + 1;
        if (position >= items.size()) {
            // At the end with repeat off, -1 is returned and currentIndex stays on the last track;
            // for example, 3 tracks in sequence with current 2 give position 3, so the result is
            // -1.
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return currentIndex;
    }

    /** Moves to the previous track in play order: from the first, ALL_TRACKS wraps to the last. */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        // From the first position without ALL_TRACKS it stays on position 0, so previous returns
        // -1 only for an empty playlist.
        int position = playPosition(currentIndex) - 1;
        if (position < 0) {
            position = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
        currentIndex = trackAt(position);
        return currentIndex;
    }

    private int playPosition(int index) {
        // Outside SHUFFLE the play position is the index itself.
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        // A linear search that gives -1 when index is not in the order, as with -1.
        for (int position = 0; position < order.length; position++) {
            if (order[position] == index) {
                return position;
            }
        }
        return -1;
    }

    private int trackAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /** Draws a new play order that starts with the current track. */
    public void shuffle() {
        List<Integer> shuffled = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            shuffled.add(i);
        }
        Collections.shuffle(shuffled);
        // For example, current 3 with shuffled [1,3,0,2] becomes [3,1,0,2], so next() continues
        // from position 0 through the rest. With no current track the whole order is random.
        if (isValidIndex(currentIndex)) {
            shuffled.remove(Integer.valueOf(currentIndex));
            shuffled.add(0, currentIndex);
        }
        // order keeps its array and is filled in place; both have items.size() entries.
        for (int i = 0; i < order.length; i++) {
            order[i] = shuffled.get(i);
        }
    }

    public boolean hasSameOrder(Playlist other) {
        // order is compared even outside SHUFFLE mode, where playback does not use it.
        return other != null && Arrays.equals(order, other.order);
    }

    /** The same playlist, perhaps another copy of it: the ids match. */
    public boolean isSamePlaylist(Playlist other) {
        // Null ids never match, not even each other.
        return other != null && id != null && id.equals(other.id);
    }

    /** This very instance. */
    public boolean isSameAs(Object other) {
        return this == other;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // A null url matches nothing.
            if (url != null && url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /** The items of parallel arrays, one per file. */
    static List<AudioItem> toItems(String[] files, String[] titles, String[] descriptions, String[] types) {
        List<AudioItem> items = new ArrayList<>();
        // files sets the count. A missing title falls back to the file, a missing description to
        // "", a missing type to ASSET. For example, three files with two titles give a third track
        // titled by its file name. An unknown type name throws from valueOf.
        for (int i = 0; i < files.length; i++) {
            items.add(new AudioItem(
                    i < titles.length ? titles[i] : files[i],
                    files[i],
                    i < descriptions.length ? descriptions[i] : "",
                    i < types.length ? AudioItem.TrackType.valueOf(types[i]) : AudioItem.TrackType.ASSET));
        }
        return items;
    }

    public static class PlaylistBuilder {
        /**
         * Used as both id and name of the built playlist; its folder part locates asset playlist
         * files.
         */
        public String storageKey;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context) {
            // Sets the shared appContext that expanders need for asset playlists.
            appContext = context.getApplicationContext();
        }

        /** Adds the entries of the resource arrays as they are, without expanding them. */
        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            // Each call appends, and PLAYLIST entries stay single items here.
            items.addAll(toItems(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes)));
            return this;
        }

        public Playlist build() {
            // The item list is copied, so later fromResources calls do not change a playlist
            // already built.
            Playlist playlist = new Playlist(storageKey, storageKey, new ArrayList<>(items));
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Runs after the modes are set; a new playlist has no current track, so its order is
            // fully random.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /** Reads and writes a playlist as JSON in the app's files folder. */
    public static class PlaylistLoader {
        public enum LoaderState {IDLE, READING, WRITING, DONE, FAILED, CANCELLED}

        /**
         * volatile: a CANCELLED set from another thread is seen by read's line loop.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /** When the playlist read was saved, in milliseconds. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isReading() {
            return state == LoaderState.READING;
        }

        public boolean isWriting() {
            return state == LoaderState.WRITING;
        }

        /** FileNotFoundException when there is no such file; a file that is not a playlist fails. */
        public void read(Context context, String filename) throws IOException {
            state = LoaderState.READING;
            StringBuilder json = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
                String line;
                // Stops between lines once cancelled, and the partial text then goes to the JSON
                // parser.
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    json.append(line).append('\n');
                }
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            try {
                JSONObject object = new JSONObject(json.toString());
                List<AudioItem> items = new ArrayList<>();
                JSONArray array = object.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    // optString with a null default gives null for a missing key; a missing or
                    // unknown type throws, which is caught below and fails the read.
                    AudioItem item = new AudioItem(o.optString("title", null), o.optString("url", null),
                            o.optString("description", null), AudioItem.TrackType.valueOf(o.getString("type")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    items.add(item);
                }
                // id and timestamp are required: getString and getLong throw JSONException when
                // they are missing.
                Playlist read = new Playlist(object.getString("id"), object.optString("name", null), items);
                read.metadata = object.optString("metadata", null);
                read.options = object.optString("options", null);
                read.flags = object.optString("flags", null);
                read.extras = object.optString("extras", null);
                timestamp = object.getLong("timestamp");
                playlist = read;
                // A cancellation during parsing is kept: state goes to DONE only from READING,
                // although playlist and timestamp are already set.
                if (state == LoaderState.READING) {
                    state = LoaderState.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                // JSON errors are not thrown; the caller learns of them through hasFailed().
                if (!isCancelled()) {
                    state = LoaderState.FAILED;
                }
            }
        }

        public void write(Context context, String filename) throws IOException {
            state = LoaderState.WRITING;
            try {
                JSONObject object = new JSONObject();
                // With org.json, put with a null value removes the key, so null fields are left
                // out and read's optString gives null for them again.
                object.put("id", playlist.id);
                object.put("name", playlist.name);
                object.put("metadata", playlist.metadata);
                object.put("options", playlist.options);
                object.put("flags", playlist.flags);
                object.put("extras", playlist.extras);
                // The save time becomes the timestamp that read() restores.
                object.put("timestamp", System.currentTimeMillis());
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject()
                            .put("title", item.title)
                            .put("artist", item.artist)
                            .put("album", item.album)
                            .put("year", item.year)
                            .put("url", item.url)
                            .put("description", item.description)
                            .put("type", item.type.name()));
                }
                object.put("items", array);
                // MODE_PRIVATE replaces any earlier file of that name.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(object.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                // Unlike read, JSON errors are rethrown, wrapped in IOException.
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /** The playlist read; the context is kept for later expansions. */
        public Playlist createPlaylist(Context context) {
            // Sets the shared context as the builder does; the result is null when nothing was
            // read.
            appContext = context.getApplicationContext();
            return playlist;
        }
    }

    /**
     * Builds the playlist of an id from resource arrays, replacing each playlist file (.m3u, an
     * asset of the folder or a URL) by the tracks it lists.
     */
    public static class PlaylistExpander {
        private enum State {PENDING, RUNNING, DONE, FAILED, CANCELLED}

        public String metadata;
        public String options;
        public String flags;
        public String extras;
        private final String id;
        private final String name;
        /**
         * volatile so that a cancel() from another thread is seen by expand's loop.
         */
        private volatile State state = State.PENDING;
        private List<AudioItem> items;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // An expander runs once: a second call, or a call after cancel(), returns it
            // unchanged.
            if (state != State.PENDING) {
                return this;
            }
            state = State.RUNNING;
            // Asset playlist files are looked up in the id's folder.
            String folder = folderOf(id);
            items = new ArrayList<>();
            try {
                for (AudioItem entry : toItems(files, titles, descriptions, types)) {
                    // Checked before each entry; a cancelled expansion returns with partial items,
                    // and build() then gives null.
                    if (isCancelled()) {
                        return this;
                    }
                    if (entry.type == AudioItem.TrackType.PLAYLIST) {
                        // A PLAYLIST entry is replaced by its tracks and is not kept itself.
                        items.addAll(readPlaylistFile(folder, entry));
                    } else {
                        items.add(entry);
                    }
                }
                finish(State.DONE);
            } catch (IOException e) {
                // An error in any one playlist file fails the whole expansion.
                e.printStackTrace();
                finish(State.FAILED);
            }
            return this;
        }

        /**
         * Leaves a cancellation in place: a result that arrives after cancel() is dropped.
         */
        private synchronized void finish(State result) {
            if (!isCancelled()) {
                state = result;
            }
        }

        /** The expanded playlist, or null when the expansion failed or was cancelled. */
        public Playlist build() {
            if (state != State.DONE) {
                return null;
            }
            // The items list is handed over, not copied.
            Playlist playlist = new Playlist(id, name, items);
            playlist.metadata = metadata;
            playlist.options = options;
            playlist.flags = flags;
            playlist.extras = extras;
            return playlist;
        }

        /** An M3U file: "#EXTINF:seconds,title" names the entry on the next line. */
        private static List<AudioItem> readPlaylistFile(String folder, AudioItem entry) throws IOException {
            // Only asset files need appContext; web links are opened by their URL.
            if (!entry.isWebLink() && appContext == null) {
                throw new IOException("No context to open " + entry.url);
            }
            List<AudioItem> tracks = new ArrayList<>();
            try (InputStream in = entry.isWebLink()
                    ? new URL(entry.url).openStream()
                    : appContext.getAssets().open(folder.length() > 0 ? folder + "/" + entry.url : entry.url);
                 BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String title = null;
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    // For example, "#EXTINF:215,Blue Train" sets the title "Blue Train" for the
                    // next entry line; an #EXTINF without a comma is skipped like any other #
                    // line.
                    if (line.startsWith("#EXTINF:") && line.indexOf(',') > 0) {
                        title = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Every line of a web playlist is remote; in an asset playlist only lines
                        // containing "://" are, and those keep their text as the URL.
                        boolean remote = entry.isWebLink() || line.contains("://");
                        // Relative lines resolve against the playlist's URL: "song.mp3" in a
                        // playlist at .../list/a.m3u becomes .../list/song.mp3.
                        String url = entry.isWebLink() ? new URL(new URL(entry.url), line).toString() : line;
                        // Without a title the last path segment is used: "dir/track.mp3" gives
                        // "track.mp3".
                        tracks.add(new AudioItem(title != null ? title : line.substring(line.lastIndexOf('/') + 1), url,
                                entry.description, remote ? AudioItem.TrackType.REMOTE_FILE : AudioItem.TrackType.ASSET));
                        // A title applies to one entry only.
                        title = null;
                    }
                }
            }
            return tracks;
        }
    }
}
