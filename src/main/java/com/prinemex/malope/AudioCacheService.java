/*
 * Keeps one audio cache map as the current map for a named cache file, starts audio downloads into
 * it, and holds a foreground notification while any download it tracks is still running. Callers
 * reach it through the AudioCacheApi methods or through start intents; downloads, loads, saves and
 * updates are handed to the FileDownloader, AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater services. Those services reply by local broadcast to the four receivers
 * registered in onCreate, and each receiver updates item status, the foreground count and the
 * pending file names. Maps for every file name are shared through the static cacheMaps registry,
 * which is filled before a save or load is started. onCreate must run before any receiver or
 * listener fires, because they all send through localBroadcastManager.
 */
package com.prinemex.malope;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.prinemex.malope.AudioCacheMap.FileDeleteListener;
import com.prinemex.malope.CacheItem.CacheItemStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that keeps the audio cache map, starts file downloads and hands
 * loading, saving and updating of cache files to helper services.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    // cache maps shared with the loader, saver and updater services, keyed by cache file name
    private static Map<String,AudioCacheMap> cacheMaps;

    /**
     * Name of the cache file that cacheMap belongs to; empty means no file is selected yet. New
     * downloads are tagged with it, and replies are compared against it to decide whether they
     * concern the active file.
     */
    private String currentFilename = "";
    /**
     * Keys of downloads that hold a share of the foreground notification. The set is null rather
     * than empty when nothing is tracked, so every reader has to check for null first.
     */
    private Set<String> downloadingKeys;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of showForegroundNotification calls not yet matched by releaseForeground; the
     * notification is removed only when this falls back to zero.
     */
    private int foregroundCount = 0;
    /**
     * Millisecond timestamps compared by isModified. lastModified moves on every status change and
     * after each load or merge, while lastSaved moves only when the saver confirms the pending
     * file.
     */
    private long lastModified = 0, lastSaved = 0;
    /**
     * File whose save has been started and not yet answered. While it is set, startSaving will not
     * start a second save of the same name, and saver replies for any other name are ignored.
     */
    private String pendingSaveFilename;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * File whose load has been started and not yet answered; it plays the same role for loads that
     * pendingSaveFilename plays for saves.
     */
    private String pendingLoadFilename;
    /**
     * A file name whose load waits for the current save to finish; every saver reply starts it if
     * it is non-empty and then clears it.
     */
    private String queuedFilename = "";
    LocalBroadcastManager localBroadcastManager;
    /**
     * When set, it receives each status change after the STATUS_CHANGE broadcast has gone out.
     */
    private StatusListener externalStatusListener;
    /**
     * Every call adds one to the count. startForeground always uses the same notification id, so
     * repeated calls replace a single notification instead of stacking new ones.
     */
    private void showForegroundNotification(Notification notification)
    {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Resets the set to null once it is empty so that isDownloading can treat null as "nothing
     * tracked". Removing an unknown key changes nothing.
     */
    private void removeDownloading(String key) {
        if (downloadingKeys != null) {
            downloadingKeys.remove(key);
            if (downloadingKeys.isEmpty()) {
                downloadingKeys = null;
            }
        }
    }

    private void addDownloading(String key) {
        if (downloadingKeys == null) {
            downloadingKeys = new ArraySet<>();
        }
        downloadingKeys.add(key);
    }

    /**
     * Returns false for a null key or when no download is tracked, so callers can pass keys
     * straight from intent extras.
     */
    boolean isDownloading(String key) {
        return (downloadingKeys != null) && (key != null) && downloadingKeys.contains(key);
    }

    /**
     * The count is clamped at zero, so extra releases cannot make it negative. When the last
     * holder releases, the map is saved if it changed, and then the notification is removed
     * (true).
     */
    private void releaseForeground() {
        foregroundCount--;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveIfModified();
            stopForeground(true);
        }
    }

    /**
     * Keeps the text after the last '/', or after the last '\' when there is no '/'. For example
     * "/data/files/song.mp3" gives "song.mp3", a name with no separator comes back unchanged, and
     * null gives "".
     */
    private static String getFileName(String filepath){
        if(filepath == null) {
            return "";
        }
        int index = filepath.lastIndexOf('/');
        if(index < 0) {
            index = filepath.lastIndexOf('\\');    // windows
        }
        if(index >= 0) {
            filepath = filepath.substring(index+1);
        }
        return filepath;
    }

    /**
     * Listener attached to whichever map is current. Each change stamps lastModified, so the next
     * saveIfModified writes the file, and a STATUS_CHANGE broadcast is sent carrying the status
     * name and the file path.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override public void onStatusChanged(String filePath, CacheItemStatus status) {
            lastModified = System.currentTimeMillis();
            {
                Intent notification = new Intent();
                notification.setAction("com.prinemex.malope.AudioCache.broadcast.STATUS_CHANGE");
                notification.addCategory(Intent.CATEGORY_DEFAULT);
                notification.putExtra("com.prinemex.malope.extra.STATUS", status.name());
                notification.putExtra("com.prinemex.malope.extra.FILE", filePath);
                localBroadcastManager.sendBroadcast(notification);
            }
            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(filePath, status);
            }

        }
    };

    /**
     * Turns the map's deletion results into a DELETED broadcast, or into an ERROR broadcast that
     * carries a localized message naming the path.
     */
    private FileDeleteListener deleteListener =  new FileDeleteListener() {
        @Override public void onFileDeleted(String itemKey, String filePath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(itemKey, filePath);
            } else{
                broadcastErrorMessage(itemKey, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Built by the field initializer before onCreate runs, with capacity 1024 and no status
     * listener; onCreate attaches statusListener to it later.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCapacity(),deleteListener);

    // tells the updater to mark an item downloaded in a cache file that is not the current one
    private void sendSetDownloaded(String cacheFilename, String key, String absolutePath, Intent intent) {
        // Nothing is sent unless the file name, key and path are all non-empty.
        if ((cacheFilename != null) && !cacheFilename.isEmpty()
                && (key != null) && !key.isEmpty()
                && (absolutePath != null) && !absolutePath.isEmpty() ) {
            Intent notification = new Intent("com.prinemex.malope.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    getApplicationContext(), AudioCacheUpdater.class);
            // Copies the extras of the downloader broadcast, such as its autoplay flag and intent,
            // into the request. The three puts that follow overwrite any copied extras that use
            // the same keys.
            if (intent != null) {
                notification.putExtras(intent.getExtras());
            }
            notification.putExtra("com.prinemex.malope.extra.AUDIO_CACHE_FILENAME", cacheFilename);
            notification.putExtra("com.prinemex.malope.extra.KEY", key);
            notification.putExtra("com.prinemex.malope.extra.PATH", absolutePath);
            // ContextCompat picks startForegroundService on Android O and later and plain
            // startService on older releases.
            ContextCompat.startForegroundService(this, notification);
        }
    }

    /**
     * Expects a non-null name, because length() is called on it at once. Take current "a" and a
     * call for "b": a's map is registered under "a" and saved, then switchCurrentFile("b", false)
     * runs. Selecting the current name does nothing.
     */
    @Override
    public void selectCacheFile(String filename) {
        if(filename.length() > 0) {
            boolean sameFile = false;
            boolean destinationFollows = false;
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    sameFile = true;
                } else {
                    boolean saveFile = true;
                    // With no file selected there is nothing to save under a name, so the items
                    // gathered so far are carried into the new file instead.
                    if ((currentFilename == null) || (currentFilename.length() <= 0)) {
                        saveFile = false;
                    }
                    if (saveFile) {
                        // Registering first makes sure the map stored under the old name is the
                        // map that is about to be saved.
                        registerCacheMap(currentFilename,cacheMap);
                        saveCache(currentFilename);
                    } else {
                        // no current file, so the new file takes over the current items
                        destinationFollows = true;
                    }
                }
            }
            if (!sameFile) {
                switchCurrentFile(filename, destinationFollows);
            }
        }
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE set. The LOADED reply then
     * calls mergeAndRemoveCache. A null name throws, and an empty name does nothing.
     */
    @Override
    public void mergeAndDelete(String filename) {
        boolean notExist = false;
        if (filename.length() > 0) {
            if (filename.length() > 0) {
                SharedPreferences prefs =
                        getSharedPreferences("AudioCacheService",
                        Context.MODE_PRIVATE);
                if (prefs != null) {
                    // This flag is written by markNotFound once a file has been merged away or
                    // reported missing, so later calls skip the loader.
                    notExist = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            // been there, done that, no need to clean it up
            if (!notExist && !filename.equals(currentFilename)) {
                Intent msgIntent = new Intent(this, AudioCacheLoader.class);
                msgIntent.putExtra("com.prinemex.malope.extra.FILENAME", filename);
                msgIntent.putExtra("com.prinemex.malope.extra.MERGE_AND_DELETE", true);
                startService(msgIntent);
            }
        }
    }

    /**
     * Writes "notfound_" plus the name into the same preferences file that mergeAndDelete reads.
     * apply() stores the value in memory at once and writes it to disk in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs =
                    context.getSharedPreferences("AudioCacheService",
                            Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename,true );
                    editor.apply();
                }
            }
        }
    }


    /**
     * Needs the map that the loader registered under filename. When that map is found, the current
     * items are merged into it, it becomes the current map under currentFilename, its file is
     * deleted, the name is marked not found and it is dropped from the registry. Returns true only
     * if a map was found.
     */
    private boolean mergeAndRemoveCache(String filename) {
        boolean removed = false;
        if ((filename != null) && (filename.length() > 0)
                && !filename.equals(currentFilename)) {
            AudioCacheMap destinationMap = getCacheMap(filename);
            // if no map then no cache
            if (destinationMap != null) {
                // merge before deleting file
                if (destinationMap != null) {
                    // The listeners are attached before the merge, so status changes caused by
                    // merging and deletions from this map reach this service.
                    destinationMap.deleteListener = deleteListener;
                    destinationMap.statusListener = statusListener;
                    // Skips merging when the loaded map is already the current one, so a map is
                    // never merged into itself.
                    if (destinationMap != cacheMap) {
                        if (cacheMap != null) {
                            destinationMap.mergeFrom(cacheMap);
                        }
                    }
                    cacheMap = destinationMap;
                    // make sure the cache map is updated
                    registerCacheMap(currentFilename, cacheMap);
                }

                // getFileStreamPath resolves the bare name inside the app's private files
                // directory.
                File altData = getFileStreamPath(filename);
                String altPath = altData.getAbsolutePath();
                if(altData.exists()) {
                    // The deletion runs in a background task, and DeleteResultCallback does
                    // nothing with its result.
                    new DeleteFileTask(new DeleteResultCallback(this, altPath)).execute(altPath);

                }
                markNotFound(this, filename);
                removed = true;
                if ((filename != null) && (filename.length() > 0)) {
                    if (cacheMaps != null) {
                        cacheMaps.remove(filename);
                    }
                }
            }
        }

        return removed;
    }


    /**
     * A static registry that the helper services share through a file name. It is created on first
     * use, a null map removes the entry, and a null or empty name is ignored.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before anything has been registered, or when no map is
     * stored under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps != null) {
                return cacheMaps.get(filename);
            }
        }
        return null;
    }

    /**
     * Uses currentFilename, which startSaving rejects when it is empty, so nothing is written
     * before a file has been selected.
     */
    private void saveIfModified() {
        if (isModified()) {
            startSaving(currentFilename, cacheMap);
        }
    }

    private void saveCache(String filename) {
        startSaving(filename,cacheMap);
    }

    /**
     * The saver intent carries only the file name, so the map is registered under that name before
     * the service is started. A null map or an empty name does nothing.
     */
    private void startSaving(String filename,AudioCacheMap map) {
        if ((filename != null) && (filename.length() > 0)
                && ( map != null) ) {
            // A repeat request for the name that is already pending is dropped. A different name
            // replaces pendingSaveFilename, so the reply for the earlier save no longer matches
            // and is ignored.
            if (!filename.equals(pendingSaveFilename)) {
                Intent msgIntent = new Intent(this, AudioCacheSaver.class);
                registerCacheMap(filename, map);
                msgIntent.putExtra("com.prinemex.malope.extra.FILENAME", filename);
                pendingSaveFilename = filename;
                ContextCompat.startForegroundService(this, msgIntent);
            }
        }
    }

    /**
     * Works like startSaving for loads. A plain startService is used here, and a queued load for
     * the same name is cleared because it is now running.
     */
    void startLoading(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            if (!filename.equals(pendingLoadFilename)) {
                Intent msgIntent = new Intent(this, AudioCacheLoader.class);
                msgIntent.putExtra("com.prinemex.malope.extra.FILENAME", filename);
                pendingLoadFilename = filename;
                startService(msgIntent);
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * Capacity given to every map this service creates.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * Handles the downloader's broadcasts. activeFile is true when the download was tagged with
     * the current file name. A download tagged with another file is still applied when the current
     * map holds its URI. Each branch checks the URI before doing anything.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.prinemex.malope.extra.AUDIO_CACHE_FILENAME");
            boolean activeFile = (cacheFileName != null) && cacheFileName.equals(currentFilename);

            if ("com.prinemex.malope.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.prinemex.malope.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // The status is set before the key is tracked and before the DOWNLOADING
                    // broadcast, so listeners already see the new status when the broadcast
                    // arrives.
                    if (activeFile || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.prinemex.malope.extra.TO_PATH");
                        cacheMap.setItemStatus(fromUri, CacheItemStatus.DOWNLOADING);
                        addDownloading(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.prinemex.malope.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.prinemex.malope.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (activeFile || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.prinemex.malope.extra.TO_PATH");
                        // The cached flag is set before the status becomes DOWNLOADED.
                        cacheMap.setItemFlag(fromUri, true);
                        cacheMap.setItemStatus(fromUri, CacheItemStatus.DOWNLOADED);
                        // If we still need to autoplay the file then try to do that

                        {
                            boolean autoplay = intent.getBooleanExtra("com.prinemex.malope.extra.AUTOPLAY",
                                    false);
                            if (autoplay) {
                                PendingIntent nextPendingIntent = intent.getParcelableExtra("com.prinemex.malope.extra.AUTOPLAY_INTENT");
                                if (nextPendingIntent != null) {
                                    try {
                                        // A PendingIntent that was cancelled throws on send, and
                                        // that only means there is no autoplay left to do.
                                        nextPendingIntent.send();
                                    } catch (PendingIntent.CanceledException cex) {
                                        // ignored, nothing left to autoplay
                                    }
                                }
                            }
                        }
                        // Releases a share of the foreground only for downloads of the active file
                        // or downloads this service tracked, which matches the share taken in
                        // startDownload.
                        boolean releaseForeground = activeFile;
                        if (!releaseForeground) {
                            if (isDownloading(fromUri))
                                releaseForeground = true;
                        }
                        // The key is removed before the broadcast, so listeners that call
                        // isDownloading get false.
                        removeDownloading(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (releaseForeground) {
                            releaseForeground();
                        }
                    }
                    // Downloads for a file that is not current also go to the updater, so the file
                    // they belong to records the result. This happens even when the current map
                    // held the item; its autoplay was then sent above, so the extras stay here.
                    if (!activeFile) {
                        String toPath = intent.getStringExtra("com.prinemex.malope.extra.TO_PATH");
                        // Passing null leaves the updater request without the downloader's extras,
                        // which stops autoplay from being sent a second time.
                        sendSetDownloaded(cacheFileName, fromUri, toPath, cacheMap.hasItem(fromUri) ? null : intent);
                    }
                }
                return;
            }

            // Updates the foreground notification in place under the same id. The byte counts are
            // cast to int and default to 0 when missing. For example, 2,500,000 of 5,000,000 bytes
            // shows a half-filled bar labelled with the target file name.
            if ("com.prinemex.malope.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.prinemex.malope.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (activeFile || cacheMap.hasItem(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.prinemex.malope.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.prinemex.malope.extra.TOTAL_BYTES", 0);
                        String filePath = intent.getStringExtra("com.prinemex.malope.extra.TO_PATH");
                        if (filePath != null) {
                            filePath = getFileName(filePath);
                        } else {
                            filePath = "";
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(filePath)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }
            // A cancelled download gets CANCELLED status. Its foreground share is released only
            // under the same rule used for finished downloads.
            if ("com.prinemex.malope.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.prinemex.malope.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (activeFile || cacheMap.hasItem(fromUri)) {
                        cacheMap.setItemStatus(fromUri, CacheItemStatus.CANCELLED);

                        // The key is removed only inside this branch, so an untracked download of
                        // another file keeps no entry.
                        boolean relinquishFocus = activeFile;
                        if (!relinquishFocus) {
                            if (isDownloading(fromUri))
                                relinquishFocus = true;
                        }
                        if (relinquishFocus) {
                            removeDownloading(fromUri);
                            releaseForeground();
                        }
                    }
                }
                return;
            }
            // Sets ERROR status and forwards a non-empty downloader message in a new AudioCache
            // ERROR broadcast; with no message, the generic broadcastError is sent instead.
            if ("com.prinemex.malope.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.prinemex.malope.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (activeFile || cacheMap.hasItem(fromUri)) {
                        cacheMap.setItemStatus(fromUri, CacheItemStatus.ERROR);
                        String errorMsg = intent.getStringExtra("com.prinemex.malope.extra.ERROR_MESSAGE");
                        if ((errorMsg != null) && (errorMsg.length() > 0)) {
                            Intent notification = new Intent();
                            notification.setAction("com.prinemex.malope.AudioCache.broadcast.ERROR");
                            notification.addCategory(Intent.CATEGORY_DEFAULT);
                            notification.putExtra("com.prinemex.malope.extra.FILE", errorMsg);
                            localBroadcastManager.sendBroadcast(notification);
                        } else {
                            broadcastError();
                        }
                        boolean relinquishFocus = activeFile;
                        if (!relinquishFocus) {
                            if (isDownloading(fromUri))
                                relinquishFocus = true;
                        }
                        if (relinquishFocus) {
                            removeDownloading(fromUri);
                            releaseForeground();
                        }
                    }
                }
                return;

            }
        }
    }

    /**
     * Every saver reply is ignored unless it names pendingSaveFilename. Any matching outcome
     * clears the pending name and then starts the queued load, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.prinemex.malope.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.prinemex.malope.extra.FILENAME");
                if ((filename != null) && filename.equals(pendingSaveFilename)) {
                    // Moving lastSaved past lastModified makes isModified false until the next
                    // status change.
                    lastSaved = System.currentTimeMillis();
                    broadcastSaved(filename);
                    pendingSaveFilename = "";
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }
            if ("com.prinemex.malope.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.prinemex.malope.extra.FILENAME");
                if ((filename != null) && filename.equals(pendingSaveFilename)) {
                    broadcastCancelled(filename);
                    pendingSaveFilename = "";
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }
            if ("com.prinemex.malope.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.prinemex.malope.extra.FILENAME");
                if ((filename != null) && filename.equals(pendingSaveFilename)) {
                    broadcastError();
                    pendingSaveFilename = "";
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }

        }
    }

    /**
     * Handles the loader's replies, both for plain loads and for merge-and-delete loads; the
     * MERGE_AND_DELETE extra tells the two apart.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.prinemex.malope.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.prinemex.malope.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.prinemex.malope.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // For a merge load, the broadcast and the new timestamp are sent only when
                        // a loaded map was actually found and merged.
                        boolean removed = mergeAndRemoveCache(filename);
                        if (removed) {
                            lastModified = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain load counts only if it is still for the current file; a reply
                        // for a file that was switched away from is dropped, and
                        // pendingLoadFilename stays as it is.
                        if (filename.equals(currentFilename)) {
                            // With destinationFollows true, items held in the current map are
                            // merged into the map registered under filename, and that map becomes
                            // current.
                            switchCurrentFile(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            // A fresh timestamp marks the merged map as changed, so it is written
                            // out on the next saveIfModified.
                            lastModified = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            pendingLoadFilename = "";
                        }
                    }
                }
                return;
            }
            if ("com.prinemex.malope.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.prinemex.malope.extra.FILENAME");
                if ((filename != null) && filename.equals(pendingLoadFilename)) {
                    broadcastCancelled(filename);
                    pendingLoadFilename = "";
                }
                return;
            }
            // A missing file during a merge is recorded so that mergeAndDelete skips it from then
            // on; a missing file during a plain load is reported as an error only if that load is
            // the pending one.
            if ("com.prinemex.malope.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.prinemex.malope.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.prinemex.malope.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null) && filename.equals(pendingLoadFilename)) {
                        broadcastError();
                        pendingLoadFilename = "";
                    }
                }
                return;
            }
            // Errors from merge loads are ignored; plain load errors are reported only when they
            // match the pending load.
            if ("com.prinemex.malope.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.prinemex.malope.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.prinemex.malope.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if ((filename != null) && filename.equals(pendingLoadFilename)) {
                        broadcastError();
                        pendingLoadFilename = "";
                    }
                }
                return;
            }

        }
    }

    /**
     * With no registered map, a new map is registered (holding the current items if
     * destinationFollows) and a load is started; its LOADED reply
     * re-enters here with destinationFollows true. With a registered map, the listeners move to it
     * and the current items are merged only if destinationFollows.
     */
    private void switchCurrentFile(String filename, boolean destinationFollows) {

        // Looks up a map registered under the target name, for example one that an earlier visit
        // or a load left in the registry.
        AudioCacheMap desinationMap = getCacheMap(filename);
        if (desinationMap == null) {
            AudioCacheMap currentMap = cacheMap;
            // A fresh map is made so that the previous map, which is still registered under its
            // own name, is left untouched.
            cacheMap = new AudioCacheMap(getDefaultCapacity(),deleteListener);
            if (destinationFollows && (currentMap != null)) {
                cacheMap.mergeFrom(currentMap);
            }
            cacheMap.statusListener = statusListener;
            // The new map is registered before the load starts, so the LOADED reply finds it under
            // this name.
            registerCacheMap(filename, cacheMap);
            startLoading(filename);
        } else {
            // Taking over the listeners makes this service receive status changes and deletions
            // from the map that becomes current.
            desinationMap.deleteListener = deleteListener;
            desinationMap.statusListener = statusListener;
            // merge the current items into the destination map
            if ((desinationMap != null) && destinationFollows) {
                if (desinationMap != cacheMap) {
                    if (cacheMap != null) {
                        desinationMap.mergeFrom(cacheMap);
                    }
                }
                // Both branches make the destination current; they differ only in whether the
                // current items were merged first.
                cacheMap = desinationMap;
            } else {
                cacheMap = desinationMap;
            }
        }
        // The name is set last, after the map has been chosen.
        currentFilename = filename;

    }

    /**
     * Example: lastModified 2000 and lastSaved 1500 gives true; once a save is confirmed at 2100
     * it gives false.
     */
    private boolean isModified() {
        return lastModified > lastSaved;
    }

    /**
     * Built once and reused. Each caller sets the content text, so the progress text and bar stay
     * until they are replaced. The "audio_cache" channel id matches the channel that onCreate
     * creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if( notificationBuilder == null ) {
            String channelId = "audio_cache";
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);

        }
        return notificationBuilder;
    }

    /**
     * Each bind returns a new ServiceBinder around this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Return the communication channel to the service.
        return new ServiceBinder<>(this);
    }

    /**
     * localBroadcastManager is fetched first because the listener and all four receivers send or
     * register through it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The EMPTY_MAP sentinel is replaced as well as null, so the listener is never attached to
        // that shared object.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY_MAP)) {
            cacheMap = new AudioCacheMap(getDefaultCapacity(),deleteListener);
        }
        // Attached here because the field initializer built the map without a status listener.
        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter("com.prinemex.malope.FileDownloader.broadcast.DOWNLOADED");
            statusIntentFilter.addAction("com.prinemex.malope.FileDownloader.broadcast.DOWNLOADING");
            statusIntentFilter.addAction("com.prinemex.malope.FileDownloader.broadcast.PROGRESS");
            statusIntentFilter.addAction("com.prinemex.malope.FileDownloader.broadcast.CANCELLED");
            statusIntentFilter.addAction("com.prinemex.malope.FileDownloader.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver,
                        statusIntentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverIntentFilter = new IntentFilter("com.prinemex.malope.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.prinemex.malope.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.prinemex.malope.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver,
                        saverIntentFilter);
                // The pending name is reset when the receiver is registered, so no reply can match
                // a stale name.
                pendingSaveFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderIntentFilter = new IntentFilter("com.prinemex.malope.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.prinemex.malope.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.prinemex.malope.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.prinemex.malope.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver,
                        loaderIntentFilter);
                pendingLoadFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterIntentFilter = new IntentFilter("com.prinemex.malope.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.prinemex.malope.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.prinemex.malope.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver,
                        updaterIntentFilter);
            }
        }
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * The receivers are unregistered before the final save, so the reply to that save is not
     * handled here. The listeners are then cleared because the map may stay in the static registry
     * after this service has gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfModified();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Expects a non-null intent with a non-null action, since getAction() and equals are called on
     * them directly. START_NOT_STICKY means the system does not restart the service after killing
     * it, so no null intent is redelivered.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String intentAction = intent.getAction();
        if (intentAction.equals("com.prinemex.malope.AudioCache.action.START")) {
            // nothing to do
        }
        else if ("com.prinemex.malope.AudioCache.action.SAVE_CACHE".equals(intentAction)) {
            String filename = intent.getStringExtra("com.prinemex.malope.extra.FILENAME");
            // An empty or missing file name falls back to the current file; if both are empty,
            // startSaving ignores the request.
            if (((filename == null) || (filename.length() == 0))
                    && (currentFilename != null)
                    && (currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save runs only when a status changed after the last
            // confirmed save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.prinemex.malope.extra.ONLY_IF_CHANGED",false);
            if (!onlyIfChanged || isModified()) {
                saveCache(filename);
            }
        } else  if ("com.prinemex.malope.AudioCache.action.LOAD_CACHE".equals(intentAction)) {
            String filename = intent.getStringExtra("com.prinemex.malope.extra.FILENAME");
            // Uses the same fallback to the current file for loads.
            if ( ((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0)){
                filename = currentFilename;
            }
            startLoading(filename);
        } else  if ("com.prinemex.malope.AudioCache.action.SET_ITEM".equals(intentAction)) {
            // nothing to do
        } else if ("com.prinemex.malope.AudioCache.action.DOWNLOAD".equals(intentAction))  {
            // The URI, the overwrite and autoplay flags and the autoplay intent are read from the
            // extras and passed unchanged to startDownload.
            String fromUri = intent.getStringExtra("com.prinemex.malope.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.prinemex.malope.extra.OVERWRITE", false);
            boolean autoplaySet = intent.getBooleanExtra("com.prinemex.malope.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.prinemex.malope.extra.AUTOPLAY_INTENT");

            startDownload(fromUri,overwrite,autoplaySet,autoplayIntent);

        } else if ("com.prinemex.malope.AudioCache.action.DELETE".equals(intentAction))    {
            String fromUri = intent.getStringExtra("com.prinemex.malope.extra.FROM_URI");
            // Deletes the cached file of this URI through deleteCachedFile; its boolean result is
            // not used here.
            deleteCachedFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * KEY holds the item key that sendSetDownloaded sent. DOWNLOADED is always
     * broadcast, and the foreground is released only for tracked keys.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.prinemex.malope.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // Only a non-empty key is handled. The broadcast then goes out either way, but
                // only a tracked key releases its foreground share.
                String key = intent.getStringExtra("com.prinemex.malope.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String filepath = intent.getStringExtra("com.prinemex.malope.extra.PATH");
                    // If we still need to autoplay the file then try to do that
                    {
                        // The autoplay extras here come from the downloader broadcast that
                        // sendSetDownloaded copied into the updater request.
                        boolean autoplay = intent.getBooleanExtra("com.prinemex.malope.extra.AUTOPLAY",
                                false);
                        if (autoplay) {
                            PendingIntent nextPendingIntent = intent.getParcelableExtra("com.prinemex.malope.extra.AUTOPLAY_INTENT");
                            if (nextPendingIntent != null) {
                                try {
                                    nextPendingIntent.send();
                                } catch (PendingIntent.CanceledException cex) {
                                    // ignored, nothing left to autoplay
                                }
                            }
                        }
                    }

                    if (isDownloading(key)) {
                        removeDownloading(key);
                        broadcastDownloaded(key, filepath);
                        releaseForeground();
                    } else{
                        broadcastDownloaded(key, filepath);
                    }
                }
                return;

            }

            // Cancelled and failed updates only end tracking; the foreground is released only for
            // tracked keys.
            if ("com.prinemex.malope.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.prinemex.malope.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isDownloading(key) ) {
                        removeDownloading(key);
                        releaseForeground();
                    }
                }

                return;

            }
            if ("com.prinemex.malope.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.prinemex.malope.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isDownloading(key)) {
                        removeDownloading(key);
                        releaseForeground();
                    }
                }
                return;
            }
        }
    }

    /**
     * Returns true straight away for a key that is already downloading, without taking a second
     * foreground share. Otherwise it returns true when the file is already present or a download
     * was started, and false when offline or when the URI is empty.
     */
    @Override
    public boolean startDownload(String fromUri, boolean overwrite, boolean autoplaySet, PendingIntent autoplayIntent) {

        boolean statusOK = false;
        if (isDownloading(fromUri))
        {
            return true;
        }
        // The notification is shown before the checks below. When the item is already cached, when
        // offline, or when fromUri is empty, it is released again before returning.
        showForegroundNotification(getNotificationBuilder()
                .setContentText("")
                .build());
        if( (cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
            if (!overwrite) {
                // The cached flag alone is not trusted; the file must also exist on disk, or the
                // item is downloaded again.
                if (cacheMap.isCached(fromUri)) {
                    String filePath = cacheMap.getFilePath( fromUri);
                    if (new File(filePath).exists()) {
                        cacheMap.setItemStatus(fromUri, CacheItemStatus.READY);
                        broadcastAlreadyInCache(fromUri, filePath);
                        statusOK = true;
                    }
                }
            }
            if (!statusOK) {

                // Offline leaves statusOK false, and the foreground share taken above is released
                // further down.
                boolean online = NetworkUtil.isOnline();
                if (online) {
                    cacheMap.setItemStatus(fromUri, CacheItemStatus.QUEUED);
                    // Creates the cache directory in case it is missing.
                    new File(cacheMap.getDirectory()).mkdirs();
                    {
                        // The path is created and stored in the map first, and the TO_PATH extra
                        // is then read back from the map.
                        String filePath = cacheMap.createPath(fromUri);
                        cacheMap.setItemPath(fromUri, filePath);
                        Intent cmdIntent = new Intent(this, FileDownloader.class);
                        cmdIntent.putExtra("com.prinemex.malope.extra.FROM_URI", fromUri);
                        cmdIntent.putExtra("com.prinemex.malope.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                        cmdIntent.putExtra("com.prinemex.malope.extra.ACCEPT_HEADER", "audio/*");
                        cmdIntent.putExtra("com.prinemex.malope.extra.AUTOPLAY", autoplaySet);
                        // Tags the download with the current file name, so the receivers can tell
                        // later whether the reply concerns the active file.
                        cmdIntent.putExtra("com.prinemex.malope.extra.AUDIO_CACHE_FILENAME", currentFilename);
                        cmdIntent.putExtra("com.prinemex.malope.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null) {
                            cmdIntent.putExtra("com.prinemex.malope.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }
                        // The overwrite argument decides only whether the cache check above is
                        // skipped; the downloader is always sent false.
                        cmdIntent.putExtra("com.prinemex.malope.extra.OVERWRITE", false);
                        // reject html pages returned instead of audio
                        ArrayList<String> mimeTypes = new ArrayList<String>();
                        mimeTypes.add("text/html");
                        cmdIntent.putStringArrayListExtra("com.prinemex.malope.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                        startService(cmdIntent);

                        // Tracking starts right after startService. Example: the count goes from 0
                        // to 1 and stays there until a DOWNLOADED, CANCELLED or ERROR reply for
                        // this key releases it.
                        addDownloading(fromUri);
                        statusOK = true;
                    }
                }
            }
        }
        // Checks whether a download is tracked rather than statusOK, because a cache hit returns
        // true and still has to give its share back.
        if (!isDownloading(fromUri)) {
            releaseForeground();
        }
        return statusOK;
    }

    /**
     * A plain download that checks the cache first and has no autoplay.
     */
    @Override
    public boolean downloadFile(final String fromUri) {
        final boolean overwrite = false;
        final boolean autoplaySet = false;
        final PendingIntent autoplayIntent = null;
        return startDownload(fromUri,overwrite,autoplaySet,autoplayIntent);
    }

    /**
     * A cancel is sent only for items that are QUEUED or DOWNLOADING. The result comes back as a
     * CANCELLED broadcast to the downloader receiver, which releases the foreground.
     */
    @Override
    public void cancelDownload(final String fromUri) {
        if (cacheMap != null) {
            if ((fromUri != null) && (fromUri.length() > 0)) {
                CacheItemStatus status = cacheMap.getStatus(fromUri);
                if ((status == CacheItemStatus.QUEUED) ||
                        (status == CacheItemStatus.DOWNLOADING)) {
                    Intent cmdIntent = new Intent("com.prinemex.malope.FileDownloader.action.CANCEL", null,
                            getApplicationContext(), FileDownloader.class);
                    cmdIntent.putExtra("com.prinemex.malope.extra.FROM_URI", fromUri);
                    cmdIntent.putExtra("com.prinemex.malope.extra.TIMESTAMP", System.currentTimeMillis());
                    cmdIntent.putExtra("com.prinemex.malope.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    startService(cmdIntent);
                }
            }
        }
    }

    /**
     * Returns true whenever the item is marked cached while online, even if the later deletion
     * fails; the result is reported by a DELETED or ERROR broadcast. When offline, or when the
     * item is not cached, nothing changes.
     */
    @Override
    public boolean deleteCachedFile(final String fromUri) {
        boolean statusOK = false;
        if (cacheMap != null) {
            if ((fromUri != null) && (fromUri.length() > 0)) {

                boolean online = NetworkUtil.isOnline();
                if (online) {
                    if( cacheMap.isCached(fromUri)) {
                        String filePath = cacheMap.getFilePath(fromUri);
                        if ((filePath != null) && (filePath.length() > 0)) {
                            boolean fileExists = (new File(filePath)).exists();
                            if (fileExists) {
                                // The map is captured, so the callback updates the map that held
                                // the item even if another file becomes current before the task
                                // ends.
                                final AudioCacheMap itemMap = cacheMap;
                                new DeleteFileTask(new DeleteFileTask.DeleteResultListener() {
                                    @Override
                                    public void onResult(boolean success) {
                                        if (success) {
                                            itemMap.setItemFlag(fromUri, false);
                                            itemMap.setItemStatus(fromUri, CacheItemStatus.READY);
                                            broadcastDeleted(fromUri, filePath);
                                        } else {
                                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                                        }
                                    }
                                }).execute(filePath);
                            } else {
                                // When the file is already gone from disk, the flag and status are
                                // reset at once without any broadcast.
                                cacheMap.setItemFlag(fromUri, false);
                                cacheMap.setItemStatus(fromUri, CacheItemStatus.READY);
                            }
                        }
                        statusOK = true;
                    }
                }
            }
        }
        return statusOK;
    }

    /**
     * The accessors below forward to the current map and return fallback values (an empty item,
     * false or an empty string) once onDestroy has cleared cacheMap.
     */
    @Override
    public CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    @Override
    public boolean hasCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.hasItem(key);
        }
        return false;
    }

    @Override
    public boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    @Override
    public String getFilePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        }
        return "";
    }

    @Override
    public String getAlternatePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getAlternatePath(key);
        }
        return "";
    }

    @Override
    public void setItemFlag(String key, boolean cached) {
        if (cacheMap != null) {
            cacheMap.setItemFlag(key, cached);
        }
    }

    @Override
    public void setItemSize(String key, int size) {
        if (cacheMap != null) {
            cacheMap.setItemSize(key, size);
        }
    }

    @Override
    public void setItemStatus(String key, CacheItemStatus status) {
        if (cacheMap != null) {
            cacheMap.setItemStatus(key, status);
        }
    }

    @Override
    public void setItemSizeAndStatus(String key, int size, CacheItemStatus status) {
        if (cacheMap != null) {
            cacheMap.setItemSizeAndStatus(key, size, status);
        }
    }

    @Override
    public String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * Tells listeners that the download was skipped because the file is already present at this
     * path.
     */
    private void broadcastAlreadyInCache(String fromUri, String path) {
        Intent notification = new Intent();
        notification.setAction("com.prinemex.malope.AudioCache.broadcast.ALREADY_IN_CACHE");
        notification.addCategory(Intent.CATEGORY_DEFAULT);
        notification.putExtra("com.prinemex.malope.extra.FROM_URI", fromUri);
        notification.putExtra("com.prinemex.malope.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(notification);
    }

    /**
     * Carries the key in FILE and the readable text in ERROR_MESSAGE, unlike broadcastError, which
     * sends only an empty FILE.
     */
    void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent notification = new Intent();
        notification.setAction("com.prinemex.malope.AudioCache.broadcast.ERROR");
        notification.addCategory(Intent.CATEGORY_DEFAULT);
        notification.putExtra("com.prinemex.malope.extra.ERROR_MESSAGE", errorMessage);
        notification.putExtra("com.prinemex.malope.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(notification);
    }

    void broadcastError() {
        Intent notification = new Intent();
        notification.setAction("com.prinemex.malope.AudioCache.broadcast.ERROR");
        notification.addCategory(Intent.CATEGORY_DEFAULT);
        notification.putExtra("com.prinemex.malope.extra.FILE", "");
        localBroadcastManager.sendBroadcast(notification);
    }

    void broadcastDeleted(String fromUri, String filePath) {
        Intent notification = new Intent();
        notification.setAction("com.prinemex.malope.AudioCache.broadcast.DELETED");
        notification.addCategory(Intent.CATEGORY_DEFAULT);
        notification.putExtra("com.prinemex.malope.extra.FROM_URI", fromUri);
        notification.putExtra("com.prinemex.malope.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(notification);
    }

    private void broadcastDownloading(final String fromUri, final String path) {
        Intent notification = new Intent();
        notification.setAction("com.prinemex.malope.AudioCache.broadcast.DOWNLOADING");
        notification.addCategory(Intent.CATEGORY_DEFAULT);
        notification.putExtra("com.prinemex.malope.extra.FROM_URI", fromUri);
        notification.putExtra("com.prinemex.malope.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(notification);
    }

    /**
     * The DOWNLOADED broadcast sent both for the current map's downloads and for downloads
     * confirmed by the updater.
     */
    void broadcastDownloaded(final String fromUri, final String path) {
        Intent notification = new Intent();
        notification.setAction("com.prinemex.malope.AudioCache.broadcast.DOWNLOADED");
        notification.addCategory(Intent.CATEGORY_DEFAULT);
        notification.putExtra("com.prinemex.malope.extra.FROM_URI", fromUri);
        notification.putExtra("com.prinemex.malope.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(notification);
    }

    private void broadcastSaved(String filename) {
        Intent notification = new Intent();
        notification.setAction("com.prinemex.malope.AudioCache.broadcast.SAVED");
        notification.addCategory(Intent.CATEGORY_DEFAULT);
        notification.putExtra("com.prinemex.malope.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(notification);
    }

    void broadcastLoaded(String filename) {
        Intent notification = new Intent();
        notification.setAction("com.prinemex.malope.AudioCache.broadcast.LOADED");
        notification.addCategory(Intent.CATEGORY_DEFAULT);
        notification.putExtra("com.prinemex.malope.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(notification);
    }

    /**
     * Used for both save and load cancellations, so the broadcast does not say which one was
     * cancelled.
     */
    void broadcastCancelled(String filename) {
        Intent notification = new Intent();
        notification.setAction("com.prinemex.malope.AudioCache.broadcast.CANCELLED");
        notification.addCategory(Intent.CATEGORY_DEFAULT);
        notification.putExtra("com.prinemex.malope.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(notification);
    }
}
