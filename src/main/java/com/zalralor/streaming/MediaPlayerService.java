/*
 * Plays the music section's playlist one track at a time through one MediaPlayer. Construction
 * starts a playlist load through DataAccess. startStreaming plays at once if the playlist is in;
 * otherwise it records the wish, and onDataReady acts on it. play resets the player and prepares
 * asynchronously. onPrepared calls resume, which starts playback and a once-a-second progress
 * ticker. Completion moves to the next track, wrapping around. Every state change goes through
 * setState, which tells all observers in the static list.
 */
package com.zalralor.streaming;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.zalralor.cache.DataAccess;
import com.zalralor.constants.AppSections;
import com.zalralor.constants.MediaPlayerStates;
import com.zalralor.events.OnDataReadyListener;
import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.helpers.Logger;
import com.zalralor.models.DataRow;

import java.util.ArrayList;
import java.util.function.Consumer;

/**
 * The app's player: streams the music section's playlist through MediaPlayer and tells its
 * observers of each state change, of progress about once a second while playing, and of
 * airplane-mode changes.
 */
public class MediaPlayerService implements OnDataReadyListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public static final String TAG = MediaPlayerService.class.getName();
    /**
     * Static, so observers registered before the player exists, or shared across instances, all
     * receive messages.
     */
    private static final ArrayList<MediaPlayerObserver> observers = new ArrayList<MediaPlayerObserver>();
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final MediaPlayer player = new MediaPlayer();
    private ArrayList<DataRow> playlist;
    /**
     * Index into playlist of the track played last or being played. It stays 0 until something
     * plays.
     */
    private int current = 0;
    /**
     * Set when play is asked for before the playlist arrives. onDataReady clears it and plays. A
     * failed load leaves it set.
     */
    private boolean playWhenLoaded = false;
    private MediaPlayerStates state;

    /**
     * Reposts itself only while playing, so a pause or a stop ends the chain after at most one
     * more run.
     */
    private final Runnable progressTicker = new Runnable() {
        public void run() {
            if (isPlaying()) {
                tell(observer -> observer.handleProgressChanged(getProgress(), getElapsedTime()));
                handler.postDelayed(this, 1000);
            }
        }
    };

    /** Loads the playlist and listens for airplane-mode changes. */
    public MediaPlayerService(Context context) {
        this.context = context;
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Only state is read here. The receiver asks Settings for the current value.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                tell(observer -> observer.handleAirplaneModeChanged(getAirplaneMode()));
            }
        }, new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        loadPlaylist();
    }

    public static synchronized void registerObserver(MediaPlayerObserver observer) {
        // A duplicate registration is ignored, so an observer is told each event once.
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public static synchronized void unRegisterObserver(MediaPlayerObserver observer) {
        observers.remove(observer);
    }

    private static void tell(Consumer<MediaPlayerObserver> message) {
        // Iterates over a copy, so an observer may register or unregister from inside its callback
        // without disturbing this loop.
        for (MediaPlayerObserver observer : new ArrayList<MediaPlayerObserver>(observers)) {
            message.accept(observer);
        }
    }

    private void setState(MediaPlayerStates newState) {
        state = newState;
        tell(observer -> observer.handleStateChanged(newState));
    }

    private void loadPlaylist() {
        setState(MediaPlayerStates.LOADING);
        String url = ConfigurationManager.getConfig(context).getSectionUrl(AppSections.MUSIC);
        // Reuses a playlist fetched within the last 60 s. The result arrives in onDataReady or
        // onDataError.
        DataAccess.getInstance().getData(url, true, AppSections.MUSIC, this, 60000L);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onDataReady(Object data) {
        // DataAccess parses the MUSIC type into an ArrayList of DataRow, which makes this cast
        // hold.
        playlist = (ArrayList<DataRow>) data;
        setState(MediaPlayerStates.IDLE);
        if (playWhenLoaded) {
            playWhenLoaded = false;
            play(current);
        }
    }

    @Override
    public void onDataError(Exception e, String type) {
        onDataError(e);
    }

    @Override
    public void onDataError(Exception e) {
        Logger.loge(TAG, "Playlist: " + e);
        // playlist stays null and playWhenLoaded stays as it was, so the next startStreaming loads
        // again.
        setState(MediaPlayerStates.IDLE);
    }

    /** Plays the current item from its start, once the playlist is in. */
    public void startStreaming() {
        if (playlist != null) {
            play(current);
        } else {
            playWhenLoaded = true;
            // The state check prevents a second fetch while one is already in flight. The pending
            // flag will play the track when that fetch returns.
            if (state != MediaPlayerStates.LOADING) {
                loadPlaylist();
            }
        }
    }

    public void playNextItem() {
        if (playlist != null) {
            // Past the last track this wraps to the first, through play.
            play(current + 1);
        }
    }

    public void playPrevItem() {
        if (playlist != null) {
            play(current - 1);
        }
    }

    /**
     * Callers check that playlist is non-null before calling.
     */
    private void play(int index) {
        if (playlist.isEmpty()) {
            return;
        }
        // Wraps the index into range. With 3 tracks, an index of 3 becomes 0 and an index of -1
        // becomes (-1 + 3) % 3 = 2. This holds because callers step by at most one.
        current = (index + playlist.size()) % playlist.size();
        // Stops the old track's ticker before the new track begins preparing.
        handler.removeCallbacks(progressTicker);
        setState(MediaPlayerStates.LOADING);
        try {
            // reset returns the player to idle, so it accepts a new data source whatever state it
            // was in.
            player.reset();
            player.setDataSource(playlist.get(current).getValue("url"));
            // Preparing asynchronously keeps the main thread free. onPrepared or onError follows.
            player.prepareAsync();
        } catch (Exception e) {
            Logger.loge(TAG, e.toString());
            setState(MediaPlayerStates.IDLE);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        resume();
    }

    public void resume() {
        player.start();
        setState(MediaPlayerStates.PLAYING);
        // Removing the ticker before posting keeps a single ticker running, even when resume is
        // called while already playing.
        handler.removeCallbacks(progressTicker);
        handler.postDelayed(progressTicker, 1000);
    }

    public void pause() {
        if (isPlaying()) {
            player.pause();
            setState(MediaPlayerStates.PAUSED);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        setState(MediaPlayerStates.COMPLETED);
        // Advances to the next track, wrapping to the first after the last, so the playlist loops.
        play(current + 1);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Logger.loge(TAG, "Player error " + what + " " + extra);
        setState(MediaPlayerStates.IDLE);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    public boolean isPlaying() {
        // Follows the service's own state rather than asking MediaPlayer.
        return state == MediaPlayerStates.PLAYING;
    }

    public MediaPlayerStates getPlayerState() {
        return state;
    }

    /** The current item; the first before anything has played; null with no playlist. */
    public DataRow getCurrentPlayingItem() {
        return playlist == null || playlist.isEmpty() ? null : playlist.get(current);
    }

    /** Whether a track is started, so that the player may be asked where it is. */
    private boolean started() {
        // Position and duration are read from the player only in these states. In any other state
        // they count as 0.
        return state == MediaPlayerStates.PLAYING || state == MediaPlayerStates.PAUSED;
    }

    private int position() {
        return started() ? player.getCurrentPosition() : 0;
    }

    /** Percent of the current track played. */
    public int getProgress() {
        int duration = started() ? player.getDuration() : 0;
        // Multiplying in long arithmetic avoids int overflow. For example, 15000 ms into a 30000
        // ms track gives 100 * 15000 / 30000 = 50. An unknown or zero duration gives 0.
        return duration > 0 ? (int) (100L * position() / duration) : 0;
    }

    /** Time played of the current track, as m:ss. */
    public String getElapsedTime() {
        int seconds = position() / 1000;
        // Whole seconds only. For example, 75400 ms gives 75 s, which prints as "1:15".
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    public boolean getAirplaneMode() {
        // A missing setting counts as off.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }
}
