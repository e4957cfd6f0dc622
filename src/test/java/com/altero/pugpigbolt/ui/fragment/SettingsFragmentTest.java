/*
 * Robolectric tests of the settings tab, each opening it through the "/t/settings" deep link. Rows
 * are found by preference key and can be bound to a view on demand. Each row is tapped, and the
 * result is read from the next started activity or from the latest dialog. The checks cover
 * titles, visibility, stored settings and analytics events. Every screen opened is kept in opened
 * so teardown can destroy it, and tests change shared app state such as sign-in, purchases, night
 * mode, font size and auto-archive.
 */
package com.altero.pugpigbolt.ui.fragment;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import com.altero.pugpig.net.auth.WebLoginProviderManagementActivity;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.TestSupport;
import com.altero.pugpigbolt.net.analytics.Analytics;
import com.altero.pugpigbolt.ui.CustomIconsActivity;
import com.altero.pugpigbolt.ui.CustomSettingsActivity;
import com.altero.pugpigbolt.ui.EditTimelinesActivity;
import com.altero.pugpigbolt.ui.LogActivity;
import com.altero.pugpigbolt.ui.RedeemVoucherActivity;
import com.altero.pugpigbolt.ui.SavedTimelineActivity;
import com.altero.pugpigbolt.ui.SubscribeActivity;
import com.altero.pugpigbolt.ui.TabContainerActivity;
import com.altero.pugpigbolt.ui.WebContentActivity;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;
import com.altero.stubs.BillingForTests;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.slider.Slider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    /**
     * Events as "name" or "name path" strings in the order they were tracked; JUnit makes a new
     * test instance per test, so each test starts with an empty list.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Controllers of every settings screen opened during the test, including the second one a test
     * may open, so all of them are torn down.
     */
    private final List<ActivityController<TabContainerActivity>> opened = new ArrayList<>();
    /**
     * tabs and settings point at the most recently opened screen and are read by row, rowView and
     * click, so openSettings must run before any of them.
     */
    private TabContainerActivity tabs;
    private SettingsFragment settings;

    @Before
    public void recordAnalytics() {
        App.getAnalytics().addProvider(new Analytics() {
            @Override
            public void trackEvent(String name, Map<String, String> params) {
                // For example, SettingsItemSelected with path "/t/settings/icons" is stored as
                // "SettingsItemSelected /t/settings/icons", and an event without a "path"
                // parameter is stored as its name alone.
                events.add(params.containsKey("path") ? name + " " + params.get("path") : name);
            }
        });
    }

    // Screens left open would be recreated by a later test's night-mode change.
    @After
    public void closeSettings() {
        for (ActivityController<TabContainerActivity> controller : opened) {
            // Each controller is moved through pause, stop and destroy in the order the activity
            // lifecycle requires.
            controller.pause().stop().destroy();
        }
    }

    /** Opens the settings tab as the app does for a "/t/settings" link. */
    private void openSettings() {
        TestSupport.bindAudioService();
        // handleDeepLink must report that it handled the link; it starts an activity, and the
        // intent it started is taken from the application shadow.
        assertTrue(App.handleDeepLink(RuntimeEnvironment.getApplication(), Uri.parse("https://localhost:8443/t/settings"), false));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The started intent is run through the full setup lifecycle so the tab container shows
        // the settings tab as it would on a device.
        opened.add(Robolectric.buildActivity(TabContainerActivity.class, next).setup());
        tabs = opened.get(opened.size() - 1).get();
        // Drains the looper so the tab's fragment is attached before it is looked up in
        // R.id.tab_content.
        shadowOf(getMainLooper()).idle();
        settings = (SettingsFragment) tabs.getSupportFragmentManager().findFragmentById(R.id.tab_content);
    }

    private Preference row(String key) {
        // findPreference returns null for an unknown key, so a misspelt key fails in the caller
        // with a NullPointerException.
        return settings.findPreference(key);
    }
    private View rowView(String key) {
        // Builds a detached row view without relying on the list having laid that row out. It asks
        // the preference adapter for the row's position, creates a holder of that position's view
        // type and binds it, so each call gives a new view showing the current state.
        RecyclerView.Adapter adapter = settings.getListView().getAdapter();
        int position = ((PreferenceGroup.PreferencePositionCallback) adapter).getPreferenceAdapterPosition(row(key));
        RecyclerView.ViewHolder holder = adapter.createViewHolder(settings.getListView(), adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    private Intent click(String key) {
        // Clicks the row as a tap would, drains the looper so posted work runs, then returns the
        // next activity started from the tabs screen. The result is null when the click started
        // none, for example when it opened a dialog instead.
        row(key).performClick();
        shadowOf(getMainLooper()).idle();
        return shadowOf(tabs).getNextStartedActivity();
    }

    private static AlertDialog dialog() {
        // The latest dialog shown, cast to the AppCompat AlertDialog so its buttons and title can
        // be read.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void settingsTabShowsTheStockMenu() {
        openSettings();
        // When signed out and without a subscription, the account row reads "Sign in" and only the
        // Subscribe store row is visible.
        assertEquals("Account", row("PREFERENCE_CATEGORYaccount").getTitle().toString());
        assertEquals("Sign in", row("account").getTitle().toString());
        assertEquals("Subscribe", row("store").getTitle().toString());
        assertTrue(row("store").isVisible());
        assertFalse(row("link_subscription").isVisible());
        assertFalse(row("store_subscriptions").isVisible());
        assertEquals("Saved stories", row("saved_timeline").getTitle().toString());
        assertTrue(row("custom_icon").isVisible());
        // The version row's summary must contain the configured app version.
        assertTrue(row("version").getSummary().toString().contains(String.valueOf(App.getConfig().version)));
        View banner = rowView("custom_banner");
        assertEquals("Welcome", ((TextView) banner.findViewById(R.id.settings_bannercell_title)).getText().toString());
        // The edit-timelines row is polled for because it becomes visible only after work that
        // does not finish within openSettings.
        TestSupport.waitFor("edit timelines row", () -> row("edittimelines").isVisible());

        assertEquals(SavedTimelineActivity.class.getName(), click("saved_timeline").getComponent().getClassName());
        assertEquals(RedeemVoucherActivity.class.getName(), click("voucher").getComponent().getClassName());
        assertEquals(EditTimelinesActivity.class.getName(), click("edittimelines").getComponent().getClassName());
        // The custom-icon screen receives "icons" under SETTINGS_KEY, and the click is tracked
        // with the path "/t/settings/icons".
        Intent icons = click("custom_icon");
        assertEquals(CustomIconsActivity.class.getName(), icons.getComponent().getClassName());
        assertEquals("icons", icons.getStringExtra(SettingsFragment.SETTINGS_KEY));
        assertTrue(events.contains("SettingsItemSelected /t/settings/icons"));
    }

    @Test
    public void versionRowOpensInternalSettingsOnTheFifthTapAndTheLogOnLongPress() {
        openSettings();
        // Taps one to four start nothing, the fifth opens CustomSettingsActivity, and a sixth
        // straight after starts nothing again.
        for (int i = 0; i < 4; i++) {
            assertNull(click("version"));
        }
        assertEquals(CustomSettingsActivity.class.getName(), click("version").getComponent().getClassName());
        assertNull(click("version"));
        // A long press on a freshly bound version row opens the log screen.
        rowView("version").performLongClick();
        assertEquals(LogActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void accountRowsSignInAndOutAndFollowTheStore() {
        openSettings();
        Intent login = click("account");
        assertEquals(WebLoginProviderManagementActivity.class.getName(), login.getComponent().getClassName());
        // Running the login activity through setup is enough here to leave the app authorised by a
        // third party, after which the row reads "Sign out".
        Robolectric.buildActivity(WebLoginProviderManagementActivity.class, login).setup();
        shadowOf(getMainLooper()).idle();
        assertTrue(App.getAuth().isAuthorisedByThirdParty());
        assertEquals("Sign out", row("account").getTitle().toString());
        assertTrue(events.contains("LoginSelected"));

        // When signed in, tapping the account row starts no activity; it shows a dialog whose
        // positive button signs out and turns the title back to "Sign in".
        assertNull(click("account"));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(App.getAuth().isAuthorisedByThirdParty());
        assertEquals("Sign in", row("account").getTitle().toString());

        assertEquals(SubscribeActivity.class.getName(), click("store").getComponent().getClassName());
        assertTrue(events.contains("SubscriptionClicked"));
        // With billing set to paid, a purchase hides Subscribe and shows the link and manage rows,
        // and the manage row opens the Play Store subscriptions page.
        BillingForTests.setPaid(true);
        try {
            App.getAuth().storePurchaseProduct(tabs, "subscription_annual");
            shadowOf(getMainLooper()).idle();
            assertFalse(row("store").isVisible());
            assertTrue(row("link_subscription").isVisible());
            assertTrue(row("store_subscriptions").isVisible());
            assertEquals("Manage subscriptions", row("store_subscriptions").getTitle().toString());
            assertTrue(click("store_subscriptions").getData().toString().startsWith("https://play.google.com/store/account/subscriptions"));
        } finally {
            // Runs in finally so later tests start unsubscribed even when an assertion above
            // fails. Re-verifying subscriptions makes the rows follow the reset, which the check
            // after the block confirms.
            BillingForTests.setPaid(false);
            App.getAuth().verifySubscriptions();
            shadowOf(getMainLooper()).idle();
        }
        assertFalse(row("store_subscriptions").isVisible());
    }

    @Test
    public void darkModeTextSizeAndAutoArchiveAreAppliedAndKept() {
        openSettings();
        MaterialButtonToggleGroup darkModes = rowView("darkmode").findViewById(R.id.button_toggle_group);
        // The toggle buttons are identified by position, with 0 checked by default. Checking and
        // clicking button 2 must store and apply MODE_NIGHT_YES.
        assertEquals(0, darkModes.getCheckedButtonId());
        darkModes.check(2);
        darkModes.findViewById(2).performClick();
        assertEquals(2, darkModes.getCheckedButtonId());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, App.userDarkmodeSetting());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertTrue(events.contains("DarkModeToggle"));

        TextView textSizeTitle = rowView("textresize").findViewById(android.R.id.title);
        assertEquals(View.VISIBLE, textSizeTitle.getVisibility());
        assertFalse(textSizeTitle.getText().toString().isEmpty());
        Slider slider = rowView("textresize").findViewById(R.id.settings_textresize_selector);
        // The slider starts at 2, and moving it to 3 gives an active font size of 1.2.
        // injectFontSize turns that into a WebView text zoom of 120, that is 1.2 times 100.
        assertEquals(2, slider.getValue(), 0);
        slider.setValue(3);
        assertEquals(1.2, App.activeFontSize(), 1e-6);
        WebView article = new WebView(tabs);
        WebViewHelper.injectFontSize(article, App.getNoxyBaseUrl() + "/feeds/latest/s1.html");
        assertEquals(120, article.getSettings().getTextZoom());

        MaterialButtonToggleGroup periods = rowView("edition_auto_archive").findViewById(R.id.button_toggle_group);
        // The archive buttons are also identified by index into the configured options, so the
        // default checked button is the default option's index. Checking button 1 stores
        // options.get(1) as the archive period.
        assertEquals(App.getConfig().autoArchive.options.indexOf(App.getConfig().autoArchive.defaultOption), periods.getCheckedButtonId());
        periods.check(1);
        assertEquals(App.getConfig().autoArchive.options.get(1), App.getEditionLibrary().getAutoArchivePeriod());

        // A second settings screen is opened, and its freshly bound rows must read back night mode
        // 2, slider 3 and archive button 1, showing the choices were stored; the first screen
        // stays in opened for teardown.
        openSettings();
        assertEquals(2, ((MaterialButtonToggleGroup) rowView("darkmode").findViewById(R.id.button_toggle_group)).getCheckedButtonId());
        assertEquals(3, ((Slider) rowView("textresize").findViewById(R.id.settings_textresize_selector)).getValue(), 0);
        assertEquals(1, ((MaterialButtonToggleGroup) rowView("edition_auto_archive").findViewById(R.id.button_toggle_group)).getCheckedButtonId());
    }

    @Test
    public void deleteAllEditionsWebUrlAndHelpDeskRows() {
        openSettings();
        click("edition_downloader");
        // On the delete-all-editions dialog the positive button records no DeleteAllEditions
        // event, and the negative button records it.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(events.contains("DeleteAllEditions"));
        click("edition_downloader");
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(events.contains("DeleteAllEditions"));

        // The "web" row opens the bundled FAQ page in WebContentActivity with the screen name
        // "/t/settings/faq".
        Intent page = click("web");
        assertEquals(WebContentActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getData().toString().endsWith("bundle/pages/faq.html"));
        assertEquals("/t/settings/faq", page.getStringExtra("SCREENNAME"));

        // A browser is installed so the "url" row's external link resolves to an activity; its
        // data is the configured privacy URL.
        TestSupport.installBrowser();
        Intent external = click("url");
        assertEquals("https://www.example.com/privacy", external.getData().toString());

        // The help-desk rows open dialogs rather than activities, so their titles are read through
        // the AppCompat alert title id.
        click("zendesk_helpdesk");
        assertEquals("Help centre", ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        click("zendesk_tickets");
        assertEquals(tabs.getString(R.string.helpdesk_tickets_title), ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // Each of the four link rows tracks SettingsItemSelected with its own path under
        // "/t/settings".
        assertTrue(events.containsAll(List.of("SettingsItemSelected /t/settings/faq", "SettingsItemSelected /t/settings/privacy",
                "SettingsItemSelected /t/settings/helpdesk", "SettingsItemSelected /t/settings/tickets")));
    }
}
