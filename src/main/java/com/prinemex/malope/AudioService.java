package com.prinemex.malope;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service. The playlist managers hand it the playlist it plays from.
 */
public class AudioService extends Service {
    // The playlist the service is playing from
    private static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    static Playlist getPlaylist() {
        return playlist;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
