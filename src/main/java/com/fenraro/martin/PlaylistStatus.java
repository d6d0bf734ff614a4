/*
 * Constants are grouped per request after the shared UNKNOWN: loading outcomes, then expanding,
 * then saving.
 */
package com.fenraro.martin;

/**
 * Progress of the playlist manager's load, expand and save requests, as stored for readStatus.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
