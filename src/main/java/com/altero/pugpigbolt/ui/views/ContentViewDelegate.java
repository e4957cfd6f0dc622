package com.altero.pugpigbolt.ui.views;

import com.altero.pugpigbolt.ui.ContentActivity;
import com.altero.pugpigbolt.ui.fragment.ContentFragment;

/**
 * What a ContentView asks of the fragment that hosts it.
 */
public interface ContentViewDelegate {
    ContentActivity contentActivity();

    ContentFragment contentFragment();

    void onContentReady();

    void showAppbar(boolean show);
}
