/*
 * Checks the notifications posted after package broadcasts. packageEvent delivers a broadcast
 * through Start.deliver and expects it to start PackageInstallService, then runs that service by
 * hand. notifications then reads what the notification manager holds. A downloaded skin that is
 * added gets a notification with an Apply action, and removing the package clears it. A
 * preinstalled skin is announced as updated, and a package without a skin definition gets no
 * notification at all.
 */
package com.velnenor.runtimeskinning.picker.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import com.velnenor.host.SampleSkins;
import com.velnenor.host.Start;
import com.velnenor.runtimeskinning.RuntimeSkinning;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PackageInstallReceiverTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    /** Delivers a package broadcast as the platform does and runs the service it starts. */
    private void packageEvent(String action, String packageName) throws Exception {
        Start.deliver(new Intent(action, Uri.parse("package:" + packageName)));
        Intent started = shadowOf(mApp).getNextStartedService();
        // The broadcast must start PackageInstallService; any other first service fails the test
        // here.
        assertEquals(PackageInstallService.class.getName(), started.getComponent().getClassName());
        // The service does its work on handleIntent, which runs synchronously here so
        // notifications can be read right after.
        Robolectric.buildIntentService(PackageInstallService.class, started).create()
                .handleIntent();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) mApp.getSystemService(
                android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void installedSkinIsAnnouncedWithApplyActionUntilRemoved() throws Exception {
        SampleSkins.installAll();
        packageEvent(Intent.ACTION_PACKAGE_ADDED, SampleSkins.GREEN);

        List<Notification> posted = notifications();
        // Exactly one notification follows a single added skin.
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("Green", notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                .toString());
        assertEquals("New theme installed", notification.extras
                .getCharSequence(Notification.EXTRA_TEXT).toString());
        // The Apply action is the first action on the notification.
        Notification.Action apply = notification.actions[0];
        assertEquals("Apply", apply.title.toString());
        // getSavedIntent gives back the intent wrapped in the action's PendingIntent.
        Intent applyIntent = shadowOf(apply.actionIntent).getSavedIntent();
        // Only the component and the data are compared with the public intent; the flags extra
        // must be FLAG_DO_NOT_SHOW_UI alone, so applying from the notification shows no screen.
        Intent expected = new RuntimeSkinning().newChangeCurrentSkinAndResourcesIntent(mApp,
                mApp.getPackageManager().getPackageInfo(SampleSkins.GREEN, 0), false);
        assertEquals(expected.getComponent(), applyIntent.getComponent());
        assertEquals(expected.getData(), applyIntent.getData());
        assertEquals(RuntimeSkinning.FLAG_DO_NOT_SHOW_UI,
                applyIntent.getIntExtra("com.velnenor.runtimeskinning.flags", 0));

        // The REMOVED event for the same package clears its notification.
        packageEvent(Intent.ACTION_PACKAGE_REMOVED, SampleSkins.GREEN);
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void preinstalledSkinIsAnnouncedAsUpdatedAndPlainAppNotAtAll() throws Exception {
        SampleSkins.installAll();
        // PLAIN has no skin definition, so its ADDED event posts nothing.
        packageEvent(Intent.ACTION_PACKAGE_ADDED, SampleSkins.PLAIN);
        assertTrue(notifications().isEmpty());

        packageEvent(Intent.ACTION_PACKAGE_ADDED, SampleSkins.BLUE);
        // BLUE is preinstalled, so its ADDED event reads as an update rather than a new install.
        assertEquals("Theme updated", notifications().get(0).extras
                .getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
