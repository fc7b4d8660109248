package com.prinemex.malope;

/**
 * One entry of an {@link AudioCacheMap}: the item's key (its URI), the path and size of its file,
 * whether that file is cached, and the item's download status.
 */
public class CacheItem {

    public enum CacheItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public final String key;
    public String filePath = "";
    public int size;
    public boolean cached;
    public CacheItemStatus status = CacheItemStatus.READY;

    CacheItem(String key) {
        this.key = key;
    }

    // what is returned for an unknown key
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
