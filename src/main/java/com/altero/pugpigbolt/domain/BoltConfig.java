/*
 * Parses the bundle's config.json once, in the constructor, into final fields and small nested
 * value types, then answers lookups over them: which links stay in the app, which redirect
 * applies, which tab or font size to use, and whether a settings menu offers an entry. Missing
 * required keys or bad URLs surface as JSONException or MalformedURLException, which the
 * constructor rewraps as IllegalArgumentException, while unknown enum names throw
 * IllegalArgumentException directly. TimelineSet is the one part with shared state: its selection
 * is stored in the app's SharedPreferences under a key built from the set name, not in the
 * configuration.
 */
package com.altero.pugpigbolt.domain;

import android.net.Uri;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.util.TimeUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.MalformedURLException;
import java.net.URL;
import java.time.temporal.TemporalAmount;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The app configuration, read from "config.json" of a bundle. Keys are the field names below;
 * URLs may be given relative to the live domain. A malformed file throws IllegalArgumentException.
 */
public class BoltConfig
{
    /**
     * The one bundle file the whole configuration is read from.
     */
    private static final String FILE_NAME = "config.json";

    /**
     * Parsed with valueOf, so a JSON value must match a constant's spelling exactly.
     */
    public enum PortraitLocking { none, phoneOnly }

    /**
     * Each tab's "type" must be exactly one of these names, or CustomTab's valueOf throws
     * IllegalArgumentException.
     */
    public enum TabType { timeline, storefront, webview, settings }

    /**
     * Copied from the bundle, not read from the JSON.
     */
    public final int version;
    public final String liveDomain;
    /**
     * Extra hosts, with or without a port, that shouldOpenInternally also accepts; empty when the
     * key is absent.
     */
    public final List<String> aliasDomains;
    /**
     * Resolved against the https root of liveDomain, so a relative value becomes a path on the
     * live domain while an absolute URL is kept as given.
     */
    public final URL timeLinesURL;
    public final List<URL> timelineCSSURLs;
    public final int internalServerPort;
    public final PortraitLocking portraitLocking;
    public final List<String> supportEmails;
    /**
     * Never empty once constructed, which lets fontSizeIndexForSize start from index 0.
     */
    public final List<Double> fontSizes;
    public final AutoArchive autoArchive;
    public final Paywall paywall;
    /**
     * Kept in the JSON array's order; empty when the key is absent.
     */
    public final List<ScrollDepthBucket> scrollDepthBuckets;
    /**
     * Keyed by set name, in the order the JSON object's keys() yields them.
     */
    public final Map<String, TimelineSet> timelineSets;
    public final List<CustomTab> tabs;
    public final String pushProvider;
    public final String consentProvider;
    public final ThirdPartyIntegrationProvidersConfig thirdPartyConfig;
    public final ThirdPartyIntegrationProvidersConfig thirdPartyAggregateConfig;

    /**
     * Prefix-to-replacement pairs; their order decides which prefix applyRedirects tries first.
     */
    private final Map<String, String> redirects;
    /**
     * URL prefixes; a url starting with any of them makes isForcedExternalUrl true.
     */
    private final List<String> forcedExternalUrls;

