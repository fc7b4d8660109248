/*
 * Downloads one request at a time and reports each stage as a local broadcast named by
 * BROADCAST_PREFIX plus DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR. Bytes go to a .part
 * file that replaces the target only when the stream ends without a cancel, and the finally block
 * always deletes the .part file and disconnects. The set cancelledUris is shared by three places:
 * onStartCommand adds a URI on the main thread, the worker's read loop checks it between buffers,
 * and the CANCEL's own queued turn removes it.
 */
package com.prinemex.malope;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time on a worker thread. Every broadcast carries
 * the request's extras back. A CANCEL is acted on in onStartCommand, so it reaches the download in
 * progress.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.prinemex.malope.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.prinemex.malope.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.prinemex.malope.extra.";
    // bytes read between two PROGRESS broadcasts
    private static final int PROGRESS_STEP = 65536;
    // URIs cancelled while queued or downloading; the CANCEL's own turn in the queue clears its URI
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded here because onStartCommand runs on the main thread at once, while this
        // intent's turn in onHandleIntent comes only after the download ahead of it ends; the
        // intent still goes to super to get that turn.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelledUris.add(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // every download queued before this cancel has ended
            cancelledUris.remove(fromUri);
            return;
        }
        if (cancelledUris.remove(fromUri)) {
            // cancelled while queued
            broadcastManager.sendBroadcast(reply("CANCELLED", intent));
            return;
        }
        File file = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        // written next to the file and renamed to it once complete
        File partFile = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            // Sent before connecting, so a failure to connect shows up as DOWNLOADING followed by
            // ERROR.
            broadcastManager.sendBroadcast(reply("DOWNLOADING", intent));
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // Only 200 counts; any other code, such as 404, ends as an ERROR whose message holds
            // the code and reason.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            List<String> refusedTypes = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, so "audio/mpeg; charset=x" is
            // checked as "audio/mpeg"; with no type or no list the check is skipped.
            if ((type != null) && (refusedTypes != null) && refusedTypes.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + type);
            }
            // This is -1 when the server sends no length, and then TOTAL_BYTES is -1 in every
            // PROGRESS.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            long reportedBytes = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                int count;
                // The cancel is checked before each read, so a running download stops within one
                // buffer of 8192 bytes.
                while (!cancelledUris.contains(fromUri) && ((count = in.read(buffer)) >= 0)) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // With full reads of 8192 bytes a PROGRESS goes out at 65536, 131072 and so
                    // on.
                    if (progressBytes - reportedBytes >= PROGRESS_STEP) {
                        broadcastProgress(intent, progressBytes, totalBytes);
                        reportedBytes = progressBytes;
                    }
                }
            }
            // A cancel wins even when the whole stream was read; the finally block then deletes
            // the data.
            if (cancelledUris.remove(fromUri)) {
                broadcastManager.sendBroadcast(reply("CANCELLED", intent));
            } else if (partFile.renameTo(file)) {
                // Reports the final count, which the step may have left unreported.
                broadcastProgress(intent, progressBytes, totalBytes);
                broadcastManager.sendBroadcast(reply("DOWNLOADED", intent));
            } else {
                throw new IOException("Unable to write " + file);
            }
        } catch (IOException e) {
            broadcastManager.sendBroadcast(reply("ERROR", intent)
                    .putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", e.getMessage()));
        } finally {
            partFile.delete();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcastProgress(Intent request, long progressBytes, long totalBytes) {
        broadcastManager.sendBroadcast(reply("PROGRESS", request)
                .putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progressBytes)
                .putExtra(EXTRA_PREFIX + "TOTAL_BYTES", totalBytes));
    }

    /**
     * Copying all the request's extras lets a receiver tell which download a broadcast is about,
     * for example by FROM_URI.
     */
    private static Intent reply(String name, Intent request) {
        return new Intent(BROADCAST_PREFIX + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }
}
