package com.prinemex.malope;

/**
 * Told of every status change of a cache item.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheItemStatus status);
}
