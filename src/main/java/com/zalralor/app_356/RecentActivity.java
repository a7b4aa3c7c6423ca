package com.zalralor.app_356;

import android.app.Activity;

/**
 * A screen of the app that the widget opens. This part of the app says nothing more of it.
 */
public class RecentActivity extends Activity {
}
