/*
 * Checks the RuntimeSkinning entry points against the sample skin packages. These cover storing,
 * reading back and clearing the current skin, and refusing a package that has no skin definition.
 * They also cover building the change-skin intent and the isTrusted answer for a preinstalled and
 * a downloaded skin. Every test builds its PackageInfo through info, so the package must be
 * installed at that moment or getPackageInfo throws NameNotFoundException and the test fails.
 */
package com.velnenor.runtimeskinning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.velnenor.host.SampleSkins;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RuntimeSkinningTest {
    /**
     * All calls get this one application context, so what setCurrentSkin stores is read back by
     * getCurrentSkin through the same context.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final RuntimeSkinning mSkinning = new RuntimeSkinning();

    @Before
    public void installSkins() {
        // Runs before each test so that info can resolve the GREEN, RED, BLUE and PLAIN sample
        // packages.
        SampleSkins.installAll();
    }

    /**
     * Flags 0 asks only for the basic package fields; a package that is not installed throws
     * NameNotFoundException here.
     */
    private PackageInfo info(String packageName) throws Exception {
        return mContext.getPackageManager().getPackageInfo(packageName, 0);
    }

    @Test
    public void currentSkinIsSetReadBackAndCleared() throws Exception {
        mSkinning.setCurrentSkin(mContext, info(SampleSkins.GREEN));
        PackageInfo current = mSkinning.getCurrentSkin(mContext);
        assertEquals(SampleSkins.GREEN, current.packageName);
        // The PackageInfo handed back carries the application's meta-data, including the key that
        // marks a package as a skin.
        assertTrue(current.applicationInfo.metaData
                .containsKey("com.velnenor.runtimeskinning.SKIN_DEFINITION"));

        // Passing null clears the stored skin, after which getCurrentSkin returns null.
        mSkinning.setCurrentSkin(mContext, null);
        assertNull(mSkinning.getCurrentSkin(mContext));
    }

    @Test
    public void uninstalledCurrentSkinReadsAsNone() throws Exception {
        mSkinning.setCurrentSkin(mContext, info(SampleSkins.RED));
        // Removing the package after it was stored makes getCurrentSkin answer null rather than a
        // package that no longer exists.
        org.robolectric.Shadows.shadowOf(mContext.getPackageManager())
                .removePackage(SampleSkins.RED);
        assertNull(mSkinning.getCurrentSkin(mContext));
    }

    @Test(expected = IllegalArgumentException.class)
    public void packageWithoutSkinDefinitionIsRefused() throws Exception {
        // PLAIN has no skin-definition meta-data, so setCurrentSkin throws
        // IllegalArgumentException.
        mSkinning.setCurrentSkin(mContext, info(SampleSkins.PLAIN));
    }

    @Test
    public void changeSkinIntentCarriesPackageAndFlags() throws Exception {
        // The flags are OR-ed bits and must come back unchanged in the flags extra.
        int flags = RuntimeSkinning.FLAG_DO_NOT_SHOW_UI | RuntimeSkinning.FLAG_USE_STATIC_WALLPAPER;
        Intent intent = mSkinning.newChangeCurrentSkinAndResourcesIntent(mContext,
                info(SampleSkins.RED), flags);
        assertEquals("package:" + SampleSkins.RED, intent.getDataString());
        assertEquals(flags, intent.getIntExtra("com.velnenor.runtimeskinning.flags", 0));
        // The intent names this app's own component and resolves to SkinPreviewActivity.
        assertEquals(mContext.getPackageName(), intent.getComponent().getPackageName());
        assertEquals("com.velnenor.runtimeskinning.picker.preview.SkinPreviewActivity",
                mContext.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
    }

    @Test
    public void systemSkinIsTrustedAndDownloadedIsNot() throws Exception {
        // BLUE is the sample listed under Preinstalled and GREEN under Downloaded; isTrusted
        // answers true only for BLUE.
        assertTrue(mSkinning.isTrusted(mContext, info(SampleSkins.BLUE)));
        assertFalse(mSkinning.isTrusted(mContext, info(SampleSkins.GREEN)));
    }
}
