/*
 * Makes a provider-wide widget update reach every widget id bound to that provider, so tests can
 * read the views each placed widget gets.
 */
package com.zalralor.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Stands in for what a device does: an update by provider reaches each of its widgets, where stock
 * Robolectric drops it.
 */
@Implements(AppWidgetManager.class)
public class ShadowWidgetManager extends ShadowAppWidgetManager {
    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        // Looks up the ids bound to the provider and hands them to the per-id update with the same
        // views.
        updateAppWidget(getAppWidgetIds(provider), views);
    }
}
