/*
 * applySilently builds the change-skin intent for an installed sample with FLAG_DO_NOT_SHOW_UI
 * plus the given flags and starts SkinPreviewActivity with it. It checks that the activity
 * finishes with RESULT_OK and has stored the skin as current. It then returns the next started
 * service, whose extras the tests read for the wallpaper handling that was asked for.
 */
package com.velnenor.runtimeskinning.picker.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.velnenor.host.SampleSkins;
import com.velnenor.runtimeskinning.RuntimeSkinning;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The change-skin intent of RuntimeSkinning, started without UI. */
@RunWith(RobolectricTestRunner.class)
public class SkinPreviewActivityTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    private Intent applySilently(String packageName, int flags) throws Exception {
        SampleSkins.installAll();
        RuntimeSkinning skinning = new RuntimeSkinning();
        Intent intent = skinning.newChangeCurrentSkinAndResourcesIntent(mApp,
                mApp.getPackageManager().getPackageInfo(packageName, 0),
                RuntimeSkinning.FLAG_DO_NOT_SHOW_UI | flags);
        Activity activity = Robolectric.buildActivity(SkinPreviewActivity.class, intent)
                .setup().get();

        // With FLAG_DO_NOT_SHOW_UI the activity applies the skin and finishes during setup,
        // showing nothing.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(packageName, skinning.getCurrentSkin(mApp).packageName);
        // The intent returned is the first service started since launch.
        return shadowOf(mApp).getNextStartedService();
    }

    @Test
    public void silentApplyWithStaticWallpaperSetsSkinAndStartsApply() throws Exception {
        Intent apply = applySilently(SampleSkins.RED, RuntimeSkinning.FLAG_USE_STATIC_WALLPAPER);
        // FLAG_USE_STATIC_WALLPAPER shows up as the static_wallpaper_preferred extra.
        assertTrue(apply.getBooleanExtra("static_wallpaper_preferred", false));
        // Masking with 0x5 requires both bits 0x1 and 0x4 to be set, whatever other bits are
        // present.
        assertEquals(0x5, apply.getIntExtra("flags", 0) & 0x5);
    }

    @Test
    public void silentApplyKeepingWallpaperAppliesOnlySounds() throws Exception {
        Intent apply = applySilently(SampleSkins.GREEN, RuntimeSkinning.FLAG_KEEP_WALLPAPER);
        // Compared exactly, so only 0x8, 0x10 and 0x20 may be set, a total of 0x38; neither 0x1
        // nor 0x4 from the static-wallpaper case is set.
        assertEquals(0x8 | 0x10 | 0x20, apply.getIntExtra("flags", 0));
    }
}
