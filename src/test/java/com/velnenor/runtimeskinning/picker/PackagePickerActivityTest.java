/*
 * Drives PackagePickerActivity with a colour and a tolerance and reads the result it sets before
 * finishing. pick installs the sample skins, starts the activity with the six floats as an extra
 * and pumps Start.settle until the activity is finishing. It then returns the activity's shadow,
 * whose result code and intent the tests check.
 */
package com.velnenor.runtimeskinning.picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.velnenor.host.SampleSkins;
import com.velnenor.host.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Picking the skin whose colour is closest to a requested one, for another app's result. */
@RunWith(RobolectricTestRunner.class)
public class PackagePickerActivityTest {

    /**
     * The floats are hue, saturation and value, followed by the tolerance for each of them in the
     * same order.
     */
    private static ShadowActivity pick(float... hsvAndTolerance) {
        SampleSkins.installAll();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(),
                PackagePickerActivity.class)
                .putExtra("com.velnenor.runtimeskinning.hsvcolorandtolerance", hsvAndTolerance);
        Activity activity = Robolectric.buildActivity(PackagePickerActivity.class, intent)
                .setup().get();
        // Stops after 20 rounds, so a picker that never finishes fails on the assertions instead
        // of hanging.
        for (int i = 0; i < 20 && !activity.isFinishing(); i++) {
            Start.settle();
        }
        return shadowOf(activity);
    }

    @Test
    public void closestSkinWithinToleranceIsReturned() {
        // The blue skin (#1E88E5) is about hue 208, saturation 0.87, value 0.9.
        ShadowActivity result = pick(200, 0.8f, 0.8f, 30, 0.2f, 0.2f);
        // Hue 200 ± 30 spans 170 to 230, and 0.8 ± 0.2 spans 0.6 to 1.0 for both saturation and
        // value; blue's 208, 0.87 and 0.9 all fall inside.
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        assertEquals("package:" + SampleSkins.BLUE, result.getResultIntent().getDataString());
    }

    @Test
    public void hueRangeWrapsAroundZero() {
        // The red skin (#E53935) is about hue 1; a range from 350 to 10 holds it.
        ShadowActivity result = pick(355, 0.8f, 0.9f, 15, 0.2f, 0.2f);
        // Hue 1 is only reached from 355 if the range runs past 360 back to 0, so this match needs
        // the wrap.
        assertEquals("package:" + SampleSkins.RED, result.getResultIntent().getDataString());
    }

    @Test
    public void noSkinWithinToleranceCancels() {
        // No sample lies within hue 290 to 310 at these tighter tolerances, so the picker cancels
        // and sets no result intent.
        ShadowActivity result = pick(300, 0.8f, 0.8f, 10, 0.1f, 0.1f);
        assertEquals(Activity.RESULT_CANCELED, result.getResultCode());
        assertNull(result.getResultIntent());
    }
}
