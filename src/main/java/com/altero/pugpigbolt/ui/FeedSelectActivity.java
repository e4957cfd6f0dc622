/*
 * Opens the chooser for one timeline set: create puts the set's name in the intent, and onCreate
 * passes it to a FeedSelectFragment that fills the whole content area.
 */
package com.altero.pugpigbolt.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.altero.pugpigbolt.ui.fragment.FeedSelectFragment;

/**
 * The chooser of one timeline set: hosts its FeedSelectFragment.
 */
public class FeedSelectActivity extends BaseActivity {

    private static final String TIMELINE_SET = "TIMELINE_SET";

    public static Intent create(Context context, String timelineSetName) {
        Intent intent = new Intent(context, FeedSelectActivity.class);
        intent.putExtra(TIMELINE_SET, timelineSetName);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation; after recreation the fragment manager restores the existing
        // fragment, and replacing it again would lose its state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, FeedSelectFragment.create(getIntent().getStringExtra(TIMELINE_SET)))
                    .commit();
        }
    }
}
