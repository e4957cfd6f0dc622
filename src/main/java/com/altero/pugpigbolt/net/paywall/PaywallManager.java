package com.altero.pugpigbolt.net.paywall;

import androidx.fragment.app.Fragment;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.ui.fragment.PaywallFragment;

/**
 * Decides whether a story is locked behind the paywall. Every method accepts a null story, which is
 * never locked.
 */
public abstract class PaywallManager {

    /** Counts a read of the story. */
    public void read(Story story) {
    }

    public abstract boolean isLocked(Story story);

    /** True when the story is readable only because the paywall let it through. */
    public boolean isPaywallUnlocked(Story story) {
        return false;
    }

    public Fragment getFragment(Story story) {
        return new PaywallFragment(story);
    }

    public Fragment getBannerFragment(Story story) {
        return null;
    }

    protected boolean isAuthorised(Story story) {
        return App.getAuth().isAuthorisedForFeed(story.getFeedId());
    }
}
