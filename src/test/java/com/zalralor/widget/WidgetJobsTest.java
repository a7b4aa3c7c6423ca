/*
 * Exercises the home-screen widget through HomeScreen against a local HTTP server on the loopback
 * port 8356, which answers each path with the matching file under stubs/feed. Every request path
 * is recorded, every answer can be held back by delayMs, and a path listed in failing answers with
 * that status and no body. Before each test the server starts and the static DataAccess instance,
 * media streamer and configuration are cleared, so nothing from an earlier test carries over.
 * Tests place the widget, let it settle, tap controls and read texts, rows and request counts
 * through the helpers. After each test the service is destroyed and the server stopped.
 */
package com.zalralor.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.widget.TextView;

import com.actionbarsherlock.R;
import com.sun.net.httpserver.HttpServer;
import com.zalralor.cache.DataAccess;
import com.zalralor.constants.AppSections;
import com.zalralor.constants.IntentExtras;
import com.zalralor.constants.MediaPlayerStates;
import com.zalralor.events.OnDataReadyListener;
import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.models.RecentActivityModel;
import com.zalralor.streaming.MediaPlayerService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * The widget's jobs through HomeScreen, the way the program runs them, against the stand-in feed
 * of stubs/feed served at the configured address; a path can be made to fail or to answer late.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {
    /**
     * Expected user-tab titles in display order, joined the way rows() joins them.
     */
    static final String USER_ROWS = "Great show!|Bob commented|Stage at night|Tour dates|Something new|Dee joined|Post 7|Post 8";
    final HomeScreen home = new HomeScreen();
    /**
     * Maps a request path to the status it should fail with; tests clear it to let the next
     * request succeed.
     */
    final HashMap<String, Integer> failing = new HashMap<>();
    /**
     * Synchronized because the handler adds from server threads while the test thread counts.
     */
    final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    int delayMs = 0;
    HttpServer server;

    @Before
    public void serve() throws Exception {
        // Loopback only, on the port the configuration points at; a backlog of 0 leaves the queue
        // length to the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8356), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            try {
                // The delay comes before the status lookup, so failing paths are held back too.
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
                return;
            }
            Integer status = failing.get(path);
            // The request path is appended to the stub directory, e.g. /music.json reads
            // stubs/feed/music.json relative to the working directory.
            byte[] body = status == null ? Files.readAllBytes(Paths.get("stubs/feed" + path)) : new byte[0];
            // A length of -1 tells HttpServer there is no body, which covers every failing path,
            // since those answer with an empty array.
            exchange.sendResponseHeaders(status == null ? 200 : status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Cleared after the server is up, so the next access in the test starts from null instead
        // of an earlier test's object.
        ReflectionHelpers.setStaticField(DataAccess.class, "instance", null);
        ReflectionHelpers.setStaticField(MoroWidgetProvider.class, "mediaStreamer", null);
        ReflectionHelpers.setStaticField(ConfigurationManager.class, "config", null);
    }

    @After
    public void stop() {
        // The service can be null when a test never started it or nulled it after destroying it
        // itself.
        if (home.service != null) {
            home.service.onDestroy();
        }
        server.stop(0);
    }

    /**
     * The usual start: place the widget, then let every pending job and request finish.
     */
    void placed() {
        home.place();
        home.settle();
    }

    String text(String id) {
        return ((TextView) home.find(id)).getText().toString();
    }

    boolean shown(String id) {
        return HomeScreen.shown(home.find(id));
    }

    /** The rows' titles, joined by "|". */
    String rows() {
        // Keeps only dump lines like "row1 activity_content: Great show!" and takes the text after
        // the first ": ", giving "Great show!"; with no rows the result is "".
        return home.show().lines().filter(line -> line.matches("row\\d+ activity_content: .*"))
                .map(line -> line.substring(line.indexOf(": ") + 2)).collect(Collectors.joining("|"));
    }

    int count(String path) {
        // Counts every request for the path, failed or delayed ones included.
        return Collections.frequency(requests, path);
    }

    boolean logged(String tag, String part) {
        // Only ERROR entries count, so a matching message at a lower level does not satisfy a
        // test.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.type == Log.ERROR && item.msg.contains(part));
    }

    MediaPlayerService player() {
        return MoroWidgetProvider.getMediaStreamer(home.app);
    }

    @Test
    public void placingShowsLoadingStateThenUserRows() {
        // Placing without settling shows the loading state before any feed has answered.
        home.place();
        assertTrue(shown("logo") && shown("progress_container"));
        assertEquals("Loading…", text("track_title"));
        assertTrue(HomeScreen.bold(home.find("user_activity_button")));
        assertEquals("Loading…", rows());
        home.settle();
        assertEquals(USER_ROWS, rows());
        assertEquals("Morning", text("track_title"));
        assertTrue(shown("play_button") && !shown("progress_container"));
    }

    @Test
    public void withoutMusicSectionShowsFeedOnlyWithAppName() throws Exception {
        // Builds a configuration with no sections, so the feed is the only source and the playlist
        // is never requested.
        ReflectionHelpers.setStaticField(ConfigurationManager.class, "config", ReflectionHelpers.callConstructor(
                ConfigurationManager.class, ReflectionHelpers.ClassParameter.from(JSONObject.class, new JSONObject(
                "{server: 'http://localhost:8356', recentActivity: '/recent_activity.json', sections: {},"
                + " controllers: {}, detailControllers: {}}"))));
        placed();
        assertEquals("Moro", text("artist_name"));
        assertNull(home.find("play_button"));
        assertEquals(USER_ROWS, rows());
        assertEquals(0, count("/music.json"));
    }

    @Test
    public void rowsTakeTitleFallbacksTheirOwnCreatorAndIcon() {
        placed();
        assertEquals(USER_ROWS, rows());
        // Row 1 shows its creator's nickname while row 3 hides the nickname view, and only row 1
        // has an icon image.
        assertEquals("ann", ((TextView) home.row(1).findViewById(R.id.nickname)).getText());
        assertFalse(HomeScreen.shown(home.row(3).findViewById(R.id.nickname)));
        assertTrue(home.show().contains("row1 activity_icon [image]"));
        assertFalse(home.show().contains("row2 activity_icon [image]"));
    }

    @Test
    public void tabsSwitchStyleAndList() {
        placed();
        home.tap("official");
        assertEquals("Welcome to Moro|New album out", rows());
        assertTrue(HomeScreen.bold(home.find("official_activity_button")));
        assertFalse(HomeScreen.bold(home.find("user_activity_button")));
        assertEquals(Color.WHITE, ((TextView) home.find("official_activity_button")).getCurrentTextColor());
        // The unselected tab keeps the exact colour value the widget sets for it.
        assertEquals(0xBDBDBDBD, ((TextView) home.find("user_activity_button")).getCurrentTextColor());
        home.tap("user");
        assertEquals(USER_ROWS, rows());
        assertTrue(HomeScreen.bold(home.find("user_activity_button")));
    }

    @Test
    public void refreshShowsLoadingKeepsTabFetchesAfterCacheTimeAndSaves() throws Exception {
        placed();
        home.tap("official");
        home.find("refresh_button").performClick();
        // Processing the service start before settling lets the loading row be seen.
        home.runStarts();
        assertEquals("Loading…", rows());
        home.settle();
        assertEquals("Welcome to Moro|New album out", rows());
        int fetched = count("/recent_activity.json");
        // Moving the clock 61 seconds makes the next refresh fetch again, adding exactly one
        // request for the feed.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        home.tap("refresh");
        assertEquals(fetched + 1, count("/recent_activity.json"));
        // The saved copy in the app's private file holds both official entries shown in the list.
        try (ObjectInputStream in = new ObjectInputStream(home.app.openFileInput("recent_activity"))) {
            assertEquals(2, ((RecentActivityModel) in.readObject()).getRecentActivity("official").size());
        }
    }

    @Test
    public void rowsAndLogoOpenTheirScreens() {
        placed();
        // Each entry is the opened screen's short class name without its leading dot plus its guid
        // extra; rows 3 and 4 open screens with no guid.
        String[] screens = {"RecentActivity 41", "RecentActivity 42", "Categories null", "Main null", "RecentActivity null"};
        for (int row = 1; row <= screens.length; row++) {
            Intent opened = home.tap("row" + row);
            assertEquals(screens[row - 1], opened.getComponent().getShortClassName().substring(1) + " "
                    + opened.getStringExtra(IntentExtras.get("guid")));
        }
        assertEquals(".Main", home.tap("logo").getComponent().getShortClassName());
    }

    @Test
    public void failingFeedIsLoggedAndWidgetKeepsShowing() {
        // A server error empties the rows but leaves the player part showing the first track.
        failing.put("/recent_activity.json", 500);
        placed();
        assertTrue(logged(MoroWidgetUpdateService.TAG, "HTTP 500"));
        assertEquals("", rows());
        assertEquals("Morning", text("track_title"));
    }

    @Test
    public void playPauseAndResume() {
        placed();
        home.tap("play");
        assertTrue(shown("pause_button") && !shown("play_button"));
        assertEquals("The Tins Morning Daylight", text("artist_name") + " " + text("track_title") + " " + text("album_name"));
        // Five seconds of playing before the pause lets the resumed elapsed time read "0:05",
        // showing the position is kept.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        home.tap("pause");
        assertTrue(shown("play_button"));
        assertEquals(MediaPlayerStates.PAUSED, player().getPlayerState());
        home.tap("play");
        assertTrue(shown("pause_button"));
        assertEquals("0:05", player().getElapsedTime());
    }

    @Test
    public void nextAndPrevWrap() {
        placed();
        // From Morning, next gives Noon; two prevs go back to Morning and then wrap to Night.
        home.tap("next");
        assertEquals("Noon", text("track_title"));
        home.tap("prev");
        home.tap("prev");
        assertEquals("Night", text("track_title"));
        assertTrue(shown("pause_button"));
    }

    @Test
    public void playerEventsDriveControls() {
        placed();
        home.tap("play");
        home.tap("wait");
        assertEquals("Noon", text("track_title"));
        assertTrue(shown("pause_button"));
        // Nulled after destroying so teardown does not destroy it again; the fresh start first
        // shows progress, then the pause control after a second.
        home.service.onDestroy();
        home.service = null;
        home.app.startService(new Intent(home.app, MoroWidgetUpdateService.class));
        home.runStarts();
        assertTrue(shown("progress_container"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(shown("pause_button") && !shown("progress_container"));
    }

    @Test
    public void airplaneModeBlocksTapsAndPausesPlayback() {
        placed();
        // With airplane mode on, play leaves the player idle; turning it on during playback pauses
        // and shows play.
        home.tap("airplane");
        home.tap("play");
        assertEquals(MediaPlayerStates.IDLE, player().getPlayerState());
        home.tap("airplane");
        home.tap("play");
        home.tap("airplane");
        assertEquals(MediaPlayerStates.PAUSED, player().getPlayerState());
        assertTrue(shown("play_button"));
    }

    @Test
    public void playBeforePlaylistArrivesStartsOnceItDoes() {
        // Holding each answer 100 ms lets the play tap arrive before the playlist; a single
        // request shows the tap waited instead of fetching again.
        delayMs = 100;
        home.place();
        home.tap("play");
        assertEquals("Morning", text("track_title"));
        assertTrue(shown("pause_button"));
        assertEquals(1, count("/music.json"));
    }

    @Test
    public void failedPlaylistIsLoggedAndLoadedAgainOnPlay() {
        // The 404 is logged and play stays shown; after clearing, play requests the playlist a
        // second time and starts.
        failing.put("/music.json", 404);
        placed();
        assertTrue(logged(MediaPlayerService.TAG, "HTTP 404"));
        assertTrue(shown("play_button"));
        failing.clear();
        home.tap("play");
        assertEquals("Morning", text("track_title"));
        assertEquals(2, count("/music.json"));
    }

    @Test
    public void dataAccessReportsBadJsonAndUnreachableServer() {
        placed();
        ArrayList<String> got = new ArrayList<>();
        OnDataReadyListener listener = new OnDataReadyListener() {
            public void onDataReady(Object data) {
                got.add("data");
            }

            public void onDataError(Exception e, String type) {
                got.add(e.getClass().getSimpleName());
            }

            public void onDataError(Exception e) {
                got.add("untyped");
            }
        };
        // The playlist parsed as the activity section fails as JSON, while port 1 refuses the
        // connection; both arrive through the typed error callback in call order.
        DataAccess.getInstance().getData("http://localhost:8356/music.json", false, AppSections.RECENT_ACTIVITY, listener, 60000L);
        DataAccess.getInstance().getData("http://localhost:1/", true, AppSections.MUSIC, listener, 60000L);
        home.settle();
        assertEquals("[JSONException, ConnectException]", got.toString());
    }
}
