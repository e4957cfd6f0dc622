/*
 * Tracks whether any activity of the app is resumed and reports foreground/background changes
 * through a callback, debounced by two seconds. Each resume raises a counter and each pause lowers
 * it, and both pass the new count to postMessage, which cancels any pending report and posts a new
 * one to a main-looper handler. The handler calls the callback only when the reported state
 * differs from the last one it delivered. Resuming or pausing WebLoginProviderManagementActivity
 * opens a two-second window in which reports are cancelled and not replaced.
 */
package com.altero.pugpigbolt.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.altero.pugpig.net.auth.WebLoginProviderManagementActivity;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.util.IRunnableWith;

/** Activity life cycle callbacks that track whether the app is in the foreground */
public class AppActivityLifeCycleCallbacks implements Application.ActivityLifecycleCallbacks
{
    /**
     * Wall-clock time in ms until which postMessage drops reports; 0 means no window is open.
     */
    private long suppressEventsUntilMs = 0;
    /**
     * Resumes minus pauses; above zero means an activity is showing.
     */
    private int  foregroundActivityCount = 0;
    private final Handler handler;

    public AppActivityLifeCycleCallbacks(IRunnableWith<Boolean> onAppForegroundChange)
    {
        handler = new ForegroundHandler(onAppForegroundChange);
    }

    private void postMessage(int count)
    {
        // A Message made with new Message() has what 0, so this cancels the report still waiting
        // from the last call. Only the last change within two seconds is delivered: pausing one
        // activity and resuming another gives counts 0 then 1, so the false report is cancelled
        // before it fires.
        handler.removeMessages(0);
        // The cancel above runs even inside a suppression window, so a pending report is dropped
        // too and nothing takes its place until the window ends.
        if(System.currentTimeMillis() > suppressEventsUntilMs)
        {
            suppressEventsUntilMs = 0;
            Message message = new Message();
            message.getData().putBoolean(ForegroundHandler.KEY, count > 0);
            handler.sendMessageDelayed(message, 2000);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {

    }

    @Override
    public void onActivityStarted(Activity activity)
    {

    }

    @Override
    public void onActivityResumed(Activity activity)
    {
        App.setTopmostActivity(activity);
        App.setForegroundActivity(activity);
        if(activity instanceof WebLoginProviderManagementActivity)
        {
            // Stops the login screen's resume from being reported as a foreground change for the
            // next two seconds.
            suppressEventsUntilMs = System.currentTimeMillis() + 2000;
        }

        // Pre-increment, so postMessage gets the count after this resume.
        postMessage(++foregroundActivityCount);
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
        App.setForegroundActivity(null);
        if(activity instanceof WebLoginProviderManagementActivity)
        {
            suppressEventsUntilMs = System.currentTimeMillis() + 2000;
        }

        postMessage(--foregroundActivityCount);
    }

    @Override
    public void onActivityStopped(Activity activity)
    {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle)
    {

    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {

    }

    private static class ForegroundHandler extends Handler
    {
        static final String KEY = "fg";
        /**
         * Last state delivered; because it starts false, the first true report fires the callback
         * and a first false report does not.
         */
        boolean isForeground = false;
        final IRunnableWith<Boolean> onAppForegroundChange;

        ForegroundHandler(IRunnableWith<Boolean> onAppForegroundChange)
        {
            // Bound to the main looper, so handleMessage and the callback run on the UI thread
            // whichever thread posted.
            super(Looper.getMainLooper());
            this.onAppForegroundChange = onAppForegroundChange;
        }

        @Override
        public void handleMessage(Message msg)
        {
            if(onAppForegroundChange != null)
            {
                boolean foreground = msg.getData().getBoolean(KEY);
                if(isForeground != foreground)
                {
                    isForeground = foreground;
                    App.getLog().i("App %s", isForeground ? "foregrounded" : "backgrounded");
                    onAppForegroundChange.run(isForeground);
                }
            }
        }
    }
}
