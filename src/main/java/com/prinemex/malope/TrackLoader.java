package com.prinemex.malope;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Locale;

/**
 * Finds the location to play for a track, off the main thread. A stream whose location is a .m3u
 * or .pls playlist plays that playlist's first entry; any other location is played as it is. The
 * listener is called on the main thread: first with any error, then with the result.
 */
final class TrackLoader {
    static final int ERROR_UNREADABLE = -1;
    static final int ERROR_NO_ENTRY = -3;

    interface TrackLoadListener {
        void onTrackLoadedListener(LoadResult result);

        void onTrackLoadErrorListener(String reason, int code);
    }

    private final Context context;
    private final AudioItem item;
    private final TrackLoadListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    TrackLoader(Context context, AudioItem item, TrackLoadListener listener) {
        this.context = context.getApplicationContext();
        this.item = item;
        this.listener = listener;
    }

    void load() {
        new Thread(this::run, "TrackLoader").start();
    }

    private void run() {
        String location = item.location;
        String lower = location.toLowerCase(Locale.ROOT);
        if (item.isStream() && (lower.endsWith(".m3u") || lower.endsWith(".pls"))) {
            try {
                location = firstEntry(location, lower.endsWith(".pls"));
                if (location == null) {
                    reportError(context.getString(R.string.no_entry_in_playlist, item.location), ERROR_NO_ENTRY);
                }
            } catch (IOException e) {
                location = null;
                reportError(context.getString(R.string.unable_to_read_location, item.location), ERROR_UNREADABLE);
            }
        }
        final LoadResult result = new LoadResult(location);
        handler.post(() -> listener.onTrackLoadedListener(result));
    }

    private void reportError(final String reason, final int code) {
        handler.post(() -> listener.onTrackLoadErrorListener(reason, code));
    }

    /**
     * The first entry of a .m3u (a line that is not a comment) or .pls (a FileN= line) playlist, or
     * null when it has none.
     */
    private static String firstEntry(String location, boolean pls) throws IOException {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new URL(location).openStream(), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (pls) {
                    int equals = line.indexOf('=');
                    if (line.toLowerCase(Locale.ROOT).startsWith("file") && equals > 0) {
                        return line.substring(equals + 1).trim();
                    }
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    return line;
                }
            }
        }
        return null;
    }
}
