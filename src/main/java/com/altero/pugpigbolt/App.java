/*
 * Holds the single application-wide state object, an enum singleton whose init builds, in a fixed
 * order, the settings store, log, configuration bundle and themes, analytics and consent
 * providers, paywall manager, download cache, edition library, key-value store, auth listener and
 * a local web server. Init holds startupLock the whole time, so awaitReady callers block until it
 * finishes. Static accessors hand these objects and persisted settings to the rest of the app, and
 * the object accessors return null until init has assigned their fields. handleDeepLink turns
 * incoming URIs into activity launches: it first lets providers claim the link, maps local proxy
 * URLs back to remote ones, then dispatches on the path prefix.
 */
package com.altero.pugpigbolt;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigaudio.domain.AudioDownloadManager;
import com.altero.pugpigaudio.io.AudioPlayerCache;
import com.altero.pugpigaudio.util.AudioPreferences;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.android.Device;
import com.altero.pugpigbolt.android.ReviewManager;
import com.altero.pugpigbolt.android.SandboxReset;
import com.altero.pugpigbolt.android.Share;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.domain.CatalogFeed;
import com.altero.pugpigbolt.domain.EditionLibrary;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.Session;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.domain.URLRewriter;
import com.altero.pugpigbolt.io.Log;
import com.altero.pugpigbolt.io.TextStore;
import com.altero.pugpigbolt.net.Auth;
import com.altero.pugpigbolt.net.Cache;
import com.altero.pugpigbolt.net.NewDownloader;
import com.altero.pugpigbolt.net.ads.AdProvider;
import com.altero.pugpigbolt.net.analytics.Analytics;
import com.altero.pugpigbolt.net.analytics.AnalyticsDispatcher;
import com.altero.pugpigbolt.net.analytics.AnalyticsLog;
import com.altero.pugpigbolt.net.analytics.DeeplinkHandler;
import com.altero.pugpigbolt.net.analytics.Push;
import com.altero.pugpigbolt.net.consent.ConsentProvider;
import com.altero.pugpigbolt.net.firebase.AppFirebase;
import com.altero.pugpigbolt.net.firebase.AppFirebaseMessagingService;
import com.altero.pugpigbolt.net.noxy.WebServer;
import com.altero.pugpigbolt.net.paywall.MeteredPaywallManager;
import com.altero.pugpigbolt.net.paywall.PaywallManager;
import com.altero.pugpigbolt.net.paywall.StandardPaywallManager;
import com.altero.pugpigbolt.ui.AnalyticsConsentActivity;
import com.altero.pugpigbolt.ui.AudioPlayerActivity;
import com.altero.pugpigbolt.ui.BaseActivity;
import com.altero.pugpigbolt.ui.ContentActivity;
import com.altero.pugpigbolt.ui.CustomIconsActivity;
import com.altero.pugpigbolt.ui.ExternalTabActivity;
import com.altero.pugpigbolt.ui.FeedSelectActivity;
import com.altero.pugpigbolt.ui.LauncherActivity;
import com.altero.pugpigbolt.ui.LogActivity;
import com.altero.pugpigbolt.ui.OnboardingActivity;
import com.altero.pugpigbolt.ui.SubscribeActivity;
import com.altero.pugpigbolt.ui.TabContainerActivity;
import com.altero.pugpigbolt.ui.WebContentActivity;
import com.altero.pugpigbolt.ui.fragment.SettingsFragment;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;
import com.altero.pugpigbolt.util.ClassUtils;
import com.altero.pugpigbolt.util.FileUtils;
import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.PersistentKVStore;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.UriUtils;
import com.altero.pugpigbolt.work.BoltWorker;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import okhttp3.Headers;
import okhttp3.HttpUrl;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An enum with one constant gives one instance per process; all state lives on INSTANCE, and the
 * static methods below are thin wrappers that read or write its fields.
 */
public enum App {
    INSTANCE;

    // ---------------------------------------------------------------------------------------------
    // Application state:
    // ---------------------------------------------------------------------------------------------
    private static final String BOLT_TIMELINE_PATH = "/bolt_timeline.html";
    /**
     * Both paths are joined to sourceBaseUrl in init to form the timeline and storefront HTML
     * URLs, and handleDeepLink treats links to either path as non-content app opens.
     */
    private static final String BOLT_STOREFRONT_PATH = "/bolt_storefront.html";
    /**
     * Group 1 captures the dotted three-part number and group 2 any letters after an optional
     * underscore; only group 1 is returned. A line containing 'Bolt Timeline Version: 2.14.3_beta'
     * yields '2.14.3'. Each part may be empty because of \d*, so 'Bolt Timeline Version: ..' also
     * matches and yields '..'.
     */
    private static final Pattern boltTimelineVersionRegex = Pattern.compile("Bolt Timeline Version: (\\d*\\.\\d*\\.\\d*)_?([a-zA-Z]*)");
    /**
     * Static cache written by every call to getBoltTimelineOrStorefrontVersion, with null when
     * neither cached HTML file holds a version; read back through
     * getMemoizedBoltTimelineOrStorefrontVersion.
     */
    private static String memoizedBoltTimelineOrStorefrontVersion = null;
    /**
     * Notification permission state as a string: filled lazily from settings by
     * getActiveNotificationState, and overwritten with 'authorised' or 'denied' by
     * updateNotificationStatus during init.
     */
    private static String activeNotificationState = null;

    /**
     * config, theme and darkTheme are assigned together by setActiveBundle, config first because
     * both themes are built from it.
     */
    private BoltConfig config;
    private BoltTheme theme;
    private BoltTheme darkTheme;
    private Session session;
    private Log log;
    private NewDownloader downloader;
    private Auth auth;
    private Share share;
    private EditionLibrary editionLibrary;
    private CatalogFeed catalogFeed;
    private PaywallManager paywallManager;

    /**
     * Registered in init against the system locale-change broadcast; it refreshes the active
     * bundle's locales and the localized string overrides.
     */
    private BroadcastReceiver languageChangeReceiver;

    // ---------------------------------------------------------------------------------------------
    // UI infrastructure:
    // ---------------------------------------------------------------------------------------------
    private boolean lastKnownIsAuthorisedState = false;
    /**
     * Set by init or initForTesting; its non-null value is what makes a second init call return at
     * once.
     */
    private Context applicationContext;
    /**
     * Both activity slots are weak references so the singleton never keeps a destroyed Activity
     * alive; the getters return null when the slot was never set, was cleared, or its Activity was
     * collected.
     */
    private WeakReference<Activity> foregroundActivity;
    private WeakReference<Activity> topmostActivity;
    private LocalBroadcastManager localBroadcastManager;
    private Device device;
    /**
     * Fair lock held by init from just after its repeat-call guard until setup completes;
     * awaitReady waits on it and isReady reports whether it is held. Being reentrant, it never
     * blocks code running on the init thread itself.
     */
    private final ReentrantLock startupLock = new ReentrantLock(true);

    // ---------------------------------------------------------------------------------------------
    // Exposed for handling Bolt interactions:
    // ---------------------------------------------------------------------------------------------
    public PersistentKVStore kvStore;

    // ---------------------------------------------------------------------------------------------
    // Background task support:
    // ---------------------------------------------------------------------------------------------
    public final Executor backgroundExecutor = Executors.newFixedThreadPool(4, (r) -> new Thread(r, "com.altero.bolt.backgroundpool"));

    // ---------------------------------------------------------------------------------------------
    // Feature integrations:
    // ---------------------------------------------------------------------------------------------
    private AnalyticsDispatcher analytics;
    private AudioPreferences audioPreferences;
    /**
     * addConsentProvider assigns it only while it is still null; a non-null value after provider
     * setup stops init from loading the ad provider straight away.
     */
    public ConsentProvider consentProvider;
    /**
     * Loaded lazily by loadAdProviderIfNeeded from the class name in the ad_provider string
     * resource; null when that name is empty or no instance was created.
     */
    private AdProvider adProvider;

