/*
 * Counts started and stopped activities through application lifecycle callbacks to tell when no
 * activity of the app is visible, and records the time that count falls to zero. When the first
 * activity starts again after more than the expiry interval, it broadcasts SessionExpired. The
 * callbacks are registered only when the context's application context is an Application;
 * otherwise this class sends no expiry.
 */
package com.altero.pugpigbolt.domain;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.altero.pugpigbolt.android.AppBroadcastReceiver;

/**
 * The user's session: it expires when the app has been in the background for 30 minutes, and
 * SessionExpired is broadcast when the app comes back after that.
 */
public class Session {
    private static final long EXPIRY_MILLIS = 30 * 60 * 1000;

    private final LocalBroadcastManager broadcastManager;
    private int startedActivities = 0;
    /**
     * Zero means the app has not yet gone to the background, so the first start after launch does
     * not count as a return.
     */
    private long backgroundedAt = 0;

    public Session(Context context, LocalBroadcastManager broadcastManager) {
        this.broadcastManager = broadcastManager;
        Context applicationContext = context.getApplicationContext();
        if (applicationContext instanceof Application) {
            ((Application) applicationContext).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityStarted(Activity activity) {
                    // The post-increment compares the count before this start, so only a move from
                    // zero to one started activity checks the interval. For example, coming back
                    // after 31 minutes sends the broadcast and coming back after 29 does not.
                    if (startedActivities++ == 0 && backgroundedAt != 0
                            && System.currentTimeMillis() - backgroundedAt > EXPIRY_MILLIS) {
                        AppBroadcastReceiver.sendBroadcast(Session.this.broadcastManager, AppBroadcastReceiver.Action.SessionExpired, null);
                    }
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    if (--startedActivities == 0) {
                        backgroundedAt = System.currentTimeMillis();
                    }
                }

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }

                @Override
                public void onActivityResumed(Activity activity) {
                }

                @Override
                public void onActivityPaused(Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                }
            });
        }
    }
}
