/*
 * Keeps per-key download cache records (file name, status, a merged flag and a playback position)
 * in a concurrent map, and turns them to and from JSON. Getters never add records: an unknown key
 * reads as CacheItem.getDefault(). Setters create the record on first use through obtainItem. load
 * and read build a fresh map with no listeners, which AudioCacheLoader and AudioCacheUpdater use,
 * and AudioCacheSaver writes a map through write.
 */
package com.dorvavex.danladikm;

import android.content.Context;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download cache's items by key (a track's address). Each status change is told to
 * statusListener. A map file holds it as JSON.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean successful);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public DeleteListener deleteListener;
    public CacheStatusListener.Listener statusListener;
    /**
     * ConcurrentHashMap rejects null keys, so hasItem and getItem check key first.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public boolean hasItem(String key) {
        return key != null && items.containsKey(key);
    }

    public CacheItem getItem(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item : CacheItem.getDefault();
    }

    /**
     * Returns the stored record, or creates and stores an empty one, so every setter works even on
     * a key the map did not hold.
     */
    private CacheItem obtainItem(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public void setStatus(String key, CacheItem.Status status) {
        CacheItem item = obtainItem(key);
        // Only a real change is stored and reported; the listener is read once into a local so it
        // can't turn null between the check and the call.
        if (item.status != status) {
            item.status = status;
            CacheStatusListener.Listener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    }

    public boolean isCached(String key) {
        // isCached reports the merged flag, which AudioCacheUpdater sets after a finished
        // download.
        return getItem(key).merged;
    }

    public void setCached(String key, boolean cached) {
        obtainItem(key).merged = cached;
    }

    public void setProgress(String key, int progress) {
        obtainItem(key).progress = progress;
    }

    /** The folder of the cached files, the app's own on external storage. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.dorvavex.danladikm/files/audio_cache").getAbsolutePath();
    }

    /** A new file path in the cache folder for a key, named after the key's last part. */
    public String createCachePath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getAbsolutePath();
    }

    public void setCachePath(String key, String path) {
        // Only the file name is stored; getCachePath rebuilds the full path against
        // getDirectory().
        obtainItem(key).fileName = new File(path).getName();
    }

    /** The cached file's path, or "" when the key has no file. */
    public String getCachePath(String key) {
        String fileName = getItem(key).fileName;
        return (fileName != null) ? new File(getDirectory(), fileName).getAbsolutePath() : "";
    }

    /** Takes in the other map's items; an item both hold is the other map's. */
    public void merge(AudioCacheMap other) {
        // putAll copies references, so both maps then share the same record objects.
        items.putAll(other.items);
    }

    void write(OutputStream out) throws IOException {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                JSONObject o = new JSONObject();
                // A null fileName leaves the key out of the object, and read's optString turns the
                // missing key back into null.
                o.put("fileName", item.fileName);
                o.put("status", item.status.name());
                o.put("merged", item.merged);
                o.put("progress", item.progress);
                json.put(entry.getKey(), o);
            }
            out.write(json.toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** The map in the app's files folder under that name; FileNotFoundException when there is none. */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        // openFileInput throws FileNotFoundException when the file is absent; AudioCacheLoader
        // reports that as FILE_NOT_FOUND and AudioCacheUpdater starts a new map.
        InputStream in = context.openFileInput(filename);
        try {
            return read(in);
        } finally {
            in.close();
        }
    }

    static AudioCacheMap read(InputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject json = new JSONObject(Playlist.readAll(in));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject o = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                item.fileName = o.optString("fileName", null);
                // An unknown status name makes valueOf throw IllegalArgumentException, and a
                // missing status, merged or progress field throws JSONException; both become
                // IOException, so one bad entry fails the whole file.
                item.status = CacheItem.Status.valueOf(o.getString("status"));
                item.merged = o.getBoolean("merged");
                item.progress = o.getInt("progress");
                map.items.put(key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad cache map file", e);
        }
        return map;
    }
}
