/*
 * Checks that, with the stock configuration, the placeholder advert provider fills both the
 * timeline page's advert container and the article reader's. The static helper drives the app from
 * launch. It binds the audio service, builds the launcher and follows it to the tab container,
 * then waits for the first page of the tab content to have a view. It then fetches the "latest"
 * feed and opens its first story in the reader. It returns both containers in a fixed order, so
 * ConsentTest can reuse the same path to check the opposite outcome.
 */
package com.altero.pugpigbolt.net.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.TestSupport;
import com.altero.pugpigbolt.domain.StoriesFeed;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.ui.ContentActivity;
import com.altero.pugpigbolt.ui.LauncherActivity;
import com.altero.pugpigbolt.ui.TabContainerActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /** Opens the first timeline page and its first story as the app does; returns their advert containers. */
    public static ViewGroup[] timelineAndArticleAdContainers() {
        // Bound before the launcher is built, as PushTest and PaywallTest also do before
        // launching.
        TestSupport.bindAudioService();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        TabContainerActivity tabs = TestSupport.followStartedActivity(launcher, TabContainerActivity.class);
        Fragment group = tabs.getSupportFragmentManager().findFragmentById(R.id.tab_content);
        // The page fragment may not exist yet, or may lack a view. The wait needs both, because
        // requireView below would throw on a null view.
        TestSupport.waitFor("timeline page", () -> !group.getChildFragmentManager().getFragments().isEmpty()
                && group.getChildFragmentManager().getFragments().get(0).getView() != null);
        ViewGroup timelineAds = group.getChildFragmentManager().getFragments().get(0).requireView().findViewById(R.id.timeline_advert_container);

        List<Story> stories = new ArrayList<>();
        // The callback fills the list. The wait then polls until at least one story has arrived,
        // which stories.get(0) below relies on.
        StoriesFeed.fetch("latest", r -> stories.addAll(r.getArticles()));
        TestSupport.waitFor("stories", () -> !stories.isEmpty());
        // Started from the tab activity, so followStartedActivity on tabs finds the reader.
        ContentActivity.start(tabs, "/t/news", "latest", null, stories.get(0).toString(), false);
        ContentActivity reader = TestSupport.followStartedActivity(tabs, ContentActivity.class);
        TestSupport.waitFor("article", () -> reader.findViewById(R.id.advert_container) != null);
        // Callers rely on the order: index 0 is the timeline container, index 1 the article
        // container.
        return new ViewGroup[]{timelineAds, reader.findViewById(R.id.advert_container)};
    }

    @Test
    public void placeholderAdvertShowsUnderTimelineAndArticle() {
        // The text check below holds only for the placeholder provider. Its advert is a single
        // TextView, which the cast at the end assumes.
        assertTrue(App.getAdProvider() instanceof PlaceholderAdProvider);
        for (ViewGroup ads : timelineAndArticleAdContainers()) {
            assertEquals(View.VISIBLE, ads.getVisibility());
            assertEquals(1, ads.getChildCount());
            assertEquals("Advertisement", ((TextView) ads.getChildAt(0)).getText().toString());
        }
    }
}
