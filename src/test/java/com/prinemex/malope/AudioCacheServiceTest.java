/*
 * Drives the audio cache service through start intents and its bound API, while a local HTTP
 * server answers every path with AUDIO, and checks the broadcasts, files, notifications and cache
 * entries that follow. setUp creates the service and binds it once per test. Commands arrive
 * through send or controller.withIntent. runStartedServices builds each service the cache service
 * starts and feeds it its intents, and runUntil pumps those services and the main looper until a
 * condition holds. A local receiver collects broadcasts in received, and await consumes them one
 * at a time, so awaiting a name twice needs two broadcasts of it.
 */
package com.prinemex.malope;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.prinemex.malope.CacheItem.CacheItemStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Common start of action and broadcast names: send appends "action." and the filter appends
     * "broadcast.".
     */
    private static final String PREFIX = "com.prinemex.malope.AudioCache.";
    /**
     * Prefix of every extra key the tests put on requests or read from broadcasts.
     */
    private static final String EXTRA = "com.prinemex.malope.extra.";
    /**
     * Every reply is this long and is written in two halves of 100000 bytes, so a held /slow reply
     * has delivered exactly half when it stops.
     */
    private static final byte[] AUDIO = new byte[200000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in arrival order; await removes each one it returns, so a later await of the same
     * name needs a new broadcast.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * One controller per service class name, so later intents for a class reach the instance
     * already built, as runStartedServices needs; tearDown destroys each.
     */
    private final Map<String, ServiceController<?>> helpers = new HashMap<>();
    // a /slow... reply stops half way until this opens
    private final CountDownLatch gate = new CountDownLatch(1);
    // the paths the server was asked for
    private final List<String> asked = Collections.synchronizedList(new ArrayList<>());
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    /**
     * The service's API, taken from the binder that onBind returns, so tests can call the service
     * directly as well as through intents.
     */
    private AudioCacheApi api;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which uri() reads back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Records each request path, so a test can count repeats (two for /a.mp3 once
            // OVERWRITE is sent) or show that a path was never asked for.
            asked.add(path);
            // Only .html paths get text/html, which lets htmlReplyAndServerErrorAreRefused check
            // that the service refuses a page; every other path is sent as audio.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // /fail paths get status 500 but still a full body. The full length is declared up
            // front, so the client knows the total size while only half has arrived.
            exchange.sendResponseHeaders(path.startsWith("/fail") ? 500 : 200, AUDIO.length);
            OutputStream body = exchange.getResponseBody();
            body.write(AUDIO, 0, AUDIO.length / 2);
            // The first half is flushed before any wait, so the client receives it and can report
            // progress while the reply is held.
            body.flush();
            try {
                if (path.startsWith("/slow")) {
                    // The wait is bounded at 10 seconds, so a test that never opens the gate still
                    // gets the rest of the body after that time.
                    gate.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                // The handler may only throw IOException, so an interrupt is wrapped in one.
                throw new IOException(e);
            }
            // The second half completes the body, so the cached file can equal AUDIO byte for
            // byte.
            body.write(AUDIO, AUDIO.length / 2, AUDIO.length / 2);
            exchange.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR",
                "SAVED", "LOADED", "STATUS_CHANGE"}) {
            // One action for each broadcast name that some test awaits.
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // An intent that carries categories matches only a filter that holds them all, so this
        // lets broadcasts tagged with the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Created but not started; each test sends its own start commands.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        api = (AudioCacheApi) ((ServiceBinder<?>) controller.get().onBind(new Intent())).getService();
    }

    @After
    public void tearDown() {
        // Opening the gate first lets a held /slow handler finish now rather than wait out its 10
        // seconds after the test is over.
        gate.countDown();
        controller.destroy();
        for (ServiceController<?> helper : helpers.values()) {
            helper.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    private String uri(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private void send(String action, String extra, String value) {
        // Every command goes to the same service instance with flags 0 and start id 1.
        controller.withIntent(new Intent(PREFIX + "action." + action).putExtra(EXTRA + extra, value)).startCommand(0, 1);
    }

    // Starts the services asked for as Android would: once each, later intents to the same instance.
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws ClassNotFoundException {
        Intent next;
        // getNextStartedService takes each queued intent off the queue, so the loop ends once
        // every started service has been run.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(next.getComponent().getClassName());
            // computeIfAbsent builds and creates a service only the first time its class is seen;
            // every intent then goes through startCommand.
            helpers.computeIfAbsent(type.getName(), name -> Robolectric.buildService(type).create())
                    .withIntent(next).startCommand(0, 1);
        }
    }

    private void runUntil(BooleanSupplier done) throws Exception {
        // Ten-second budget for the whole wait; each round runs started services, idles the main
        // looper so posted work and broadcasts are delivered, then sleeps 5 ms so server and
        // worker threads can advance.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    // takes the first received broadcast of the name, waiting for it if need be
    private Intent await(String name) throws Exception {
        // A one-element array, because the lambda cannot assign a local variable.
        Intent[] found = new Intent[1];
        runUntil(() -> {
            for (Intent intent : received) {
                if (intent.getAction().equals(PREFIX + "broadcast." + name)) {
                    found[0] = intent;
                    // The match is removed and true is returned at once, ending both the loop and
                    // the wait before the list is iterated again.
                    return received.remove(intent);
                }
            }
            return false;
        });
        return found[0];
    }

    private String download(String name) throws Exception {
        send("DOWNLOAD", "FROM_URI", uri(name));
        // Returns the cache path reported by the first DOWNLOADED broadcast.
        return await("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
    }

    @Test
    public void downloadShowsProgressCachesTheFileAndAutoplays() throws Exception {
        // The test expects the service to send this PendingIntent once the download ends, because
        // AUTOPLAY is set.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        controller.withIntent(new Intent(PREFIX + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri("slow1.mp3"))
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play)).startCommand(0, 1);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // slow1 holds its reply half way, so the notification shows a progress above zero before
        // the gate opens.
        runUntil(() -> {
            Notification shown = shadowOf(manager).getNotification(R.id.audio_download_notification);
            return (shown != null) && (shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        });
        gate.countDown();
        // await searches everything received, so DOWNLOADED can be taken before DOWNLOADING
        // whatever order they arrived in.
        String path = await("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        await("DOWNLOADING");
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(api.isCached(uri("slow1.mp3")));
        // The autoplay intent is expected to be the first intent broadcast through the
        // application.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void cachedFileIsNotDownloadedAgain() throws Exception {
        String path = download("a.mp3");
        send("DOWNLOAD", "FROM_URI", uri("a.mp3"));
        // No helper service was queued by the second DOWNLOAD, so nothing was fetched again.
        assertNull(shadowOf(app).peekNextStartedService());
        assertEquals(path, await("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        // no download was started, so the service has left the foreground
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        // with OVERWRITE the server is asked again
        controller.withIntent(new Intent(PREFIX + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri("a.mp3"))
                .putExtra(EXTRA + "OVERWRITE", true)).startCommand(0, 1);
        assertEquals(path, await("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        // The first download and the OVERWRITE download each asked the server once.
        assertEquals(2, Collections.frequency(asked, "/a.mp3"));
    }

    @Test
    public void cancelDownloadStopsTheDownloader() throws Exception {
        String uri = uri("slow3.mp3");
        String queued = uri("queued.mp3");
        // slow3's reply is held, so this download is still running when the cancels are sent, and
        // queued.mp3 waits behind it.
        api.downloadFile(uri);
        await("DOWNLOADING");
        api.downloadFile(queued);
        api.cancelDownload(queued);
        api.cancelDownload(uri);
        // the cancels reach the downloader while its reply is held
        runStartedServices();
        gate.countDown();
        // Both the running and the queued item are expected to end as CANCELLED.
        runUntil(() -> api.getCacheItem(uri).status == CacheItemStatus.CANCELLED
                && api.getCacheItem(queued).status == CacheItemStatus.CANCELLED);
        // No partial file is left at the cancelled download's path.
        assertFalse(new File(api.getFilePath(uri)).exists());
        // the queued download never reached the server
        assertFalse(asked.contains("/queued.mp3"));
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws Exception {
        String path = download("d.mp3");
        send("DELETE", "FROM_URI", uri("d.mp3"));
        assertEquals(path, await("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(api.isCached(uri("d.mp3")));
        // a folder that is not empty cannot go
        path = download("e.mp3");
        // The file is swapped for a folder holding a child, so the service's delete fails; the &&
        // requires both steps to succeed.
        assertTrue(new File(path).delete() && new File(path, "child").mkdirs());
        api.deleteCachedFile(uri("e.mp3"));
        // The error text is the unable_to_delete_file string formatted with the path.
        assertEquals(app.getString(R.string.unable_to_delete_file, path),
                await("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // A failed delete leaves the item recorded as cached.
        assertTrue(api.isCached(uri("e.mp3")));
    }

    @Test
    public void saveCacheWritesTheFileOnceWhilePending() throws Exception {
        // Gives the current map an item, so the saved file has something to show.
        api.setItemStatus("job5-item", CacheItemStatus.READY);
        send("SAVE_CACHE", "FILENAME", "job5");
        send("SAVE_CACHE", "FILENAME", "job5");
        // Two SAVE_CACHE requests for the same file start one helper, since the second arrives
        // while the first is pending.
        assertEquals(1, shadowOf(app).getAllStartedServices().size());
        assertEquals("job5", await("SAVED").getStringExtra(EXTRA + "FILENAME"));
        // The saved file holds the item's key as text.
        assertTrue(new String(Files.readAllBytes(app.getFileStreamPath("job5").toPath())).contains("job5-item"));
    }

    @Test
    public void loadCacheReadsTheCurrentFileBack() throws Exception {
        send("LOAD_CACHE", "FILENAME", "job6");
        // No job6 file exists yet, so the load fails with an empty FILE extra.
        assertEquals("", await("ERROR").getStringExtra(EXTRA + "FILE"));
        api.selectCacheFile("job6");
        // Selecting job6 tries to load it, and the load fails because the file does not exist yet.
        await("ERROR");
        api.setItemFlag("job6-item", true);
        // An empty FILENAME saves to the file currently selected, job6.
        send("SAVE_CACHE", "FILENAME", "");
        await("SAVED");
        api.setItemFlag("job6-item", false);
        // An empty FILENAME also loads the current file, which brings back the flag that was saved
        // as true.
        send("LOAD_CACHE", "FILENAME", "");
        assertEquals("job6", await("LOADED").getStringExtra(EXTRA + "FILENAME"));
        // the file's cached copy wins over the uncached one in memory
        assertTrue(api.isCached("job6-item"));
    }

    @Test
    public void selectCacheFileSavesTheOldFileAndLoadsTheNewOne() throws Exception {
        // downloaded before any file is chosen: the first file takes it over
        download("b.mp3");
        api.selectCacheFile("job7a");
        // The ERROR is job7a failing to load, because no file for it exists yet.
        await("ERROR");
        assertTrue(api.isCached(uri("b.mp3")));
        api.setItemFlag("job7-item", true);
        api.selectCacheFile("job7b");
        // Switching files first saves the old one, job7a, then tries job7b and fails.
        assertEquals("job7a", await("SAVED").getStringExtra(EXTRA + "FILENAME"));
        await("ERROR");
        // job7-item belonged to job7a's map, so it is absent after the switch.
        assertFalse(api.hasCacheItem("job7-item"));
        // forget the map in memory, so that job7a comes from its file
        AudioCacheService.registerCacheMap("job7a", null);
        api.selectCacheFile("job7a");
        assertEquals("job7a", await("LOADED").getStringExtra(EXTRA + "FILENAME"));
        // Both the item flagged under job7a and the download made before any file was chosen came
        // back from job7a's file.
        assertTrue(api.isCached("job7-item") && api.isCached(uri("b.mp3")));
    }

    @Test
    public void mergeAndDeleteTakesInAnOldFile() throws Exception {
        api.setItemFlag("job8-old", true);
        // job8old is saved holding job8-old; job8 is then selected and has no file yet.
        send("SAVE_CACHE", "FILENAME", "job8old");
        await("SAVED");
        api.selectCacheFile("job8");
        await("ERROR");
        api.setItemStatus("job8-new", CacheItemStatus.READY);
        api.mergeAndDelete("job8old");
        // mergeAndDelete reports the old file as loaded, and its items are added to the current
        // map alongside the ones already there.
        assertEquals("job8old", await("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(api.isCached("job8-old") && api.hasCacheItem("job8-new"));
        // The old file is expected to be deleted after the merge.
        runUntil(() -> !app.getFileStreamPath("job8old").exists());
        api.mergeAndDelete("job8old");
        // With the file gone, a second merge starts no service.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void downloadEndingAfterASwitchIsRecordedInItsOwnFile() throws Exception {
        String uri = uri("slow9.mp3");
        api.selectCacheFile("job9a");
        await("ERROR");
        api.downloadFile(uri);
        await("DOWNLOADING");
        // The switch happens while slow9 is held, so the download ends after job9a has been saved
        // and left.
        api.selectCacheFile("job9b");
        await("SAVED");
        await("ERROR");
        gate.countDown();
        assertEquals(uri, await("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        // The finished download is not added to job9b's map.
        assertFalse(api.hasCacheItem(uri));
        // Instead it is written into job9a's file, read back here through AudioCacheMap.read.
        assertTrue(AudioCacheMap.read(app.openFileInput("job9a")).isCached(uri));
    }

    @Test
    public void apiAnswersQueriesAndSetsItems() throws Exception {
        String uri = uri("q.mp3");
        String path = download("q.mp3");
        assertEquals(path, api.getFilePath(uri));
        // For a cached download the alternate path is the same file path.
        assertEquals(path, api.getAlternatePath(uri));
        assertEquals(api.getCacheDirectory(), new File(path).getParent());
        assertTrue(api.hasCacheItem(uri) && api.isCached(uri));
        // Broadcasts left from the download are dropped, so only the STATUS_CHANGE sent by the
        // next call can match.
        received.clear();
        // Size 7 and status ERROR are set together; the test expects one STATUS_CHANGE naming the
        // uri in FILE.
        api.setItemSizeAndStatus(uri, 7, CacheItemStatus.ERROR);
        assertEquals(uri, await("STATUS_CHANGE").getStringExtra(EXTRA + "FILE"));
        CacheItem item = api.getCacheItem(uri);
        assertEquals(7, item.size);
        assertEquals(CacheItemStatus.ERROR, item.status);
        api.setItemFlag(uri, false);
        assertFalse(api.isCached(uri));
        // Unknown keys give empty strings for both paths rather than null.
        assertEquals("", api.getFilePath("unknown"));
        assertEquals("", api.getAlternatePath("unknown"));
        assertFalse(api.hasCacheItem("unknown"));
    }

    @Test
    public void emptyUriDownloadAndUncachedDeleteDoNothing() {
        send("DOWNLOAD", "FROM_URI", "");
        send("DELETE", "FROM_URI", uri("never.mp3"));
        // A single idle is enough here, since the test expects no work to be started.
        shadowOf(Looper.getMainLooper()).idle();
        // The empty DOWNLOAD and the DELETE of an uncached uri start no service and send no
        // broadcast.
        assertNull(shadowOf(app).peekNextStartedService());
        assertTrue(received.isEmpty());
    }

    @Test
    public void htmlReplyAndServerErrorAreRefused() throws Exception {
        api.downloadFile(uri("page.html"));
        // The error for an HTML reply names the content type it got.
        assertTrue(await("ERROR").getStringExtra(EXTRA + "FILE").contains("text/html"));
        assertEquals(CacheItemStatus.ERROR, api.getCacheItem(uri("page.html")).status);
        api.downloadFile(uri("fail.mp3"));
        // The error for a server failure names the 500 status, and no file is kept.
        assertTrue(await("ERROR").getStringExtra(EXTRA + "FILE").contains("500"));
        assertFalse(new File(api.getFilePath(uri("fail.mp3"))).exists());
    }
}
