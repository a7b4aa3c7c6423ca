/*
 * Answers widget updates by starting MoroWidgetUpdateService. It also owns the one
 * MediaPlayerService for the process and makes it on first use.
 */
package com.zalralor.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.zalralor.streaming.MediaPlayerService;

/**
 * The widget's provider: each update starts MoroWidgetUpdateService, which draws every widget.
 */
public class MoroWidgetProvider extends AppWidgetProvider {
    /**
     * Static, so the same player survives across updates and provider instances while the process
     * lives.
     */
    private static MediaPlayerService mediaStreamer;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        context.startService(new Intent(context, MoroWidgetUpdateService.class));
    }

    /** The app's one player, made on first call. */
    public static synchronized MediaPlayerService getMediaStreamer(Context context) {
        if (mediaStreamer == null) {
            // The application context is used because MediaPlayerService registers a receiver with
            // it, which a context handed to a broadcast receiver may not do. It also keeps the
            // player from holding on to any shorter-lived context.
            mediaStreamer = new MediaPlayerService(context.getApplicationContext());
        }
        return mediaStreamer;
    }
}
