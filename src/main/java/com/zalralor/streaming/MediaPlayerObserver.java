/*
 * The callbacks MediaPlayerService uses to push state, progress and airplane-mode news to
 * registered observers.
 */
package com.zalralor.streaming;

import com.zalralor.constants.MediaPlayerStates;

/**
 * Told by MediaPlayerService of each state change, each progress tick and airplane-mode changes.
 */
public interface MediaPlayerObserver {
    void handleStateChanged(MediaPlayerStates state);

    /**
     * Of these overloads, only the ones taking arguments are called by MediaPlayerService.
     */
    void handleStateChanged();

    void handleProgressChanged(int progress, String text);

    void handleProgressChanged(int progress);

    void handleProgressChanged();

    void handleAirplaneModeChanged(boolean isAirplaneMode);
}
