package com.prinemex.malope;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * A track's tags, as read from its file.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;
    public final String genre;

    TrackInfo(String artist, String album, String year, String genre) {
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.genre = genre;
    }

    /**
     * Reads the tags of the file at the location, a URL or a path. This blocks, so it must not run
     * on the main thread. Throws when the location can't be read.
     */
    static TrackInfo read(String location) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(location, new HashMap<String, String>());
            return new TrackInfo(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
        } finally {
            retriever.release();
        }
    }

    /**
     * The values that are set, one a line: the text of a player screen's info dialog.
     */
    static String lines(String... values) {
        StringBuilder text = new StringBuilder();
        for (String value : values) {
            if (value != null && !value.isEmpty()) {
                text.append(text.length() > 0 ? "\n" : "").append(value);
            }
        }
        return text.toString();
    }
}
