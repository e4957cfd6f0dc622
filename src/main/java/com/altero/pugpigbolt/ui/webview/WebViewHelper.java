package com.altero.pugpigbolt.ui.webview;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;

/**
 * Shared WebView set-up for the app's pages.
 */
public class WebViewHelper {

    /**
     * The system WebView's user agent with the app's id and version appended.
     */
    public static String getUserAgent() {
        Context context = App.getContext();
        return getWebVersion(context) + " " + context.getString(R.string.app_id) + "/" + context.getString(R.string.app_version_name);
    }

    public static String getWebVersion(Context context) {
        return WebSettings.getDefaultUserAgent(context);
    }

    /**
     * Pages served by the local web server, the live domain or the config domain may use the
     * JavaScript bridge.
     */
    public static boolean isBridgeSafeUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String noxyBaseUrl = App.getNoxyBaseUrl();
        if (noxyBaseUrl != null && url.toLowerCase().startsWith(noxyBaseUrl.toLowerCase())) {
            return true;
        }
        // The domains are host[:port], like a URL's authority.
        String authority = Uri.parse(url).getAuthority();
        return authority != null && (authority.equalsIgnoreCase(App.getLiveDomain())
                || authority.equalsIgnoreCase(App.getContext().getString(R.string.config_domain)));
    }

    /**
     * Sets up scripts, storage, the user agent and console logging. With addBridge the page also
     * gets the standard bridge as "pugpigBridgeService".
     */
    public static void configureWebView(Activity activity, WebView webView, String screenName, boolean addBridge) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setUserAgentString(getUserAgent());

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage message) {
                App.getLog().d("%s console: %s (%s:%d)", screenName, message.message(), message.sourceId(), message.lineNumber());
                return true;
            }
        });

        if (addBridge) {
            webView.addJavascriptInterface(new PugpigBridgeService(), "pugpigBridgeService");
        }
    }

    /**
     * The config defines no per-domain query parameters, so the URL is returned as it is.
     */
    public static String injectConfigQueryParamsForUrl(String url) {
        return url;
    }

    /**
     * Applies the user's text size to the app's own pages; other pages keep their own size.
     */
    public static void injectFontSize(WebView view, String url) {
        int zoom = isBridgeSafeUrl(url) ? (int) Math.round(App.activeFontSize() * 100) : 100;
        view.getSettings().setTextZoom(zoom);
    }
}