    /**
     * Created in init after the web server starts; handleDeepLink uses it to turn local proxy URLs
     * back into their remote source URLs.
     */
    private URLRewriter urlRewriter;

    private String boltWebVersion;

    // ---------------------------------------------------------------------------------------------
    // HTML Web endpoints:
    // ---------------------------------------------------------------------------------------------
    // Final HTML endpoints:
    private String noxyBaseUrl;
    public String localBaseUrl;
    public String sourceBaseUrl;

    // Fully specified URLs:
    private String boltPropertiesUrl;
    private String boltStorefrontHtmlUrl;
    private String boltTimelineHtmlUrl;

    // ============================================================================================
    // Static accessors:
    // ============================================================================================

    // Block until the application is ready to use.
    public static void awaitReady()
    {
        // Acquiring the fair lock waits until init has released it, and the lock is given back
        // straight away, so this only blocks; it returns at once when init is not running, and on
        // the thread running init.
        try
        {
            INSTANCE.startupLock.lock();
        }
        finally
        {
            INSTANCE.startupLock.unlock();
        }
    }

    // The application context for this app, always available.
    public static Context getContext() {
        return INSTANCE.applicationContext;
    }

    // The foreground Activity, if there is one.
    public static Activity foregroundActivity() {
        return (INSTANCE.foregroundActivity != null ) ? INSTANCE.foregroundActivity.get() : null;
    }
    /**
     * Passing null clears the slot; otherwise a fresh weak reference replaces the previous one,
     * and setTopmostActivity below follows the same rule.
     */
    public static void setForegroundActivity(Activity activity) {
        if (activity == null) {
            INSTANCE.foregroundActivity = null;
        } else {
            INSTANCE.foregroundActivity = new WeakReference<>(activity);
        }
    }

    // The topmost alternative activity (such as a modal activity).
    public static Activity topmostActivity() {
        return (INSTANCE.topmostActivity != null ) ? INSTANCE.topmostActivity.get() : null;
    }

    public static void setTopmostActivity(Activity activity) {
        if (activity == null) {
            INSTANCE.topmostActivity = null;
        } else {
            INSTANCE.topmostActivity = new WeakReference<>(activity);
        }
    }

    /**
     * Only the phoneOnly setting locks portrait, and then only on devices whose is_phone boolean
     * resource is true; every other portraitLocking value returns false. Needs init to have loaded
     * the config.
     */
    public static boolean isPortraitLocked()
    {
        switch(App.getConfig().portraitLocking)
        {
            case phoneOnly:
                return App.getContext().getResources().getBoolean(R.bool.is_phone);
            default:
                return false;
        }
    }


    // Local broadcast management:
    public static LocalBroadcastManager getBroadcastManager() {
        return INSTANCE.localBroadcastManager;
    }

    // Settings:
    public static SharedPreferences getSharedPreferences() {
        // After init this is the private preferences file named 'BoltUserDefaults' that init
        // opened; every setting helper below reads and writes the same object.
        return UserDefaults.settings;
    }

    // Fixed app id.
    public static String getAppId() {
        return getContext().getString(R.string.app_id);
    }

    // Version code.
    public static int getVersionCode() {
        return getContext().getResources().getInteger(R.integer.app_version_code);
    }

    /**
     * Reads the stored status only while the static cache is null, defaulting to 'unknown'; after
     * init, updateNotificationStatus has already filled the cache, so settings are not read again.
     */
    public static String getActiveNotificationState() {
        if (activeNotificationState == null) {
            activeNotificationState = UserDefaults.settings.getString("com.altero.bolt.notificationAllowedStatus", "unknown");
        }
        return activeNotificationState;
    }

    /**
     * The foreground app configuration
     */
    public static BoltConfig getConfig() {
        return INSTANCE.config;
    }

    public static AnalyticsDispatcher getAnalytics() {
        return INSTANCE.analytics;
    }

    // The active theme (the dark theme when one is loaded and the app is in dark mode)
    public static BoltTheme getTheme() {
        return (INSTANCE.darkTheme == null || !AppUtils.isAppInDarkmode()) ? INSTANCE.theme : INSTANCE.darkTheme;
    }

    // Logging:
    public static Log getLog() {
        return INSTANCE.log;
    }

    // Download management:
    public static NewDownloader getDownloader() {
        return INSTANCE.downloader;
    }

    public static Auth getAuth() {
        return INSTANCE.auth;
    }

    public static Share getShare() {
        return INSTANCE.share;
    }

    public static EditionLibrary getEditionLibrary() {
        return INSTANCE.editionLibrary;
    }

    public static CatalogFeed getCatalogFeed() {
        return INSTANCE.catalogFeed;
    }

    public static PaywallManager getPaywallManager() {
        return INSTANCE.paywallManager;
    }

    public static Device getDevice() {
        return INSTANCE.device;
    }

    public static boolean isConfigurationModeActive() {
        return UserDefaults.settings.getBoolean("com.altero.pugpigbolt.configurationmode", false);
    }

    /**
     * apply() writes to disk asynchronously, while readers of the same preferences object see the
     * new value immediately.
     */
    public static void setConfigurationModeActive(boolean active) {
        UserDefaults.settings.edit().putBoolean("com.altero.pugpigbolt.configurationmode", active).apply();
    }

    public static String getAdminModeCode() {
        return UserDefaults.settings.getString("com.altero.pugpigbolt.adminmodecode", "");
    }

    /**
     * The stored code is read once in init and, when non-empty, added to the downloader's default
     * headers, so the downloader built there only sees the value present at that time.
     */
    public static void setAdminModeCode(String adminCode) {
        UserDefaults.settings.edit().putString("com.altero.pugpigbolt.adminmodecode", adminCode).apply();
    }

    /**
     * Zero stands for the stock bundle; init loads the stored version only when
     * AppUtils.allowConfigUpdates() is true and resets it to zero if that bundle fails to open.
     */
    public static int activeConfigurationVersion() {
        return UserDefaults.settings.getInt("com.altero.pugpigbolt.activeConfigurationVersion", 0);
    }

    public static void setActiveConfigurationVersion(int version) {
        UserDefaults.settings.edit().putInt("com.altero.pugpigbolt.activeConfigurationVersion", version).apply();
    }

    /**
     * The scale is stored as a float, then TextSizeChanged is broadcast locally with no extras.
     */
    public static void setActiveFontSize(double activeFontSize) {
        UserDefaults.settings.edit().putFloat("com.altero.pugpigbolt.fontsize", (float) activeFontSize).apply();
        AppBroadcastReceiver.sendBroadcast(App.getBroadcastManager(), AppBroadcastReceiver.Action.TextSizeChanged, null);
    }

    // Font size scale factor (1.0 by default):
    public static double activeFontSize() {
        return UserDefaults.settings.getFloat("com.altero.pugpigbolt.fontsize", 1.0f);
    }

    /**
     * Stores an AppCompatDelegate night-mode constant; init applies it only when
     * config.darkModeIsAvailable(), and the value read when unset is MODE_NIGHT_FOLLOW_SYSTEM.
     */
    public static void setUserDarkmodeSetting(int value) {
        UserDefaults.settings.edit().putInt("com.altero.pugpigbolt.darkmode", value).apply();
    }

