package com.oblemex.elaid.alagate;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The map of cached items by key (the URI), and the reading and writing of the cache files
 * that hold it.
 */
public class AudioCacheMap {
    /**
     * Receives the result of deleting a file that a merge left unused
     */
    public interface MapEventListener {
        void onFileDeleted(String filename, String itemPath, boolean success);
    }

    /**
     * Shared instance with no event listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    // The folder the audio files are downloaded to, one for all maps; set by the service
    private static volatile String directory = "";

    /**
     * Set from other threads; setStatus reads it once into a local, so a change between the check
     * and the call can't null it.
     */
    public volatile StatusListener statusListener;
    public volatile MapEventListener eventListener;

    // Saved and loaded by the helper services on their own threads while the service changes it
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(MapEventListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * Sets the folder the audio files of all maps are downloaded to
     */
    static void setDirectory(String path) {
        directory = path;
    }

    /**
     * Returns the folder the audio files are downloaded to
     */
    public String getDirectory() {
        return directory;
    }

    public boolean hasItem(String key) {
        return find(key) != null;
    }

    /**
     * Returns the item with the given key, or an empty item if there is none
     */
    public CacheItem getItem(String key) {
        // The empty item is new on each call and never put in the map, so looking up an unknown
        // key adds nothing.
        CacheItem item = find(key);
        return item != null ? item : CacheItem.empty();
    }

    public boolean isCached(String key) {
        CacheItem item = find(key);
        return item != null && item.cached;
    }

    /**
     * Returns the local path of the item with the given key, or "" if there is none
     */
    public String getPath(String key) {
        CacheItem item = find(key);
        return item != null ? item.path : "";
    }

    public void setPath(String key, String path) {
        // Creates the item if needed. A null key is ignored, and a null path is stored as "".
        CacheItem item = obtain(key);
        if (item != null) item.path = path != null ? path : "";
    }

    public void setCached(String key, boolean cached) {
        CacheItem item = obtain(key);
        if (item != null) item.cached = cached;
    }

    public void setProgress(String key, int progressPercent) {
        CacheItem item = obtain(key);
        if (item != null) item.progress = progressPercent;
    }

    /**
     * Sets the status of the item and tells the status listener of it
     */
    public void setStatus(String key, CacheItem.State status) {
        CacheItem item = obtain(key);
        if (item != null) {
            item.status = status;
            StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    }

    /**
     * Returns a path in the download folder, named after the URI's last segment, that no file
     * holds yet
     */
    public String createPath(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        if (name == null || name.length() == 0) name = "audio";
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(directory, name);
        for (int i = 1; file.exists(); i++) {
            file = new File(directory, base + "-" + i + extension);
        }
        return file.getAbsolutePath();
    }

    /**
     * Puts the other map's items into this one. A cached item is not replaced by one that is not
     * cached; where both items are cached with different paths, this map's file is deleted.
     */
    public void merge(AudioCacheMap other) {
        // Where both items are cached, the other map's item wins and this map's file, if its path
        // differs, is deleted in the background.
        for (CacheItem theirs : other.items.values()) {
            CacheItem mine = items.get(theirs.key);
            if (mine != null && mine.cached) {
                if (!theirs.cached) continue;
                if (!mine.path.equals(theirs.path)) deleteUnused(theirs.key, mine.path);
            }
            // Copied so that the two maps never share a CacheItem.
            CacheItem item = new CacheItem(theirs.key);
            item.path = theirs.path;
            item.cached = theirs.cached;
            item.status = theirs.status;
            item.progress = theirs.progress;
            items.put(item.key, item);
        }
    }

    /**
     * Reads a map from a cache file
     */
    static AudioCacheMap read(File file) throws IOException, JSONException {
        // Loops because read may return fewer bytes than asked. A file that shrinks while being
        // read throws instead of parsing zeros.
        byte[] data = new byte[(int)file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int count = 0;
            while (count < data.length) {
                int read = in.read(data, count, data.length - count);
                if (read < 0) throw new IOException("Unexpected end of " + file);
                count += read;
            }
        }
        // A missing field throws JSONException, and an unknown status name throws
        // IllegalArgumentException. The loader and updater catch both as ERROR.
        JSONArray array = new JSONArray(new String(data, StandardCharsets.UTF_8));
        AudioCacheMap map = new AudioCacheMap(null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            CacheItem item = new CacheItem(entry.getString("key"));
            item.path = entry.getString("path");
            item.cached = entry.getBoolean("cached");
            item.status = CacheItem.State.valueOf(entry.getString("status"));
            item.progress = entry.getInt("progress");
            // With duplicate keys in the file, the later entry wins.
            map.items.put(item.key, item);
        }
        return map;
    }

    /**
     * Writes the map to a cache file
     */
    void write(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (CacheItem item : items.values()) {
                array.put(new JSONObject()
                        .put("key", item.key)
                        .put("path", item.path)
                        .put("cached", item.cached)
                        .put("status", item.status.name())
                        .put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private CacheItem find(String key) {
        return key != null ? items.get(key) : null;
    }

    /**
     * Returns the item with the given key, creating it if it's new
     */
    private CacheItem obtain(String key) {
        // computeIfAbsent is atomic on the ConcurrentHashMap, so concurrent callers get the same
        // item.
        return key != null ? items.computeIfAbsent(key, CacheItem::new) : null;
    }

    private void deleteUnused(String key, String path) {
        // The result arrives on the main thread. The listener is read then, not when the delete
        // starts.
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onDeleted(boolean success) {
                MapEventListener listener = eventListener;
                if (listener != null) {
                    listener.onFileDeleted(key, path, success);
                }
            }
        }).execute(path);
    }
}
