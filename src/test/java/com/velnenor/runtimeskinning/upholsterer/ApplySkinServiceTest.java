/*
 * Runs one skin change through the picker and the apply service under Robolectric and checks its
 * three effects: a system wallpaper bitmap, a SKIN_CHANGED broadcast and the analytics record.
 * Robolectric only records the service start that setSkin makes, so the test takes that intent and
 * runs ApplySkinService on it itself.
 */
package com.velnenor.runtimeskinning.upholsterer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;

import com.velnenor.host.SampleSkins;
import com.velnenor.host.Start;
import com.velnenor.runtimeskinning.common.analytics.SkinChangeTrigger;
import com.velnenor.runtimeskinning.picker.SkinManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.util.EnumSet;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ApplySkinServiceTest {

    @After
    public void closeScreens() {
        Start.closeAll();
    }

    @Test
    public void applyingSkinSetsWallpaperBroadcastsChangeAndCountsIt() throws Exception {
        // The user opens the theme list, which records where the app was started from.
        Start.launch();
        Application app = RuntimeEnvironment.getApplication();
        // Service starts recorded during launch are dropped, so the next started service read
        // below is the one that setSkin asked for.
        shadowOf(app).clearStartedServices();
        WallpaperManager wallpaper = WallpaperManager.getInstance(app);

        SkinManager skinManager = new SkinManager(app);
        assertTrue(skinManager.setSkin(skinManager.getSkin(SampleSkins.BLUE),
                SkinManager.WallpaperType.STATIC, EnumSet.allOf(SkinManager.SoundType.class),
                SkinChangeTrigger.SET_SKIN_ACTIVITY));

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ApplySkinService.class.getName(), started.getComponent().getClassName());
        // handleIntent calls the service's onHandleIntent on this thread with the same intent
        // setSkin built, so its work is done before the checks below run.
        Robolectric.buildIntentService(ApplySkinService.class, started).create().handleIntent();

        assertNotNull(shadowOf(wallpaper).getBitmap(WallpaperManager.FLAG_SYSTEM));
        boolean changed = false;
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            // The OR keeps changed true once any broadcast matches; how many others were sent, and
            // in what order, does not matter.
            changed |= "com.velnenor.runtimeskinning.intent.SKIN_CHANGED".equals(broadcast.getAction());
        }
        assertTrue(changed);

        // The user's apply is counted: a statistics row is stored and the count is sent.
        assertTrue(app.getSharedPreferences("analytics.prefs.v1", 0).getAll().size() > 0);
        boolean counted = false;
        for (ShadowLog.LogItem hit : ShadowLog.getLogsForTag("GAV2")) {
            // Any one matching log entry is enough; entries without the prefix or the count text
            // are ignored.
            counted |= hit.msg.startsWith("view ") && hit.msg.contains("preinstalled_count/1");
        }
        assertTrue(counted);
    }
}
