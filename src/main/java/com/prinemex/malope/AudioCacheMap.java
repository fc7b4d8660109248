package com.prinemex.malope;

import android.os.Environment;

import com.prinemex.malope.CacheItem.CacheItemStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Cache items keyed by URI. Past the capacity the least recently used item goes, and its cached
 * file with it. Synchronized, as the loader, saver and updater services use maps off the main
 * thread.
 */
public class AudioCacheMap {

    public interface FileDeleteListener {
        void onFileDeleted(String itemKey, String filePath, boolean deleted);
    }

    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);
    // the app's folder under the public music directory
    private static final String FOLDER = "Malope";

    public FileDeleteListener deleteListener;
    public StatusListener statusListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, FileDeleteListener listener) {
        deleteListener = listener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                if (item.cached && !item.filePath.isEmpty()) {
                    boolean deleted = new File(item.filePath).delete();
                    if (deleteListener != null) {
                        deleteListener.onFileDeleted(item.key, item.filePath, deleted);
                    }
                }
                return true;
            }
        };
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    // the item, added when missing
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).cached;
    }

    public synchronized CacheItemStatus getStatus(String key) {
        return getItem(key).status;
    }

    public synchronized String getFilePath(String key) {
        return getItem(key).filePath;
    }

    /**
     * The item's file name under the current folder, where an item recorded elsewhere would stand.
     */
    public synchronized String getAlternatePath(String key) {
        String filePath = getFilePath(key);
        return filePath.isEmpty() ? "" : new File(getDirectory(), new File(filePath).getName()).getPath();
    }

    public synchronized void setItemFlag(String key, boolean cached) {
        item(key).cached = cached;
    }

    public synchronized void setItemSize(String key, int size) {
        item(key).size = size;
    }

    public synchronized void setItemPath(String key, String filePath) {
        item(key).filePath = filePath;
    }

    public synchronized void setItemStatus(String key, CacheItemStatus status) {
        item(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized void setItemSizeAndStatus(String key, int size, CacheItemStatus status) {
        setItemSize(key, size);
        setItemStatus(key, status);
    }

    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), FOLDER).getPath();
    }

    /**
     * A path in the folder named after the URI's last segment, prefixed with a UUID made from the
     * whole URI, so each URI gets its own file.
     */
    public String createPath(String uri) {
        String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^\\w.-]", "_");
        return new File(getDirectory(), UUID.nameUUIDFromBytes(uri.getBytes(Charset.forName("UTF-8"))) + "_" + name).getPath();
    }

    /**
     * Adds the other map's items; of two items with the same key, a cached one wins over an
     * uncached one.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        List<CacheItem> otherItems;
        synchronized (other) {
            otherItems = new ArrayList<>(other.items.values());
        }
        for (CacheItem otherItem : otherItems) {
            CacheItem item = items.get(otherItem.key);
            if ((item == null) || (otherItem.cached && !item.cached)) {
                items.put(otherItem.key, otherItem);
            }
        }
    }

    /**
     * Writes the items as a JSON array, least recently used first, and closes the stream.
     */
    public synchronized void write(OutputStream out) throws IOException {
        try (out) {
            JSONArray array = new JSONArray();
            for (CacheItem item : items.values()) {
                array.put(new JSONObject().put("key", item.key).put("path", item.filePath).put("size", item.size)
                        .put("cached", item.cached).put("status", item.status.name()));
            }
            out.write(array.toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Reads a map written by write, with no listeners, and closes the stream.
     */
    public static AudioCacheMap read(InputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        try (in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
            JSONArray array = new JSONArray(new String(bytes.toByteArray(), "UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = map.item(json.getString("key"));
                item.filePath = json.getString("path");
                item.size = json.getInt("size");
                item.cached = json.getBoolean("cached");
                item.status = CacheItemStatus.valueOf(json.getString("status"));
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
