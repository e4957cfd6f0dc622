package com.altero.pugpigbolt.ui.views;

import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.Story;

/**
 * A page of the reader: web content or PDF pages, driven by ContentFragment.
 */
public interface ContentView {
    void setDelegate(ContentViewDelegate delegate);

    void setContentUrl(String url, boolean isResourceIntensive);

    void setSpreadContentUrls(String leftUrl, String rightUrl);

    void setStory(Story story);

    void setSpreadStories(Story left, Story right);

    void setPaywallType(BoltConfig.Paywall.PaywallType paywallType);

    void onAuthChanged();

    void onAppBarOffsetChanged(int verticalOffset);

    void onDestroy();

    void onPause();

    void onResume();

    void onVisibilityChanged(boolean visible);
}
