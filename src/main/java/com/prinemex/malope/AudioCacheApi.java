/*
 * Groups the calls on the audio cache. They cover choosing or merging a cache file by name,
 * starting, running, cancelling and deleting downloads by source URI, and reading or setting one
 * item's cached flag, size, status and paths. Every call is keyed by a plain string, and the only
 * callback passed in is startDownload's autoplay intent.
 */
package com.prinemex.malope;

import android.app.PendingIntent;

import com.prinemex.malope.CacheItem.CacheItemStatus;

/**
 * What a bound client may ask of {@link AudioCacheService}; items are keyed by their URI.
 */
public interface AudioCacheApi {
    void selectCacheFile(String filename);

    void mergeAndDelete(String filename);

    boolean startDownload(String fromUri, boolean overwrite, boolean autoplaySet, PendingIntent autoplayIntent);

    boolean downloadFile(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteCachedFile(String fromUri);

    CacheItem getCacheItem(String key);

    boolean hasCacheItem(String key);

    boolean isCached(String key);

    String getFilePath(String key);

    String getAlternatePath(String key);

    void setItemFlag(String key, boolean cached);

    void setItemSize(String key, int size);

    void setItemStatus(String key, CacheItemStatus status);

    void setItemSizeAndStatus(String key, int size, CacheItemStatus status);

    String getCacheDirectory();
}
