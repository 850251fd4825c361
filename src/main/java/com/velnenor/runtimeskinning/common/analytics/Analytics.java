/*
 * Sends skin usage analytics to Google Analytics through one shared instance, which is created on
 * first use. Activities call activityStart and activityStop in pairs, so GA setting changes are
 * followed only while an activity is running; the start call also saves the entry point.
 * trackSkinStatistics takes a snapshot of the statistics, writes a new record for the skin change,
 * takes another snapshot, and reports growth in the downloaded and preinstalled skin counts plus
 * the last entry point. Every label carries a prefix that is "developer_" for developer-signed
 * builds and empty otherwise.
 */
package com.velnenor.runtimeskinning.common.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.velnenor.developersignature.DeveloperSignature;
import com.velnenor.gahelper.GaHelper;
import com.velnenor.gahelper.GaHelperExceptionParser;
import com.velnenor.gahelper.GaHelperSubscriber;
import com.velnenor.runtimeskinning.common.Constants;

import java.util.EnumSet;
import java.util.Locale;

/**
 * This is a helper class used to send all the analytics opt-in events to Google Analytics
 */
public final class Analytics {

    private static final String DEVELOPER_PREFIX = "developer_";
    private static final String LIVE_PREFIX = "";
    /**
     * A count above N_TIMES is reported only when it is a multiple of this value.
     */
    private static final int TRACK_FREQUENCY = 5;
    private static final int N_TIMES = 1;

    public static final String TAG = Constants.TAG + "/skin-analytics";

    /**
     * The total number of downloaded skins currently available.
     */
    public static final String DOWNLOADED_SET = "downloaded_count";

    /**
     * The total number of preinstalled skins currently available.
     */
    public static final String PREINSTALLED_SET = "preinstalled_count";

    /**
     * A counter for how many seconds the current skin has been activated.
     */
    static final String DURATION_SET = "skin_duration_sec";

    /**
     * This set contains all tracking flags. Use when tracking statistics normally.
     */
    public static final EnumSet<TrackingFlag> ALL_FLAGS = EnumSet.allOf(TrackingFlag.class);

    private static Analytics sAnalytics;

    private final GaHelperSubscriber mGaHelperSubscriber;

    private AnalyticsTracker mAnalyticsTracker;

    private StatisticsProvider mStatisticsProvider;

    private final String mPrefix;

    /**
     * Synchronized so that concurrent first calls create a single instance; later calls ignore the
     * context argument.
     */
    public static synchronized Analytics getInstance(Context context) {
        if (sAnalytics == null) {
            sAnalytics = new Analytics(context, new GaHelperSubscriber(context),
                    new EasyAnalyticsTracker(context), new AnalyticsPrefererences());
        }
        return sAnalytics;
    }

    private Analytics(Context context, GaHelperSubscriber gaHelperSubscriber,
            AnalyticsTracker analyticsTracker, StatisticsProvider statisticsProvider) {
        if (context == null || gaHelperSubscriber == null || analyticsTracker == null) {
            throw new NullPointerException();
        }

        // Applies the stored GA enabled setting and enables exception parsing before any tracking
        // happens.
        GaHelper.readAndSetGaEnabled(context);
        GaHelperExceptionParser.enableExceptionParsingEasyTracker(context);

        mGaHelperSubscriber = gaHelperSubscriber;
        mAnalyticsTracker = analyticsTracker;
        mStatisticsProvider = statisticsProvider;
        mPrefix = getPrefix(context);
    }

    /**
     * Replaces the tracker built by getInstance; later calls on this instance go to the new one.
     */
    void setAnalyticsTracker(AnalyticsTracker tracker) {
        mAnalyticsTracker = tracker;
    }

    void setStatisticsProvider(StatisticsProvider provider) {
        mStatisticsProvider = provider;
    }

    /**
     * Call this from all activities onStart callback to enable GA logging
     */
    public void activityStart(Activity activity, Constants.EntryPoint entryPoint) {
        mGaHelperSubscriber.subscribeGaSettingChanges();
        mAnalyticsTracker.onActivityStart(activity);
        AnalyticsPrefererences.setMostRecentEntryPoint(activity, entryPoint);
    }

    /**
     * Call this from all activities onStop callback to disable GA logging
     */
    public void activityStop(final Activity activity) {
        mGaHelperSubscriber.unsubscribeGaSettingChanges();
        mAnalyticsTracker.onActivityStop(activity);
    }

