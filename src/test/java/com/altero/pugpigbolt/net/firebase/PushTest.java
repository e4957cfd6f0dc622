/*
 * Drives push messages and the push permissions deep link end to end. The first test feeds three
 * data messages into the messaging service and reads the posted notifications from the shadow
 * notification manager. It then launches the launcher with the tapped notification's intent and
 * checks that it leads to onboarding and logs the campaign. The second test sends the push
 * permissions link through App.handleDeepLink three times: with no activity on screen, with one on
 * screen but the notification permission not granted, and after granting POST_NOTIFICATIONS.
 */
package com.altero.pugpigbolt.net.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.TestSupport;
import com.altero.pugpigbolt.net.analytics.AnalyticsTest;
import com.altero.pugpigbolt.ui.AnalyticsConsentActivity;
import com.altero.pugpigbolt.ui.LauncherActivity;
import com.altero.pugpigbolt.ui.OnboardingActivity;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Test
    public void firebaseMessageBecomesANotificationThatOpensItsLinkThroughTheLauncher() {
        Application app = RuntimeEnvironment.getApplication();
        AppFirebaseMessagingService service = Robolectric.setupService(AppFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").setMessageId("m1")
                .addData("title", "Breaking").addData("body", "Read the story").addData("campaign", "winter")
                .addData("url", "https://localhost:8443/c/onboarding").build());
        // A message with nothing to show raises no notification.
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").setMessageId("m2")
                .addData("url", "https://localhost:8443/c/onboarding").build());
        // The same link from another campaign keeps its own campaign.
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").setMessageId("m3")
                .addData("title", "Later").addData("campaign", "spring").addData("url", "https://localhost:8443/c/onboarding").build());

        // Copied into a new list so it can be sorted.
        List<Notification> shown = new ArrayList<>(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications());
        // Three messages give two notifications, because m2 carried only a url.
        assertEquals(2, shown.size());
        // The manager's order isn't relied on. Sorting by title puts Breaking at 0 and Later at 1.
        shown.sort(java.util.Comparator.comparing(n -> shadowOf(n).getContentTitle().toString()));
        // Both notifications carry the same url, yet the second keeps its own campaign, spring, in
        // its intent extras.
        assertEquals("spring", shadowOf(shown.get(1).contentIntent).getSavedIntent().getStringExtra(LauncherActivity.NOTIFICATION_CAMPAIGN));
        assertEquals("Breaking", shadowOf(shown.get(0)).getContentTitle().toString());
        assertEquals("Read the story", shadowOf(shown.get(0)).getContentText().toString());
        // The content intent's saved Intent is what a tap would send.
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(LauncherActivity.class.getName(), tap.getComponent().getClassName());

        TestSupport.bindAudioService();
        // The launcher handles the notification link; the activities it starts are then drained in
        // order.
        Robolectric.buildActivity(LauncherActivity.class, tap).setup();
        List<String> started = new ArrayList<>();
        // getNextStartedActivity removes each intent it returns, so the loop ends once the queue
        // is empty. Intents with no component are recorded by their action.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            started.add(next.getComponent() != null ? next.getComponent().getShortClassName() : next.getAction());
        }
        // The started list is the failure message, so a miss shows what was opened instead.
        assertTrue(started.toString(), started.contains(".ui.OnboardingActivity"));
        // The logged campaign is winter, the campaign of the tapped notification.
        assertTrue(AnalyticsTest.logged("Opened from notification (campaign winter) https://localhost:8443/c/onboarding"));
    }

    @Test
    public void pushPermissionsLinkNeedsAForegroundScreenThenOpensSettingsOrAsksThroughThePushProvider() {
        Application app = RuntimeEnvironment.getApplication();
        Uri link = Uri.parse("https://localhost:8443/c/pushpermissions");
        App.DeepLinkSource source = new App.DeepLinkSource("Test");
        // With no activity on screen the link isn't handled, and false is returned.
        assertFalse(App.handleDeepLink(app, link, source, false));

        // An activity on screen is what the link needs; AnalyticsConsentActivity serves as that
        // screen here.
        AnalyticsConsentActivity screen = Robolectric.buildActivity(AnalyticsConsentActivity.class).setup().get();
        assertTrue(App.handleDeepLink(app, link, source, false));
        // Without the permission, the link opens the app's details page in system settings from
        // the screen, addressed by a package: URI.
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        // Once the permission is granted, the same link leads to a POST_NOTIFICATIONS request from
        // the screen instead of the settings page.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(App.handleDeepLink(app, link, source, false));
        assertEquals(List.of(Manifest.permission.POST_NOTIFICATIONS), List.of(shadowOf(screen).getLastRequestedPermission().requestedPermissions));
    }
}
