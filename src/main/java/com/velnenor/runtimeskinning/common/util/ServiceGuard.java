package com.velnenor.runtimeskinning.common.util;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Starts services while holding a partial wake lock that is released once the service has
 * handled the intent.
 */
public class ServiceGuard {
    /**
     * The key is random for each class load, so an extra added by any other sender never matches
     * it.
     */
    private static final String GUARDED_EXTRA = UUID.randomUUID().toString();
    /**
     * This fair lock serialises the lazy wake lock creation with every acquire and release.
     */
    private static volatile ReentrantLock sLock = new ReentrantLock(true);
    private static volatile PowerManager.WakeLock sWakeLock;

    /**
     * Behaves the same way as {@link android.content.Context#startService(android.content.Intent)
     * Context.startService(Intent)}, but holds a partial wake lock until the started service
     * returns from its onHandleIntent(Intent). The wake lock is released at once if the started
     * service is not a {@link GuardedIntentService} of this package.
     *
     * @param context The context in which we will be called
     * @param intent  Identifies the service to hold a guarded wake lock for and to be launched via
     *                {@link
     *                android.content.Context#startService(android.content.Intent)
     *                Context.startService(Intent)}, following the same rules as the latter.
     * @throws NullPointerException If {@code context} or {@code intent} is {@code null}
     */
    public static void startGuardedService(Context context, Intent intent) {
        if (context == null || intent == null) {
            throw new NullPointerException();
        }
        ComponentName component = null;
        sLock.lock();
        try {
            PowerManager.WakeLock wl = getPartialWakeLockLocked(context);
            // The wake lock is acquired before starting, so the device cannot sleep between
            // startService and onHandleIntent.
            wl.acquire();
            try {
                intent.putExtra(GUARDED_EXTRA, true);
                component = context.startService(intent);
                if (!isGuardedService(context, component)) {
                    Log.w("skin-core/skin-upholsterer", component + " is not a " +
                            GuardedIntentService.class.getSimpleName() +
                            ", releasing wake-lock");
                    component = null;
                }
            } finally {
                // A null component covers three cases: startService returned null, the service is
                // not guarded, or startService threw. Each drops the count taken above, because no
                // service will release it.
                if (component == null) {
                    wl.release();
                }
            }
        } finally {
            sLock.unlock();
        }
    }

    private static boolean isGuardedService(Context context, ComponentName service) {
        if (service == null) {
            return false;
        }
        // Class.forName below loads through this class's loader, so only services of this package
        // are checked.
        if (!TextUtils.equals(context.getPackageName(), service.getPackageName())) {
            // Not even in the same package - fail fast
            return false;
        }
        // In the same package, check service hierarchy to ensure it is a GuardedIntentService
        try {
            Class<GuardedIntentService> baseClass = GuardedIntentService.class;
            Class<?> serviceClass = Class.forName(service.getClassName());
            return baseClass.isAssignableFrom(serviceClass);
        } catch (ClassNotFoundException e) {
            Log.w("skin-core/skin-upholsterer", "Could not find " + service.getClassName(), e);
            return false;
        }
    }

    private static void exitGuardedService(Context context) {
        sLock.lock();
        try {
            PowerManager.WakeLock wl = getPartialWakeLockLocked(context);
            // The isHeld check avoids releasing a reference counted lock that has no outstanding
            // count, which would throw.
            if (wl.isHeld()) {
                wl.release();
            }
        } finally {
            sLock.unlock();
        }
    }

    /**
     * The caller must hold sLock. All guarded starts share one wake lock.
     */
    private static PowerManager.WakeLock getPartialWakeLockLocked(Context context) throws
            IllegalStateException {
        if (!sLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("mLock must be held");
        }
        if (sWakeLock == null) {
            PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(
                    Context.POWER_SERVICE);
            if (pm != null) {
                sWakeLock = pm.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK,
                        ServiceGuard.class.getSimpleName());
                // Reference counting pairs each acquire with one release. With two guarded
                // services running, the wake lock stays held until both have returned.
                sWakeLock.setReferenceCounted(true);
            } else {
                throw new NullPointerException("No PowerManager instance found");
            }
        }
        return sWakeLock;
    }

    /**
     * An {@link IntentService} that participates in the guarding of launching services with partial
     * wake locks held - see {@link #startGuardedService(android.content.Context,
     * android.content.Intent)}. Such services should sub-class this class instead of
     * {@link IntentService} and they <b>must</b> implement {@link
     * #onHandleIntentGuarded(android.content.Intent)} instead of {@link
     * #onHandleIntent(Intent)}
     */
    public static abstract class GuardedIntentService extends IntentService {
        /**
         * Creates a new GuardedIntentService with the given name.
         *
         * @param name Used to name the worker thread, important only for debugging.
         */
        public GuardedIntentService(String name) {
            super(name);
        }

        /**
         * Implemented in subclasses to handle intents. For intents sent by
         * startGuardedService(Context, Intent) the following holds: <ul> <li>A
         * partial wake lock has been held before this method was called</li> <li>The partial
         * wake lock will be released upon return from this method.</li> </ul>
         */
        protected abstract void onHandleIntentGuarded(Intent intent);

        @Override
        protected final void onHandleIntent(Intent intent) {
            // The extra is read and removed before subclass code runs. Handlers never see it, and
            // an intent that is sent on again is not counted as guarded twice.
            boolean wasGuarded = intent.getBooleanExtra(ServiceGuard.GUARDED_EXTRA, false);
            intent.removeExtra(GUARDED_EXTRA);
            try {
                onHandleIntentGuarded(intent);
            } finally {
                if (wasGuarded) {
                    // Release the wake lock held by the starter of this service
                    ServiceGuard.exitGuardedService(this);
                }
            }
        }
    }
}
