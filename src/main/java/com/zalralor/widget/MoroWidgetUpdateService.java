/*
 * Keeps an app widget in sync with a media player and a recent-activity feed, editing one shared
 * RemoteViews tree and pushing it to every instance of MoroWidgetProvider. Setup picks a feed-only
 * or player layout from the configuration and wires button taps to PendingIntents that restart
 * this service with one of six actions, which onStartCommand routes to a handler. Feed data is
 * requested through DataAccess and comes back through onDataReady or onDataError, which rebuild up
 * to eight rows for the selected tab. Player callbacks arrive through the MediaPlayerObserver
 * methods, where handleStateChanged turns each new state into button visibility and track text.
 * Most handlers edit remoteViews in place and then call updateAppWidget, so a push carries every
 * earlier edit made with refreshView false.
 */
package com.zalralor.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.IBinder;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.RemoteViews;

import com.actionbarsherlock.R;
import com.zalralor.app_356.Main;
import com.zalralor.app_356.RecentActivity;
import com.zalralor.cache.DataAccess;
import com.zalralor.cache.ImageAccess;
import com.zalralor.constants.AppSections;
import com.zalralor.constants.IntentExtras;
import com.zalralor.constants.MediaPlayerStates;
import com.zalralor.events.OnDataReadyListener;
import com.zalralor.framework.AbstractService;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.helpers.FileSystemAccessor;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.models.DataRow;
import com.zalralor.models.RecentActivityModel;
import com.zalralor.streaming.MediaPlayerObserver;
import com.zalralor.streaming.MediaPlayerService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class MoroWidgetUpdateService  extends AbstractService
        implements MediaPlayerObserver, OnDataReadyListener {
    public static final String TAG = MoroWidgetUpdateService.class.getName();
    /**
     * Static, so it is shared by every instance in the process; updateMediaStreamer fetches it
     * again from MoroWidgetProvider before each player action, and onDestroy sets it to null.
     */
    private static MediaPlayerService mediaPlayerService = null;
    /**
     * Last model delivered to onDataReady. Tab switches rebuild rows from it without a new fetch;
     * while it is null a rebuild leaves the row list empty.
     */
    private RecentActivityModel activityDataModel;
    /**
     * Single view tree for the whole widget. Handlers edit it in place and updateAppWidget sends
     * all of it, so edits made with refreshView false show up at the next push.
     */
    private RemoteViews remoteViews;
    /**
     * Read from the configuration on the first fetch and reused after that, also by later
     * instances because it is static.
     */
    private static String feedUrl = null;
    /**
     * Checked by onStartCommand, which handles a tap only while this is at most 2, and lowered by
     * stopLoading, which never takes it below zero.
     */
    private static byte servicesLoading = 0;
    /**
     * True when the configuration has no music section; the feed-only layout is then used and no
     * player controls or observer registration are set up.
     */
    private static boolean noMusic = false;
    private Runnable activityUpdater;
    /**
     * Last player state acted on. It starts as LOADING, so a first LOADING callback changes
     * nothing.
     */
    private MediaPlayerStates currState = MediaPlayerStates.LOADING;
    /**
     * Selects the rows buildRecentActivityContent shows: true for the "official" list, false for
     * "users".
     */
    private static boolean officialActivitySelected = false;
    /**
     * Component whose widget instances receive every push.
     */
    private ComponentName thisWidget;

    /**
     * Set on the PendingIntents in firstTimeSetup and matched in onStartCommand. The service
     * PendingIntents all use request code 0 but stay distinct because their actions differ.
     */
    private static final String ACTION_PLAY = "com.zalralor.app_356.ACTION_PLAY";
    private static final String ACTION_NEXT = "com.zalralor.app_356.ACTION_NEXT";
    private static final String ACTION_PREV = "com.zalralor.app_356.ACTION_PREV";
    private static final String ACTION_REFRESH = "com.zalralor.app_356.ACTION_REFRESH";
    private static final String ACTION_OFFICIALACTIVITY = "com.zalralor.app_356.ACTION_OFFICIALACTIVITY";
    private static final String ACTION_USERACTIVITY = "com.zalralor.app_356.ACTION_USERACTIVITY";
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (remoteViews == null && thisWidget == null) {
            thisWidget = new ComponentName(this, MoroWidgetProvider.class);
            firstTimeSetup();
        }
    }

    /**
     * Refreshes the shared player reference and reports whether one exists; callers use the result
     * to skip player work when it is null.
     */
    private boolean updateMediaStreamer() {
        mediaPlayerService = MoroWidgetProvider.getMediaStreamer(getApplicationContext());
        return (mediaPlayerService != null);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                if (servicesLoading <= 2) {
                    playButton();
                }
            } else if (ACTION_NEXT.equals(action)) {
                if (servicesLoading <= 2) {
                    nextButton();
                }
            } else if (ACTION_PREV.equals(action)) {
                if (servicesLoading <= 2) {
                    prevButton();
                }
            } else if (ACTION_REFRESH.equals(action)) {
                if (servicesLoading <= 2) {
                    // Shows the placeholder row straight away. The new rows follow in
                    // onDataReady, or the last ones come back in onDataError.
                    loadingRecentActivity(true);
                    getRecentActivity();
                }
            } else if (ACTION_OFFICIALACTIVITY.equals(action)) {
                if (servicesLoading <= 2) {
                    officialActivityButton();
                }
            } else if (ACTION_USERACTIVITY.equals(action)) {
                if (servicesLoading <= 2) {
                    userActivityButton();
                }
            } else {
                firstTimeSetup();
            }
        }

        return START_STICKY;
    }

    /**
     * Lowers the shared counter by one, leaving it at zero when it is already zero; called from
     * the row rebuild, the play/pause control setters and the COMPLETED state.
     */
    private void stopLoading() {
        if (servicesLoading != 0) {
            servicesLoading--;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(activityUpdater);

        mediaPlayerService = null;
        MediaPlayerService.unRegisterObserver(this);
    }

    /**
     * Rebuilds remoteViews from scratch. The configuration must be loaded first because noMusic
     * decides the layout, and the layout must exist before any setter runs. Both layouts end by
     * selecting the users tab, starting a feed fetch and pushing the finished tree.
     */
    private void firstTimeSetup() {
        // AppContext is set before the configuration is read; getRecentActivity repeats the same
        // lazy load.
        if (confMan == null) {
            AppContext.set(getApplicationContext());
            confMan = ConfigurationManager.getConfig(getApplicationContext());
        }

        noMusic = !confMan.hasSection(AppSections.MUSIC);
        if (noMusic) {
            // The feed-only layout has no player, so its artist line shows the app name instead of
            // track data.
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.morowidget_feedonly_provider);
            remoteViews.setTextViewText(R.id.artist_name, getString(R.string.app_name));

        } else {
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.morowidget_provider);
            // From here on, player state changes reach handleStateChanged and
            // handleProgressChanged on this instance.
            MediaPlayerService.registerObserver(this);
            updateMediaStreamer();

            // Add on click for the main logo
            Intent homeIntent = new Intent(context, Main.class);
            // The logo opens Main; FLAG_UPDATE_CURRENT keeps one PendingIntent whose extras are
            // replaced on each setup.
            PendingIntent homePendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, homeIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);            
            remoteViews.setImageViewResource(R.id.logo, R.drawable.icon);
            remoteViews.setOnClickPendingIntent(R.id.logo, homePendingIntent);

            // Start the controls in the loading state
            makeControlsForLoadingState(false);

            // Create some click events
            Intent playIntent = new Intent();
            playIntent.setAction(ACTION_PLAY);
            // Play and pause share one PendingIntent; playButton decides which one to do from the
            // player's current state.
            PendingIntent playPendingIntent = PendingIntent.getService(this, 0, playIntent, 0);
            remoteViews.setOnClickPendingIntent(R.id.play_button, playPendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.pause_button, playPendingIntent);

            Intent prevIntent = new Intent();
            prevIntent.setAction(ACTION_PREV);
            PendingIntent prevPendingIntent = PendingIntent.getService(this, 0, prevIntent, 0);
            remoteViews.setOnClickPendingIntent(R.id.prev_button, prevPendingIntent);

            Intent nextIntent = new Intent();
            nextIntent.setAction(ACTION_NEXT);
            PendingIntent nextPendingIntent = PendingIntent.getService(this, 0, nextIntent, 0);
            remoteViews.setOnClickPendingIntent(R.id.next_button, nextPendingIntent);
        }

        // The tab and refresh buttons are wired for both layouts.
        Intent officialActivityIntent = new Intent();
        officialActivityIntent.setAction(ACTION_OFFICIALACTIVITY);
        PendingIntent officialActivityPendingIntent = PendingIntent.getService(this, 0, officialActivityIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.official_activity_button, officialActivityPendingIntent);
        SpannableString officialActivityText = new SpannableString(getString(R.string.official) + " " + getString(R.string.recent_activity));
        // Both tab labels start in normal style; officialActivityButton or userActivityButton then
        // makes the selected one bold.
        officialActivityText.setSpan(new StyleSpan(Typeface.NORMAL), 0, officialActivityText.length(), 0);
        remoteViews.setTextViewText(R.id.official_activity_button, officialActivityText);


        Intent userActivityIntent = new Intent();
        userActivityIntent.setAction(ACTION_USERACTIVITY);
        PendingIntent userActivityPendingIntent = PendingIntent.getService(this, 0, userActivityIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.user_activity_button, userActivityPendingIntent);

        SpannableString userActivityText = new SpannableString(getString(R.string.user) + " " + getString(R.string.recent_activity));
        userActivityText.setSpan(new StyleSpan(Typeface.NORMAL), 0, userActivityText.length(), 0);
        remoteViews.setTextViewText(R.id.user_activity_button, userActivityText);

        Intent refreshIntent = new Intent();
        refreshIntent.setAction(ACTION_REFRESH);
        PendingIntent refreshPendingIntent = PendingIntent.getService(this, 0, refreshIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.refresh_button, refreshPendingIntent);

        // Selects the users tab (placeholder row, then a queued rebuild from any cached model),
        // starts the fetch whose result lands in onDataReady, and pushes the tree.
        userActivityButton();
        getRecentActivity();
        updateAppWidget();
    }

    /**
     * Requests the feed with this service as listener, so results come back through onDataReady or
     * onDataError.
     */
    private void getRecentActivity() {
        if (feedUrl == null) {
            if (confMan == null) {
                AppContext.set(getApplicationContext());
                confMan = ConfigurationManager.getConfig(getApplicationContext());
            }
            
            feedUrl = confMan.getRecentActivityUrl();
        }
        DataAccess.getInstance().getData(feedUrl, true, AppSections.RECENT_ACTIVITY, this, 60000L);
    }

    /**
     * Replaces every row in activity_wrapper with rows built from activityDataModel for the
     * selected tab, at most eight. With no model the wrapper is left empty. It lowers the counter
     * first and pushes only when refreshView is true.
     */
    private void buildRecentActivityContent(boolean refreshView) {
        stopLoading();
        // A tree recreated here gets only its layout; the click handlers and labels from
        // firstTimeSetup are not applied to it.
        if (remoteViews == null) {
            if (noMusic) {
                remoteViews = new RemoteViews(context.getPackageName(), R.layout.morowidget_feedonly_provider);
            } else {
                remoteViews = new RemoteViews(context.getPackageName(), R.layout.morowidget_provider);
            }
        }
        remoteViews.removeAllViews(R.id.activity_wrapper);

        int counter = 1;
        if (activityDataModel != null) {
            ArrayList<HashMap<String, Object>> recents = null;
            if (officialActivitySelected) {
                recents = activityDataModel.getRecentActivity("official");
            } else {
                recents = activityDataModel.getRecentActivity("users");
            }

            for (HashMap<String, Object> recent : recents) {
                HashMap<String, Object> associatedContent = (HashMap<String, Object>)recent.get("associatedContent");
                String iconUrl = (String)recent.get("@1x");

                RemoteViews remoteRowViews = new RemoteViews(context.getPackageName(), R.layout.morowidget_row);

                // Title fallback: a "comment" row uses the message, else the summary; other types
                // use detailText, else titleText, and if that is empty as well, the summary. Rows
                // without associatedContent use the summary. Example: type "post", empty
                // detailText, titleText "Hi" gives "Hi".
                String title;
                if (associatedContent != null) {
                    if (((String)recent.get("type")).equals("comment")) {
                        if (Utils.isEmpty((String)associatedContent.get("message"))) {
                            title = (String)recent.get("summary");
                        } else {
                            title = (String)associatedContent.get("message");
                        }
                    } else {
                        if (Utils.isEmpty((String)associatedContent.get("detailText"))) {
                            title = (String)recent.get("titleText");
                        } else {
                            title = (String)associatedContent.get("detailText");
                        }
                        if (Utils.isEmpty(title)) {
                            title = (String)recent.get("summary");
                        }
                    }
                } else {
                    title = (String)recent.get("summary");
                }
                remoteRowViews.setTextViewText(R.id.activity_content, title);
                remoteRowViews.setTextColor(R.id.activity_content, Color.WHITE);

                // The nickname view is changed only when the creator has a non-empty name;
                // otherwise it keeps the visibility set in the row layout.
                HashMap<String, Object> creator = (HashMap<String, Object>)recent.get("creator");
                String nickname = "";
                if (creator != null) {
                    nickname = (String)creator.get("name");
                }

                if (!Utils.isEmpty(nickname)) {
                    remoteRowViews.setTextViewText(R.id.nickname, nickname);
                    remoteRowViews.setTextColor(R.id.nickname, Color.WHITE);
                    remoteRowViews.setViewVisibility(R.id.nickname, View.VISIBLE);
                }

                if (!Utils.isEmpty(iconUrl)) {
                    // The bitmap is obtained inside the build loop and passed to the ImageView
                    // through its setImageBitmap method.
                    Bitmap bm = ImageAccess.getInstance().getImage(iconUrl, context);
                    remoteRowViews.setBitmap(R.id.activity_icon, "setImageBitmap", bm);
                }

                // Rows with content open the activity that launchActivity resolves from the link;
                // other rows open RecentActivity. Each row passes counter as request code, so with
                // FLAG_UPDATE_CURRENT the rows get separate PendingIntents rather than sharing one
                // whose intent each later row would overwrite.
                if (associatedContent != null) {
                    String contentUrl = (String)associatedContent.get("link");
                    Intent intent = launchActivity(contentUrl);

                    PendingIntent pendingIntent = PendingIntent.getActivity(context, counter, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    remoteRowViews.setOnClickPendingIntent(R.id.activity_content, pendingIntent);
                    remoteRowViews.setOnClickPendingIntent(R.id.activity_icon, pendingIntent);
                } else {
                    Intent recentIntent = new Intent(context, RecentActivity.class);
                    PendingIntent recentPendingIntent = PendingIntent.getActivity(context, counter,
                            recentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    remoteRowViews.setOnClickPendingIntent(R.id.activity_content, recentPendingIntent);
                    remoteRowViews.setOnClickPendingIntent(R.id.activity_icon, recentPendingIntent);
                }

                remoteViews.addView(R.id.activity_wrapper, remoteRowViews);
                // Post-increment caps the rows: after the eighth row counter is 8, the test is
                // true and the loop stops, with counter then 9 and unused.
                if (counter++ == 8) { //only get 8 posts
                    break;
                }
            }
         }
        if (refreshView) {
            updateAppWidget();
        }
    }

    /**
     * Saves a non-null model to the "recent_activity" file. A delivery keeps the selected tab.
     * If the player exists and is not playing, the controls are set to paused before the
     * rows are rebuilt and pushed.
     */
    @Override
    public void onDataReady(Object data) {
        // A null delivery also clears the cached model, so the rebuild below shows no rows.
        activityDataModel = (RecentActivityModel)data;
        if (activityDataModel != null) {
            FileSystemAccessor.getInstance().putObjectToFile(context, "recent_activity", activityDataModel);
        }

        if (!noMusic) {
            if (updateMediaStreamer() && !mediaPlayerService.isPlaying()) {
                // handleStateChanged acts only when PAUSED differs from currState, so repeated
                // deliveries while paused do not redraw the controls.
                handleStateChanged(MediaPlayerStates.PAUSED);
                handleProgressChanged(mediaPlayerService.getProgress(), mediaPlayerService.getElapsedTime());

            }
        }

        buildRecentActivityContent(true);
    }

    @Override
    public void onDataError(Exception e, String type) {
        Logger.loge(TAG, e.toString());
        // Puts back the last rows in place of a refresh's placeholder row.
        buildRecentActivityContent(true);
    }

    @Override
    public void onDataError(Exception e) {
        // Logs only; unlike the two-argument version it leaves the rows, including any placeholder
        // row, as they are.
        Logger.loge(TAG, e.toString());
    }

    /**
     * Sends the whole tree to every widget instance of thisWidget; any exception is logged and not
     * passed to the calling handler.
     */
    private void updateAppWidget() {
        try {
            AppWidgetManager.getInstance(getApplicationContext()).updateAppWidget(thisWidget, remoteViews);
        } catch (Exception e) {
            Logger.loge(TAG, e.toString());
        }
    }

    /**
     * Replaces all rows with one row showing the loading text; callers pass false when they push
     * themselves straight after.
     */
    private void loadingRecentActivity(boolean refreshView) {
        remoteViews.removeAllViews(R.id.activity_wrapper);
        RemoteViews remoteRowViews = new RemoteViews(context.getPackageName(), R.layout.morowidget_row);
        remoteRowViews.setTextViewText(R.id.activity_content, getString(R.string.loading));
        remoteViews.addView(R.id.activity_wrapper, remoteRowViews);
        if (refreshView) {
            updateAppWidget();
        }
    }

    /* MEDIA PLAYER */

    private Runnable playMediaRunnable = new Runnable() {
        // Resumes when the player is paused, otherwise calls startStreaming; it relies on
        // playButton having set the shared player reference just before it was posted.
        public void run() {
            if (mediaPlayerService.getPlayerState() == MediaPlayerStates.PAUSED) {
                mediaPlayerService.resume();
            } else {
                mediaPlayerService.startStreaming();
            }
        }
    };

    private Runnable pauseMediaRunnable = new Runnable() {
        public void run() {
            mediaPlayerService.pause();
        }
    };

    private Runnable loadOfficialActivity = new Runnable() {
        // Switches to the official rows and rebuilds from the cached model without fetching.
        public void run() {
            officialActivitySelected = true;
            buildRecentActivityContent(true);
        }
    };

    private Runnable loadUserActivity = new Runnable() {
        // Switches to the users rows and rebuilds from the cached model without fetching.
        public void run() {
            officialActivitySelected = false;
            buildRecentActivityContent(true);
        }
    };

    /**
     * Toggles playback; does nothing when no player exists or the player reports airplane mode.
     */
    private void playButton() {
        if (updateMediaStreamer() && !mediaPlayerService.getAirplaneMode()) {
            if (mediaPlayerService.isPlaying()) {
                pause();
            } else {
                play();
            }
        }
    }

    private void prevButton() {
        if (updateMediaStreamer() && !mediaPlayerService.getAirplaneMode()) {
            // The title shows the loading text and the progress container stays visible until a
            // later state change sets the buttons again.
            makeControlsForLoadingState(true);
            mediaPlayerService.playPrevItem();
        }
    }

    private void nextButton() {
        if (updateMediaStreamer() && !mediaPlayerService.getAirplaneMode()) {
            makeControlsForLoadingState(true);
            mediaPlayerService.playNextItem();
        }
    }

    /**
     * Order matters: the paused setter hides the progress container and makeLoadingControls shows
     * it again, so the buttons swap at once while progress stays visible. The player call is
     * queued on handler after the push.
     */
    private void pause() {
        makeControlsForPausedState(false);
        makeLoadingControls(true);
        handler.postDelayed(pauseMediaRunnable, 0);
    }

    /**
     * Same order as pause: buttons switch to playing, the progress container is shown and pushed,
     * then playMediaRunnable is queued.
     */
    private void play() {
        makeControlsForPlayingState(false);
        makeLoadingControls(true);
        handler.postDelayed(playMediaRunnable, 0);
    }

    /**
     * With clear, blanks the three text fields; otherwise copies artist, title and album from the
     * player's current item. Any exception, such as a null current item, is logged and skips the
     * push.
     */
    private void updateTrackInfo(boolean clear, boolean refreshView) {
                try {
                    if (clear) {
                        remoteViews.setTextViewText(R.id.artist_name, "");
                        remoteViews.setTextViewText(R.id.track_title, "");
                        remoteViews.setTextViewText(R.id.album_name, "");
                        if (refreshView) {
                            AppWidgetManager.getInstance(getApplicationContext()).updateAppWidget(thisWidget, remoteViews);
                        }
                    } else {
                        if (updateMediaStreamer()) {
                            DataRow row = mediaPlayerService.getCurrentPlayingItem();
                            remoteViews.setTextViewText(R.id.artist_name, row.getValue("artist"));
                            remoteViews.setTextViewText(R.id.track_title, row.getValue("title"));
                            remoteViews.setTextViewText(R.id.album_name, row.getValue("album"));
                            if (refreshView) {
                                updateAppWidget();
                            }
                        }
                    }
                } catch(Exception e) {
                    Logger.loge(TAG, e.toString());
                }
    }

    /**
     * No-op; the widget reacts only to the two-argument progress callback.
     */
    @Override
    public void handleProgressChanged() {
    }

    @Override
    public void handleProgressChanged(int progress, String text) {
        if (mediaPlayerService.isPlaying() && currState != MediaPlayerStates.PLAYING) {
            handleStateChanged(MediaPlayerStates.PLAYING);
        }
    }

    @Override
    public void handleProgressChanged(int progress) {
    }

    @Override
    public void handleStateChanged(MediaPlayerStates state) {
        Logger.logd(TAG, "handleStateChanged: " + state);
        // Repeated callbacks with the same state do nothing.
        if (currState != state) {
            currState = state;
            switch (state) {
                case DESTROYED:
                case LOADING:
                    break;
                // PLAYING and PAUSED set the buttons without a push; updateTrackInfo then pushes,
                // but only when a player exists.
                case PLAYING:
                    makeControlsForPlayingState(false);
                    updateTrackInfo(false, true);
                    break;
                case PAUSED:
                    makeControlsForPausedState(false);
                    updateTrackInfo(false, true);
                    break;
                // COMPLETED lowers the counter and refreshes track text without touching the
                // buttons.
                case COMPLETED:
                    stopLoading();
                    updateTrackInfo(false, true);
                    break;
                // IDLE updates the text without a push, then the paused setter pushes both changes
                // together.
                case IDLE:
                    updateTrackInfo(false, false);
                    makeControlsForPausedState(true);
                    break;
                // Any other state shows the playing controls and pushes.
                default:
                    makeControlsForPlayingState(true);
            }
        }
    }

    @Override
    public void handleStateChanged() {
    }

    /**
     * Makes the official tab bold and white and the users tab normal with the other colour, shows
     * the placeholder row, pushes, then queues loadOfficialActivity to rebuild from the cached
     * model.
     */
    private void officialActivityButton() {
        SpannableString officialActivityText = new SpannableString(getString(R.string.official) + " " + getString(R.string.recent_activity));
        officialActivityText.setSpan(new StyleSpan(Typeface.BOLD), 0, officialActivityText.length(), 0);

        SpannableString userActivityText = new SpannableString(getString(R.string.user) + " " + getString(R.string.recent_activity));
        userActivityText.setSpan(new StyleSpan(Typeface.NORMAL), 0, userActivityText.length(), 0);
        remoteViews.setTextViewText(R.id.user_activity_button, userActivityText);
        remoteViews.setTextViewText(R.id.official_activity_button, officialActivityText);
        remoteViews.setInt(R.id.official_activity_button, "setTextColor", Color.WHITE);
        remoteViews.setInt(R.id.user_activity_button, "setTextColor", 0xBDBDBDBD);
        loadingRecentActivity(false);
        updateAppWidget();
        handler.postDelayed(loadOfficialActivity, 0);
    }

    /**
     * Mirror of officialActivityButton for the users tab; firstTimeSetup also calls it, so users
     * is the starting selection.
     */
    private void userActivityButton() {
        SpannableString officialActivityText = new SpannableString(getString(R.string.official) + " " + getString(R.string.recent_activity));
        officialActivityText.setSpan(new StyleSpan(Typeface.NORMAL), 0, officialActivityText.length(), 0);

        SpannableString userActivityText = new SpannableString(getString(R.string.user) + " " + getString(R.string.recent_activity));
        userActivityText.setSpan(new StyleSpan(Typeface.BOLD), 0, userActivityText.length(), 0);
        remoteViews.setTextViewText(R.id.official_activity_button, officialActivityText);
        remoteViews.setTextViewText(R.id.user_activity_button, userActivityText);
        remoteViews.setInt(R.id.user_activity_button, "setTextColor", Color.WHITE);
        remoteViews.setInt(R.id.official_activity_button, "setTextColor", 0xBDBDBDBD);

        loadingRecentActivity(false);
        updateAppWidget();
        handler.postDelayed(loadUserActivity, 0);
    }

    /**
     * Only shows the progress container; the play and pause buttons are left as they are.
     */
    private void makeLoadingControls(boolean refreshView) {
        Logger.logd(TAG, "makeLoadingControls()");
        remoteViews.setViewVisibility(R.id.progress_container, View.VISIBLE);
        if (refreshView) {
            updateAppWidget();
        }
    }

    /**
     * Lowers the counter, hides the progress container and shows pause in place of play.
     */
    private void makeControlsForPlayingState(boolean refreshView) {
        Logger.logd(TAG, "makeControlsForPlayingState()");
        stopLoading();
        remoteViews.setViewVisibility(R.id.progress_container, View.GONE);
        remoteViews.setViewVisibility(R.id.play_button, View.GONE);
        remoteViews.setViewVisibility(R.id.pause_button, View.VISIBLE);
        if (refreshView) {
            updateAppWidget();
        }
    }

    /**
     * Lowers the counter, hides the progress container and shows play in place of pause.
     */
    private void makeControlsForPausedState(boolean refreshView) {
        Logger.logd(TAG, "makeControlsForPausedState()");
        stopLoading();
        remoteViews.setViewVisibility(R.id.progress_container, View.GONE);
        remoteViews.setViewVisibility(R.id.play_button, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.pause_button, View.GONE);
        if (refreshView) {
            updateAppWidget();
        }
    }

    /**
     * Used at setup and on track changes: blanks artist and album, puts the loading text in the
     * title and shows the progress container.
     */
    private void makeControlsForLoadingState(boolean refreshView) {
        Logger.logd(TAG, "makeControlsForLoadingState()");
        remoteViews.setTextViewText(R.id.artist_name, "");
        remoteViews.setTextViewText(R.id.album_name, "");
        remoteViews.setTextViewText(R.id.track_title, getString(R.string.loading));
        makeLoadingControls(false);
        if (refreshView) {
            updateAppWidget();
        }
    }

    @Override
    public void handleAirplaneModeChanged(boolean isAirplaneMode) {
        if (updateMediaStreamer() && currState == MediaPlayerStates.PLAYING) {
            pause();
        }
    }

    private Intent launchActivity(String url) {
        Hashtable<String, String> sections = confMan.getControllerToSectionMap();
        String contentId = null;
        String activity = null;
        Intent intent = new Intent(context, RecentActivity.class);
        try {
            if (url.contains("moro://")) {
                String params[] = null;
                url = url.substring(7);
                url = StringHelper.removeSpaces(url);
                // Example: after stripping, "c?id=42" splits into controller "c" and query
                // "id=42"; if "c" is a detail controller, splitting the query at "=" gives
                // contentId "42".
                String splits[] = StringHelper.explode(url, "\\?");
                String controller = splits[0];
                if (ConfigurationManager.detailControllersToActivities.containsKey(controller)) {
                    activity = ConfigurationManager.detailControllersToActivities.get(controller);
                    if (splits.length > 1 && !Utils.isEmpty(splits[1])) {
                        params = StringHelper.explode(splits[1], "=");
                        if (params.length > 1) {
                            contentId = params[1];
                        }
                    }
                } else {
                    // Non-detail controllers are looked up in the section map, and any value
                    // containing the categories name becomes AppSections.CATEGORIES. An unmapped
                    // controller gives null, whose contains call throws; the outer catch logs it
                    // and the default intent is returned.
                    activity = sections.get(controller);
                    if (activity.contains(AppSections.CATEGORIES)) {
                        activity = AppSections.CATEGORIES;
                    }
                }

                if (!Utils.isEmpty(activity)) {
                    Class activityToStart = null;
                    try {
                        // The class name is the package name, a dot and the activity name; if no
                        // such class exists the error is logged and the default intent is kept.
                        activityToStart = Class.forName(StringHelper.build(context.getPackageName(), ".", activity));
                        intent = new Intent(context, activityToStart);
                        // Only resolved intents get FLAG_ACTIVITY_NEW_TASK and the content id
                        // extra; the default intent carries neither.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        if (!Utils.isEmpty(contentId)) {
                            intent.putExtra(IntentExtras.get("guid"), contentId);
                        }
                    } catch (Exception e) {
                        Logger.loge(TAG, "Error starting activity " + e.toString() +  " " + e.toString());
                    }
                }
            }
        } catch (Exception e) {
            Logger.loge(TAG, "Error starting activity " + e.toString());
        }

        return intent;
    }

}
