/*
 * Exercises the paywall flows reached from the timeline page's JavaScript bridge: a locked article
 * in the reader, the timeline paywall with its subscribe and purchase paths, and a metered
 * paywall. startTimeline launches the app to the tab container and returns the bridge object that
 * the timeline web view registered. call invokes a bridge method by name through reflection, and
 * paywallFromTimeline uses it to open the paywall activity. The metered test swaps App's paywall
 * manager through reflection and restores the standard one in a finally block. The purchase loop
 * resets the billing stub the same way.
 */
package com.altero.pugpigbolt.net.paywall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.TestSupport;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.StoriesFeed;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.ui.ContentActivity;
import com.altero.pugpigbolt.ui.LauncherActivity;
import com.altero.pugpigbolt.ui.PaywallActivity;
import com.altero.pugpigbolt.ui.SubscribeActivity;
import com.altero.pugpigbolt.ui.TabContainerActivity;
import com.altero.pugpigbolt.ui.fragment.ContentFragment;
import com.altero.pugpigbolt.ui.fragment.MeteredBannerFragment;
import com.altero.pugpigbolt.ui.fragment.PaywallFragment;
import com.altero.stubs.BillingForTests;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaywallTest {
    /**
     * Set by startTimeline. paywallFromTimeline follows activities started from it, so
     * startTimeline must run first.
     */
    private TabContainerActivity tabs;

    private Object startTimeline() {
        TestSupport.bindAudioService();
        tabs = TestSupport.followStartedActivity(Robolectric.buildActivity(LauncherActivity.class).setup().get(), TabContainerActivity.class);
        TestSupport.waitFor("the timeline page", () -> tabs.findViewById(R.id.timeline_webview) != null);
        WebView web = tabs.findViewById(R.id.timeline_webview);
        // Fetched from the web view's shadow under the interface name pugpigBridgeService.
        return shadowOf(web).getJavascriptInterface("pugpigBridgeService");
    }

    /**
     * Waits until the feed has at least one story; an index past the end throws.
     */
    static Story story(String feedId, int index) {
        List<Story> out = new ArrayList<>();
        StoriesFeed.fetch(feedId, r -> out.addAll(r.getArticles()));
        TestSupport.waitFor(feedId, () -> !out.isEmpty());
        return out.get(index);
    }

    /**
     * Takes the first public method with this name and one parameter and passes arg to it,
     * returning whatever it returns. If none matches, an AssertionError carrying the name is
     * thrown.
     */
    static Object call(Object bridge, String name, String arg) throws Exception {
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == 1) {
                m.setAccessible(true);
                return m.invoke(bridge, arg);
            }
        }
        throw new AssertionError(name);
    }

    /** The page asks to show a story's widget, as the timeline page does when a story is tapped. */
    private PaywallActivity paywallFromTimeline(Object bridge, Story story) throws Exception {
        // A locked story answers "false", and the paywall activity is started from tabs instead.
        assertEquals("false", call(bridge, "shouldViewWidget", story.toString()));
        // The paywall is started only once the main looper's posted work has run.
        shadowOf(Looper.getMainLooper()).idle();
        PaywallActivity paywall = TestSupport.followStartedActivity(tabs, PaywallActivity.class);
        assertTrue(paywall.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof PaywallFragment);
        return paywall;
    }

    @Test
    public void lockedArticleShowsThePaywallOverTheStoryAndCancelClosesTheReader() throws Exception {
        Object bridge = startTimeline();
        call(bridge, "viewArticle", story("latest", 0).toString());
        ContentActivity reader = TestSupport.followStartedActivity(tabs, ContentActivity.class);
        // A one-element array, so the lambda can store the fragment it finds.
        Fragment[] paywall = new Fragment[1];
        TestSupport.waitFor("the paywall over the article", () -> {
            for (Fragment f : reader.getSupportFragmentManager().getFragments()) {
                // Counts only a content fragment with a view whose paywall container is visible.
                // The paywall fragment is that fragment's child in the container.
                if (f instanceof ContentFragment && f.getView() != null && f.getView().findViewById(R.id.paywall_container).getVisibility() == View.VISIBLE) {
                    paywall[0] = f.getChildFragmentManager().findFragmentById(R.id.paywall_container);
                }
            }
            return paywall[0] instanceof PaywallFragment;
        });
        paywall[0].requireView().findViewById(R.id.paywall_cancel_button).performClick();
        // Cancel closes the whole reader, not just the paywall.
        assertTrue(reader.isFinishing());
    }

    @Test
    public void timelinePaywallClosesAndOffersSubscribeAndPurchaseThatEndUnpaid() throws Exception {
        Object bridge = startTimeline();
        Story news = story("latest", 0);
        PaywallActivity paywall = paywallFromTimeline(bridge, news);
        // A tap on the background closes the paywall just as cancel does, so each check needs a
        // fresh paywall.
        paywall.findViewById(R.id.paywall_background).performClick();
        assertTrue(paywall.isFinishing());
        paywall = paywallFromTimeline(bridge, news);
        paywall.findViewById(R.id.paywall_cancel_button).performClick();
        assertTrue(paywall.isFinishing());

        paywall = paywallFromTimeline(bridge, news);
        // For an ordinary story only subscribe is offered; the purchase button is checked later
        // for the edition.
        assertEquals(View.GONE, paywall.findViewById(R.id.paywall_purchase_button).getVisibility());
        Button subscribe = paywall.findViewById(R.id.paywall_subscribe_button);
        assertEquals(View.VISIBLE, subscribe.getVisibility());
        subscribe.performClick();
        // Subscribe closes the paywall and starts the store from it.
        assertTrue(paywall.isFinishing());
        SubscribeActivity store = TestSupport.followStartedActivity(paywall, SubscribeActivity.class);
        LinearLayout options = store.findViewById(R.id.subscribe_options);
        // Two options: the first is the monthly subscription labelled with its store price, and
        // the second is clicked below.
        assertEquals(2, options.getChildCount());
        String price = App.getAuth().storePrice("subscription_monthly");
        assertEquals("Monthly subscription: " + price, ((Button) options.getChildAt(0)).getText().toString());
        // With the billing stub unpaid, the purchase fails. The store stays open showing the
        // not-completed message, the user stays unauthorised and the story stays locked.
        options.getChildAt(1).performClick();
        assertFalse(store.isFinishing());
        assertEquals("The purchase was not completed.", ((TextView) store.findViewById(R.id.subscribe_status)).getText().toString());
        assertFalse(App.getAuth().isAuthorisedByGoogleStore());
        assertTrue(App.getPaywallManager().isLocked(news));

        Story edition = story("weekly-2026-12-14", 0);
        // The edition's product id fills in asynchronously; an empty id means it hasn't loaded
        // yet.
        TestSupport.waitFor("the edition's product", () -> !App.getAuth().storeProductId("weekly-2026-12-14").isEmpty());
        // Runs unpaid first, then paid: paid unlocks the edition, while unpaid leaves it locked.
        for (boolean paid : new boolean[]{false, true}) {
            BillingForTests.setPaid(paid);
            try {
                PaywallActivity buy = paywallFromTimeline(bridge, edition);
                Button purchase = buy.findViewById(R.id.paywall_purchase_button);
                assertEquals("Buy for " + price, purchase.getText().toString());
                purchase.performClick();
                TestSupport.waitFor("the purchase", buy::isFinishing);
                // Idled so the purchase result is applied before isLocked is read.
                shadowOf(Looper.getMainLooper()).idle();
                assertEquals(!paid, App.getPaywallManager().isLocked(edition));
            } finally {
                // Reset in finally, so a failing pass doesn't leave the stub paid for later tests.
                BillingForTests.setPaid(false);
            }
        }
    }

    @Test
    public void meteredCountsFreeReadsOnceThenLocksWithABannerWhileUnlocked() throws Exception {
        // The Paywall config constructor isn't public, so it is reached through reflection.
        Constructor<BoltConfig.Paywall> config = BoltConfig.Paywall.class.getDeclaredConstructor(JSONObject.class);
        config.setAccessible(true);
        Field manager = App.class.getDeclaredField("paywallManager");
        manager.setAccessible(true);
        Object standard = manager.get(App.INSTANCE);
        // An allowance of 1 means the first story is free and counted, and the second is locked.
        manager.set(App.INSTANCE, new MeteredPaywallManager(config.newInstance(new JSONObject("{\"type\":\"metered\",\"meteredAllowance\":1}"))));
        try {
            Object bridge = startTimeline();
            Story free = story("latest", 0);
            // Within the allowance the answer is "true", and a metered banner appears.
            assertEquals("true", call(bridge, "shouldViewWidget", free.toString()));
            TestSupport.waitFor("the banner", () -> banner(tabs.getSupportFragmentManager()) != null);
            // The banner fragment's view is itself the TextView.
            assertEquals("You have read 1 of 1 free stories.", ((TextView) banner(tabs.getSupportFragmentManager()).requireView()).getText().toString());
            assertTrue(App.getPaywallManager().isPaywallUnlocked(free));
            // A second story exceeds the allowance of 1, so the paywall opens.
            paywallFromTimeline(bridge, story("latest", 1));
            // The story already counted stays readable; reading it again doesn't use up more of
            // the allowance.
            assertEquals("true", call(bridge, "shouldViewWidget", free.toString()));
        } finally {
            // Restored even on failure, so other tests run with the standard manager.
            manager.set(App.INSTANCE, standard);
        }
    }

    /**
     * Depth-first search through child fragment managers for a metered banner that has a view.
     * Returns null when none is found.
     */
    static Fragment banner(FragmentManager fm) {
        for (Fragment f : fm.getFragments()) {
            Fragment found = f instanceof MeteredBannerFragment && f.getView() != null ? f : banner(f.getChildFragmentManager());
            if (found != null) return found;
        }
        return null;
    }
}
