package com.altero.pugpigbolt.net.ads;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.util.StringUtils;

/**
 * Stand-in for an ad network SDK (the ad provider named by R.string.ad_provider). Every ad request
 * succeeds with a plain labelled placeholder the size of a banner; web content gets no ads.
 */
public class PlaceholderAdProvider implements AdProvider {

    @Override
    public View adViewForId(Activity activity, String adUnitId, Bundle targeting, AdListener listener) {
        TextView view = new TextView(activity);
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, activity.getResources().getDisplayMetrics());
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        view.setGravity(Gravity.CENTER);
        view.setText(StringUtils.getLocalisableString(R.string.placeholder_ad_label));
        listener.onAdLoaded();
        return view;
    }

    @Override
    public void destroyAdView(View adView) {
    }

    @Override
    public void registerWebAdView(WebView webView) {
    }
}
