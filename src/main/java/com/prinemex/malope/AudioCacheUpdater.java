package com.prinemex.malope;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.prinemex.malope.CacheItem.CacheItemStatus;

import java.io.IOException;

/**
 * Marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its registered map, else
 * the file itself) and saves that file. Replies SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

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
        String filename = intent.getStringExtra("com.prinemex.malope.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.prinemex.malope.extra.KEY");
        String reply = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = AudioCacheMap.read(openFileInput(filename));
            }
            map.setItemPath(key, intent.getStringExtra("com.prinemex.malope.extra.PATH"));
            map.setItemFlag(key, true);
            map.setItemStatus(key, CacheItemStatus.DOWNLOADED);
            map.write(openFileOutput(filename, MODE_PRIVATE));
            reply = "SAVED";
        } catch (IOException e) {
            // replied as ERROR
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.prinemex.malope.AudioCacheUpdater.broadcast." + reply)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
