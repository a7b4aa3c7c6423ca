/*
 * Runs the widget end to end under Robolectric. It places one widget and delivers the service
 * starts the app queues to a single MoroWidgetUpdateService. It then performs the taps listed in
 * -Dtaps, each followed by settle and a printed report, and finally renders the widget to a PNG.
 * settle and tap drive the main looper and watch the DataAccess worker, so background fetches and
 * their posted results finish before the widget is read. show and describe turn the widget's
 * visible views into text, which is both printed and compared to detect when the widget has
 * stopped changing.
 */
package com.zalralor.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

/**
 * The program's start: stands in for the home screen and for Android's part, no more. It places
 * one widget of MoroWidgetProvider, runs each service start that the app asks for on the one
 * MoroWidgetUpdateService as Android would, taps what -Dtaps names (logo, play, pause, prev, next,
 * official, user, refresh, rowN, airplane, wait) and prints what the widget shows. Robolectric's
 * ShadowMediaPlayer stands in for the device's media decoding, with tracks of TRACK_MS.
 * Run: mvn -q test -Dtest=HomeScreen -Dtaps=play,next,official
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreen {
    /**
     * Every track reported by ShadowMediaPlayer lasts this many milliseconds. The "wait" tap uses
     * it to run one track to its end.
     */
    static final int TRACK_MS = 30000;
    final Application app = RuntimeEnvironment.getApplication();
    final AppWidgetManager widgets = AppWidgetManager.getInstance(app);
    MoroWidgetUpdateService service;
    /**
     * Increases with each delivered start, as Android gives each onStartCommand a new id.
     */
    private int startId = 0;
    int widgetId;
    /**
     * Number of log entries already printed, so each report prints only the errors logged since
     * the previous one.
     */
    private int logsShown = 0;

    @Test
    public void run() throws Exception {
        place();
        settle();
        report("placed");
        for (String name : System.getProperty("taps", "").split(",")) {
            if (!name.trim().isEmpty()) {
                Intent opened = tap(name.trim());
                report(name.trim() + (opened == null ? "" : " opens " + opened.getComponent().getClassName()
                        + " " + opened.getExtras()));
            }
        }
        View view = view();
        // The width is fixed at 480 px and the height is left free, so the view takes the height
        // of its content.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/homescreen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Places the widget and runs the service start that its provider asks for. */
    void place() {
        // Must be set before any track is prepared, or ShadowMediaPlayer has no media info for the
        // sources it is given.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        widgetId = shadowOf(widgets).createWidget(MoroWidgetProvider.class, R.layout.morowidget_provider);
        runStarts();
    }

    /** Delivers each service start that the app asked for, as Android does: one call each. */
    void runStarts() {
        // Drains the queue of started services. Starts queued while this loop runs are picked up
        // in the same loop.
        for (Intent start; (start = shadowOf(app).getNextStartedService()) != null;) {
            // An intent that matches no declared service is reported and skipped instead of being
            // delivered.
            if (app.getPackageManager().resolveService(start, 0) == null) {
                System.out.println("no service takes " + start);
                continue;
            }
            // One service object takes every start, with onCreate run once, as on a device where
            // the service stays alive.
            if (service == null) {
                service = Robolectric.buildService(MoroWidgetUpdateService.class, new Intent(start)).get();
                service.onCreate();
            }
            service.onStartCommand(start, 0, ++startId);
        }
    }

    /** Runs the main looper until no fetch runs and the widget has stayed the same for 0.2 s; 5 s at most. */
    void settle() {
        String before = null;
        // quiet counts consecutive checks with no change. Twenty checks about 10 ms apart is
        // roughly 0.2 s, and 500 checks caps the loop at roughly 5 s.
        for (int quiet = 0, i = 0; quiet < 20 && i < 500; i++) {
            runStarts();
            shadowOf(Looper.getMainLooper()).idle();
            String now = show();
            // A worker thread in RUNNABLE state means a fetch or parse is still going, and its
            // result will still be posted to the main looper.
            boolean fetching = Thread.getAllStackTraces().keySet().stream()
                    .anyMatch(thread -> thread.getName().equals("DataAccess") && thread.getState() == Thread.State.RUNNABLE);
            quiet = now.equals(before) && !fetching ? quiet + 1 : 0;
            before = now;
            LockSupport.parkNanos(10_000_000);
        }
    }

    View view() {
        return shadowOf(widgets).getViewFor(widgetId);
    }

    /** The widget's view of that id name, such as "play_button". */
    View find(String idName) {
        return view().findViewById(app.getResources().getIdentifier(idName, "id", app.getPackageName()));
    }

    /** The view of row n, counted from 1. */
    View row(int n) {
        // Children of activity_wrapper are the rows. A row that does not exist gives null.
        return ((ViewGroup) view().findViewById(R.id.activity_wrapper)).getChildAt(n - 1);
    }

    /** Taps as a person would, then lets the app work; returns the screen that opens, if any. */
    Intent tap(String name) {
        if (name.equals("airplane")) {
            // The new value is the opposite of the current one. A missing setting counts as off,
            // so the first "airplane" tap turns it on.
            boolean on = Settings.Global.getInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 0;
            Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, on ? 1 : 0);
            app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", on));
        } else if (name.equals("wait")) {
            // Advances the main looper's clock past a whole track, so completion fires and the
            // next track starts.
            ShadowLooper.idleMainLooper(TRACK_MS + 1000, TimeUnit.MILLISECONDS);
        } else {
            View row = name.startsWith("row") ? row(Integer.parseInt(name.substring(3))) : null;
            View target = row != null ? row.findViewById(R.id.activity_content)
                    : find(name.equals("logo") ? name : name.replace("official", "official_activity").replace("user", "user_activity") + "_button");
            // A view that is hidden, or has a hidden ancestor, is not tapped, since a person could
            // not tap it.
            if (target == null || !shown(target)) {
                System.out.println(name + " is not shown");
                return null;
            }
            target.performClick();
        }
        settle();
        // Gives the next activity the app started, which is null when nothing opened.
        return shadowOf(app).getNextStartedActivity();
    }

    /** Each shown view by id name, with its text (marked when bold); rows numbered. */
    String show() {
        StringBuilder out = new StringBuilder();
        describe(view(), "", out);
        return out.toString();
    }

    private void describe(View view, String prefix, StringBuilder out) {
        // A hidden view is skipped together with everything inside it.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A view with no id is not printed, but its children are still walked.
        if (view.getId() != View.NO_ID) {
            out.append(prefix).append(app.getResources().getResourceEntryName(view.getId()));
            if (view instanceof TextView) {
                out.append(": ").append(((TextView) view).getText()).append(bold(view) ? " [bold]" : "");
            } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
                out.append(" [image]");
            }
            out.append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Each direct child of activity_wrapper gets a "rowN " prefix counted from 1.
                // Deeper views inherit the prefix of the row they sit in.
                describe(group.getChildAt(i), view.getId() == R.id.activity_wrapper ? "row" + (i + 1) + " " : prefix, out);
            }
        }
    }

    /** Whether the view and each view around it are visible. */
    static boolean shown(View view) {
        // Walks up the parents until a parent is not a View, which is where the hierarchy ends.
        for (; view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
            if (view.getVisibility() != View.VISIBLE) {
                return false;
            }
        }
        return true;
    }

    static boolean bold(View view) {
        CharSequence text = ((TextView) view).getText();
        if (text instanceof Spanned) {
            // Only spans that set BOLD count. A plain String holds no spans and is never bold.
            for (StyleSpan span : ((Spanned) text).getSpans(0, text.length(), StyleSpan.class)) {
                if (span.getStyle() == Typeface.BOLD) {
                    return true;
                }
            }
        }
        return false;
    }

    private void report(String step) {
        System.out.println("== " + step + "\n" + show());
        for (ShadowLog.LogItem item : ShadowLog.getLogs().subList(logsShown, ShadowLog.getLogs().size())) {
            if (item.type == Log.ERROR) {
                System.out.println("error " + item.tag + ": " + item.msg);
            }
        }
        // The next report starts after every entry that exists now.
        logsShown = ShadowLog.getLogs().size();
    }
}
