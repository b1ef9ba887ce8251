/*
 * Groups the states by phase: loading, expanding and saving each have an in-progress state and end
 * in success, error or cancellation, except that saving has no cancelled state.
 */
package com.cyvinex.iucollectionalbum;

/**
 * The status the playlist managers keep for their last request. Stored by name() in
 * SharedPreferences, so the constant names must not change.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
