package com.altero.pugpigbolt;

import android.app.Application;

import androidx.work.Configuration;

import com.altero.pugpigbolt.android.AppActivityLifeCycleCallbacks;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;

/**
 * The application: builds every service through App.init and reports the app coming to the
 * foreground. WorkManager initialises itself on first use from the configuration given here.
 */
public class BoltApplication extends Application implements Configuration.Provider {

    @Override
    public void onCreate() {
        super.onCreate();

        App.INSTANCE.init(this, getPackageName() + ".share");

        registerActivityLifecycleCallbacks(new AppActivityLifeCycleCallbacks(isForeground -> {
            if (isForeground) {
                AppBroadcastReceiver.sendBroadcast(App.getBroadcastManager(), AppBroadcastReceiver.Action.ApplicationForegrounded, null);
            }
        }));
    }

    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().setDefaultProcessName(getPackageName()).build();
    }
}