    public static int userDarkmodeSetting() {
        return UserDefaults.settings.getInt("com.altero.pugpigbolt.darkmode", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    public static AudioPreferences getAudioPreferences() {
        return INSTANCE.audioPreferences;
    }

    public static AdProvider getAdProvider() {
        return INSTANCE.adProvider;
    }

    public static URLRewriter getURLWriter() {
        return INSTANCE.urlRewriter;
    }

    /**
     * Recorded only when AppFirebase reports Firebase available; otherwise the exception is
     * dropped without any logging.
     */
    public static void trackNonFatalException(Exception e) {
        if (AppFirebase.isFirebaseAvailable()) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Urls:
    // ---------------------------------------------------------------------------------------------

    // Returns the Bolt properties Url which is the proxy file to retrieve the bolt configuration.
    public static String getBoltPropertiesUrl() {
        return INSTANCE.boltPropertiesUrl;
    }

    // Returns the remote url to the Bolt configuration for a given version
    public static String getConfigurationUrlForVersion(int version) {
        return "https://" + INSTANCE.applicationContext.getString(R.string.config_domain) + "/bolt/config/" + version + "/" + App.getContext().getString(R.string.platform) + "/bundle.zip";
    }

    // Returns the remote URL of the Bolt timeline HTML.
    public static String getBoltTimelineHtmlUrl() {
        return INSTANCE.boltTimelineHtmlUrl;
    }

    /**
     * Looks up the downloader's cache file for the URL and returns group 1 of the first line
     * matching the version pattern. A missing or unreadable file raises IOException or
     * UncheckedIOException and gives an empty Optional, as does a file without a match. Needs init
     * to have created the downloader.
     */
    private static Optional<String> extractBoltTimelineVersionFrom(String url) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        Cache cache = INSTANCE.downloader.getCache();
        File file = cache.cacheFileFor(httpUrl);
        try (Stream<String> lines = Files.lines(file.toPath())) {
            return lines.flatMap( line -> {
                Matcher matcher = boltTimelineVersionRegex.matcher(line);
                if(matcher.find()) {
                    String version = matcher.group(1);
                    return Optional.of(version).stream();
                } else {
                    return Stream.empty();
                }
            }).findFirst();
        } catch(IOException | UncheckedIOException e) {
            return Optional.empty();
        }
    }

    /**
     * Re-reads both cached HTML files on every call rather than using the memo, stores the result
     * (possibly null), then returns through the memo getter, so callers never get null and see
     * '???' when no version was found.
     */
    public static String getBoltTimelineOrStorefrontVersion() {
        memoizedBoltTimelineOrStorefrontVersion =
            // Cache misses give Optional.empty(), which the stream drops; the highest version found wins
            Stream.of(extractBoltTimelineVersionFrom(getBoltTimelineHtmlUrl()), extractBoltTimelineVersionFrom(getBoltStorefrontHtmlUrl()))
                .flatMap( boltVersion -> boltVersion.stream() )
                .max( (a,b) -> StringUtils.versionCompare(a, b))
                .orElse(null);
        return getMemoizedBoltTimelineOrStorefrontVersion();
    }

    // Returns "???" when no timeline version has been extracted yet
    public static String getMemoizedBoltTimelineOrStorefrontVersion() {
        if (memoizedBoltTimelineOrStorefrontVersion != null) {
            return memoizedBoltTimelineOrStorefrontVersion;
        } else {
            return "???";
        }
    }

    public static String getBoltStorefrontHtmlUrl() {
        return INSTANCE.boltStorefrontHtmlUrl;
    }

    public static String getNoxyBaseUrl() {
        return INSTANCE.noxyBaseUrl;
    }

    /**
     * Read straight from the current config, so it follows whichever bundle setActiveBundle last
     * loaded.
     */
    public static String getLiveDomain() {
        return INSTANCE.config.liveDomain;
    }

    /**
     * Joins the parts without any escaping: sourceUrl 'feed' and query 'cats' give
     * <sourceBaseUrl>/search/item/feed/cats.json.
     */
    public static String getSearchUrl(String sourceUrl, String queryString) {
        return INSTANCE.sourceBaseUrl + "/search/item/" + sourceUrl + "/" + queryString + ".json";
    }

    /**
     * False while init holds startupLock, and for the brief moment an awaitReady call holds it.
     */
    public static boolean isReady() {
        return !INSTANCE.startupLock.isLocked();
    }

    /**
     * Collects the selected feed titles of every timeline set in the config into one set, so a
     * title selected in several sets appears once; empty when there are no timeline sets.
     */
    public static HashSet<String> getTimelineSets() {
        HashSet<String> timelineSetFeedTitles = new HashSet<>();
        for(final BoltConfig.TimelineSet timelineSet : getConfig().timelineSets.values()) {
            timelineSetFeedTitles.addAll(timelineSet.getSelected());
        }
        return timelineSetFeedTitles;
    }

    // ============================================================================================
    // Context management.
    // ============================================================================================
    private File getInternalFile(Context context, String filePart) {
        // Joins filePart onto the app's private files directory with FileUtils.appendPath; no file
        // or directory is created here.
        return new File(FileUtils.appendPath(context.getFilesDir().getAbsolutePath(), filePart));
    }

    /**
     * Each call wraps the file in a new TextStore, so two calls for the same part give two
     * separate store objects.
     */
    public TextStore getTextStore(String filePart) {
        return new TextStore(getInternalFile(this.applicationContext, filePart));
    }

    public static File getInternalFilesDir(String filePart)
    {
        return INSTANCE.getInternalFile(INSTANCE.applicationContext, filePart);
    }

    public static File getCacheFile(String filePart)
    {
        // Tries the external cache directory first and creates the subdirectory; a failed mkdirs
        // is caught by the exists check, which drops to the internal cache directory. Returns
        // null, after two warnings, only when neither location yields an existing directory.
        // getCacheFile('/bolt_cache/') gives <external cache>/bolt_cache when external storage is
        // usable. Uses getLog, so the log must already exist.
        File cacheDir = INSTANCE.applicationContext.getExternalCacheDir();
        if (cacheDir != null) {
            cacheDir = new File(FileUtils.appendPath(cacheDir.getAbsolutePath(), filePart));
            cacheDir.mkdirs();
            if (!cacheDir.exists()) {
                cacheDir = null;
            }
        }
        if (cacheDir == null) {
            App.getLog().w("External Cache directory unavailable");
            // Fallback if no SDCARD present.
            cacheDir = INSTANCE.applicationContext.getCacheDir();
            if (cacheDir != null) {
                cacheDir = new File(FileUtils.appendPath(cacheDir.getAbsolutePath(), filePart));
                cacheDir.mkdirs();
                if (!cacheDir.exists()) {
                    cacheDir = null;
                }
            }
        }
        if (cacheDir == null) {
            App.getLog().w("Cache directory unavailable");
        }
        return cacheDir;
    }

    // ============================================================================================
    // Initialisation.
    // ============================================================================================
    public void init(Context context, String sharedURLSource)
    {
        // A non-null context marks init as done or in progress, so repeat calls return without
        // touching the lock; initForTesting also sets it, which makes a later init return
        // immediately.
        if (applicationContext != null) {
            return;
        }

        // Locked before any setup so threads in awaitReady wait for the whole sequence below; it
        // is released only near the end, just before the AppIsReady broadcast.
        startupLock.lock();
        applicationContext = context;

        localBroadcastManager = LocalBroadcastManager.getInstance(context);

        // Handle changes to LOCALE, the dependent parent caches that need flushing are put here
        languageChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                BoltBundle.activeBundle.revalidateLocales();
                StringUtils.localizedOverrides = BoltBundle.activeBundle.loadLocalizedStringBundle();
            }
        };
        context.registerReceiver(languageChangeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));

        // Throws IllegalStateException when the manifest lacks the canary meta-data, so an
        // incomplete build fails at startup; it reads applicationContext, which is why it follows
        // that assignment.
        checkManifestCanary();

        // Must come before the first settings read: activeConfigurationVersion, getAdminModeCode,
        // userDarkmodeSetting and the saved web server port all go through UserDefaults.settings.
        UserDefaults.settings = context.getSharedPreferences("BoltUserDefaults", Context.MODE_PRIVATE);

