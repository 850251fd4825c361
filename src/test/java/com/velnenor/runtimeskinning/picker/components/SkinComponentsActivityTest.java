/*
 * Checks SkinComponentsActivity, which is opened for a package: URI and starts
 * SkinVerificationService for that skin. The skin's components are listed only after the
 * verification has run. Tests run the started service by hand through runVerification, then read
 * the screen and the isVerified answer for each sample. A package that is not installed makes the
 * screen finish straight away.
 */
package com.velnenor.runtimeskinning.picker.components;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.velnenor.host.SampleSkins;
import com.velnenor.host.Start;
import com.velnenor.runtimeskinning.RuntimeSkinning;
import com.velnenor.runtimeskinning.verification.SkinVerificationService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SkinComponentsActivityTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @After
    public void closeScreens() {
        Start.closeAll();
    }

    /**
     * setup runs the activity through resume, and Start.settle lets work posted during start-up
     * run before the screen is read.
     */
    private static Activity open(String packageName) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(),
                SkinComponentsActivity.class).setData(Uri.parse("package:" + packageName));
        Activity activity = Robolectric.buildActivity(SkinComponentsActivity.class, intent)
                .setup().get();
        Start.settle();
        return activity;
    }

    /** Runs the verification that the components screen started, as the platform would. */
    private void runVerification() {
        Intent verify;
        // Skips other started services until the verification one; if none is queued,
        // getNextStartedService yields null and the loop fails with a NullPointerException.
        do {
            verify = shadowOf(mApp).getNextStartedService();
        } while (!SkinVerificationService.class.getName().equals(
                verify.getComponent().getClassName()));
        Robolectric.buildIntentService(SkinVerificationService.class, verify).create()
                .handleIntent();
    }

    @Test
    public void componentsScreenVerifiesSkinAndListsItsOverlays() throws Exception {
        Start.launch();
        Activity green = open(SampleSkins.GREEN);
        // Before verification has run, the components are not listed yet.
        assertFalse(Start.screen(green).contains("System"));
        runVerification();
        String screen = Start.screen(green, "System", true);
        // Once verified, the screen shows the Components header with the System entry and its
        // colours-and-graphics line.
        assertTrue(screen, screen.contains("Components\nSystem\nColours and graphics"));

        // RED is opened and run through verification too, but isVerified below answers false for
        // it while GREEN passes.
        open(SampleSkins.RED);
        runVerification();
        RuntimeSkinning skinning = new RuntimeSkinning();
        assertTrue(skinning.isVerified(mApp, mApp.getPackageManager()
                .getPackageInfo(SampleSkins.GREEN, 0)));
        assertFalse(skinning.isVerified(mApp, mApp.getPackageManager()
                .getPackageInfo(SampleSkins.RED, 0)));
    }

    @Test
    public void missingSkinClosesScreen() {
        // The package cannot be found, so the activity finishes during setup.
        assertTrue(open("com.velnenor.skin.missing").isFinishing());
    }
}
