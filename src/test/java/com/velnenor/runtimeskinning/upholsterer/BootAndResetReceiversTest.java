/*
 * Sets the green sample skin as current before each test, then delivers one system event per test
 * and checks what the receivers do. Started services are read in order from Robolectric's record
 * and, where the test needs their effect, run by hand with the recorded intent; the soft reset
 * expects a chain of two service starts.
 */
package com.velnenor.runtimeskinning.upholsterer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.velnenor.host.MediaProviderStandIn;
import com.velnenor.host.SampleSkins;
import com.velnenor.host.Start;
import com.velnenor.runtimeskinning.RuntimeSkinning;
import com.velnenor.runtimeskinning.VerificationStoreStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BootAndResetReceiversTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final RuntimeSkinning mSkinning = new RuntimeSkinning();

    @Before
    public void setCurrentSkin() throws Exception {
        // Order matters: SampleSkins.installAll must install GREEN before getPackageInfo below
        // looks it up, or that call throws NameNotFoundException.
        VerificationStoreStandIn.install();
        SampleSkins.installAll();
        MediaProviderStandIn.register();
        // A 64x64 suggestion keeps the desired wallpaper size read back from WallpaperManager
        // above zero; the first test checks that a wallpaper bitmap gets set.
        WallpaperManager.getInstance(mApp).suggestDesiredDimensions(64, 64);
        mSkinning.setCurrentSkin(mApp,
                mApp.getPackageManager().getPackageInfo(SampleSkins.GREEN, 0));
    }

    @Test
    public void initialBootAppliesCurrentSkinWithInitialSetupFlags() throws Exception {
        Start.deliver(new Intent(mApp, InitialBootReceiver.class));

        Intent apply = shadowOf(mApp).getNextStartedService();
        assertEquals(ApplySkinService.class.getName(), apply.getComponent().getClassName());
        // Missing extras read as 0 and false, so both checks fail when an extra is absent; the
        // flags must equal the three ORed together exactly, so any extra bit fails too.
        int flags = apply.getIntExtra(ApplySkinService.EXTRA_FLAGS, 0);
        assertEquals(ApplySkinService.DEFAULT_FLAGS | ApplySkinService.FLAG_DEFAULT_WALLPAPER
                | ApplySkinService.FLAG_INITIAL_SETUP, flags);
        assertTrue(apply.getBooleanExtra(ApplySkinService.EXTRA_STATIC_WALLPAPER_PREFERRED, false));

        Robolectric.buildIntentService(ApplySkinService.class, apply).create().handleIntent();
        assertNotNull(shadowOf(WallpaperManager.getInstance(mApp))
                .getBitmap(WallpaperManager.FLAG_SYSTEM));
    }

    @Test
    public void softResetReturnsToPlatformDefaultSkin() throws Exception {
        Start.deliver(new Intent(mApp, SoftResetReceiver.class));

        Intent reset = shadowOf(mApp).getNextStartedService();
        assertEquals(SetDefaultSkinService.class.getName(), reset.getComponent().getClassName());
        Robolectric.buildIntentService(SetDefaultSkinService.class, reset).create().handleIntent();
        // BLUE is the package DefaultSkinConfigShadow gives for config_defaultSkinPackage.
        assertEquals(SampleSkins.BLUE, mSkinning.getCurrentSkin(mApp).packageName);
        // getNextStartedService removes what it returns, so this is the start that follows the
        // reset service's, expected from SetDefaultSkinService's own run.
        Intent apply = shadowOf(mApp).getNextStartedService();
        assertEquals(ApplySkinService.class.getName(), apply.getComponent().getClassName());
        assertEquals(SetDefaultSkinService.FLAGS,
                apply.getIntExtra(ApplySkinService.EXTRA_FLAGS, 0));
    }

    @Test
    public void platformUpgradeVerifiesUntrustedCurrentSkinAndKeepsItSet() throws Exception {
        Start.deliver(new Intent(Intent.ACTION_PRE_BOOT_COMPLETED));

        assertEquals(SampleSkins.GREEN, mSkinning.getCurrentSkin(mApp).packageName);
        // GREEN was installed without FLAG_SYSTEM, so this check expects the pre-boot handling to
        // have verified it while leaving it current.
        assertTrue(mSkinning.isVerified(mApp, mSkinning.getCurrentSkin(mApp)));
        // COMPONENT_ENABLED_STATE_DEFAULT means the receiver was never explicitly enabled or
        // disabled through the package manager.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                mApp.getPackageManager().getComponentEnabledSetting(
                        new ComponentName(mApp, PreBootCompletedReceiver.class)));
    }
}
