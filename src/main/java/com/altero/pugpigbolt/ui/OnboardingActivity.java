/*
 * Steps through the timeline sets in the key order of timelineSets, showing one FeedSelectFragment
 * per page. The page field holds the current position and survives recreation through the saved
 * state. Each fragment reports its set name to onPageNext, which moves to the next page or
 * finishes.
 */
package com.altero.pugpigbolt.ui;

import android.os.Bundle;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.ui.fragment.FeedSelectFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Onboarding: one page per timeline set, in config order; the last page's button closes it.
 */
public class OnboardingActivity extends BaseActivity {

    private static final String PAGE = "PAGE";

    private final List<String> sets = new ArrayList<>();
    private int page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sets.addAll(App.getConfig().timelineSets.keySet());
        if (savedInstanceState == null) {
            page = 0;
            showPage();
        } else {
            // On recreation the fragment manager restores the fragment already shown, so only the
            // page number is read back.
            page = savedInstanceState.getInt(PAGE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(PAGE, page);
    }

    public void onPageNext(String set) {
        int next = sets.indexOf(set) + 1;
        // An unknown set gives indexOf -1, so next is 0 and the screen closes. With three sets,
        // finishing the third gives next 3, which also closes the screen.
        if (next <= 0 || next >= sets.size()) {
            finish();
            return;
        }
        page = next;
        showPage();
    }

    private void showPage() {
        if (page >= sets.size()) {
            finish();
            return;
        }
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, FeedSelectFragment.createForOnboarding(sets.get(page), page == sets.size() - 1))
                .commit();
    }
}
