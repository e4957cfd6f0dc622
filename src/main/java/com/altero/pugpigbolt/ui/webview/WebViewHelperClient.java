package com.altero.pugpigbolt.ui.webview;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.altero.pugpigbolt.App;

/**
 * WebViewClient with the app's shared link handling. Network failures and HTTP error responses
 * both arrive at onWebViewReceivedError; for HTTP errors the code is the HTTP status.
 */
public class WebViewHelperClient extends WebViewClient {

    /**
     * Hands a link to the app's deep-link handling. True when the app opened it, false when the
     * WebView should load it itself.
     */
    public static boolean launchUrl(Activity activity, WebView viewOrNull, String url, App.DeepLinkSource source) {
        if (activity == null || TextUtils.isEmpty(url)) {
            return false;
        }
        return App.handleDeepLink(activity, Uri.parse(url), source, false);
    }

    public void onWebViewReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    }

    /**
     * Only links the user follows in the main frame are handled; redirects and sub-frames load as
     * usual.
     */
    protected boolean standardShouldOverrideUrlLoading(Activity activity, WebView view, WebResourceRequest request, App.DeepLinkSource source) {
        if (!request.isForMainFrame() || request.isRedirect()) {
            return false;
        }
        return launchUrl(activity, view, request.getUrl().toString(), source);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        onWebViewReceivedError(view, error.getErrorCode(), String.valueOf(error.getDescription()), request.getUrl().toString());
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        onWebViewReceivedError(view, errorResponse.getStatusCode(), errorResponse.getReasonPhrase(), request.getUrl().toString());
    }
}
