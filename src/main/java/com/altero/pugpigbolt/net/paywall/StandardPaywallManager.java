package com.altero.pugpigbolt.net.paywall;

import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.Story;

/**
 * A story is locked unless the reader is authorised for its feed.
 */
public class StandardPaywallManager extends PaywallManager {

    public StandardPaywallManager(BoltConfig.Paywall paywall) {
    }

    @Override
    public boolean isLocked(Story story) {
        return story != null && !isAuthorised(story);
    }
}
