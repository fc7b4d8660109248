package com.prinemex.malope;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the registered map of FILENAME to the app's file of that name. Replies SAVED or ERROR
 * with the request's extras.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    /**
     * For services started with startForegroundService. They share the cache service's channel and
     * notification id, so that notification stays while any of them is in the foreground.
     */
    static void startForeground(Service service) {
        service.startForeground(R.id.audio_download_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.prinemex.malope.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String reply = "ERROR";
        try {
            if (map != null) {
                map.write(openFileOutput(filename, MODE_PRIVATE));
                reply = "SAVED";
            }
        } catch (IOException e) {
            // replied as ERROR
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.prinemex.malope.AudioCacheSaver.broadcast." + reply)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
