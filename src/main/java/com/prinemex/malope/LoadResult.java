package com.prinemex.malope;

/**
 * What {@link TrackLoader} found for a track: the location to play, or null after an error.
 */
public class LoadResult {
    public final String location;

    LoadResult(String location) {
        this.location = location;
    }
}
