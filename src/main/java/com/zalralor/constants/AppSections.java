/*
 * Holds the section names used as keys into the config's sections, as parse types in DataAccess,
 * and as screen names.
 */
package com.zalralor.constants;

/**
 * Section names of the app's config. They double as the names of the screens that show them.
 */
public final class AppSections {
    public static final String MUSIC = "Music";
    public static final String RECENT_ACTIVITY = "RecentActivity";
    public static final String CATEGORIES = "Categories";

    private AppSections() {
    }
}
