package com.velnenor.runtimeskinning.picker.components;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.velnenor.host.SampleSkins;
import com.velnenor.host.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SkinComponentsActivityTest {

    private static Activity open(String packageName) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(),
                SkinComponentsActivity.class).setData(Uri.parse("package:" + packageName));
        Activity activity = Robolectric.buildActivity(SkinComponentsActivity.class, intent)
                .setup().get();
        Start.settle();
        return activity;
    }

    @Test
    public void componentsScreenListsUnderItsHeader() {
        SampleSkins.installAll();
        Activity activity = open(SampleSkins.RED);
        String screen = Start.screen(activity);
        assertTrue(screen, screen.contains("Components\n"));
    }

    @Test
    public void missingSkinClosesScreen() {
        assertTrue(open("com.velnenor.skin.missing").isFinishing());
    }
}
