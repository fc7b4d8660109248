package com.prinemex.malope;

/**
 * What a playlist manager is doing, or how its last request ended. The managers store the name of
 * the constant, so the names must stay.
 */
enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
