/*
 * Runs each of three player screens, as Android starts them, against a local HTTP server that
 * serves playlists. The tests check the track list, what plays when a track is chosen, the
 * messages shown when a track cannot load, and the track info dialogs. savePlaylist writes the
 * file a screen reads on start. runUntil pumps the main looper and builds every service started,
 * keeping the AudioService instance in audioService for later checks.
 */
package com.prinemex.malope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.BooleanSupplier;

/** Jobs 16-18 on each player screen, started as Android starts it, with its playlist manager really run. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreenTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each row is one variant; the name pattern labels each run with it, and the variant is
        // used to build the screen's class and playlist file names.
        return Arrays.asList(new Object[][] {{"896eab9651"}, {"928416620d"}, {"a94fad1247"}});
    }

    private final String variant;
    private Application app;
    private HttpServer server;
    /**
     * Set only when runUntil builds an AudioService, so it stays null if nothing was played.
     */
    private AudioService audioService;

    public PlayerScreenTest(String variant) {
        this.variant = variant;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Every path gets an m3u body, but only /radio.m3u lists an entry (/live.mp3); the
            // others hold just the header line and so have no entry.
            String m3u = path.equals("/radio.m3u") ? "#EXTM3U\n" + url("/live.mp3") + "\n" : "#EXTM3U\n";
            byte[] body = m3u.getBytes(StandardCharsets.UTF_8);
            int code = path.equals("/missing.m3u") ? 404 : 200;
            // Length -1 sends the 404 with no body.
            exchange.sendResponseHeaders(code, code == 200 ? body.length : -1);
            // Closing the body stream ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                if (code == 200) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Saves the screen's playlist, so that the screen loads it on start. */
    private void savePlaylist(String... locations) throws Exception {
        String[] titles = new String[locations.length];
        String[] types = new String[locations.length];
        for (int i = 0; i < locations.length; i++) {
            titles[i] = "Track " + i;
            // Locations ending in .m3u are marked as streams, which makes them go through the
            // playlist lookup; anything else is a file.
            types[i] = locations[i].endsWith(".m3u") ? "stream" : "file";
        }
        // The titles are passed twice, for titles and descriptions, so each track's description is
        // also "Track i".
        Playlist playlist = new Playlist.PlaylistExpander("pl", "Test list").addTracks(locations, titles, titles, types).build();
        // The file name matches the one the screen is checked to save in
        // firstStartShowsThePlaylistExpandedFromTheResources.
        new Playlist.PlaylistLoader(playlist).save(app, "Audioplayer_1589781658_" + variant + ".playlist");
    }

    /** Runs the services the app starts and the main looper until the condition holds. */
    private void runUntil(BooleanSupplier condition) throws Exception {
        // At most 2000 rounds of at least 5 ms each, then the final assertion reports a timeout.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                Class<?> serviceClass = Class.forName(started.getComponent().getClassName());
                if (serviceClass == AudioService.class) {
                    // Each started AudioService intent builds a new instance, and the latest one
                    // is kept.
                    audioService = Robolectric.buildService(AudioService.class, started).create().startCommand(0, 1).get();
                } else {
                    Robolectric.buildService(serviceClass.asSubclass(android.app.Service.class), started).create().startCommand(0, 1);
                }
            }
            Thread.sleep(5);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private ListView startScreen(int tracks) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName("com.prinemex.malope.Audioplayer_1589781658_" + variant);
        // setup runs the activity through create, start and resume.
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        ListView list = activity.findViewById(R.id.track_list);
        // The list fills asynchronously, once the playlist manager's work has come back to the
        // main looper.
        runUntil(() -> list.getCount() == tracks);
        return list;
    }

    private static String titleAt(ListView list, int position) {
        // The list's items are the track titles as strings.
        return (String) list.getItemAtPosition(position);
    }

    @Test
    public void firstStartShowsThePlaylistExpandedFromTheResources() throws Exception {
        // No playlist was saved, so the screen is expected to expand the one described by the
        // resource arrays.
        String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
        ListView list = startScreen(titles.length);
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], titleAt(list, i));
        }
        runUntil(() -> app.getFileStreamPath("Audioplayer_1589781658_" + variant + ".playlist").exists());
    }

    @Test
    public void aChosenStreamPlaysTheEntryOfItsPlaylist() throws Exception {
        savePlaylist(url("/radio.m3u"));
        // Registers /live.mp3 with the shadow player: 1000 ms long, prepared with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url("/live.mp3")), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ListView list = startScreen(1);
        list.performItemClick(null, 0, 0);
        runUntil(() -> audioService != null);
        shadowOf(Looper.getMainLooper()).idle();
        // The player was given the playlist's entry, not the .m3u location that was clicked.
        assertEquals(DataSource.toDataSource(url("/live.mp3")), shadowOf(audioService.player).getDataSource());
        assertTrue(audioService.player.isPlaying());
        assertEquals("Track 0", shadowOf(audioService).getLastForegroundNotification().extras.getString("android.title"));

        // Two seconds outlast the 1000 ms track, so playback completes and the service is expected
        // to stop itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shadowOf(audioService).isStoppedBySelf());
    }

    @Test
    public void aTrackThatCannotBeLoadedShowsTheReason() throws Exception {
        savePlaylist(url("/empty.m3u"), url("/missing.m3u"));
        ListView list = startScreen(2);
        list.performItemClick(null, 0, 0);
        // empty.m3u lists no entry, so the message names the location and says it holds no track.
        runUntil(() -> (url("/empty.m3u") + " holds no track").equals(ShadowToast.getTextOfLatestToast()));
        list.performItemClick(null, 1, 1);
        // missing.m3u answers 404, so reading it fails and the message says it is unable to read
        // the location.
        runUntil(() -> ("Unable to read " + url("/missing.m3u")).equals(ShadowToast.getTextOfLatestToast()));
        // Neither failure started AudioService.
        assertNull(audioService);
    }

    @Test
    public void trackInfoShowsTheTagsOrWhatAStreamHas() throws Exception {
        savePlaylist(url("/tagged.mp3"), url("/radio.m3u"), url("/broken.mp3"));
        DataSource tagged = DataSource.toDataSource(url("/tagged.mp3"));
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        // Reading broken.mp3's metadata throws, which the screen is expected to report with a
        // toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url("/broken.mp3")), new IllegalArgumentException());
        ListView list = startScreen(3);

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // A file track shows a progress dialog while its tags are read, then the info dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        runUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Track 0", shadowOf(info).getTitle().toString());
        assertTrue(shadowOf(info).getMessage().toString().startsWith("The Artist\nThe Album"));

        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        // A stream's dialog is expected at once, with no progress dialog first.
        AlertDialog stream = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Track 1", shadowOf(stream).getTitle().toString());
        // a94fad1247 shows the stream's description, the others its location
        assertEquals(variant.equals("a94fad1247") ? "Track 1" : url("/radio.m3u"), shadowOf(stream).getMessage().toString());

        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
        runUntil(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
    }
}
