/*
 * Rebuilds the story from its string form in the intent and shows a PaywallFragment for it over
 * the whole content area. It logs a paywall display once, with the tab and filter groups passed to
 * start. The fragment can close the screen through closeActivity.
 */
package com.altero.pugpigbolt.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.ui.fragment.PaywallFragment;

/**
 * The paywall for a locked story opened from a timeline: hosts its PaywallFragment.
 */
public class PaywallActivity extends BaseActivity {

    private static final String STORY = "STORY";
    private static final String TAB_GROUP = "TAB_GROUP";
    private static final String FILTER_GROUP = "FILTER_GROUP";

    public static void start(Activity activity, Story story, String tabGroup, String filterGroup) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, PaywallActivity.class);
        // story is required: toString is called on it, and onCreate rebuilds the Story from this
        // string.
        intent.putExtra(STORY, story.toString());
        intent.putExtra(TAB_GROUP, tabGroup);
        intent.putExtra(FILTER_GROUP, filterGroup);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Story story = new Story(getIntent().getStringExtra(STORY));
        // Replaced on recreation too.
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new PaywallFragment(story))
                .commit();
        // Tracked only on first creation, so recreating the screen, for example on rotation, does
        // not count a second display.
        if (savedInstanceState == null) {
            App.getAnalytics().trackPaywallDisplayed(story, getIntent().getStringExtra(TAB_GROUP), getIntent().getStringExtra(FILTER_GROUP));
        }
    }

    public void closeActivity() {
        finish();
    }
}
