/*
 * Holds a playlist and the two helpers that produce one, each tracking a PlaylistLoader.State.
 * PlaylistLoader writes a playlist as one JSON object with a timestamp to a private app file and
 * reads it back; its start and finish methods let a CANCELLED state survive both the start and the
 * end of a load or save. PlaylistExpander collects AudioItems from parallel arrays and builds a
 * playlist from a copy of them, giving null once cancelled. A Playlist's tracks are fixed when it
 * is made: the private constructor's callers pass a fresh list they don't keep, and the public one
 * passes an empty list.
 */
package com.prinemex.malope;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A named list of tracks. Playlists are read and written by {@link PlaylistLoader} and made from
 * resource arrays by {@link PlaylistExpander}.
 */
public class Playlist {
    public final String id;
    public final String name;
    public String description = "";
    public String artwork = "";
    public String author = "";
    public String genre = "";
    /**
     * A read-only view; with the public constructor it stays empty, since add throws
     * UnsupportedOperationException.
     */
    public final List<AudioItem> tracks;

    public Playlist(String id, String name) {
        this(id, name, new ArrayList<AudioItem>());
    }

    private Playlist(String id, String name, List<AudioItem> tracks) {
        this.id = id;
        this.name = name;
        this.tracks = Collections.unmodifiableList(tracks);
    }

    /**
     * Saves a playlist, with the time of saving, to the app's private file of the given name, and
     * reads it back. The state is volatile, because a playlist manager cancels from the main
     * thread while its worker loads or saves.
     */
    static final class PlaylistLoader {
        enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        volatile State state = State.PENDING;
        /**
         * Read from the file by load; set to the current time by save.
         */
        long timestamp;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file, and IOException when it can't
         * be read.
         */
        void load(Context context, String filename) throws IOException {
            // A cancelled loader returns without reading and without throwing, leaving state
            // CANCELLED and playlist unchanged.
            if (!start()) {
                return;
            }
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                // read gives -1 at the end of the file; 0 can't occur with a non-empty buffer.
                while ((count = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, count);
                }
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), "UTF-8"));
                Playlist read = fromJson(json);
                // The timestamp is read before playlist is replaced, so a file without "timestamp"
                // fails and keeps the previous playlist.
                timestamp = json.getLong("timestamp");
                playlist = read;
                finish(State.FINISHED);
            } catch (JSONException e) {
                finish(State.FAILED);
                // JSON errors are wrapped so callers catch only IOException, with FAILED set
                // first.
                throw new IOException("Unreadable playlist " + filename, e);
            } catch (IOException e) {
                finish(State.FAILED);
                throw e;
            }
        }

        void save(Context context, String filename) throws IOException {
            if (!start()) {
                return;
            }
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // Set before writing, so a save that then fails has still changed timestamp.
                timestamp = System.currentTimeMillis();
                JSONObject json = toJson(playlist).put("timestamp", timestamp);
                out.write(json.toString().getBytes("UTF-8"));
                finish(State.FINISHED);
            } catch (JSONException e) {
                finish(State.FAILED);
                throw new IOException("Unwritable playlist " + filename, e);
            } catch (IOException e) {
                finish(State.FAILED);
                throw e;
            }
        }

        /**
         * The playlist read by the last load, or the one given to be saved.
         */
        Playlist toPlaylist(Context context) {
            // The context is not used.
            return playlist;
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean isFailed() {
            return state == State.FAILED;
        }

        // A loader cancelled before it starts does nothing.
        private synchronized boolean start() {
            if (state == State.CANCELLED) {
                return false;
            }
            state = State.RUNNING;
            return true;
        }

        // A cancel that came while running is kept.
        private synchronized void finish(State end) {
            // Example: a loader cancelled while reading ends CANCELLED, not FINISHED or FAILED,
            // though load still throws on an error.
            if (state != State.CANCELLED) {
                state = end;
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray tracks = new JSONArray();
            // Each track becomes an object with the four keys fromJson reads; org.json's put drops
            // a key whose value is null.
            for (AudioItem item : playlist.tracks) {
                tracks.put(new JSONObject()
                        .put("title", item.title)
                        .put("location", item.location)
                        .put("description", item.description)
                        .put("trackType", item.trackType));
            }
            return new JSONObject()
                    .put("id", playlist.id)
                    .put("name", playlist.name)
                    .put("description", playlist.description)
                    .put("artwork", playlist.artwork)
                    .put("author", playlist.author)
                    .put("genre", playlist.genre)
                    .put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            List<AudioItem> items = new ArrayList<>();
            // getJSONArray and getString throw when a key is missing, so one track without a field
            // makes the whole load fail.
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                items.add(new AudioItem(track.getString("title"), track.getString("location"),
                        track.getString("description"), track.getString("trackType")));
            }
            Playlist playlist = new Playlist(json.getString("id"), json.getString("name"), items);
            // optString yields "" for a missing key, so a null field dropped by toJson comes back
            // as "".
            playlist.description = json.optString("description");
            playlist.artwork = json.optString("artwork");
            playlist.author = json.optString("author");
            playlist.genre = json.optString("genre");
            return playlist;
        }
    }

    /**
     * Makes a new playlist, with the id, name and the four copied fields of another, from arrays
     * of track files, titles, descriptions and types.
     */
    static final class PlaylistExpander {
        final String id;
        final String name;
        String description;
        String artwork;
        String author;
        String genre;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only the first call moves PENDING to RUNNING; a CANCELLED or FINISHED state is kept.
            if (state == PlaylistLoader.State.PENDING) {
                state = PlaylistLoader.State.RUNNING;
            }
            // titles, descriptions and trackTypes are indexed by the same i, so each must be at
            // least as long as files; a cancel stops the copy before the next item.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * Null once cancelled.
         */
        Playlist build() {
            if (isCancelled()) {
                return null;
            }
            // A copy, so later addTracks calls don't change a built playlist.
            Playlist playlist = new Playlist(id, name, new ArrayList<>(tracks));
            // These stay null unless set, unlike the "" defaults of a Playlist.
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.author = author;
            playlist.genre = genre;
            // FINISHED is not checked by build or addTracks, so both can be called again; a second
            // build gives a new playlist with any added tracks.
            state = PlaylistLoader.State.FINISHED;
            return playlist;
        }

        void cancel() {
            // A plain volatile write, seen by the loop in addTracks before its next item.
            state = PlaylistLoader.State.CANCELLED;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }

        boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }
    }
}
