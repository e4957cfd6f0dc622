/*
 * Robolectric test of the error views the tab screens show when the content server cannot be
 * reached, and of their retry button. The proxy settings are in place before the app starts, so
 * the app first tries to load with every HTTPS request going to the proxy. The test waits for the
 * storefront and timeline group errors, then lifts the proxy and taps retry until the group loads.
 */
package com.altero.pugpigbolt.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.TestSupport;
import com.altero.pugpigbolt.ui.LauncherActivity;
import com.altero.pugpigbolt.ui.TabContainerActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The content server made unreachable: every connection to it goes to a proxy that refuses it. */
@RunWith(RobolectricTestRunner.class)
public class TimelineErrorTest {
    @BeforeClass
    public static void cutOffTheServerBeforeTheAppStarts() {
        unreachable(true);
    }

    private static void unreachable(boolean on) {
        System.setProperty("https.proxyHost", on ? "127.0.0.1" : "");
        System.setProperty("https.proxyPort", "1");
        System.setProperty("http.nonProxyHosts", on ? "" : "localhost");
    }

    /**
     * Selects the tab, drains the looper, and finds the error view in the tab's current fragment.
     * It then waits for that view to be visible and requires its retry button to be visible too.
     */
    private static View shownError(TabContainerActivity tabs, int tab, int errorId) {
        ((TabLayout) tabs.findViewById(R.id.tab_bar)).getTabAt(tab).select();
        shadowOf(Looper.getMainLooper()).idle();
        View error = tabs.getSupportFragmentManager().findFragmentById(R.id.tab_content).requireView().findViewById(errorId);
        TestSupport.waitFor("the error view", () -> error.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, error.findViewById(R.id.loading_error_retry).getVisibility());
        return error;
    }

    @Test
    public void unreachableServerShowsTheGroupAndStorefrontErrorsAndRetryLoadsTheGroup() {
        TestSupport.bindAudioService();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
        TabContainerActivity tabs = TestSupport.followStartedActivity(launcher, TabContainerActivity.class);
        // The storefront tab is checked first, then the timeline tab, whose error view is kept so
        // its retry button can be tapped.
        shownError(tabs, 1, R.id.storefrontgroup_error);
        View error = shownError(tabs, 0, R.id.timelinegroup_error);

        unreachable(false);
        error.findViewById(R.id.loading_error_retry).performClick();
        Fragment group = tabs.getSupportFragmentManager().findFragmentById(R.id.tab_content);
        ViewPager2 pager = group.requireView().findViewById(R.id.viewpager);
        // Retry counts as done once the group's pager has an adapter and the error view is GONE.
        TestSupport.waitFor("the group's feeds", () -> pager.getAdapter() != null && error.getVisibility() == View.GONE);
    }
}
