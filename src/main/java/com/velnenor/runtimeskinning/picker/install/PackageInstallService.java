/*
 * Handles package-added and package-removed broadcasts on an IntentService worker thread. When a
 * newly added package can be resolved, it shows a foreground "verifying" notification and runs
 * skin verification, then either posts a notification for the skin or clears the one for that
 * package; a removal only clears that package's notification. The static
 * startBlockingNotifications and stopBlockingNotifications pair binds and unbinds a
 * NotificationBlocker. While any client is bound, mBound is true and onHandleIntent drops every
 * package intent, and when the blocker connects it clears all notifications. The object returned
 * by the start call should be passed to the stop call to end the block.
 */
package com.velnenor.runtimeskinning.picker.install;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.velnenor.runtimeskinning.common.util.UriUtil;
import com.velnenor.runtimeskinning.core.R;
import com.velnenor.runtimeskinning.picker.SkinManager;
import com.velnenor.runtimeskinning.picker.items.Skin;
import com.velnenor.runtimeskinning.picker.notifications.NotificationHelper;
import com.velnenor.runtimeskinning.verification.SkinVerificationHelper;

import java.lang.reflect.InvocationTargetException;

/**
 * A service for verifying skins when they are installed.
 */
public class PackageInstallService extends IntentService {

    /**
     * True from onBind until onUnbind; Android calls onUnbind once the last client has unbound, so
     * this tells whether any blocker is still connected.
     */
    private boolean mBound;

    /**
     * Handed to binding clients only so that the bind succeeds; it exposes no methods.
     */
    private final IBinder mBinder = new LocalBinder();

    public PackageInstallService() {
        super(PackageInstallService.class.getSimpleName());
    }

    /**
     * Start blocking all incoming notifications.
     * @param context the context to use
     * @return a notification blocker to pass to {@link #stopBlockingNotifications} when the
     * blocking should be aborted. May be null if the blocking could not be done.
     */
    public static Object startBlockingNotifications(Context context) {
        NotificationBlocker nb = new NotificationBlocker(context);
        // Flag 1 is Context.BIND_AUTO_CREATE, so the bind creates the service if needed; a false
        // result means no connection exists, and null is returned, which stopBlockingNotifications
        // accepts.
        if (context.bindService(new Intent(context, PackageInstallService.class), nb, 1)) {
            nb.mBound = true;
        } else {
            nb = null;
        }
        return nb;
    }

    /**
     * Stop blocking all incoming notifications.
     * @param notificationBlocker a notification blocker previously returned from
     * {@link #startBlockingNotifications}. May be null.
     */
    public static void stopBlockingNotifications(Object notificationBlocker) {
        // The instanceof test also rejects null, and the mBound check turns a second call with the
        // same blocker into a no-op instead of a second unbind.
        if (notificationBlocker instanceof NotificationBlocker) {
            NotificationBlocker nb = (NotificationBlocker)notificationBlocker;
            if (nb.mBound) {
                nb.mBound = false;
                nb.mContext.unbindService(nb);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        mBound = true;
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        mBound = false;
        return super.onUnbind(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        Uri data = intent.getData();

        // Intents that arrive while a blocker is bound are discarded rather than deferred, so this
        // service never verifies a package added during blocking; intents without an action or
        // data are ignored as well.
        if (!mBound && data != null && action != null) {
            String packageName = UriUtil.getPackageName(data);

            if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                onPackageInstalled(packageName);
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                onPackageRemoved(packageName);
            }
        }
    }

    private void onPackageInstalled(String packageName) {
        // Covers a URI from which no package name could be read, whether the result is null or
        // empty.
        if (TextUtils.isEmpty(packageName)) {
            return;
        }

        try {
            PackageManager pm = getPackageManager();
            // Throws NameNotFoundException if the package is gone again by the time this runs; the
            // catch below then clears its notification.
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            Skin skin = new SkinManager(this).getSkin(packageName);

            // The notification id is per package, and foreground mode keeps the service running
            // and visible during verification; stopForeground(true) then removes that notification
            // before the result is posted.
            startForeground(NotificationHelper.getNotificationId(packageName),
                    NotificationHelper.getNotification(this, pi,
                            R.string.notification_verifying, true));
            boolean isSkin = skin != null;
            new SkinVerificationHelper(this).verifyPackageUpdate(packageName);
            stopForeground(true);

            // The skin lookup happened before verification, so this choice reflects whether the
            // package was a skin at that earlier point.
            if (isSkin) {
                NotificationHelper.addNotification(this, skin);
            } else {
                NotificationHelper.clearNotification(this, packageName);
            }
        } catch (PackageManager.NameNotFoundException ignored) {
            NotificationHelper.clearNotification(this, packageName);
        } catch (RemoteException ignored) {
            NotificationHelper.clearNotification(this, packageName);
        } catch (InvocationTargetException e) {
            Log.e("skin-core/skin-selector", "Unexpected exception caught when verifying "
                    + packageName, e);
            NotificationHelper.clearNotification(this, packageName);
        }
    }

    private void onPackageRemoved(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        NotificationHelper.clearNotification(this, packageName);
    }


    private static class LocalBinder extends Binder {
    }

    private static class NotificationBlocker implements ServiceConnection {

        /**
         * The same context is used for bindService and unbindService, so the unbind matches the
         * earlier bind of this connection.
         */
        final Context mContext;

        boolean mBound;

        NotificationBlocker(Context context) {
            mContext = context;
            mBound = false;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Runs when the connection is established and clears every notification the helper
            // manages, so a blocking period starts with none shown.
            NotificationHelper.clearAllNotifications(mContext);
        }
    }
}
