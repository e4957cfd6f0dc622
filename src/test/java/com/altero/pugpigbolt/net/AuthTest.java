/*
 * Checks sign-in and sign-out as the rest of the app sees them: authorisation broadcasts, the
 * paywall's already-subscribed link, scripts pushed to web views, and a restart at the launcher
 * where login is required. Two shadows are installed for the whole class. One can force the
 * login-required boolean resource on; the other records every script evaluated in any WebView. The
 * first test walks from the launcher to the tabs and the paywall, clicks the link and follows the
 * login screen. The second test signs in and out from a bare activity, first with the flag off and
 * then with it on.
 */
package com.altero.pugpigbolt.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.net.auth.WebLoginProviderManagementActivity;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.TestSupport;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.ui.LauncherActivity;
import com.altero.pugpigbolt.ui.PaywallActivity;
import com.altero.pugpigbolt.ui.TabContainerActivity;
import com.altero.pugpigbolt.ui.webview.PugpigBridgeService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AuthTest.LoginRequired.class, AuthTest.Scripts.class})
public class AuthTest {
    /** A build whose config requires login (R.bool.auth_login_required) while {@code on} is set. */
    @Implements(Resources.class)
    public static class LoginRequired extends ShadowResources {
        /**
         * Static so that a test can flip it. The test resets it in a finally block so it does not
         * leak into later tests.
         */
        static boolean on;
        @RealObject Resources real;

        @Implementation
        protected boolean getBoolean(int id) {
            // Answers true for the login flag while on is set. Every other id, and the flag when
            // on is off, goes to the real Resources method.
            return (on && id == R.bool.auth_login_required) || reflector(Real.class, real).getBoolean(id);
        }

        @ForType(Resources.class)
        interface Real {
            @Direct
            boolean getBoolean(int id);
        }
    }

    @Implements(WebView.class)
    public static class Scripts extends ShadowWebView {
        /**
         * Every script passed to evaluateJavascript, in order, across all WebViews. It is cleared
         * just before the action under test.
         */
        static final List<String> run = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            run.add(script);
            // Passes the call on to the default shadow so its usual behaviour is kept.
            super.evaluateJavascript(script, callback);
        }
    }

    private static void idle() {
        // Runs queued main-looper work, through which the auth changes in these tests are
        // delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void paywallLinkSignsInAndEveryListenerAndPageHears() throws Exception {
        List<Bundle> updates = new ArrayList<>();
        AppBroadcastReceiver.register(RuntimeEnvironment.getApplication(), AppBroadcastReceiver.Action.AuthorisationUpdated, updates::add);
        TestSupport.bindAudioService();
        // Follows the launcher's started activity to the tab container.
        TabContainerActivity tabs = TestSupport.followStartedActivity(Robolectric.buildActivity(LauncherActivity.class).setup().get(), TabContainerActivity.class);
        TestSupport.waitFor("the timeline page", () -> tabs.findViewById(R.id.timeline_webview) != null);
        Story story = new Story("{\"id\":\"s1\",\"feed_id\":\"latest\"}");
        PaywallActivity.start(tabs, story, null, null);
        PaywallActivity paywall = TestSupport.followStartedActivity(tabs, PaywallActivity.class);
        TextView link = paywall.findViewById(R.id.paywall_already_subscribed);
        assertEquals(View.VISIBLE, link.getVisibility());

        Scripts.run.clear();
        ((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class)[0].onClick(link);
        // Clicking the span starts the login screen. Following it and idling the looper completes
        // sign-in.
        TestSupport.followStartedActivity(paywall, WebLoginProviderManagementActivity.class);
        idle();

        assertTrue(App.getAuth().isAuthorisedByThirdParty());
        // Exactly one broadcast must arrive, and it must be of type userinfo.
        assertEquals(1, updates.size());
        assertEquals(Authorisation.ChangeType.userinfo, updates.get(0).getSerializable("type"));
        // The page update for authorisationStatus must be among the scripts run; on failure, the
        // message lists all of them.
        assertTrue(Scripts.run.toString(), Scripts.run.contains(PugpigBridgeService.getUpdateScriptFor("authorisationStatus")));
        assertEquals(View.GONE, link.getVisibility());
        // The stand-in grants nothing.
        assertEquals("inactive", new JSONObject(new PugpigBridgeService().authorisationStatus()).getString("state"));

        // Signing out sends a second broadcast and shows the link again.
        App.getAuth().signOut();
        idle();
        assertFalse(App.getAuth().isAuthorisedByThirdParty());
        assertEquals(2, updates.size());
        assertEquals(View.VISIBLE, link.getVisibility());
    }

    @Test
    public void signingOutRestartsAtTheLauncherOnlyWhereLoginIsRequired() {
        Application app = RuntimeEnvironment.getApplication();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Without the flag, signing in and out starts no activity.
        App.getAuth().signIn(host, false);
        idle();
        App.getAuth().signOut();
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        LoginRequired.on = true;
        try {
            // With the flag on, requiresLogin holds until sign-in. Sign-in itself starts nothing.
            assertTrue(App.getAuth().requiresLogin());
            App.getAuth().signIn(host, false);
            idle();
            assertFalse(App.getAuth().requiresLogin());
            assertNull(shadowOf(app).getNextStartedActivity());
            App.getAuth().signOut();
            idle();
            // Sign-out now restarts at the launcher with CLEAR_TASK, which drops the earlier back
            // stack.
            Intent restart = shadowOf(app).getNextStartedActivity();
            assertEquals(LauncherActivity.class.getName(), restart.getComponent().getClassName());
            assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        } finally {
            LoginRequired.on = false;
        }
    }
}
