/*
 * Applies the current skin's wallpapers and sounds to system settings each time it handles an
 * intent. onHandleIntentGuarded reads the current skin, goes to the foreground with a notification
 * and verifies the skin. applyResources then turns the intent's flag bits into resource entries
 * through buildResources and hands them to SystemSettingsSetter. A SkinChangedBroadcast passed as
 * the setter's callback collects flags from onResourceApplied, and they go out in the skin-changed
 * broadcast at the end. DEFAULT_FLAGS is 1 | 4 | 8 | 16 | 32 = 61, every target except the default
 * static wallpaper. Leaving the foreground and tracking statistics sit in a finally block, so both
 * happen even when verifying or applying throws.
 */
package com.velnenor.runtimeskinning.upholsterer;

import static com.velnenor.runtimeskinning.upholsterer.Constants.TAG;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.velnenor.runtimeskinning.RuntimeSkinning;
import com.velnenor.runtimeskinning.common.analytics.Analytics;
import com.velnenor.runtimeskinning.common.util.ServiceGuard;
import com.velnenor.runtimeskinning.core.R;
import com.velnenor.runtimeskinning.picker.SkinPickerActivity;
import com.velnenor.runtimeskinning.upholsterer.resource.SystemSettingResource.ResourceSource;
import com.velnenor.runtimeskinning.upholsterer.resource.SystemSettingResource.ResourceType;
import com.velnenor.runtimeskinning.upholsterer.resource.SystemSettingsBuilder;
import com.velnenor.runtimeskinning.upholsterer.resource.SystemSettingsSetter;
import com.velnenor.runtimeskinning.verification.SkinVerificationHelper;

import java.lang.reflect.InvocationTargetException;

/**
 * Service for applying a skin. An <code>Intent</code> can contain the following extras:
 * <li>
 * <ul>
 * {@link #EXTRA_FLAGS}
 * </ul>
 * <ul>
 * {@link #EXTRA_APPLY_SKINNING_TRIGGER}
 * </ul>
 * </li>
 */
public class ApplySkinService extends ServiceGuard.GuardedIntentService {
    /** The apply modes */
    /** Set wallpaper */
    static final int FLAG_WALLPAPER = 1;
    /** Set default static wallpaper */
    static final int FLAG_DEFAULT_WALLPAPER = (1 << 1);
    /** Set lock screen wallpaper */
    static final int FLAG_LOCKSCREEN_WALLPAPER = (1 << 2);
    /** Set ringtone */
    static final int FLAG_RINGTONE = (1 << 3);
    /** Set alarm */
    static final int FLAG_ALARM = (1 << 4);
    /** Set notification */
    static final int FLAG_NOTIFICATION = (1 << 5);
    /** Set this applying as first skin applying after skin change */
    static final int FLAG_INITIAL_SETUP = (1 << 24);

    /**
     * By default everything except for the default static wallpaper is set.
     */
    public static final int DEFAULT_FLAGS =
            FLAG_WALLPAPER | FLAG_LOCKSCREEN_WALLPAPER
                    | FLAG_ALARM | FLAG_NOTIFICATION | FLAG_RINGTONE;

    /**
     * Flags to indicate which target to apply the skin for.
     */
    public static final String EXTRA_FLAGS = "flags";

    /** Intent extra telling whether a static wallpaper is preferred over a live one. */
    public static final String EXTRA_STATIC_WALLPAPER_PREFERRED =
            "static_wallpaper_preferred";

    /**
     * Intent extra containing the skin trigger, passed on to the skin statistics.
     */
    public static final String EXTRA_APPLY_SKINNING_TRIGGER = "skin_trigger";

    /**
     * When true, showForeground does nothing and returns false; it is changed only through
     * setDisableForeground.
     */
    private static boolean sDisableForeground = false;

