/*
 * Runs the app under a custom application class that edits the bundled config and seeds
 * preferences before the real onCreate runs, then checks the results of that launch.
 * ReturningUserApp copies the packaged bundle assets into the files directory as configuration
 * version 2 and adds consent and third-party entries to config.json. It writes user defaults and a
 * signed-in session, turns notifications off, and only then calls super.onCreate. The app log of
 * the first launch is kept in a static list, and name ordering makes a_ run before b_.
 */
package com.altero.pugpigbolt.net.consent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.res.AssetManager;
import android.view.ViewGroup;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.BoltApplication;
import com.altero.pugpigbolt.net.ads.AdsTest;
import com.altero.pugpigbolt.net.ads.PlaceholderAdProvider;
import com.altero.pugpigbolt.ui.webview.PugpigBridgeService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** A later launch of the app: a downloaded config (version 2) names a consent provider, a second one and one not in
 *  this build; an older version was installed before; notifications are now off; the signed-in user's info disables adverts. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ConsentTest.ReturningUserApp.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConsentTest {
    /** The app log of App.init (the test log is cleared between tests). */
    static final List<String> initLog = new ArrayList<>();

    /**
     * Searches the captured init log rather than ShadowLog, because ShadowLog is cleared before
     * later tests read it.
     */
    static boolean logged(String text) {
        return initLog.stream().anyMatch(l -> l.contains(text));
    }

    public static class ReturningUserApp extends BoltApplication {
        @Override
        public void onCreate() {
            try {
                // Placed under bundles/2 to match the activeConfigurationVersion of 2 seeded
                // below; test b_ asserts that the app then reports version 2.
                File bundle = new File(getFilesDir(), "bundles/2/bundle");
                copy(getAssets(), "bundle", bundle);
                File configFile = new File(bundle, "config.json");
                JSONObject config = new JSONObject(new String(Files.readAllBytes(configFile.toPath()), StandardCharsets.UTF_8));
                config.put("consentProvider", "PlaceholderConsentProvider");
                // googleUMP and oneTrust are two consent entries, and segment names a provider
                // this build lacks. Test b_ expects segment to be logged as not available and left
                // out of the dispatcher.
                config.getJSONObject("thirdPartyConfig").put("googleUMP", new JSONObject()).put("oneTrust", new JSONObject())
                        .put("segment", new JSONObject());
                Files.write(configFile.toPath(), config.toString().getBytes(StandardCharsets.UTF_8));
                // The session's userInfo sets disable_adverts to the string "true". Test a_
                // expects both advert containers to stay empty as a result.
                JSONObject session = new JSONObject().put("token", "t").put("entitlements", new org.json.JSONArray())
                        .put("userInfo", new JSONObject().put("http://schema.pugpig.com/attribute/disable_adverts", "true"));
                // commit writes synchronously, so the values are stored before super.onCreate
                // initialises the app.
                getSharedPreferences("BoltUserDefaults", MODE_PRIVATE).edit()
                        .putInt("com.altero.pugpigbolt.activeConfigurationVersion", 2)
                        .putString("com.altero.bolt.lastknowninstalledversion", "0.9")
                        .putString("com.altero.bolt.notificationAllowedStatus", "authorised")
                        .putString("com.altero.pugpigbolt.auth.session", session.toString()).commit();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // The stored status is authorised while notifications are now disabled, so the launch
            // reports a change to denied.
            shadowOf(getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
            super.onCreate();
            // Filled only once, so the first launch's lines are kept and later launches in this
            // class add no duplicates.
            if (initLog.isEmpty()) {
                ShadowLog.getLogsForTag("PugpigBolt").forEach(l -> initLog.add(l.msg));
            }
        }

        /**
         * Copies an asset tree recursively. A path with no listed children is copied as a file,
         * after its parent directories are created. Otherwise each child is copied under a File of
         * the same name.
         */
        static void copy(AssetManager assets, String path, File to) throws IOException {
            String[] children = assets.list(path);
            if (children == null || children.length == 0) {
                to.getParentFile().mkdirs();
                try (InputStream in = assets.open(path)) {
                    // Files.copy without options throws if the target already exists.
                    Files.copy(in, to.toPath());
                }
                return;
            }
            for (String child : children) {
                copy(assets, path + "/" + child, new File(to, child));
            }
        }
    }

    @Test
    public void b_configNamedConsentProviderLoadsTheAdProviderAndAnswersTheBridge() {
        assertEquals(2, App.activeConfigurationVersion());
        assertTrue(App.INSTANCE.consentProvider instanceof PlaceholderConsentProvider);
        assertTrue(App.getAdProvider() instanceof PlaceholderAdProvider);
        PugpigBridgeService bridge = new PugpigBridgeService();
        // With the placeholder consent provider the bridge reports "not_required" and empty
        // consent data, each as a JSON string.
        assertEquals("\"not_required\"", bridge.getConsentStatus());
        assertEquals("\"\"", bridge.getConsentData("\"{}\""));

        // The second consent entry is a non-fatal config error (dropped: no Firebase); an absent provider is skipped.
        assertTrue(logged("Couldn't initialise analytics provider AnalyticsSegment: not available"));
        // Looked up by full class name; null means the provider was never added.
        assertNull(App.getAnalytics().getProviderByName("com.altero.pugpigbolt.net.analytics.AnalyticsSegment"));

        // 0.9 was seeded as the last known version, so this launch counts as an update rather than
        // a first open.
        assertTrue(logged("Analytics event: AppUpdated {}"));
        assertFalse(logged("AppFirstOpen"));
        assertTrue(logged("Analytics event: NotificationStatusChange {state=denied}"));
    }

    @Test
    public void a_noAdvertsForAUserWhoseInfoDisablesThem() {
        // Confirms that the seeded session was restored before the adverts are checked.
        assertEquals("true", App.getAuth().userInfo().get("http://schema.pugpig.com/attribute/disable_adverts"));
        // Reuses the launch path of AdsTest. With adverts disabled, neither container gets any
        // children.
        for (ViewGroup ads : AdsTest.timelineAndArticleAdContainers()) {
            assertEquals(0, ads.getChildCount());
        }
    }
}
