/*
 * Fetches text from a url on one background thread, parses it into either a playlist or a
 * recent-activity feed, and caches the result by url with the time it was stored. getData first
 * checks the cache, then queues a fetch-and-parse job on the worker. The job's result or exception
 * is posted back to the main looper. The cache is written there, and the listener is called there,
 * so listeners never run on the worker.
 */
package com.zalralor.cache;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.zalralor.constants.AppSections;
import com.zalralor.events.OnDataReadyListener;
import com.zalralor.models.DataRow;
import com.zalralor.models.RecentActivityModel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches the app's data off the main thread, one request at a time, parses it by type and keeps
 * it by url. Results and errors reach the listener on the main thread.
 */
public class DataAccess {
    /**
     * Made by the first getInstance call and then shared by every caller in the process.
     */
    private static DataAccess instance;
    /**
     * Keyed by url only, so two types requested under the same url share one entry.
     */
    private final HashMap<String, Object> cache = new HashMap<String, Object>();
    private final HashMap<String, Long> cacheTimes = new HashMap<String, Long>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs the jobs one after another in the order they were queued, so a slow
     * fetch delays every later one. As a daemon thread it never keeps the process alive, and its
     * name lets the thread be found while it works.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "DataAccess");
        thread.setDaemon(true);
        return thread;
    });

    public static synchronized DataAccess getInstance() {
        if (instance == null) {
            instance = new DataAccess();
        }
        return instance;
    }

    /**
     * With useCache, a copy of url younger than cacheTime ms is delivered as it is; otherwise url
     * is fetched and parsed by type (AppSections.RECENT_ACTIVITY or AppSections.MUSIC).
     */
    public void getData(final String url, boolean useCache, final String type,
            final OnDataReadyListener listener, long cacheTime) {
        Long time = cacheTimes.get(url);
        // A cached copy is used only if it is younger than cacheTime. For example, with cacheTime
        // 60000 a copy stored 30000 ms ago is delivered, and one stored 61000 ms ago is fetched
        // again. elapsedRealtime keeps counting through deep sleep and does not jump with changes
        // to the wall clock.
        if (useCache && time != null && SystemClock.elapsedRealtime() - time < cacheTime) {
            final Object data = cache.get(url);
            // Even a cached result is posted rather than delivered directly, so onDataReady never
            // runs inside getData itself.
            handler.post(() -> listener.onDataReady(data));
            return;
        }
        worker.execute(() -> {
            try {
                final Object data = parse(type, fetch(url));
                // The cache is written from inside the posted block, so a result is stored just
                // before its listener sees it.
                handler.post(() -> {
                    cache.put(url, data);
                    cacheTimes.put(url, SystemClock.elapsedRealtime());
                    listener.onDataReady(data);
                });
            } catch (final Exception e) {
                // HTTP, network and JSON failures all land here. Nothing is cached, so the next
                // call fetches again.
                handler.post(() -> listener.onDataError(e, type));
            }
        });
    }

    private static String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Any status of 400 or above is turned into an IOException before the body is read.
            if (connection.getResponseCode() >= 400) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            InputStream in = connection.getInputStream();
            // The "\\A" delimiter makes the whole stream a single token. An empty body has no
            // token, so it yields "".
            Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
            return scanner.hasNext() ? scanner.next() : "";
        } finally {
            connection.disconnect();
        }
    }

    /**
     * MUSIC text must be a JSON array of objects, and each field is read as a string into one
     * DataRow per track. Every other type is read as a JSON object and wrapped in a
     * RecentActivityModel.
     */
    private static Object parse(String type, String text) throws Exception {
        if (AppSections.MUSIC.equals(type)) {
            JSONArray tracks = new JSONArray(text);
            ArrayList<DataRow> rows = new ArrayList<DataRow>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                DataRow row = new DataRow();
                for (Iterator<String> keys = track.keys(); keys.hasNext();) {
                    String key = keys.next();
                    row.put(key, track.getString(key));
                }
                rows.add(row);
            }
            return rows;
        }
        return new RecentActivityModel(new JSONObject(text));
    }
}
