/*
 * The states MediaPlayerService moves through and passes to its observers.
 */
package com.zalralor.constants;

public enum MediaPlayerStates {
    LOADING, IDLE, PLAYING, PAUSED, COMPLETED, DESTROYED
}
