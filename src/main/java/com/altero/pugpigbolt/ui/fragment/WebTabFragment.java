package com.altero.pugpigbolt.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.ui.webview.BoltWebView;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;
import com.altero.pugpigbolt.ui.webview.WebViewHelperClient;

/**
 * The screen of a "webview" tab: one page in the app's web view. Links tapped in it go through
 * App.handleDeepLink, tagged with the tab as their tab group.
 */
public class WebTabFragment extends Fragment {
    private static final String TAB_NAME = "TAB_NAME";
    private static final String URL = "URL";

    private BoltWebView webView;

    public static WebTabFragment create(String tabName, String url) {
        WebTabFragment fragment = new WebTabFragment();
        Bundle args = new Bundle();
        args.putString(TAB_NAME, tabName);
        args.putString(URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String tabName = requireArguments().getString(TAB_NAME);
        String url = WebViewHelper.injectConfigQueryParamsForUrl(requireArguments().getString(URL));

        webView = new BoltWebView(requireContext(), null);
        WebViewHelper.configureWebView(requireActivity(), webView, "/t/" + tabName, WebViewHelper.isBridgeSafeUrl(url));
        webView.setWebViewClient(new WebViewHelperClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return standardShouldOverrideUrlLoading(getActivity(), view, request, new App.DeepLinkSource("Tab", null, tabName, null));
            }
        });
        webView.loadBoltUrl(url);
        return webView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        webView.destroy();
    }
}
