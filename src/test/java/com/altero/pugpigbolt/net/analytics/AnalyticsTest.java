/*
 * Checks what a first launch with the stock configuration leaves behind: which analytics providers
 * the dispatcher holds, which events were logged, and which values were saved to user defaults. It
 * also checks how crash reporting and consent behave with no Firebase project and no consent
 * provider. Events are checked through the app's log tag via the public logged helper, which
 * PushTest also uses.
 */
package com.altero.pugpigbolt.net.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.net.firebase.AppFirebase;
import com.altero.pugpigbolt.ui.webview.PugpigBridgeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    /**
     * Matches any log line under the app tag that contains the text as a substring. A short
     * fragment such as AppUpdated therefore matches any event line that includes it.
     */
    public static boolean logged(String text) {
        return ShadowLog.getLogsForTag("PugpigBolt").stream().anyMatch(l -> l.msg.contains(text));
    }

    @Test
    public void firstLaunchLoadsTheConfiguredProvidersAndReportsFirstOpenAndNotificationStatus() {
        AnalyticsDispatcher analytics = App.getAnalytics();
        assertNotNull(analytics.getProviderByName(AnalyticsLog.class.getName()));
        assertNotNull(analytics.getProviderByName(AnalyticsZendesk.class.getName()));
        // The Firebase provider also serves as the push dispatcher. assertSame requires the very
        // same instance, not an equal one.
        assertSame(analytics.getProviderByName(AnalyticsFirebase.class.getName()), analytics.pushDispatcher);

        assertTrue(logged("Analytics event: AppFirstOpen {}"));
        assertFalse(logged("AppUpdated"));
        assertTrue(logged("Analytics event: NotificationStatusChange {state=authorised}"));
        // The current version 1.0 is saved as the last known installed version. ConsentTest seeds
        // 0.9 here instead and expects AppUpdated rather than AppFirstOpen.
        assertEquals("1.0", UserDefaults.settings.getString("com.altero.bolt.lastknowninstalledversion", null));
        assertEquals("authorised", UserDefaults.settings.getString("com.altero.bolt.notificationAllowedStatus", null));

        // No Firebase project here: crash reports are dropped, not thrown.
        assertFalse(AppFirebase.isFirebaseAvailable());
        // Passes only if this returns without throwing.
        App.trackNonFatalException(new IllegalStateException("test"));

        // No consent provider in the stock config: the ad provider loads at start and pages hear so.
        assertTrue(App.getAdProvider() != null);
        // The bridge returns JSON-encoded strings, hence the embedded quotes.
        assertEquals("\"no_provider\"", new PugpigBridgeService().getConsentStatus());
    }
}
