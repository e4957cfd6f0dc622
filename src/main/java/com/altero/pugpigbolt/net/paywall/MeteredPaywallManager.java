/*
 * Keeps the set of counted story keys in shared preferences and reads it fresh on each call: read
 * adds a key while the allowance is not used up, isLocked and isPaywallUnlocked test membership,
 * and the banner shows the count against the allowance. Readers authorised for the story's feed
 * skip the set altogether. All the public methods are synchronized, so one call's read, change and
 * write of the stored set is not interleaved with another call on the same instance.
 */
package com.altero.pugpigbolt.net.paywall;

import androidx.fragment.app.Fragment;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.ui.fragment.MeteredBannerFragment;
import com.altero.pugpigbolt.util.StringUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Lets a reader who is not authorised for a story's feed read the configured number of stories free;
 * each distinct story read counts once, and once the allowance is used every further story locks.
 */
public class MeteredPaywallManager extends PaywallManager {

    private static final String READ_KEY = "com.altero.pugpigbolt.paywall.meteredReads";

    /**
     * Number of distinct stories readable free; with 0, every unauthorised story is locked.
     */
    private final int allowance;

    public MeteredPaywallManager(BoltConfig.Paywall paywall) {
        this.allowance = paywall.meteredAllowance;
    }

    @Override
    public synchronized void read(Story story) {
        if (story == null || isAuthorised(story)) {
            return;
        }
        Set<String> reads = reads();
        // The size check runs first, so no key is added once the allowance is reached, and add
        // returns false for a story already counted, so a re-read writes nothing. With allowance 3
        // and two keys stored, a new story is saved as the third and a fourth is refused.
        if (reads.size() < allowance && reads.add(key(story))) {
            App.getSharedPreferences().edit().putStringSet(READ_KEY, reads).apply();
            App.getLog().d("Metered read %d of %d", reads.size(), allowance);
        }
    }

    @Override
    public synchronized boolean isLocked(Story story) {
        if (story == null || isAuthorised(story)) {
            return false;
        }
        Set<String> reads = reads();
        // A story already in the set stays readable after the allowance is reached; others lock
        // only once the set holds allowance keys.
        return !reads.contains(key(story)) && reads.size() >= allowance;
    }

    @Override
    public synchronized boolean isPaywallUnlocked(Story story) {
        return story != null && !isAuthorised(story) && reads().contains(key(story));
    }

    @Override
    public synchronized Fragment getBannerFragment(Story story) {
        return MeteredBannerFragment.create(StringUtils.getLocalisableString(R.string.paywall_metered_banner, reads().size(), allowance));
    }

    private Set<String> reads() {
        // Returns a fresh copy, which read changes and then stores back.
        return new HashSet<>(App.getSharedPreferences().getStringSet(READ_KEY, new HashSet<>()));
    }

    private static String key(Story story) {
        // Joins feed id and story id, so the same story id in two feeds counts as two reads.
        return story.getFeedId() + "/" + story.getId();
    }
}
