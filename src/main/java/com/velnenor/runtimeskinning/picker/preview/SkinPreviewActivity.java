/*
 * Opens the preview of the skin named by the intent's data URI, or applies that skin straight away
 * without showing any UI. Both paths first clear the notification for the skin's package. The
 * headless path reads bit flags from an integer extra to choose the wallpaper and settings
 * handling, sets the result, finishes, and records analytics. The interactive path records the
 * notification entry point and builds the preview through the base class.
 */
package com.velnenor.runtimeskinning.picker.preview;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.velnenor.runtimeskinning.common.Constants;
import com.velnenor.runtimeskinning.common.analytics.Analytics;
import com.velnenor.runtimeskinning.common.analytics.SkinChangeTrigger;
import com.velnenor.runtimeskinning.picker.SkinManager;
import com.velnenor.runtimeskinning.picker.items.Skin;
import com.velnenor.runtimeskinning.picker.notifications.NotificationHelper;

import java.util.EnumSet;

/**
 * Activity responsible for showing the SkinPreviewFragment.
 * Loads the skin pointed to by the Intent data URI, or applies it directly when started headless.
 */
public class SkinPreviewActivity extends AbstractSkinPreviewActivity {
    private static final String EXTRA_SILENT = "silent";
    /**
     * Integer extra whose bits select headless mode (1), skipping settings (2) and a static
     * wallpaper (8).
     */
    private static final String EXTRA_FLAGS = "com.velnenor.runtimeskinning.flags";

    public SkinPreviewActivity() {
        super(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SkinManager skinManager = new SkinManager(this);
        final Uri skinUri = getIntent().getData();
        // An unresolvable URI ends the activity, leaving the cancelled result set by the base
        // class.
        Skin skin = skinManager.getSkin(skinUri);

        if(skin == null) {
            Log.w("skin-core/skin-selector", "Invalid Intent passed to activity, " + getIntent());
            finish();
            return;
        }

        // Uses the same package name that NotificationHelper hashed into the notification ID.
        NotificationHelper.clearNotification(this, skin.getPackageInfo().packageName);

        if (isHeadless()) {
            // Example: flags 9 apply the skin with a STATIC wallpaper, flags 1 with LIVE, and
            // flags 3 pass a null wallpaper type because bit 2 is set.
            boolean success = skinManager.setSkin(skin,
                    isApplyingSettings() ? isStaticWallpaperPreferred()
                            ? SkinManager.WallpaperType.STATIC
                            : SkinManager.WallpaperType.LIVE
                    : null, EnumSet.allOf(SkinManager.SoundType.class),
                    SkinChangeTrigger.SET_SKIN_ACTIVITY_SILENT);

            if (success) {
                setResult(RESULT_OK);
            }
            // The result must be set before finishing for it to reach the caller
            finish();

            // finish only schedules the activity's end, so this analytics call still runs
            // afterwards.
            Analytics.getInstance(this).trackSkinStatistics(this,
                    Analytics.ALL_FLAGS,
                    SkinChangeTrigger.SET_SKIN_ACTIVITY_SILENT.name(),
                    skin.getPackageInfo().packageName);
        } else {
            Analytics.getInstance(this).activityStart(this, Constants.EntryPoint.NOTIFICATION);
            // The base method checks the URI again and adds the preview fragment.
            onCreateFragment(savedInstanceState);
        }
    }

    private boolean isHeadless() {
        return getIntent().getBooleanExtra(EXTRA_SILENT, false)
                || (getFlags() & 1) != 0;
    }

    private boolean isApplyingSettings() {
        return (getFlags() & 2) == 0;
    }

    private boolean isStaticWallpaperPreferred() {
        return (getFlags() & 8) != 0;
    }

    private int getFlags() {
        // A missing extra reads as 0, so no bits are set.
        return getIntent().getIntExtra(EXTRA_FLAGS, 0);
    }
}
