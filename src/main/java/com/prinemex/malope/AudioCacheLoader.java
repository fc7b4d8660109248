package com.prinemex.malope;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files and registers its map with the cache
 * service. Replies LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.prinemex.malope.extra.FILENAME");
        String reply = "LOADED";
        try {
            AudioCacheService.registerCacheMap(filename, AudioCacheMap.read(openFileInput(filename)));
        } catch (FileNotFoundException e) {
            reply = "FILE_NOT_FOUND";
        } catch (IOException e) {
            reply = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.prinemex.malope.AudioCacheLoader.broadcast." + reply)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
