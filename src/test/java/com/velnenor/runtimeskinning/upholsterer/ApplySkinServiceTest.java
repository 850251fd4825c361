package com.velnenor.runtimeskinning.upholsterer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;

import com.velnenor.host.MediaProviderStandIn;
import com.velnenor.host.SampleSkins;
import com.velnenor.runtimeskinning.common.analytics.SkinChangeTrigger;
import com.velnenor.runtimeskinning.picker.SkinManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.EnumSet;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ApplySkinServiceTest {

    @Test
    public void applyingSkinSetsWallpaperAndBroadcastsChange() {
        Application app = RuntimeEnvironment.getApplication();
        SampleSkins.installAll();
        MediaProviderStandIn.register();
        WallpaperManager wallpaper = WallpaperManager.getInstance(app);
        wallpaper.suggestDesiredDimensions(64, 64);

        SkinManager skinManager = new SkinManager(app);
        assertTrue(skinManager.setSkin(skinManager.getSkin(SampleSkins.BLUE),
                SkinManager.WallpaperType.STATIC, EnumSet.allOf(SkinManager.SoundType.class),
                SkinChangeTrigger.SET_SKIN_ACTIVITY));

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ApplySkinService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(ApplySkinService.class, started).create().handleIntent();

        assertNotNull(shadowOf(wallpaper).getBitmap(WallpaperManager.FLAG_SYSTEM));
        boolean changed = false;
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            changed |= "com.velnenor.runtimeskinning.intent.SKIN_CHANGED".equals(broadcast.getAction());
        }
        assertTrue(changed);
    }
}
