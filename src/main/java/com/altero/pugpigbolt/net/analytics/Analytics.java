package com.altero.pugpigbolt.net.analytics;

import android.app.Activity;
import android.graphics.Point;
import android.util.Size;

import java.util.Map;

/**
 * An analytics provider. AnalyticsDispatcher hands every tracked call to each registered provider;
 * a provider overrides what it records. Providers other than AnalyticsLog are built by name with a
 * single BoltConfig.ThirdPartyAnalyticsConfig argument.
 */
public abstract class Analytics {

    public void setScreen(Activity activity, String screenName, Map<String, String> params) {
    }

    public void trackEvent(String name, Map<String, String> params) {
    }

    public void didScroll(Activity activity, Point offset, Size contentSize) {
    }
}
