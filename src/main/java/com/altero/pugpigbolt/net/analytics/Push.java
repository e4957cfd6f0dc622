package com.altero.pugpigbolt.net.analytics;

import com.altero.pugpigbolt.ui.BaseActivity;

/**
 * An analytics provider that also delivers push notifications (the one named by config.pushProvider).
 */
public interface Push {
    void requestPermission(BaseActivity activity);
}
