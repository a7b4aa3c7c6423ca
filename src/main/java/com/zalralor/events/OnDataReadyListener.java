/*
 * The callback that DataAccess uses, always on the main thread, for a parsed result or a failure.
 */
package com.zalralor.events;

/**
 * Receives, on the main thread, what DataAccess fetched or why it failed.
 */
public interface OnDataReadyListener {
    void onDataReady(Object data);

    /**
     * type is the type that was passed to getData, so a listener can tell which request failed.
     */
    void onDataError(Exception e, String type);

    void onDataError(Exception e);
}
