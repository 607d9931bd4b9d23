/*
 * The statuses are grouped by operation: loading, expanding and saving. Each group has a running
 * value, result values and an error value, and UNKNOWN stands apart from the groups.
 */
package com.pelsazo.Dubstep.Radio;

/**
 * Status of a playlist manager. The names are stored in shared preferences and sent in the STATUS
 * extra, so they must not be renamed.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
