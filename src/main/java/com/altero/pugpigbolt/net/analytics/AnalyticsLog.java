/*
 * Logs every screen and event a dispatcher sends it at debug level, with the params map in its
 * default string form. The config argument is never used.
 */
package com.altero.pugpigbolt.net.analytics;

import android.app.Activity;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.domain.BoltConfig;

import java.util.Map;

/**
 * Writes every tracked screen and event to the app log.
 */
public class AnalyticsLog extends Analytics {

    public AnalyticsLog(BoltConfig.EmptyConfig config) {
    }

    @Override
    public void setScreen(Activity activity, String screenName, Map<String, String> params) {
        App.getLog().d("Analytics screen: %s %s", screenName, params);
    }

    @Override
    public void trackEvent(String name, Map<String, String> params) {
        App.getLog().d("Analytics event: %s %s", name, params);
    }
}