    public void trackSkinStatistics(Context context, EnumSet<TrackingFlag> flags,
            String triggeredBy, String skinPackageName) {
        if (context == null) {
            return;
        }

        // Counts are taken before and after the write so trackOneValue can tell whether this
        // change raised them.
        TrackingAggregator statisticsBefore = mStatisticsProvider.prepareStatistics(context, flags);

        writeStatistics(context, flags, triggeredBy, skinPackageName);

        // Track statistics changes
        TrackingAggregator statisticsAfter = mStatisticsProvider.prepareStatistics(context, flags);

        trackOneValue(DOWNLOADED_SET, statisticsBefore.getDownloadedCount(true),
                statisticsAfter.getDownloadedCount(true));
        trackOneValue(PREINSTALLED_SET, statisticsBefore.getPreinstalledCount(true),
                statisticsAfter.getPreinstalledCount(true));

        Constants.EntryPoint lastEntryPoint = statisticsAfter.getLastEntryPoint();
        // Null when no entry point has been recorded, in which case no view is sent.
        if (lastEntryPoint != null) {
            mAnalyticsTracker.onSendView(mPrefix + "started_from_"
                    + lastEntryPoint.name().toLowerCase(Locale.ENGLISH));
        }
    }

    public void trackSkinDownload(DownloadTrigger whence, String categoryTrackingName) {
        if (whence != null) {
            mAnalyticsTracker.onUiEvent(getAction(whence), categoryTrackingName);
        }
    }

    private void trackOneValue(String category, long oldValue, long newValue) {
        String label = mPrefix + category + "/" + newValue;
        // Reports only an increase to a positive count, at 1 and then at every multiple of 5: 0 to
        // 1 sends "downloaded_count/1", 3 to 4 sends nothing, and 4 to 5 sends
        // "downloaded_count/5", each after the prefix.
        if ((newValue > oldValue) && (newValue > 0)) {
            if (newValue <= N_TIMES || (newValue % TRACK_FREQUENCY) == 0) {
                mAnalyticsTracker.onSendView(label);
            }
        }
    }

    private void writeStatistics(Context context, EnumSet<TrackingFlag> flags,
            String triggeredBy, String skinPackageName) {
        TrackingWriter writer = mStatisticsProvider.newRecord(context);
        // Seconds since the epoch.
        writer.setApplicationTime(System.currentTimeMillis() / 1000);
        writer.setPlatformVersion(Build.VERSION.RELEASE);

        // Only a change triggered from the set-skin activity carries the entry point that
        // activityStart last saved.
        if (TextUtils.equals(triggeredBy, SkinChangeTrigger.SET_SKIN_ACTIVITY.name())) {
            writer.setEntryPoint(AnalyticsPrefererences.getMostRecentEntryPoint(context));
        }

        PackageInfo packageInfo;
        try {
            // Version of this app itself; if the package cannot be found, the version stays unset.
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (packageInfo != null) {
                writer.setAppVersion(packageInfo.versionName);
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        // An empty or null skin package leaves both the type flag and the package name unset; a
        // skin that cannot be found still has its name recorded but gets no type flag.
        if (!TextUtils.isEmpty(skinPackageName)) {
            try {
                packageInfo = context.getPackageManager().getPackageInfo(skinPackageName, 0);
            } catch (PackageManager.NameNotFoundException ignored) {
                packageInfo = null;
            }
            if (packageInfo != null) {
                if (isSkinPreinstalled(packageInfo)) {
                    writer.setFlag(TrackingFlag.TYPE_PREINSTALLED);
                } else {
                    writer.setFlag(TrackingFlag.TYPE_DOWNLOADED);
                }
            }
            writer.setPackageName(skinPackageName);
        }

        writer.commit();
    }

    static String getPrefix(Context context) {
        String prefix = LIVE_PREFIX;
        try {
            // A lookup failure is logged and leaves the empty live prefix in place.
            if (DeveloperSignature.isDeveloperSigned(context, context.getPackageName())) {
                prefix = DEVELOPER_PREFIX;
            }
        } catch (PackageManager.NameNotFoundException ignored) {
            Log.w(TAG, "Unable to find " + context.getPackageName(), ignored);
        }
        return prefix;
    }

    static boolean isSkinPreinstalled(PackageInfo packageInfo) {
        boolean system = false;
        if (packageInfo != null) {
            // A package with FLAG_SYSTEM set counts as preinstalled; any other package counts as
            // downloaded.
            system = (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        }
        return system;
    }

    String getAction(DownloadTrigger whence) {
        // Locale.ENGLISH keeps the lowercasing independent of the device language; for example, a
        // trigger whose toString is "HOME" gives "downloaded_from_home" after the prefix.
        return mPrefix + "downloaded_from_" + whence.toString().toLowerCase(Locale.ENGLISH);
    }
}