        // Created early because getLog() is used by later steps, including getCacheFile and the
        // bundle fallback path.
        log = new Log(context, "PugpigBolt", AppUtils.isDebugMode());
        device = new Device(context);
        session = new Session(context, localBroadcastManager);
        share = new Share(context, sharedURLSource);

        // In debug builds the contents of the app's WebViews can be inspected through remote
        // debugging.
        if (AppUtils.isDebugMode()) {
            App.getLog().i("debug mode");

            WebView.setWebContentsDebuggingEnabled(true);
        }

        AppFirebase.initialise();
        initAudio();

        SandboxReset.sharedInstance().onApplicationCreate(context);

        // IF configuration is allowed, try loading a previous downloaded configuration bolt zip
        try {
            // A stored version is used only when config updates are allowed; otherwise version 0,
            // the stock bundle, is loaded. If opening fails while the stored version is 0, the
            // exception propagates and init stops. Otherwise, say with stored version 5, the error
            // is logged, the stored version is reset to 0 and the stock bundle is loaded; an
            // exception from that second attempt propagates out of the catch.
            setActiveBundle(AppUtils.allowConfigUpdates() ? activeConfigurationVersion() : 0);
        } catch (Exception e) {
            if (activeConfigurationVersion() == 0) {
                throw e;
            }

            // If there has been an error opening the bundle of a stored config version, attempt the stock configuration
            App.getLog().d("ERROR: failed to load dynamic bundle " + activeConfigurationVersion() + " at startup. Reverting to stock bundle.\n" + e);
            setActiveConfigurationVersion(0);
            setActiveBundle(activeConfigurationVersion());
        }

        ReviewManager.trackLaunch();

        auth = new Auth();

        // Builds the analytics dispatcher and may set consentProvider; the ad-provider check and
        // the push token request below depend on what it set, and updateNotificationStatus later
        // reports through it.
        addAnalyticsProviders();

        // With no consent provider configured the ad provider is loaded now; with one, this step
        // leaves it unloaded.
        if (consentProvider == null) {
            App.INSTANCE.loadAdProviderIfNeeded();
        }

        // A push token is requested only when addAnalyticsProviders chose a push dispatcher.
        if (analytics.pushDispatcher != null) {
            AppFirebaseMessagingService.getFCMToken();
        }

        BoltConfig config = getConfig();
        BoltConfig.Paywall paywall = config.paywall;
        // Only the standard and metered types create a manager here; any other type leaves
        // paywallManager null.
        switch (paywall.type) {
            case standard:
                paywallManager = new StandardPaywallManager(paywall);
                break;
            case metered:
                paywallManager = new MeteredPaywallManager(paywall);
                break;
        }

        // The user's stored night mode applies only when the config allows dark mode; otherwise
        // light mode is forced whatever the user chose.
        if (config.darkModeIsAvailable()) {
            AppCompatDelegate.setDefaultNightMode(userDarkmodeSetting());
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }

        // Downloader:
        App.getLog().d("Starting downloader service...");
        // Downloads are cached under a bolt_cache subdirectory of the directory chosen by
        // getCacheFile.
        Cache cache = new Cache(getCacheFile("/bolt_cache/"));
        // These headers become the downloader's defaults: a User-Agent from WebViewHelper and a
        // reader flag header set to 'true'.
        Headers.Builder defaultHeaders = new Headers.Builder()
            .set("User-Agent", WebViewHelper.getUserAgent())
            .set("X-Pugpig-Bolt-Reader", "true");

        String adminModeCode = App.getAdminModeCode();
        // The admin code header is added only when a non-empty code is stored.
        if (!TextUtils.isEmpty(adminModeCode)) {
            App.getLog().d("Running in admin mode; setting x-pugpig-admin-code");
            defaultHeaders.set("x-pugpig-admin-code", adminModeCode);
        }

        downloader = new NewDownloader(cache, defaultHeaders.build());

        // Library contents and per-edition user state are persisted as JSON files in the app's
        // private files directory.
        File library = App.getInternalFilesDir("library.json");
        File editionState = App.getInternalFilesDir("editionUserState.json");
        editionLibrary = new EditionLibrary(library, editionState, downloader);
        // Set.of makes a one-element, unmodifiable set; HttpUrl.get throws
        // IllegalArgumentException when config.timeLinesURL is not a valid http or https URL.
        editionLibrary.setForceKeepList(Set.of(Objects.requireNonNull(HttpUrl.get(config.timeLinesURL))));
        catalogFeed = new CatalogFeed(config.timeLinesURL, downloader);

        // Persistence:
        kvStore = new PersistentKVStore(App.getInternalFilesDir("webstore.json"));

        // Runs after addAnalyticsProviders because a changed notification status is reported
        // through analytics.
        updateNotificationStatus();

        auth.addProviders();
        // Sampled right after the auth providers are added; the auth-change listener below
        // compares against this snapshot to skip callbacks that did not flip it.
        lastKnownIsAuthorisedState = auth.isAuthorised();

        // Always pass through the initial auth state:
        Bundle data = new Bundle();
        data.putSerializable("type", Authorisation.ChangeType.userinfo);
        AppBroadcastReceiver.sendBroadcast(App.getBroadcastManager(), AppBroadcastReceiver.Action.AuthorisationUpdated, data);

        // Web server and URL management:
        sourceBaseUrl = "https://" + config.liveDomain;

        // A port saved from an earlier run takes precedence over config.internalServerPort. If the
        // server reports a different port, that one is saved: with 8080 stored and the server
        // ending on 8081, 8081 is saved and tried first on the next launch.
        int defaultServerPort = UserDefaults.settings.getInt("com.altero.pugpigbolt.webserver.port", config.internalServerPort);
        WebServer webServer = new WebServer(defaultServerPort, sourceBaseUrl).startServer();
        if (webServer.port != defaultServerPort) {
            UserDefaults.settings.edit().putInt("com.altero.pugpigbolt.webserver.port", webServer.port).apply();
        }

        // localBaseUrl and noxyBaseUrl get the same value; handleDeepLink compares links against
        // the noxy base to leave local-server URLs unopened.
        localBaseUrl = webServer.getLocalBaseURL();

        // HTML endpoints:
        noxyBaseUrl  = webServer.getLocalBaseURL();
        boltTimelineHtmlUrl = sourceBaseUrl + BOLT_TIMELINE_PATH;
        boltStorefrontHtmlUrl = sourceBaseUrl + BOLT_STOREFRONT_PATH;
        boltPropertiesUrl = "https://" + applicationContext.getString(R.string.config_domain) + "/bolt_properties.json";

        urlRewriter = new URLRewriter(sourceBaseUrl, localBaseUrl, "/");

        // The listener is keyed by INSTANCE.hashCode(). Callbacks that leave isAuthorised
        // unchanged return early. On a real change where login is now required, LauncherActivity
        // is started with CLEAR_TOP, NEW_TASK and CLEAR_TASK, replacing the existing task; in
        // every changed case the snapshot is updated afterwards.
        auth.addOnAuthChanged(INSTANCE.hashCode(), new IRunnableWith<String>() {
            @Override
            public void run(String data) {
                if (lastKnownIsAuthorisedState == auth.isAuthorised()) {
                    return;
                }

                // Only restart the app if the new state requires login (triggered on sign out):
                if (getAuth().requiresLogin()) {
                    log.i("Signed out but access required - restarting");
                    Intent launchActivityIntent = new Intent(applicationContext, LauncherActivity.class);
                    launchActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    applicationContext.startActivity(launchActivityIntent);
                }
                lastKnownIsAuthorisedState = auth.isAuthorised();
            }
        });

        // Run after analytics exists because it reports first-open or update events.
        sendInstalledVersionEvents();

        // Initialisation complete.
        editionLibrary.runGarbageCollection();

        BoltWorker.startBackgroundUpdate();

        App.getLog().d("App initialised");

        App.getLog().i("User-agent: %s", WebViewHelper.getWebVersion(context));

