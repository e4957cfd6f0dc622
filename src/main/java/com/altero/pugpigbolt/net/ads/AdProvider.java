package com.altero.pugpigbolt.net.ads;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

/**
 * An ad network. R.string.ad_provider names the class; it is built with no arguments.
 */
public interface AdProvider {

    interface AdListener {
        void onAdLoaded();

        void onAdFailed();
    }

    /**
     * Returns the view showing the ad, or null when none can be made. The listener hears whether
     * the ad loaded.
     */
    View adViewForId(Activity activity, String adUnitId, Bundle targeting, AdListener listener);

    void destroyAdView(View adView);

    /**
     * Lets ads inside the page's web content be served.
     */
    void registerWebAdView(WebView webView);
}