    public BoltConfig(BoltBundle bundle)
    {
        try {
            // A body that is not a JSON object throws JSONException here, rewrapped by the catch
            // at the end.
            JSONObject json = new JSONObject(bundle.getFileAsString(FILE_NAME));

            version = bundle.version;
            liveDomain = json.getString("liveDomain");
            aliasDomains = strings(json.optJSONArray("aliasDomains"));
            // Base for every relative URL below; a liveDomain that makes no valid URL throws
            // MalformedURLException.
            URL liveRoot = new URL("https://" + liveDomain + "/");
            timeLinesURL = new URL(liveRoot, json.getString("timeLinesURL"));
            timelineCSSURLs = new ArrayList<>();
            for (String css : strings(json.optJSONArray("timelineCSSURLs"))) {
                // Each entry resolves the same way as timeLinesURL, so a value starting with a
                // slash becomes that path on liveDomain over https.
                timelineCSSURLs.add(new URL(liveRoot, css));
            }
            internalServerPort = json.getInt("internalServerPort");
            // An absent key gives none; any other unknown spelling makes valueOf throw
            // IllegalArgumentException, which passes the catch below unwrapped.
            portraitLocking = PortraitLocking.valueOf(json.optString("portraitLocking", PortraitLocking.none.name()));
            supportEmails = strings(json.optJSONArray("supportEmails"));

            fontSizes = new ArrayList<>();
            // Required array; getJSONArray throws when it is absent.
            JSONArray sizes = json.getJSONArray("fontSizes");
            for (int i = 0; i < sizes.length(); i++) {
                fontSizes.add(sizes.getDouble(i));
            }
            // Checked here so the nearest-size search never runs on an empty list.
            if (fontSizes.isEmpty()) {
                throw new IllegalArgumentException("fontSizes is empty");
            }

            // Both objects are required; getJSONObject throws JSONException when either is absent.
            autoArchive = new AutoArchive(json.getJSONObject("autoArchive"));
            paywall = new Paywall(json.getJSONObject("paywall"));

            scrollDepthBuckets = new ArrayList<>();
            JSONArray buckets = json.optJSONArray("scrollDepthBuckets");
            // The null test sits in the loop condition, so an absent array simply yields an empty
            // list.
            for (int i = 0; buckets != null && i < buckets.length(); i++) {
                scrollDepthBuckets.add(new ScrollDepthBucket(buckets.getJSONObject(i)));
            }

            redirects = new LinkedHashMap<>();
            JSONObject redirectsJson = json.optJSONObject("redirects");
            if (redirectsJson != null) {
                for (Iterator<String> it = redirectsJson.keys(); it.hasNext(); ) {
                    String from = it.next();
                    // Values are read as strings; the map keeps the order keys() gave, which is
                    // the order applyRedirects tries prefixes.
                    redirects.put(from, redirectsJson.getString(from));
                }
            }
            forcedExternalUrls = strings(json.optJSONArray("forcedExternalUrls"));

            timelineSets = new LinkedHashMap<>();
            JSONObject sets = json.optJSONObject("timelineSets");
            if (sets != null) {
                for (Iterator<String> it = sets.keys(); it.hasNext(); ) {
                    String name = it.next();
                    // The set name also becomes part of the preference key that stores that set's
                    // selection.
                    timelineSets.put(name, new TimelineSet(name, sets.getJSONObject(name)));
                }
            }

            tabs = new ArrayList<>();
            // Required; an absent tabs array throws and the configuration fails to load.
            JSONArray tabsJson = json.getJSONArray("tabs");
            for (int i = 0; i < tabsJson.length(); i++) {
                tabs.add(new CustomTab(tabsJson.getJSONObject(i)));
            }

            // Absent providers become the empty string rather than null, so callers can compare
            // without a null check.
            pushProvider = json.optString("pushProvider", "");
            consentProvider = json.optString("consentProvider", "");
            // A missing object is passed as null, which the nested type treats as naming no
            // providers.
            thirdPartyConfig = new ThirdPartyIntegrationProvidersConfig(json.optJSONObject("thirdPartyConfig"));
            thirdPartyAggregateConfig = new ThirdPartyIntegrationProvidersConfig(json.optJSONObject("thirdPartyAggregateConfig"));
        } catch (JSONException | MalformedURLException e) {
            // Both checked exceptions leave as IllegalArgumentException with the original as
            // cause, so callers handle a single type for any malformed file.
            throw new IllegalArgumentException("Malformed configuration: " + e.getMessage(), e);
        }
    }

