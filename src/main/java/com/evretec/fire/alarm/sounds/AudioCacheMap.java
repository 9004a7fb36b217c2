/*
 * Keeps the index of cached sounds and limits how many entries it holds. Every write goes through
 * itemFor and then trim under the map's lock. trim returns what it evicted, and deleteFiles
 * removes those files and calls the listeners only after the lock is released, so a listener can
 * call back into the map. Because the LinkedHashMap is access-ordered, a read with get also counts
 * as use and moves an entry away from eviction. toJson and fromJson give the form that the loader,
 * saver and updater store.
 */
package com.evretec.fire.alarm.sounds;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache index: a CacheItem for each URI, kept in least recently used order and bounded
 * to maxSize entries. When an entry is added beyond the bound, the least recently used entry is
 * evicted, an unpinned one before any pinned one; an evicted entry's file is deleted and
 * deleteListener told. Status changes are reported to cacheEventListener. The loader and saver
 * threads use the map too, so every access is synchronized; listeners are called outside the
 * lock.
 *
 * <p>Saved form (see {@link #toJson()}), entries least recently used first:
 * <pre>
 * {"items":[{"uri":"http://host/a.mp3","path":"/…/audio_cache/…mp3","status":"DOWNLOADED",
 *            "pinned":true,"size":12345}, …]}
 * </pre>
 */
public class AudioCacheMap {
    /**
     * A map that holds nothing, standing for "no map yet".
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Told of each evicted entry whose file existed, with ok false when the delete failed.
     */
    interface DeleteListener {
        void onFileDeleted(String uri, String path, boolean ok);
    }

    /**
     * Volatile so that a listener set on one thread is seen by deleteFiles on another thread
     * without the lock.
     */
    volatile DeleteListener deleteListener;
    volatile CacheEventListener cacheEventListener;

    /**
     * With 0, as in EMPTY, trim keeps only the entry just written.
     */
    private final int maxSize;
    /**
     * Access-ordered: iteration starts at the least recently used entry.
     */
    private final LinkedHashMap<String, CacheItem> items =
            new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     * Copies every entry of other into this map; other's entries replace entries of the same URI.
     * No status events are sent.
     */
    void mergeFrom(AudioCacheMap other) {
        // Other's entries are taken under other's lock before this map's lock is taken, so the two
        // locks are never held at once. Two maps merging into each other therefore cannot
        // deadlock.
        Map<String, CacheItem> entries = other.snapshot();
        Map<String, CacheItem> evicted = new LinkedHashMap<String, CacheItem>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                // put on an access-ordered map makes the entry the most recently used one, so
                // merged entries end up newest, in other's order.
                items.put(entry.getKey(), entry.getValue());
                // Trimming after each put always keeps the entry just merged. Evicted entries are
                // gathered, and their files are deleted once the lock is released.
                evicted.putAll(trim(entry.getKey()));
            }
        }
        deleteFiles(evicted);
    }

    void setItemStatus(String uri, CacheItem.CacheStatus status) {
        update(uri, null, status);
    }

    void setItemSize(String uri, int size) {
        update(uri, size, null);
    }

    void setItemSizeAndStatus(String uri, int size, CacheItem.CacheStatus status) {
        update(uri, size, status);
    }

    /**
     * Sets whether the item's file is there.
     */
    void setItemFlag(String uri, boolean pinned) {
        Map<String, CacheItem> evicted;
        synchronized (this) {
            // Sets pinned, and adds the item if the URI has none. A pinned item counts as cached,
            // and trim evicts it only when no unpinned entry other than the one just written is
            // left.
            itemFor(uri).pinned = pinned;
            evicted = trim(uri);
        }
        deleteFiles(evicted);
    }

    void setItemFilePath(String uri, String path) {
        Map<String, CacheItem> evicted;
        synchronized (this) {
            // The path is stored as given, either absolute or a bare name; fileOf resolves it when
            // it is read.
            itemFor(uri).path = path;
            evicted = trim(uri);
        }
        deleteFiles(evicted);
    }

    /**
     * A copy of the item, or an empty item when the URI has none.
     */
    synchronized CacheItem getItemInfo(String uri) {
        // get on the access-ordered map marks the entry as used, so looking an item up delays its
        // eviction.
        CacheItem item = items.get(uri);
        return item != null ? item.copy() : CacheItem.empty();
    }

    synchronized boolean hasItem(String uri) {
        // containsKey does not change the access order, unlike get.
        return items.containsKey(uri);
    }

    /**
     * True when the item has a file path and is pinned or downloaded.
     */
    synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        // A pinned item counts as cached even before its status is DOWNLOADED; an item with an
        // empty path never does.
        return item != null && item.path != null && item.path.length() > 0
                && (item.pinned || item.status == CacheItem.CacheStatus.DOWNLOADED);
    }

    synchronized CacheItem.CacheStatus getStatus(String uri) {
        CacheItem item = items.get(uri);
        // An unknown URI reads as NONE.
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    /**
     * The item's file on disk, or "" when it has none.
     */
    synchronized String getItemFilePath(String uri) {
        CacheItem item = items.get(uri);
        if (item == null || item.path == null || item.path.length() == 0) {
            return "";
        }
        // A bare file name is resolved under getDirectory; an absolute path is returned unchanged.
        return fileOf(item.path).getPath();
    }

    /**
     * The last segment of the item's file path, or "" when it has none.
     */
    synchronized String getItemFileName(String uri) {
        CacheItem item = items.get(uri);
        if (item == null || item.path == null || item.path.length() == 0) {
            return "";
        }
        return new File(item.path).getName();
    }

    /**
     * The cache directory, in the app's folder on external storage.
     */
    String getDirectory() {
        // Only a path is built here; the directory is not created.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.evretec.fire.alarm.sounds/files/audio_cache").getPath();
    }

    /**
     * A fresh file path under the cache directory, with the extension of the URI's file name
     * ("http://host/a.mp3?x=1" gives ".../audio_cache/&lt;random&gt;.mp3").
     */
    String getNewFilePath(String uri) {
        String name = UUID.randomUUID().toString();
        // getFileExtensionFromUrl leaves out the query and the fragment. When there is no
        // extension, the name is the bare UUID.
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        if (extension != null && extension.length() > 0) {
            name = name + "." + extension;
        }
        return new File(getDirectory(), name).getPath();
    }

    /**
     * The entries, least recently used first, as JSON (the form shown in the class comment).
     */
    synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        // Iterating entrySet does not change the access order. Writing the index therefore leaves
        // the eviction order as it was, and the saved list starts with the least recently used
        // entry.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject object = new JSONObject();
            object.put("uri", entry.getKey());
            object.put("path", item.path);
            object.put("status", item.status.name());
            object.put("pinned", item.pinned);
            object.put("size", item.size);
            array.put(object);
        }
        return new JSONObject().put("items", array).toString();
    }

    /**
     * A new map with no listeners holding the entries of the JSON written by {@link #toJson()}.
     */
    static AudioCacheMap fromJson(String json, int maxSize) throws JSONException {
        // No delete listener is set, so files evicted from this map are deleted without notice
        // until one is assigned.
        AudioCacheMap map = new AudioCacheMap(maxSize, null);
        JSONArray array = new JSONObject(json).getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.path = object.getString("path");
            item.status = CacheItem.CacheStatus.valueOf(object.getString("status"));
            item.pinned = object.getBoolean("pinned");
            item.size = object.getInt("size");
            // Entries go straight into items without trim, so a file that lists more than maxSize
            // entries loads whole, and the next write trims it. Putting them in file order
            // rebuilds the saved least-recently-used order.
            map.items.put(object.getString("uri"), item);
        }
        return map;
    }

    /**
     * Writes the size and the status of the URI's item, adding the item if needed; a null leaves
     * that value as it is. A status that changes is reported to cacheEventListener.
     */
    private void update(String uri, Integer size, CacheItem.CacheStatus status) {
        boolean changed = false;
        Map<String, CacheItem> evicted;
        synchronized (this) {
            CacheItem item = itemFor(uri);
            if (size != null) {
                item.size = size;
            }
            // A null status, or one equal to the current status, is not a change and sends no
            // event.
            if (status != null && status != item.status) {
                item.status = status;
                changed = true;
            }
            evicted = trim(uri);
        }

        // Read once into a local, so the check and the call use the same listener even if the
        // field changes meanwhile.
        CacheEventListener listener = cacheEventListener;
        if (changed && listener != null) {
            listener.onCacheEvent(uri, status);
        }
        deleteFiles(evicted);
    }

    /**
     * The URI's item, added when it has none. Called with the lock held.
     */
    private CacheItem itemFor(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            // A new item keeps CacheItem's defaults until the caller writes its fields.
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Built under this map's lock, so the caller gets a consistent set of entries in
     * least-recently-used order.
     */
    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copy = new LinkedHashMap<String, CacheItem>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), entry.getValue().copy());
        }
        return copy;
    }

    /**
     * Removes least recently used entries while the map is over its bound, sparing the entry
     * just written; unpinned entries go before pinned ones. Called with the lock held.
     *
     * @return the removed entries.
     */
    private Map<String, CacheItem> trim(String keep) {
        Map<String, CacheItem> evicted = new LinkedHashMap<String, CacheItem>();
        // For example, take maxSize 2 with entries A (pinned), then B, then C newly written. The
        // size is 3, which is over 2. The scan holds A as the fallback, finds unpinned B and
        // evicts it, leaving A and C.
        while (items.size() > maxSize) {
            String victim = null;
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                // The entry just written is never a victim, so a write always keeps what it wrote,
                // even when every other entry is pinned.
                if (entry.getKey().equals(keep)) {
                    continue;
                }
                if (!entry.getValue().pinned) {
                    victim = entry.getKey();
                    break;
                }
                // The first pinned entry seen becomes the fallback, so when all the others are
                // pinned the least recently used of them goes.
                if (victim == null) {
                    victim = entry.getKey();
                }
            }
            // Only the kept entry is left, so the loop ends even while the map is still over
            // maxSize.
            if (victim == null) {
                break;
            }
            evicted.put(victim, items.remove(victim));
        }
        return evicted;
    }

    /**
     * Deletes the files of evicted entries that have one and tells deleteListener.
     */
    private void deleteFiles(Map<String, CacheItem> evicted) {
        for (Map.Entry<String, CacheItem> entry : evicted.entrySet()) {
            String path = entry.getValue().path;
            if (path != null && path.length() > 0) {
                File file = fileOf(path);
                // A file that is already gone gets no listener call, so the listener hears only of
                // actual delete attempts.
                if (file.exists()) {
                    boolean ok = file.delete();
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onFileDeleted(entry.getKey(), file.getPath(), ok);
                    }
                }
            }
        }
    }

    /**
     * An absolute path as it is, a bare name under the cache directory.
     */
    private File fileOf(String path) {
        File file = new File(path);
        // For example, "abc.mp3" becomes that name under getDirectory(), while "/sdcard/x.mp3"
        // stays as it is.
        return file.isAbsolute() ? file : new File(getDirectory(), path);
    }
}
