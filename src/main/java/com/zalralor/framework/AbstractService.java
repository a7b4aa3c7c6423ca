/*
 * Gives each service a context and a main-looper handler once onCreate has run.
 */
package com.zalralor.framework;

import android.app.Service;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zalralor.helpers.ConfigurationManager;

/**
 * Base of the app's services: the context, a main-thread handler, and the config, which a subclass
 * loads when it needs it.
 */
public abstract class AbstractService extends Service {
    protected Context context;
    protected Handler handler;
    /**
     * Left null here. A subclass must assign it before using it.
     */
    protected ConfigurationManager confMan;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        // Main-looper handler, so work posted from background threads reaches views and listeners
        // on the UI thread.
        handler = new Handler(Looper.getMainLooper());
    }
}