    /**
     * Shared by the nested types; a null array gives an empty list instead of throwing, which is
     * how every optional string list defaults.
     */
    private static List<String> strings(JSONArray array) throws JSONException
    {
        List<String> ret = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            ret.add(array.getString(i));
        }
        return ret;
    }

    // True when a settings tab's menu has an entry of this type
    public boolean hasSettingsItem(String type)
    {
        for (CustomTab tab : tabs) {
            // Only settings tabs that have parameters are searched; every other tab yields a null
            // menu and the inner loop does nothing.
            JSONArray menu = (tab.type == TabType.settings && tab.parameters != null) ? tab.parameters.optJSONArray("menu") : null;
            for (int i = 0; menu != null && i < menu.length(); i++) {
                JSONObject entry = menu.optJSONObject(i);
                // Non-object menu entries are skipped; the first matching entry across all tabs
                // returns true at once.
                if (entry != null && type.equals(entry.optString("type"))) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean darkModeIsAvailable()
    {
        // Dark mode is offered exactly when some settings menu lists an entry of type "darkmode".
        return hasSettingsItem("darkmode");
    }

    // Whether the provider's class is part of this build
    public boolean hasProvider(String keyName)
    {
        try {
            // Example: "AnalyticsBraze" looks up that class in the analytics package;
            // Class.forName also initialises a class it finds, so its static initialisers run
            // during this check.
            Class.forName("com.altero.pugpigbolt.net.analytics." + keyName);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public boolean isForcedExternalUrl(String url)
    {
        // Plain prefix test in list order; with an empty list every url returns false.
        for (String prefix : forcedExternalUrls) {
            if (url.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    // Links on the live domain (host and port) or on an alias domain belong to the app
    public boolean shouldOpenInternally(Uri uri)
    {
        // Any scheme other than http or https, such as mailto or tel, never opens internally.
        String scheme = uri.getScheme();
        if (!"https".equals(scheme) && !"http".equals(scheme)) {
            return false;
        }
        // liveDomain must equal the whole authority, so the live host with a port that liveDomain
        // does not include fails the first test; alias entries may match either the bare host or
        // host with port.
        return liveDomain.equals(uri.getAuthority()) || aliasDomains.contains(uri.getHost()) || aliasDomains.contains(uri.getAuthority());
    }

    public String applyRedirects(String url)
    {
        // Example: with {"/old/": "/new/"}, "/old/a" becomes "/new/a". Only the first matching
        // prefix is applied, and only once; an unmatched url comes back unchanged.
        for (Map.Entry<String, String> redirect : redirects.entrySet()) {
            if (url.startsWith(redirect.getKey())) {
                return redirect.getValue() + url.substring(redirect.getKey().length());
            }
        }
        return url;
    }

    public CustomTab tab(String identifier)
    {
        // Returns the first tab whose name matches exactly, or null when none does.
        for (CustomTab tab : tabs) {
            if (tab.name.equals(identifier)) {
                return tab;
            }
        }
        return null;
    }

    // Index of the configured size nearest to the given one
    public int fontSizeIndexForSize(double size)
    {
        int ret = 0;
        for (int i = 1; i < fontSizes.size(); i++) {
            // Strict less-than keeps the earlier index on ties: for sizes [12, 14, 16] and size
            // 15, 16 is no closer than 14, so the result is 1; a size of 100 gives 2.
            if (Math.abs(fontSizes.get(i) - size) < Math.abs(fontSizes.get(ret) - size)) {
                ret = i;
            }
        }
        return ret;
    }

    /**
     * One tab entry: name and type are required, hidden defaults to false and parameters stays
     * null when absent.
     */
    public static class CustomTab
    {
        public final String name;
        public final TabType type;
        public final boolean hidden;
        /**
         * The raw parameters object, read later by hasSettingsItem for settings tabs.
         */
        public final JSONObject parameters;

        CustomTab(JSONObject json) throws JSONException
        {
            name = json.getString("name");
            type = TabType.valueOf(json.getString("type"));
            hidden = json.optBoolean("hidden", false);
            parameters = json.optJSONObject("parameters");
        }
    }

    public static class TimelineSet
    {
        /**
         * selectionType defaults to multiple; an unknown name makes valueOf throw.
         */
        public enum SelectionType { single, multiple }

        public final List<String> options;
        public final SelectionType selectionType;
        private final String preferenceKey;

        TimelineSet(String name, JSONObject json) throws JSONException
        {
            // The options array is required; a set without it fails the whole configuration.
            options = strings(json.getJSONArray("options"));
            selectionType = SelectionType.valueOf(json.optString("selectionType", SelectionType.multiple.name()));
            // Prefix plus set name, so each set keeps its own saved selection.
            preferenceKey = "com.altero.pugpigbolt.timelineset." + name;
        }

        public Set<String> getSelected()
        {
            // Returns a fresh copy, since the set SharedPreferences returns must not be modified;
            // empty when nothing has been saved yet.
            return new HashSet<>(App.getSharedPreferences().getStringSet(preferenceKey, new HashSet<>()));
        }

        public void setSelected(Set<String> selected)
        {
            // Copies the input before storing; apply() updates the in-memory preferences at once,
            // so getSelected sees the new value straight away, and writes to disk in the
            // background.
            App.getSharedPreferences().edit().putStringSet(preferenceKey, new HashSet<>(selected)).apply();
        }
    }

    public static class Paywall
    {
        /**
         * Absent type means none; any other unknown name makes valueOf throw.
         */
        public enum PaywallType { none, standard, metered }

        public final PaywallType type;
        public final int meteredAllowance;

        Paywall(JSONObject json)
        {
            type = PaywallType.valueOf(json.optString("type", PaywallType.none.name()));
            // 0 when the key is absent.
            meteredAllowance = json.optInt("meteredAllowance", 0);
        }
    }

    public static class AutoArchive
    {
        /**
         * Parsed in array order; every entry must parse or the constructor throws.
         */
        public final ArrayList<TemporalAmount> options = new ArrayList<>();
        public final TemporalAmount defaultOption;

        AutoArchive(JSONObject json) throws JSONException
        {
            for (String option : strings(json.getJSONArray("options"))) {
                options.add(duration(option));
            }
            // The default is a required key and must parse like the options.
            defaultOption = duration(json.getString("defaultOption"));
        }

        private static TemporalAmount duration(String text)
        {
            // Converts one duration string through TimeUtils; a null result is turned into
            // IllegalArgumentException naming the text.
            TemporalAmount ret = TimeUtils.temporalAmountFromString(text);
            if (ret == null) {
                throw new IllegalArgumentException("Malformed auto archive duration " + text);
            }
            return ret;
        }
    }

    public static class ScrollDepthBucket
    {
        public final int percentage;
        public final String label;

        /**
         * Both keys are required, so one incomplete bucket fails the whole configuration.
         */
        ScrollDepthBucket(JSONObject json) throws JSONException
        {
            percentage = json.getInt("percentage");
            label = json.getString("label");
        }
    }

    // The configuration of one third-party provider, handed to its constructor
    public static class ThirdPartyAnalyticsConfig
    {
    }

    public static class EmptyConfig extends ThirdPartyAnalyticsConfig
    {
    }

    /**
     * One entry per provider; null when the configuration names none.
     */
    public static class ThirdPartyIntegrationProvidersConfig
    {
        public enum Key {
            AnalyticsAdobe, AnalyticsAppsFlyer, AnalyticsAtlas, AnalyticsBranch, AnalyticsBraze, AnalyticsChartbeat,
            AnalyticsComScore, AnalyticsDotmetrics, AnalyticsFacebook, AnalyticsFirebase, AnalyticsGoogle,
            AnalyticsGoogleTagManager, GoogleUMP, AnalyticsMixPanel, AnalyticsNielsen, AnalyticsOmniture,
            AnalyticsOneSignal, AnalyticsOneTrust, AnalyticsPermutive, AnalyticsPushly, AnalyticsSegment,
            AnalyticsUrbanAirship, AnalyticsZendesk
        }

        /**
         * Each field is non-null only when the JSON holds an object under its key.
         */
        public final ThirdPartyAnalyticsConfig adobe, appsFlyer, atlas, branch, braze, chartbeat, comScore, dotmetrics,
                facebook, firebase, google, googleTagManager, googleUMP, mixpanel, nielsen, omniture, oneSignal,
                oneTrust, permutive, pushly, segment, urbanAirship, zendesk;

        ThirdPartyIntegrationProvidersConfig(JSONObject json)
        {
            // A missing section is treated as an empty object, so every provider comes out null.
            JSONObject providers = json != null ? json : new JSONObject();
            adobe = provider(providers, "adobe");
            appsFlyer = provider(providers, "appsFlyer");
            atlas = provider(providers, "atlas");
            branch = provider(providers, "branch");
            braze = provider(providers, "braze");
            chartbeat = provider(providers, "chartbeat");
            comScore = provider(providers, "comScore");
            dotmetrics = provider(providers, "dotmetrics");
            facebook = provider(providers, "facebook");
            firebase = provider(providers, "firebase");
            google = provider(providers, "google");
            googleTagManager = provider(providers, "googleTagManager");
            googleUMP = provider(providers, "googleUMP");
            mixpanel = provider(providers, "mixpanel");
            nielsen = provider(providers, "nielsen");
            omniture = provider(providers, "omniture");
            oneSignal = provider(providers, "oneSignal");
            oneTrust = provider(providers, "oneTrust");
            permutive = provider(providers, "permutive");
            pushly = provider(providers, "pushly");
            segment = provider(providers, "segment");
            urbanAirship = provider(providers, "urbanAirship");
            zendesk = provider(providers, "zendesk");
        }

        private static ThirdPartyAnalyticsConfig provider(JSONObject providers, String name)
        {
            // Only the presence of an object counts: its contents are not read, and a key holding
            // a non-object value also yields null.
            return providers.optJSONObject(name) != null ? new ThirdPartyAnalyticsConfig() : null;
        }
    }
}
