/*
 * Each PLAY request replaces any current player with a new one that is prepared asynchronously,
 * and onPrepared starts it. Completion, a player error or a failed setDataSource all go through
 * stop, which releases the player, drops the notification and stops the service. The static
 * playlist only supplies the notification's text, and either static setter replaces it.
 */
package com.prinemex.malope;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * The playback service: a PLAY intent plays its location with MediaPlayer in the foreground, and the
 * service stops when the track ends. The playlist managers hand it the playlist it plays from.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    static final String ACTION_PLAY = "com.prinemex.malope.AudioService.action.PLAY";
    static final String EXTRA_LOCATION = "com.prinemex.malope.extra.LOCATION";
    static final String EXTRA_TITLE = "com.prinemex.malope.extra.TITLE";
    private static final String CHANNEL_ID = "audio_playback";

    // The playlist the service is playing from
    private static volatile Playlist playlist;

    /**
     * Null whenever no track is loaded; releasePlayer nulls it, so a second release is skipped.
     */
    MediaPlayer player;

    /**
     * Volatile, so a playlist set on any thread is seen by the read in onStartCommand.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    /**
     * Explicit component, so the intent reaches this service only; the data URI is null and the
     * location travels as an extra.
     */
    static Intent createPlayIntent(Context context, String location, String title) {
        return new Intent(ACTION_PLAY, null, context, AudioService.class)
                .putExtra(EXTRA_LOCATION, location)
                .putExtra(EXTRA_TITLE, title);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only from API 26, and NotificationCompat ignores the channel
        // id on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null or non-PLAY intent goes straight to the return and leaves any playing track
        // alone.
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            String title = intent.getStringExtra(EXTRA_TITLE);
            // Read once into a local, so the null check and the name access see the same playlist.
            Playlist current = playlist;
            startForeground(R.id.audio_playback_notification, new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle(title)
                    .setContentText(current != null ? current.name : "")
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setOngoing(true)
                    .build());
            // The previous player is released before it is replaced, so repeated PLAY requests
            // never leave two players running.
            releasePlayer();
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            try {
                player.setDataSource(intent.getStringExtra(EXTRA_LOCATION));
                // Returns at once, and playback begins in onPrepared, so the main thread is not
                // blocked while the source loads.
                player.prepareAsync();
            } catch (IOException | RuntimeException e) {
                // An unreadable location or a bad player state ends the service instead of leaving
                // it in the foreground.
                stop();
            }
        }
        // If the process is killed, the system does not restart the service.
        return START_NOT_STICKY;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stop();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void stop() {
        releasePlayer();
        stopForeground(true);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        // Covers a destroy that comes before completion or error.
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
