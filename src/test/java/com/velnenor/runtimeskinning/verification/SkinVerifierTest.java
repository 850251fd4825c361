/*
 * Each verification case installs one overlay APK under the red skin's package, runs
 * SkinVerificationHelper on it and reads the stored verdict back through
 * RuntimeSkinning.isVerified; those cases differ only in the overlay, the FLAG_SYSTEM bit and the
 * permission grants. The last two cases test XmlSkinPermissionsFactory alone and how
 * BlockingTaskQueue behaves when a waiting caller is interrupted.
 */
package com.velnenor.runtimeskinning.verification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.velnenor.host.SampleSkins;
import com.velnenor.runtimeskinning.RuntimeSkinning;
import com.velnenor.runtimeskinning.VerificationStoreStandIn;
import com.velnenor.runtimeskinning.verification.permissions.xml.XmlSkinPermissionsFactory;
import com.velnenor.runtimeskinning.verification.res.stream.jasset.JAssetResourceQualifierFactory;
import com.velnenor.runtimeskinning.verification.util.BlockingTaskQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Verification of skins against the app's rules for the platform's resources, through the app's
 * RuntimeSkinVerification over the platform's store (a host stand-in). The red skin is installed
 * with an overlay of the test data (src/test/apk/verify_*) in place of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class SkinVerifierTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final PackageManager mPm = mContext.getPackageManager();
    private final RuntimeSkinning mSkinning = new RuntimeSkinning();

    @Before
    public void installPlatformAndSkins() throws Exception {
        VerificationStoreStandIn.install();
        SampleSkins.installAll();
    }

    /** Verifies the installed red skin as the app's service does, and reads the verdict back. */
    private boolean verifyRed() throws Exception {
        new SkinVerificationHelper(mContext).verifySkin(SampleSkins.RED, false);
        return mSkinning.isVerified(mContext, mPm.getPackageInfo(SampleSkins.RED, 0));
    }

    @Test
    public void overlayWithinRulesIsVerified() throws Exception {
        // install reads the overlay APK, keeps the uid already given to RED and replaces what the
        // package manager held for it.
        SampleSkins.install("red_verify_good", 0);
        assertTrue(verifyRed());
    }

    @Test
    public void overlaysBreakingRulesAreNotVerified() throws Exception {
        for (String overlay : new String[] {"verify_colour", "verify_size", "verify_type",
                "verify_forbidden", "verify_asset"}) {
            SampleSkins.install("red_" + overlay, 0);
            // Each pass installs over the one before, so each verdict belongs to the overlay just
            // installed, and the overlay's name becomes the failure message.
            assertFalse(overlay, verifyRed());
        }
    }

    @Test
    public void trustedSkinPassesUnchecked() throws Exception {
        // verify_forbidden fails in the loop above; with FLAG_SYSTEM ORed into its application
        // flags by install, the test expects it to pass.
        SampleSkins.install("red_verify_forbidden", ApplicationInfo.FLAG_SYSTEM);
        assertTrue(verifyRed());
    }

    @Test
    public void skinWithoutRuntimeSkinPermissionFails() throws Exception {
        SampleSkins.install("red_verify_good", 0);
        PackageInfo red = mPm.getPackageInfo(SampleSkins.RED, PackageManager.GET_PERMISSIONS);
        // A new int array is all zeros, so no requested permission keeps the
        // REQUESTED_PERMISSION_GRANTED that install set on each one; reinstalling this PackageInfo
        // puts the ungranted state in place.
        red.requestedPermissionsFlags = new int[red.requestedPermissions.length];
        shadowOf(mPm).installPackage(red);
        assertFalse(verifyRed());
    }

    @Test
    public void targetDeclaringOnlyNewestRulesHasSkinPermissions() {
        SampleSkins.install("v3target", ApplicationInfo.FLAG_SYSTEM);
        assertTrue(new XmlSkinPermissionsFactory(new JAssetResourceQualifierFactory(), true)
                .hasSkinPermissions(mContext, "com.velnenor.v3target"));
    }

    /** A verification interrupted while queued behind another leaves its package free. */
    @Test
    public void interruptedQueuedVerificationFreesItsPackage() throws Exception {
        BlockingTaskQueue<String, String> queue = new BlockingTaskQueue<>();
        CountDownLatch running = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        ExecutorService pool = Executors.newCachedThreadPool();
        try {
            // The BLUE task counts running down and then blocks until release, so the RED call
            // below arrives while this task is still running.
            pool.submit(() -> queue.getResult(SampleSkins.BLUE, () -> {
                running.countDown();
                release.await();
                return SampleSkins.BLUE;
            }));
            running.await();
            Thread queued = new Thread(() -> {
                try {
                    queue.getResult(SampleSkins.RED, () -> SampleSkins.RED);
                } catch (Exception expected) {
                    // interrupted while waiting for its turn
                }
            });
            queued.start();
            // Thread.State.WAITING means the thread is parked without a timeout, here expected
            // inside getResult, so the interrupt lands while it waits and not before it reaches
            // the queue.
            while (queued.getState() != Thread.State.WAITING) {
                Thread.sleep(10);
            }
            queued.interrupt();
            // join makes sure the interrupted call has returned before BLUE's task is released.
            queued.join();
            release.countDown();
            // The ten-second limit makes get throw TimeoutException, failing the test rather than
            // hanging it, if this fresh RED call cannot get through.
            assertEquals(SampleSkins.RED, pool.submit(() -> queue.getResult(SampleSkins.RED,
                    () -> SampleSkins.RED)).get(10, TimeUnit.SECONDS));
        } finally {
            // shutdownNow interrupts the pool's threads, so a BLUE task still blocked on release
            // after a failed assertion does not keep running.
            pool.shutdownNow();
        }
    }
}
