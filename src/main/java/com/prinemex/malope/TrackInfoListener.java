package com.prinemex.malope;

/**
 * Receives a track's info on the main thread; null when the track has none.
 */
interface TrackInfoListener {
    void infoListenerEvent(TrackInfo info);
}