        // Released before AppIsReady is sent, so receivers of that broadcast see isReady() true
        // and awaitReady no longer blocks.
        startupLock.unlock();
        App.getLog().d("App ready");

        AppBroadcastReceiver.sendBroadcast(localBroadcastManager, AppBroadcastReceiver.Action.AppIsReady, null);
    }


    // Sets up the minimal App state needed by tests.
    public void initForTesting(Context context) {
        // Only the context, settings and a non-debug log are set up; every other accessor keeps
        // returning null, and a later init call returns immediately because the context is already
        // set.
        this.applicationContext = context;
        UserDefaults.settings = context.getSharedPreferences("BoltUserDefaults", Context.MODE_PRIVATE);
        log = new Log(context, "PugpigBolt", false);
    }

    /**
     * Once an ad provider exists later calls do nothing. The class name comes from the ad_provider
     * string resource and is resolved by ClassUtils against the ads package; an empty name leaves
     * the provider null.
     */
    public void loadAdProviderIfNeeded() {
        if (this.adProvider == null) {
            String adProviderClassName = getContext().getResources().getString(R.string.ad_provider);
            if (!TextUtils.isEmpty(adProviderClassName)) {
                this.adProvider = ClassUtils.instanceFromName(adProviderClassName, "com.altero.pugpigbolt.net.ads", AdProvider.class);
            }
        }
    }


    // ============================================================================================
    // Initialisation helpers.
    // ============================================================================================

    // Set the app bundle + stringsCache + config + theme
    private void setActiveBundle(int version) {
        // Order matters: the bundle is published first because the string overrides, config and
        // themes are all read from it, and both themes take the new config.
        BoltBundle.activeBundle = new BoltBundle(version);
        StringUtils.localizedOverrides = BoltBundle.activeBundle.loadLocalizedStringBundle();

        config = new BoltConfig(BoltBundle.activeBundle);
        theme = new BoltTheme(BoltBundle.activeBundle, config, "theme.json");
        // darkTheme is loaded only when the config lists a 'darkmode' settings item; getTheme uses
        // the light theme whenever it is null.
        if (config.hasSettingsItem("darkmode")) {
            darkTheme = new BoltTheme(BoltBundle.activeBundle, config, "darkTheme.json");
        }

    }
    private void checkManifestCanary() {
        PackageManager pm = applicationContext.getPackageManager();
        boolean hasManifestCanary;
        try {
            // The canary counts as present only when the application's meta-data maps the key
            // 'com.altero.manifestcanary' to a String value; a NameNotFoundException for the
            // package counts as missing.
            hasManifestCanary = pm.getApplicationInfo(applicationContext.getPackageName(), PackageManager.GET_META_DATA).metaData.get("com.altero.manifestcanary") instanceof String;
        } catch (  PackageManager.NameNotFoundException e) {
            hasManifestCanary = false;
        }
        if (!hasManifestCanary) {
            throw new IllegalStateException("Missing manifest canary - build incomplete");
        }
    }
    private void addAnalyticsProviders() {
        // Add each special integration:
        analytics = new AnalyticsDispatcher();
        analytics.addProvider(new AnalyticsLog(new BoltConfig.EmptyConfig()));
        // The regular and the aggregate third-party configs are walked in that order with the same
        // checks, so a provider present in both is passed to addAnalyticsProvider once per config.
        // Two of the entries go to addConsentProvider instead; every analytics entry receives
        // config.pushProvider as the push provider name.
        for (BoltConfig.ThirdPartyIntegrationProvidersConfig providerConfig : Arrays.asList(getConfig().thirdPartyConfig, getConfig().thirdPartyAggregateConfig)) {
            if (providerConfig.adobe != null) {
                addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsAdobe, providerConfig.adobe, this.config.pushProvider);
            }
            if (providerConfig.appsFlyer != null) {
                addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsAppsFlyer, providerConfig.appsFlyer, this.config.pushProvider);
            }
            if (providerConfig.atlas != null) {
                addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsAtlas, providerConfig.atlas, this.config.pushProvider);
            }
            if (providerConfig.branch != null) {
                addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsBranch, providerConfig.branch, this.config.pushProvider);
            }
            if (providerConfig.braze != null) {
                addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsBraze, providerConfig.braze, this.config.pushProvider);
            }
            if (providerConfig.chartbeat != null) {
                addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsChartbeat, providerConfig.chartbeat, this.config.pushProvider);
            }
            if (providerConfig.comScore != null) {
                addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsComScore, providerConfig.comScore, this.config.pushProvider);
            }
            if (providerConfig.dotmetrics != null) {
                addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsDotmetrics, providerConfig.dotmetrics, this.config.pushProvider);
            }
            if (providerConfig.facebook != null) {
                addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsFacebook, providerConfig.facebook, this.config.pushProvider);
            }
            if (providerConfig.firebase != null) {
                addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsFirebase, providerConfig.firebase, this.config.pushProvider);
            }
            if (providerConfig.google != null) {
                addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsGoogle, providerConfig.google, this.config.pushProvider);
            }
            if (providerConfig.googleTagManager != null) {
                addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsGoogleTagManager, providerConfig.googleTagManager, this.config.pushProvider);
            }
            if (providerConfig.googleUMP != null) {
                addConsentProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.GoogleUMP, providerConfig.googleUMP);
            }
            if (providerConfig.mixpanel != null) {
                addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsMixPanel, providerConfig.mixpanel, this.config.pushProvider);
            }
            if (providerConfig.nielsen != null) {
                addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsNielsen, providerConfig.nielsen, this.config.pushProvider);
            }
            if (providerConfig.omniture != null) {
                addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsOmniture, providerConfig.omniture, this.config.pushProvider);
            }
            if (providerConfig.oneSignal != null) {
                addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsOneSignal, providerConfig.oneSignal, this.config.pushProvider);
            }
            if (providerConfig.oneTrust != null) {
                addConsentProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsOneTrust, providerConfig.oneTrust);
            }
            if (providerConfig.permutive != null) {
                addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsPermutive, providerConfig.permutive, this.config.pushProvider);
            }
            if (providerConfig.pushly != null) {
                addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsPushly, providerConfig.pushly, this.config.pushProvider);
            }
            if (providerConfig.segment != null) {
                addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsSegment, providerConfig.segment, this.config.pushProvider);
            }
            if (providerConfig.urbanAirship != null) {
                addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsUrbanAirship, providerConfig.urbanAirship, this.config.pushProvider);
            }
            if (providerConfig.zendesk != null) {
                addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsZendesk, providerConfig.zendesk, this.config.pushProvider);
            }
        }
    }

    /**
     * The enum key's name is the class name: it must pass config.hasProvider and is then built
     * reflectively from the analytics package with providerConfig, and a null instance is skipped.
     * The first instance whose class name equals pushProviderName and that implements Push becomes
     * pushDispatcher; later matches never replace it. With pushProvider 'AnalyticsFirebase', that
     * instance becomes the dispatcher if it implements Push.
     */
    private void addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key key, BoltConfig.ThirdPartyAnalyticsConfig providerConfig, String pushProviderName) {
        String className = key.name();
        if (config.hasProvider(className)) {
            Analytics provider = ClassUtils.instanceFromName(className, "com.altero.pugpigbolt.net.analytics", Analytics.class, providerConfig);
            if (provider != null) {
                analytics.addProvider(provider);
                if (this.analytics.pushDispatcher == null && className.equals(pushProviderName)) {
                    if (provider instanceof Push) {
                        this.analytics.pushDispatcher = (Push)provider;
                    }
                }
            }
        } else {
            App.getLog().d("Couldn't initialise analytics provider %s: not available", className);
        }
    }

    /**
     * Only one consent provider is kept: a second call reports a non-fatal
     * IllegalArgumentException and returns. The class name comes from config.consentProvider
     * rather than the key, and an empty name creates nothing.
     */
    private void addConsentProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key key, BoltConfig.ThirdPartyAnalyticsConfig providerConfig) {
        if (consentProvider != null) {
            trackNonFatalException(new IllegalArgumentException("Malformed configuration - multiple consent providers."));
            return;
        }
        String className = getConfig().consentProvider;
        if (!TextUtils.isEmpty(className)) {
            consentProvider = ClassUtils.instanceFromName(className, "com.altero.pugpigbolt.net.consent", ConsentProvider.class, providerConfig);
            if (consentProvider == null) {
                App.getLog().d("Couldn't initialise consent provider %s: not available", className);
            }
        }
    }

    private void initAudio()
    {
        audioPreferences = new AudioPreferences(App.getContext());
        AudioPlayerCache.initialise();
        AudioDownloadManager.initialise();
    }

    /**
     * Compares the app_version_name resource with the last stored version: no stored value tracks
     * a first open, a different one tracks an update, and both store the current version; an equal
     * value does nothing. Stored '3.1' with current '3.2' tracks an update and stores '3.2'.
     */
    private void sendInstalledVersionEvents() {
        // Handle first open or updated.
        String currentVersion = App.getContext().getString(R.string.app_version_name);
        String currentKnownVersion = UserDefaults.settings.getString("com.altero.bolt.lastknowninstalledversion", null);
        if(currentKnownVersion != null) {
            if(!currentKnownVersion.equals(currentVersion)){
                App.getAnalytics().trackAppUpdated();
                UserDefaults.settings.edit().putString("com.altero.bolt.lastknowninstalledversion", currentVersion).apply();
            }

        } else {
            App.getAnalytics().trackAppFirstOpen();
            UserDefaults.settings.edit().putString("com.altero.bolt.lastknowninstalledversion", currentVersion).apply();
        }
    }

    private void updateNotificationStatus() {
        // The live system setting is mapped to 'authorised' or 'denied' and cached; only when it
        // differs from the stored value, which is 'unknown' on first run, is it saved with
        // commit(), a synchronous write, and reported to analytics.
        activeNotificationState = NotificationManagerCompat.from(App.getContext()).areNotificationsEnabled() ? "authorised" : "denied";
        String lastKnownNotificationState = UserDefaults.settings.getString("com.altero.bolt.notificationAllowedStatus", "unknown");
        if(!activeNotificationState.equals(lastKnownNotificationState))
        {
            UserDefaults.settings.edit().putString("com.altero.bolt.notificationAllowedStatus", activeNotificationState).commit();
            analytics.trackNotificationStatusChange(activeNotificationState);
        }
    }

    // ============================================================================================
    // Purchases:
    // ============================================================================================

    private void buyFeedId(String feedId, boolean tryAgain) {
        // An empty store product id for the feed ends the purchase attempt before any feed lookup.
        final String productId = getAuth().storeProductId(feedId);
        if (!TextUtils.isEmpty(productId)) {
            getCatalogFeed().getFeedByFeedId(feedId, new IRunnableWith<FeedReference>() {
                @Override
                public void run(FeedReference reference) {
                    // A null feed reference ends the attempt without tracking or a store call.
                    if (reference != null)
                    {
                        Activity activity = foregroundActivity();
                        if(activity == null) {
                            // No foreground activity yet: retry once after a short delay.
                            if(tryAgain){
                                Handler mainHandler = new Handler(Looper.getMainLooper());
                                mainHandler.postDelayed(() -> buyFeedId(feedId, false), 500);
                            }

                        } else {
                            // Selection is tracked before the store purchase flow starts on the
                            // foreground activity; the retry path passes tryAgain as false, so at
                            // most two attempts are made, 500 ms apart.
                            App.getAnalytics().trackSinglePurchaseSelected(productId, null);
                            getAuth().storePurchase(activity, reference);
                        }
                    }
                }
            });
        }
    }

    /**
     * Labels the source 'DeepLink' with no story or groups.
     */
    public static boolean handleDeepLink(Context context, Uri uri, boolean startNewTask)
    {
        return handleDeepLink(context, uri, new DeepLinkSource("DeepLink"), startNewTask);
    }

    /**
     * Returns true when a provider handled the link or an activity was started, and false when
     * nothing was launched; several no-op branches return !startNewTask instead, which is true for
     * in-app calls and false when a new task was requested. Steps run in order: provider hooks,
     * proxy rewrite, then internal, mailto, local-server and external handling.
     */
    public static boolean handleDeepLink(Context context, Uri requestedUri, DeepLinkSource deepLinkSrc, boolean startNewTask)
    {
        if (requestedUri == null) {
            return false;
        }
        // 0) Allow the analytics and consent providers to handle the link.
        if (App.INSTANCE.analytics.openUri(context, requestedUri)) {
            return true;
        }
        // A consent provider is consulted only when it also implements DeeplinkHandler.
        if (App.INSTANCE.consentProvider instanceof DeeplinkHandler &&((DeeplinkHandler) App.INSTANCE.consentProvider).openUri(context, requestedUri))
        {
            return true;
        }
        // 1) If the scheme is localhost:{noxy_port} then swap it back to the remote address for validation.
        if (WebServer.isProxyUrl(requestedUri) && App.getURLWriter() != null) {
            // When the rewriter yields a non-empty remote URL the method recurses with it, so the
            // remote form passes through every step; an empty result lets the local URL continue
            // below.
            String remoteUrl =  App.getURLWriter().sourceURL(requestedUri.toString());
            if (!TextUtils.isEmpty(remoteUrl)) {
                Uri remoteUri = Uri.parse(remoteUrl);
                App.getLog().i("handling deeplink: rewrote local > remote %s", requestedUri);

                return handleDeepLink(context, remoteUri, deepLinkSrc, startNewTask);
            }
        }

        // 2) Otherwise manage the deeplink:
        App.getLog().i("handling deeplink %s", requestedUri);
        // A forced external URL skips internal handling even when shouldOpenInternally would
        // accept it.
        boolean isForcedExternalUrl = App.getConfig().isForcedExternalUrl(requestedUri.toString());
        // A null path is treated as empty, which the next check counts as a non-content open.
        String linkPath = requestedUri.getPath() != null ? requestedUri.getPath() : "";
        Intent nextIntent = null;
        if (!isForcedExternalUrl && App.INSTANCE.config.shouldOpenInternally(requestedUri)) {
            // 1) Links to be opened inside the app.
            // Check against the known timelines:
            if (linkPath.equals("") || linkPath.equals("/")
                || linkPath.equals("/index.html")
                || linkPath.equals(BOLT_TIMELINE_PATH)
                || linkPath.equals(BOLT_STOREFRONT_PATH)) {
                // Nothing is launched and nextIntent stays null, so the method ends by returning
                // false.
                App.getLog().i("non-content app open deeplink %s", requestedUri);
                // non-content deeplinks do not need special handling at this point
            }  else if (linkPath.equals("/t") || linkPath.startsWith("/t/")) {
                // Splitting on '/' keeps a leading empty string: '/t/news/feed1' gives ['', 't',
                // 'news', 'feed1'], so index 2 is the tab id and index 3 the feed or menu item;
                // '/t' alone has two parts and gives a null tab id.
                String[] components = linkPath.split("/");
                String tabIdentifier = components.length > 2 ? components[2] : null;
                BoltConfig.CustomTab tab = getConfig().tab(tabIdentifier);
                if (tab != null) {
                    Intent settingsIntent = null;
                    // if there is a selected feedId,
                    String feedId = null;
                    // if there is a selected storyId,
                    String storyId = null;
                    // if there is an encoded GET query for the webview
                    String encodedQuery = null;
                    // Timeline tabs take a feed id from the path and a story id from the fragment,
                    // as in '/t/news/feed1#story42'; storefront tabs take only the feed id;
                    // webview tabs pass the encoded query on; settings tabs look up a menu entry.
                    switch (tab.type) {
                        case timeline:
                            feedId = (components.length > 3) ? components[3] : null;
                            storyId = requestedUri.getEncodedFragment();
                            break;
                        case storefront:
                            feedId = (components.length > 3) ? components[3] : null;
                            break;
                        case webview:
                            encodedQuery = requestedUri.getEncodedQuery();
                            break;
                        case settings:
                            if (tab.parameters != null) {
                                String menuItemClickedField = (components.length > 3) ? components[3] : null;
                                JSONArray jsonArray = tab.parameters.optJSONArray("menu");

                                // The menu is searched for the first entry whose 'name' equals the
                                // fourth path part; its 'type' picks the intent through
                                // SettingsFragment.intentForField, and no match leaves
                                // settingsIntent null.
                                if (jsonArray != null && menuItemClickedField != null) {
                                    for (int i = 0; i < jsonArray.length(); i++) {

                                        JSONObject entry = jsonArray.optJSONObject(i);
                                        String field = entry.optString("name", "");

                                        // Open the settings menu item named in the link
                                        if (field.equals(menuItemClickedField)) {
                                            String type = entry.optString("type", "");
                                            settingsIntent = SettingsFragment.intentForField(field, tabIdentifier, type, context, requestedUri);
                                            break;
                                        }
                                    }
                                }
                            }
                            break;
                    }

                    // Hidden tabs open as ExternalTabActivity, followed by the settings screen if
                    // one was found. With startNewTask the activities are stacked on a
                    // TabContainerActivity; otherwise they are started directly from the given
                    // context.
                    if (tab.hidden) {
                        List<Intent> intentList = new ArrayList<>(Collections.singleton(ExternalTabActivity.Companion.createIntent(context, tabIdentifier, feedId, storyId, encodedQuery)));
                        if (settingsIntent != null) {
                            intentList.add(settingsIntent);
                        }

                        if (startNewTask) {
                            TaskStackBuilder builder = TaskStackBuilder.create(context).addNextIntent(new Intent(context, TabContainerActivity.class));
                            for (Intent intent : intentList) {
                                builder.addNextIntent(intent);
                            }
                            builder.startActivities();
                        } else {
                            Intent[] intentsToStart = new Intent[intentList.size()];
                            intentList.toArray(intentsToStart);
                            context.startActivities(intentsToStart);
                        }
                    } else {
                        // Visible tabs open TabContainerActivity with the chosen tab, feed, story,
                        // query and source groups as extras, always through a TaskStackBuilder
                        // whatever startNewTask is.
                        Intent tabIntent = new Intent(context, TabContainerActivity.class);
                        tabIntent.putExtra("TCSA_SELECTED_TAB_NAME", tabIdentifier);
                        tabIntent.putExtra("TCSA_SELECTED_FEED_ID", feedId);
                        tabIntent.putExtra("TCSA_SELECTED_STORY_ID", storyId);
                        tabIntent.putExtra("WEB_ENCODED_QUERY", encodedQuery);
                        tabIntent.putExtra("TAB_GROUP", deepLinkSrc.tabGroup);
                        tabIntent.putExtra("FILTER_GROUP", deepLinkSrc.filterGroup);

                        TaskStackBuilder builder = TaskStackBuilder.create(context)
                                .addNextIntent(tabIntent);

                        if (settingsIntent != null) {
                            builder.addNextIntent(settingsIntent);
                        }

                        builder.startActivities();
                    }
                    App.getLog().i("timeline group deeplink %s", requestedUri);
                    return true;

                } else {
                    // Unknown tab: log and stop handling the link
                    App.getLog().i("unrecognised timeline group deeplink %s", requestedUri);
                    // An unknown tab id launches nothing, and the result follows the !startNewTask
                    // rule.
                    return !startNewTask;
                }
            } else if (linkPath.startsWith("/d/id-")) {
                // deeplink by dynamic id
                String lookupId = linkPath.substring(6);
                // '/d/id-' is six characters, so '/d/id-123' gives '123'; an empty id launches
                // nothing and falls through to the final return false. This branch is checked
                // before the general '/d/' one, which would also match.
                if (!TextUtils.isEmpty(lookupId)) {
                    Intent tabIntent = new Intent(context, TabContainerActivity.class);
                    tabIntent.putExtra("TIMELINE_DYNAMIC_ID", lookupId);
                    tabIntent.putExtra("TAB_GROUP", deepLinkSrc.tabGroup);
                    tabIntent.putExtra("FILTER_GROUP", deepLinkSrc.filterGroup);

                    // With startNewTask the tab container starts as a fresh stack; otherwise it
                    // starts from the given context.
                    if (startNewTask) {
                        TaskStackBuilder.create(context)
                            .addNextIntent(tabIntent)
                            .startActivities();
                    }
                    else {
                        context.startActivity(tabIntent);
                    }
                    return true;

                }
            } else if (linkPath.startsWith("/d/")) {
                // deeplink by dynamic name
                String lookupDynamicItem = linkPath.substring(3);
                // '/d/top' gives 'top' after the three-character prefix is stripped; an empty name
                // returns !startNewTask.
                if (!TextUtils.isEmpty(lookupDynamicItem)) {
                    Intent tabIntent = new Intent(context, TabContainerActivity.class);
                    if (!TextUtils.isEmpty(lookupDynamicItem)) {
                        tabIntent.putExtra("TIMELINE_DYNAMIC", lookupDynamicItem);
                        tabIntent.putExtra("TAB_GROUP", deepLinkSrc.tabGroup);
                        tabIntent.putExtra("FILTER_GROUP", deepLinkSrc.filterGroup);
                    }

                    if (startNewTask) {
                        TaskStackBuilder.create(context)
                            .addNextIntent(tabIntent)
                            .startActivities();
                    }
                    else {
                        context.startActivity(tabIntent);
                    }
                    return true;

                } else {
                    return !startNewTask;
                }

            } else if (linkPath.startsWith("/c/")) {
                // '/c/voucher/ABC' gives action 'voucher' and parameter 'ABC'; a bare '/c/' splits
                // into two parts, so action is null and the method returns false.
                String[] components = linkPath.split("/");
                String action = (components.length > 2) ? components[2] : null;
                String parameter = (components.length > 3) ? components[3] : null;

                if (action != null) {
                    switch (action) {
                        // Each case either sets nextIntent, returns early, or leaves nextIntent
                        // null so the method returns false; an unknown action reaches default and
                        // also returns false.
                        case "timelineset":
                            if (parameter != null){
                                nextIntent = FeedSelectActivity.create(context, parameter);
                            }
                            break;
                        case "register":
                            nextIntent = getAuth().getAuthRegisterIntent(context);
                            // A null register intent means no registration flow exists, and the
                            // link is treated as a no-op.
                            if (nextIntent == null)
                            {
                                return !startNewTask;
                            }
                            break;
                        case "signin":
                            // Sign-in opens only when the user is not already authorised by a
                            // third party, and the selection is tracked with the source story and
                            // name first.
                            if (!App.getAuth().isAuthorisedByThirdParty()) {
                                getAnalytics().trackLoginSelected(deepLinkSrc.story, deepLinkSrc.name);
                                nextIntent = getAuth().getLoginIntent(context);
                            }
                            else {
                                return !startNewTask;
                            }
                            break;
                        case "logs":
                            // Log handling is deferred 500 ms on the main thread and needs a
                            // foreground activity at that moment; nextIntent stays null, so the
                            // method itself returns false.
                            Handler mainHandlerLogs = new Handler(Looper.getMainLooper());
                            mainHandlerLogs.postDelayed( () -> {

                                Activity currentForegroundActivity = App.foregroundActivity();
                                if (currentForegroundActivity != null) {

                                    // '/c/logs/send', in any letter case, sends the zipped logs;
                                    // any other fourth part, or none, opens LogActivity.
                                    if (components.length >= 4 && components[3].equalsIgnoreCase("send")) {
                                        // passing "true" as the 2nd arg to sendLogsInfo is to indicate that this is an
                                        // automated zipped log file, and it serves informational purposes only
                                        LogActivity.Companion.sendLogsInfo(currentForegroundActivity, true);
                                    } else {
                                        context.startActivity(new Intent(currentForegroundActivity, LogActivity.class));
                                    }
                                }
                            }, 500);
                            break;
                        case "verify":
                            App.getAuth().verifySubscriptions();
                            return !startNewTask; // stop processing this link - nothing to do.
                        case "subscribe":
                            // The subscribe screen opens only when the user is eligible for a
                            // store subscription purchase; otherwise nothing is launched.
                            if (getAuth().isEligibleForStoreSubscriptionPurchase()) {
                                nextIntent = new Intent(context, SubscribeActivity.class);
                            }
                            break;
                        case "custom_icon":
                            nextIntent = new Intent(context, CustomIconsActivity.class);
                            break;
                        case "buy":
                            // A missing feed id is passed to buyFeedId as an empty string.
                            String feedId = (components.length > 3) ? components[3] : "";
                            App.INSTANCE.buyFeedId(feedId, true);
                            return !startNewTask; // stop processing this link - nothing to do.
                        case "voucher":
                            String voucherCode = (components.length > 3) ? components[3] : "";
                            nextIntent = getAuth().getVoucherCodeIntent(context, voucherCode);
                            break;
                        case "search":
                            nextIntent = new Intent(context, WebContentActivity.class);
                            nextIntent.putExtra("TITLE", StringUtils.getLocalisableString(R.string.screen_title_search));
                            nextIntent.putExtra("SCREENNAME", "/search");
                            nextIntent.putExtra("SOURCE", "Search");
                            nextIntent.putExtra("THEME_BACKGROUND", App.getTheme().search_backgroundColour);
                            nextIntent.putExtra("THEME_TOOLBARTINT", App.getTheme().search_toolbar_tintColour);
                            nextIntent.putExtra("THEME_TOOLBARBACKGROUND", App.getTheme().search_toolbar_backgroundColour);
                            nextIntent.putExtra("THEME_TOOLBARFONT", "search_toolbar_titleFont");
                            // The encoded query is carried over with a leading '?':
                            // '/c/search?q=cats' loads <sourceBaseUrl>/bolt_search.html?q=cats,
                            // and no query loads the page alone.
                            String query = requestedUri.getEncodedQuery();
                            String searchQuery = (query != null) ? "?" + query : "";

                            nextIntent.setData(Uri.parse(App.INSTANCE.sourceBaseUrl + "/bolt_search.html" + searchQuery));
                            break;
                        case "onboarding":
                            nextIntent = new Intent(context, OnboardingActivity.class);
                            break;
                        case "audioplayer":
                            nextIntent = new Intent(context, AudioPlayerActivity.class);
                            break;
                        case "analyticstracking":
                            nextIntent = new Intent(context, AnalyticsConsentActivity.class);
                            break;
                        case "pushpermissions":
                            // Returns true only when a push dispatcher exists and the foreground
                            // activity is a BaseActivity; in every other case it returns false and
                            // nothing is shown.
                            Push pushProvider = App.getAnalytics().pushDispatcher;
                            Activity foregroundActivity = App.foregroundActivity();
                            if (pushProvider != null && foregroundActivity instanceof BaseActivity) {
                                int permissionCheck = ContextCompat.checkSelfPermission(foregroundActivity, "android.permission.POST_NOTIFICATIONS");
                                // Without the permission, send the user to the app's system settings
                                if(permissionCheck == PackageManager.PERMISSION_DENIED) {
                                    Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                                    intent.setData(Uri.parse("package:" + foregroundActivity.getPackageName()));
                                    foregroundActivity.startActivity(intent);
                                }
                                else {
                                    pushProvider.requestPermission((BaseActivity) foregroundActivity);
                                }
                                return true;
                            }
                            return false;
                        default:
                            break;
                    }
                }

            } else {
                App.getLog().i("opening deeplink content %s", requestedUri);
                // all other internally opened links are intended to be content links.
                // create an intent to manage the open request
                nextIntent = new Intent(context, ContentActivity.class);
                nextIntent.putExtra("DEEP_LINK", requestedUri.toString());
                nextIntent.putExtra("SOURCE_SCREEN", "/Deeplink");
            }

        }
        // 2) mailto: items.
        else if ("mailto".equalsIgnoreCase(requestedUri.getScheme())) {
            // This will launch the URI itself and will return true.
            UriUtils.launchUri(context, requestedUri, true);
            return true;
        }
        // 3) URLs pointing to the local web server are not opened.
        else if (requestedUri.toString().toLowerCase().startsWith(App.getNoxyBaseUrl().toLowerCase())) {
        }
        // 4) Any other links (launch externally).
        else {
            // UriUtils builds an intent for an outside app; a null intent, which the log calls
            // self-opening, is only logged and the method returns false. Opening is tracked with
            // the source name, story and groups before launch.
            nextIntent = UriUtils.getLaunchUriIntent(requestedUri, isForcedExternalUrl, false);
            if (nextIntent != null) {
                App.getAnalytics().trackExternalLinkOpened(requestedUri.toString(), deepLinkSrc.name, deepLinkSrc.story, null, deepLinkSrc.tabGroup, deepLinkSrc.filterGroup);
                App.getLog().i("opening deeplink externally %s", requestedUri);
            } else {
                App.getLog().i("opening deeplink externally aborted (self opening) %s", requestedUri);
            }
        }

        // If an intent has been created which can handle the request then launch it:
        if (nextIntent != null) {
            // With startNewTask a TabContainerActivity is placed under the new screen, so going
            // back from it lands in the tab container.
            if (startNewTask) {
                TaskStackBuilder

                    .create(context)
                    .addNextIntent(new Intent(context, TabContainerActivity.class))
                    .addNextIntent(nextIntent)
                    .startActivities();
            }
            else {
                context.startActivity(nextIntent);
            }
            return true;
        }
        return false;
    }

    /**
     * Describes where a link came from: name and story go into analytics calls, and tabGroup and
     * filterGroup are copied into the tab-container intents as TAB_GROUP and FILTER_GROUP.
     */
    public static class DeepLinkSource {
        public final String name;
        public final Story story;
        public final String tabGroup;
        public final String filterGroup;

        public DeepLinkSource(String source)
        {
            this(source, null, null, null);
        }

        public DeepLinkSource(String source, Story story)
        {
            this(source, story, null, null);
        }
        public DeepLinkSource(String source, Story story, String tabGroup, String filterGroup)
        {
            this.name = source;
            this.story = story;
            this.tabGroup = tabGroup;
            this.filterGroup = filterGroup;
        }
    }

    /**
     * Does nothing when the active bundle has no preferred locale; otherwise applies it to both
     * the activity and the application context so resources loaded through either use it.
     */
    public static void setLocaleForActivity(Activity activity){
        if (BoltBundle.activeBundle.preferredLocale != null){
            setLocale(activity, BoltBundle.activeBundle.preferredLocale);
            setLocale(INSTANCE.applicationContext, BoltBundle.activeBundle.preferredLocale);
        }
    }

    /**
     * Also sets the layout direction from the locale, so a right-to-left locale flips layouts; the
     * Resources configuration of the given context is changed in place.
     */
    public static void setLocale(Context context, Locale locale){
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * The delay is in milliseconds, and the runnable runs later even when this is called on the
     * main thread.
     */
    public static void runDelayedOnMainThread(final Runnable runnable, int delay)
    {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delay);
    }

    public static void runOnMainThread(final Runnable runnable)
    {
        // On the main thread the runnable runs synchronously before this returns; from any other
        // thread it is queued and runs later.
        if(Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
            return;
        }

        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
