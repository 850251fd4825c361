/*
 * Builds and posts status-bar notifications about skin packages, and cancels them again.
 * getNotification returns a built notification without posting it, while addNotification posts one
 * straight away and adds an apply action. Both take their tap behaviour from getContentIntent,
 * which opens the skin picker filtered to the package or returns an intent from RuntimeSkinning
 * that changes the current skin. IDs come from getNotificationId, so posting and clearing agree on
 * the ID for a given package name.
 */
package com.velnenor.runtimeskinning.picker.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.velnenor.runtimeskinning.RuntimeSkinning;
import com.velnenor.runtimeskinning.core.R;
import com.velnenor.runtimeskinning.picker.SkinPickerActivity;
import com.velnenor.runtimeskinning.picker.items.Skin;

@SuppressWarnings("javadoc")
public class NotificationHelper {

    /**
     * Builds the notification but leaves posting it to the caller; the text comes from contentRes
     * and ongoing decides whether the user can swipe it away.
     */
    public static Notification getNotification(Context context, PackageInfo pkg, int contentRes, boolean ongoing)
            throws RemoteException {
        // pkg is checked before the label lookup below dereferences it, so a null package fails
        // with IllegalArgumentException rather than NullPointerException.
        if (pkg == null) {
            throw new IllegalArgumentException();
        }

        Notification.Builder builder;

        CharSequence title = pkg.applicationInfo.loadLabel(context.getPackageManager());

        // Auto-cancel removes the notification once it is tapped, and only-alert-once keeps later
        // updates under the same ID from alerting again.
        builder = new Notification.Builder(context)
                .setContentIntent(getContentIntent(context, pkg, PendingIntent.FLAG_CANCEL_CURRENT))
                .setContentTitle(title)
                .setContentText(context.getString(contentRes))
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .setOngoing(ongoing)
                .setSmallIcon(R.drawable.ic_stat_notification);

        return builder.build();
    }

    /**
     * Posts a high-priority notification for the skin, with a tap intent and an extra action that
     * applies the skin directly.
     */
    public static void addNotification(Context context, Skin skin) {
        if(context == null || skin == null) {
            throw new NullPointerException();
        }
        final PackageInfo pi = skin.getPackageInfo();
        // Both flags are read from the package's ApplicationInfo, so a preinstalled package or an
        // updated one gets the "updated" text and any other package gets "installed".
        final boolean systemApp = (pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        final boolean systemAppUpdated = (pi.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;

        int contentRes = R.string.notification_installed;
        if (systemAppUpdated || systemApp) {
            contentRes = R.string.notification_updated;
        }

        CharSequence title = pi.applicationInfo.loadLabel(context.getPackageManager());
        try {
            final Intent intent = new RuntimeSkinning().newChangeCurrentSkinAndResourcesIntent(context, pi, false);
            // The apply intent starts in a new task and clears any task it would have joined, so
            // applying never stacks on top of an existing task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // This request code differs from the 0 used by getContentIntent, which keeps the two
            // PendingIntents separate when FLAG_CANCEL_CURRENT replaces one of them.
            final PendingIntent actionPendingIntent = PendingIntent.getActivity(context, R.id.action_apply_theme, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            Notification.Builder builder = new Notification.Builder(context)
                    .setContentIntent(getContentIntent(context, pi, PendingIntent.FLAG_CANCEL_CURRENT))
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(true)
                    .setContentTitle(title)
                    .setContentText(context.getString(contentRes))
                    .setOngoing(false)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setSmallIcon(R.drawable.ic_stat_notification)
                    .addAction(R.drawable.ic_stat_notification_action_apply,
                            context.getString(R.string.skin_picker_action_apply_theme), actionPendingIntent);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The ID is the package name's hash, so a second notification for the same package
            // replaces the first.
            notificationManager.notify(getNotificationId(skin), builder.build());

        } catch (RemoteException re) {
            // RuntimeSkinning calls throw RemoteException; in that case nothing is posted and the
            // error is only logged.
            Log.e("skin-core/skin-selector", "Error creating notification", re);
        }
    }

    /**
     * A null context is ignored, and the ID must be derived exactly as in addNotification for the
     * cancel to match.
     */
    public static void clearNotification(Context context, String packageName) {
        if (context != null) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.cancel(getNotificationId(packageName));
        }
    }

    public static void clearAllNotifications(Context context) {
        if (context != null) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // cancelAll removes every notification this app has posted, not only the skin ones.
            notificationManager.cancelAll();
        }
    }

    /**
     * The boolean resource decides the target first; only when it is false does the package type
     * matter.
     */
    private static PendingIntent getContentIntent(Context context, PackageInfo pkg, int flags) throws RemoteException {
        Intent intent;
        if (context.getResources().getBoolean(R.bool.skin_notification_start_picker_activity)) {
          intent = getStartPickerIntent(context, pkg);
        } else {
          RuntimeSkinning theming = new RuntimeSkinning();
          // A skin package gets an intent that changes the current skin, and any other package
          // opens the picker filtered to that package.
          if (theming.isSkin(context, pkg)) {
            intent = theming.newChangeCurrentSkinAndResourcesIntent(context, pkg, 0);
          } else {
            // If the package is not a theme, start the theme picker with filter
            intent = getStartPickerIntent(context, pkg);
          }
        }
        // Request code 0 is shared by every content intent, so with FLAG_CANCEL_CURRENT the newest
        // call replaces the earlier PendingIntent.
        return PendingIntent.getActivity(context, 0, intent, flags);
    }

    /**
     * The package is carried as a "package:" data URI, and a null package gives an unfiltered
     * picker.
     */
    private static Intent getStartPickerIntent(Context context, PackageInfo pkg) {
        Intent intent = new Intent("com.sonyericsson.theme.intent.action.SET_RUNTIME_THEME");

        if (pkg != null) {
            intent.setData(Uri.parse("package:" + pkg.packageName));
        }
        // The explicit component makes SkinPickerActivity the target no matter which activities
        // declare the action string.
        intent.setComponent(new ComponentName(context, SkinPickerActivity.class));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    /**
     * @see #getNotificationId(String)
     */
    public static int getNotificationId(Skin skin) {
        return getNotificationId(skin.getPackageInfo().packageName);
    }

    /**
     * Get the {@link android.app.Notification} ID for the notification associated with
     * the specified skin package. Use the returned ID (via
     * {@link android.app.NotificationManager#cancel(int)}, for example) to explicitly cancel
     * notifications associated with the skin.
     */
    public static int getNotificationId(String packageName) {
        // Equal names always give equal IDs; for example "ab" hashes to 97 × 31 + 98 = 3105.
        return packageName.hashCode();
    }
}