    public ApplySkinService() {
        super(ApplySkinService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntentGuarded(Intent intent) {
        RuntimeSkinning runtimeSkinning;
        try {
            // When there is no current skin, nothing is applied and no statistics are sent.
            runtimeSkinning = new RuntimeSkinning();
            PackageInfo current = runtimeSkinning.getCurrentSkin(this);
            if (current != null) {
                // Starts false so the finally block skips stopForeground when showForeground threw
                // or declined.
                boolean inForeground = false;
                try {
                    inForeground = showForeground(current);
                    SkinVerificationHelper verificationHelper = new SkinVerificationHelper(this);
                    verificationHelper.verifySkin(current.packageName, false);
                    SystemSettingsSetter systemSettings = new SystemSettingsSetter();
                    SystemSettingsBuilder settings =
                            systemSettings.newResourceBuilder(this, current);
                    // Verification runs before any setting is applied; if it throws one of the
                    // caught exceptions, nothing is applied, and the finally block runs before the
                    // catch logs it.
                    applyResources(this, systemSettings, settings, intent);
                } finally {
                    if (inForeground) {
                        stopForeground(true);
                    }
                    // Statistics always report ALL_FLAGS, whatever flags were requested; the
                    // trigger is null when the extra is absent.
                    Analytics analytics = Analytics.getInstance(this);
                    analytics.trackSkinStatistics(this,
                            Analytics.ALL_FLAGS,
                            intent.getStringExtra(EXTRA_APPLY_SKINNING_TRIGGER),
                            current.packageName);
                }
            }
        } catch (RemoteException e) {
            Log.w(TAG, "Error retrieving current skin name", e);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Current skin does not exist", e);
        } catch (InvocationTargetException e) {
            Log.e(TAG, "Unexpected exception caught from verifier", e);
        }
    }

    void applyResources(Context context,
            SystemSettingsSetter systemSettings,
            SystemSettingsBuilder settings,
            Intent intent) throws RemoteException, PackageManager.NameNotFoundException {
        boolean staticWallpaperPreferred =
                intent.getBooleanExtra(EXTRA_STATIC_WALLPAPER_PREFERRED, false);
        // Without the extra, DEFAULT_FLAGS (61) is used, and with no preference extra live
        // wallpaper is tried before static.
        int flags = intent.getIntExtra(EXTRA_FLAGS, DEFAULT_FLAGS);
        boolean initialSetup = (flags & FLAG_INITIAL_SETUP) != 0;
        // Only FLAG_WALLPAPER is dropped when the wallpaper manager isn't ready: 61 becomes 60,
        // while FLAG_DEFAULT_WALLPAPER and the lock-screen bit stay.
        if ((flags & FLAG_WALLPAPER) != 0 && !systemSettings.isWallpaperManagerReady(this)) {
            Log.w(TAG, "Wallpaper manager is not ready to be used, removing SET_WALLPAPER");
            flags &= ~FLAG_WALLPAPER;
        }
        // FLAG_INITIAL_SETUP is the only intent bit carried straight into the broadcast; the
        // wallpaper bits come from the callback.
        SkinChangedBroadcast broadcastHelper = new SkinChangedBroadcast(initialSetup);
        boolean success =
                systemSettings.setSkinResources(
                        context,
                        buildResources(settings, flags, staticWallpaperPreferred),
                        broadcastHelper);
        if (!success) {
        }
        // The broadcast is sent once setSkinResources returns, whatever it returned.
        broadcastHelper.sendBroadcast(context);
    }

    /**
     * Returns true only when startForeground was called, which the caller needs to know whether to
     * stop it.
     */
    boolean showForeground(PackageInfo current) {
        boolean inForeground = false;
        if (current != null && !sDisableForeground) {
            // The notification title is the skin package's application label.
            CharSequence label = current.applicationInfo.loadLabel(getPackageManager());
            startForeground(R.id.upholsterer_apply_skin_service_notification_id,
                    new Notification.Builder(this)
                            .setContentIntent(getContentIntent(this, current.packageName, 0))
                            .setContentTitle(label)
                            .setContentText(getString(R.string.notification_applying))
                            .setOnlyAlertOnce(true)
                            .setAutoCancel(true)
                            .setOngoing(true)
                            .setSmallIcon(R.drawable.ic_stat_notification)
                            .build());
            inForeground = true;
        }
        return inForeground;
    }

    private SystemSettingsBuilder buildResources(
            SystemSettingsBuilder settings, int flags, boolean staticWallpaperPreferred) {
        // Either wallpaper bit opens one WALLPAPER alternatives group. Entries go in as default
        // static first, then live and static, or static alone when static is preferred. Example:
        // initial-boot flags with live wallpaper enabled add default static, live, then static.
        if ((flags & (FLAG_WALLPAPER | FLAG_DEFAULT_WALLPAPER)) != 0) {
            settings.startAlternatives(ResourceType.WALLPAPER);
            if ((flags & FLAG_DEFAULT_WALLPAPER) != 0) {
                settings.setDefaultStaticWallpaper();
            }
            if ((flags & FLAG_WALLPAPER) != 0) {
                if (staticWallpaperPreferred) {
                    settings.setStaticWallpaper();
                } else {
                    settings.setLiveWallpaper()
                            .setStaticWallpaper();
                }
            }
            settings.endAlternatives();
        }
        if ((flags & FLAG_LOCKSCREEN_WALLPAPER) != 0) {
            // The lock-screen entry receives the static preference itself rather than being
            // ordered inside a group.
            settings.setLockscreenWallpaper(staticWallpaperPreferred);
        }
        // Sounds are added in the order alarm, notification, ringtone, independent of the
        // wallpaper bits.
        if ((flags & FLAG_ALARM) != 0) {
            settings.setAlarmSound();
        }
        if ((flags & FLAG_NOTIFICATION) != 0) {
            settings.setNotificationSound();
        }
        if ((flags & FLAG_RINGTONE) != 0) {
            settings.setRingtoneSound();
        }
        return settings;
    }

    private static PendingIntent getContentIntent(Context context, String skinPackage,
            int flags) {
        // Tapping the notification opens SkinPickerActivity in a fresh task, with a package: URI
        // naming the skin.
        Intent i = new Intent("com.sonyericsson.theme.intent.action.SET_RUNTIME_THEME",
                Uri.parse("package:" + skinPackage));
        i.setComponent(new ComponentName(context, SkinPickerActivity.class));
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return PendingIntent.getActivity(context, 0, i, flags);
    }

    /**
     * Collects bits into the flags of the skin-changed intent. FLAG_INITIAL_SETUP is set only for
     * initial setup.
     */
    static class SkinChangedBroadcast implements SystemSettingsSetter.Callback {
        /**
         * Starts as RuntimeSkinning.FLAG_INITIAL_SETUP or 0 and afterwards only gains wallpaper
         * bits.
         */
        private int mFlags;

        SkinChangedBroadcast(boolean initialSetup) {
            mFlags = initialSetup ? RuntimeSkinning.FLAG_INITIAL_SETUP : 0;
        }

        @Override
        public void onResourceApplied(ResourceType type, ResourceSource src) {
            // Only wallpaper adds bits: FLAG_USE_LIVE_WALLPAPER for a component source,
            // FLAG_USE_STATIC_WALLPAPER for a resource source. Other types leave the flags
            // unchanged.
            if (type == ResourceType.WALLPAPER) {
                // Bits are only ever added, so if both a component and a resource wallpaper are
                // reported, both wallpaper flags end up set.
                if (src == ResourceSource.COMPONENT) {
                    mFlags |= RuntimeSkinning.FLAG_USE_LIVE_WALLPAPER;
                } else if (src == ResourceSource.RESOURCE) {
                    mFlags |= RuntimeSkinning.FLAG_USE_STATIC_WALLPAPER;
                }
            }
        }

        void sendBroadcast(Context context) {
            RuntimeSkinning runtimeSkinning = new RuntimeSkinning();
            Intent intent = runtimeSkinning.newSkinChangedIntent(mFlags);
            // FLAG_RECEIVER_FOREGROUND lets receivers run at foreground priority; only holders of
            // PERMISSION_RECEIVE_SKIN_CHANGED receive the intent.
            intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
            context.sendBroadcast(intent, RuntimeSkinning.PERMISSION_RECEIVE_SKIN_CHANGED);
        }
    }

    /**
     * The field is static, so this affects every instance's showForeground.
     */
    static void setDisableForeground(boolean disableForeground) {
        sDisableForeground = disableForeground;
    }
}
