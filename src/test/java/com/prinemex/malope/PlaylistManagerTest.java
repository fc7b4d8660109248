/*
 * Runs each of four playlist manager services, found by variant name, through expanding, saving,
 * loading, stale and missing files, a save with no playlist, and a cancel, checking the broadcasts
 * they send and the state read back from them. Each manager is a separate class, so its static
 * methods are reached by reflection through call. setUp registers a local receiver for the
 * manager's broadcasts and sets an empty current playlist "pl-1", which each test starts from.
 * await pumps the main looper until a broadcast arrives and removes it from received.
 */
package com.prinemex.malope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Jobs 11-15 for each of the four playlist managers, started as Android starts them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys are the same for every manager, while action and broadcast names carry the
     * variant through prefix().
     */
    private static final String EXTRA = "com.prinemex.malope.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(new Object[][] {{"15936f17f2"}, {"896eab9651"}, {"928416620d"}, {"a94fad1247"}});
    }

    private final String variant;
    private final Class<? extends IntentService> managerClass;
    private final List<Intent> received = new ArrayList<>();
    private Application app;

    @SuppressWarnings("unchecked")
    public PlaylistManagerTest(String variant) throws ClassNotFoundException {
        this.variant = variant;
        managerClass = (Class<? extends IntentService>) Class.forName(
                "com.prinemex.malope.Audioplayer_1589781658_" + variant + "_PlaylistManager");
    }

    private String prefix() {
        // Prefix of this manager's action and broadcast names, which hold the variant.
        return "com.prinemex.malope.Audioplayer_1589781658_" + variant + ".PlaylistManager.";
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix() + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        call("setCurrentPlaylist", new Playlist("pl-1", "Mine"));
    }

    private Object call(String name, Object... args) throws Exception {
        for (Method m : managerClass.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                // Invokes with a null receiver, so only static methods work, and the first
                // declared method with the name is taken whatever its parameters.
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private PlaylistStatus storedStatus() throws Exception {
        try {
            // The managers read the stored status through either getStatus or readStatus; the
            // second is tried when call finds no getStatus.
            return (PlaylistStatus) call("getStatus", app);
        } catch (NoSuchMethodException e) {
            return (PlaylistStatus) call("readStatus", app);
        }
    }

    private List<String> currentTitles() throws Exception {
        List<String> titles = new ArrayList<>();
        for (AudioItem item : ((Playlist) call("getCurrentPlaylist")).tracks) {
            titles.add(item.title);
        }
        return titles;
    }

    private Intent request(String action, String filename) {
        // An explicit intent to the manager class, carrying the FILENAME extra every action uses.
        return new Intent(prefix() + "action." + action, null, app, managerClass).putExtra(EXTRA + "FILENAME", filename);
    }

    private ServiceController<? extends IntentService> start(Intent intent) {
        // Each request gets a fresh service instance; the IntentService does the work on its own
        // worker thread and broadcasts when done.
        return Robolectric.buildService(managerClass, intent).create().startCommand(0, 1);
    }

    /** Runs the main looper until the manager's worker has sent the broadcast. */
    private Intent await(String broadcast) throws InterruptedException {
        // At most 2000 rounds of 5 ms; the error then lists what did arrive.
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if (intent.getAction().equals(prefix() + "broadcast." + broadcast)) {
                    received.remove(intent);
                    return intent;
                }
            }
            Thread.sleep(5);
        }
        throw new AssertionError("no " + broadcast + " in " + received);
    }

    @Test
    public void expandsSavesAndLoadsThePlaylist() throws Exception {
        // Expands the playlist from the four resource arrays and, since SAVE_AFTER_EXPANDING is
        // set, saves it to pl.json.
        start(request("EXPAND", "pl.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals("pl-1", await("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        await("PLAYLIST_SAVED");
        List<String> titles = Arrays.asList(app.getResources().getStringArray(R.array.playlist_titles));
        assertEquals(titles, currentTitles());
        Field playing = AudioService.class.getDeclaredField("playlist");
        playing.setAccessible(true);
        // The test expects the manager to hand AudioService the very same playlist object it holds
        // as current.
        assertSame(call("getCurrentPlaylist"), playing.get(null));
        assertEquals(PlaylistStatus.SAVED, storedStatus());
        assertTrue(app.getFileStreamPath("pl.json").exists());

        // Clearing the current playlist makes the next check show that it came from pl.json.
        call("setCurrentPlaylist", (Object) null);
        start((Intent) call("createLoadIntent", app, "pl.json"));
        assertEquals("pl-1", await("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(titles, currentTitles());
        // The third resource track is a stream, and its type survives saving and loading.
        assertEquals("stream", ((Playlist) call("getCurrentPlaylist")).tracks.get(2).trackType);
        // A load leaves the stored status FRESH, and the manager is no longer expanding or saving.
        assertEquals(PlaylistStatus.FRESH, storedStatus());
        assertFalse((Boolean) call("isExpanding", app));
        assertFalse((Boolean) call("isSavingOrExpanding", app));
    }

    @Test
    public void loadReportsAStaleOrMissingFile() throws Exception {
        start(request("SAVE", "old.json"));
        await("PLAYLIST_SAVED");
        // Sleeping 20 ms makes the saved file older than the 10 ms MAX_AGE given, so the load
        // reports STALE.
        Thread.sleep(20);
        start(request("LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals("STALE", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        start(request("LOAD", "none.json"));
        // A file that was never saved is reported as NOT_FOUND.
        assertEquals("NOT_FOUND", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void saveWithoutAPlaylistIsAnError() throws Exception {
        call("setCurrentPlaylist", (Object) null);
        start(request("SAVE", "pl.json"));
        // With no current playlist, the save fails with ERROR_SAVING and writes no file.
        assertEquals("ERROR_SAVING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertFalse(app.getFileStreamPath("pl.json").exists());
    }

    @Test
    public void cancelBeforeAQueuedLoadCancelsIt() throws Exception {
        start(request("SAVE", "pl.json"));
        await("PLAYLIST_SAVED");
        ServiceController<? extends IntentService> controller = Robolectric.buildService(managerClass).create();
        Field looperField = IntentService.class.getDeclaredField("mServiceLooper");
        looperField.setAccessible(true);
        // mServiceLooper is the IntentService's private worker looper; pausing it makes both
        // requests queue before either is handled.
        Looper worker = (Looper) looperField.get(controller.get());
        shadowOf(worker).pause();
        controller.withIntent(request("LOAD", "pl.json")).startCommand(0, 1);
        // Start ids 1 and 2 mirror two separate starts of one service.
        controller.withIntent(request("CANCEL", "")).startCommand(0, 2);
        shadowOf(worker).unPause();
        // The test expects the CANCEL, though queued second, to stop the LOAD queued first, and
        // the stored status to say so.
        assertEquals("CANCELLED_LOADING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, storedStatus());
    }
}
