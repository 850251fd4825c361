/*
 * Stand-in for the maker's analytics helper library, which no registry serves: while subscribed,
 * a change of the user's analytics setting is read again into EasyTracker.
 */
package com.velnenor.gahelper;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

public class GaHelperSubscriber {
    private final Context mContext;

    private final ContentObserver mObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            GaHelper.readAndSetGaEnabled(mContext);
        }
    };

    public GaHelperSubscriber(Context context) {
        mContext = context.getApplicationContext();
    }

    public void subscribeGaSettingChanges() {
        mContext.getContentResolver().registerContentObserver(
                Settings.System.getUriFor(GaHelper.GA_ENABLED), false, mObserver);
    }

    public void unsubscribeGaSettingChanges() {
        mContext.getContentResolver().unregisterContentObserver(mObserver);
    }
}
