package com.prinemex.malope;

/**
 * One track of a playlist. The track type tells a file ("file") from a stream ("stream"), whose
 * location may be a .m3u or .pls playlist.
 */
public class AudioItem {
    static final String TYPE_STREAM = "stream";

    public final String title;
    public final String location;
    public final String description;
    public final String trackType;

    public AudioItem(String title, String location, String description, String trackType) {
        this.title = title;
        this.location = location;
        this.description = description;
        this.trackType = trackType;
    }

    boolean isStream() {
        return TYPE_STREAM.equals(trackType);
    }
}
