package com.altero.pugpigbolt.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.domain.EditionLibrary;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.FeedResult;
import com.altero.pugpigbolt.domain.URLRewriter;
import com.altero.pugpigbolt.ui.util.ScreenType;
import com.altero.pugpigbolt.ui.webview.PugpigBridgeService;
import com.altero.pugpigbolt.util.JSONUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One filter group of a storefront: the storefront page, given the catalogue editions that match
 * the group's filter as its stories.
 */
public class StorefrontFragment extends TimelineFragment {
    private static final String TIMELINE_GROUP = "TIMELINE_GROUP";
    private static final String FILTER = "FILTER";
    private static final String PARAMS = "PARAMS";

    private String timelineGroup;
    private String filterGroup;
    private final Map<String, String> filter = new HashMap<>();
    private JSONObject params;
    private volatile JSONArray editions = new JSONArray();

    public static StorefrontFragment create(String timelineGroup, String filterGroup, Map<String, String> filter, JSONObject params) {
        StorefrontFragment fragment = new StorefrontFragment();
        Bundle args = new Bundle();
        args.putString(TIMELINE_GROUP, timelineGroup);
        args.putString(FILTER_GROUP, filterGroup);
        args.putString(FILTER, new JSONObject(filter).toString());
        args.putString(PARAMS, params.toString());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        timelineGroup = args.getString(TIMELINE_GROUP);
        filterGroup = args.getString(FILTER_GROUP);
        params = JSONUtils.parse(args.getString(PARAMS));
        JSONObject filterJson = JSONUtils.parse(args.getString(FILTER));
        for (Iterator<String> keys = filterJson.keys(); keys.hasNext(); ) {
            String key = keys.next();
            filter.put(key, filterJson.optString(key));
        }

        // Download progress of one edition: the page asks for its state again through timeline().
        broadcastReceiverActions.put(AppBroadcastReceiver.Action.EditionUpdate, bundle -> {
            String editionId = bundle != null ? bundle.getString(EditionLibrary.IdentifierKey) : null;
            if (webView != null && isTimelineReady && editionId != null) {
                PugpigBridgeService.postUpdate(webView, "timeline", JSONObject.quote(editionId));
            }
        });

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        App.getCatalogFeed().getState().observe(getViewLifecycleOwner(), this::updateEditions);
        return rootView;
    }

    @Override
    protected void reloadWebView() {
        super.reloadWebView();
        webView.loadUrl(getUrlRewriter().noxyURL(App.getBoltStorefrontHtmlUrl()));
    }

    private void updateEditions(FeedResult result) {
        editions = result.filteredByAuthorisedFeeds().fold(feeds -> {
            JSONArray array = new JSONArray();
            for (FeedReference feed : feeds) {
                if (feed.matchesFilter(filter)) {
                    array.put(feed.rawEntry);
                }
            }
            return array;
        }, failure -> new JSONArray());

        if (isTimelineReady) {
            updateTimeline(null);
        }
    }

    @Override
    String getTitle() {
        return ScreenType.Storefront.name();
    }

    @Override
    protected String getType() {
        return ScreenType.Storefront.name();
    }

    @Override
    protected String getAnalyticsScreenName() {
        return TextUtils.isEmpty(filterGroup) ? "/t/" + timelineGroup : "/t/" + timelineGroup + "/" + filterGroup;
    }

    @Override
    String getFeedId() {
        return null;
    }

    @Override
    FeedReference getFeedReference() {
        return null;
    }

    @Override
    protected URLRewriter getUrlRewriter() {
        return App.getURLWriter();
    }

    @Override
    protected String getAnalyticsTabGroup() {
        return timelineGroup;
    }

    @Override
    protected String getAnalyticsFilterGroup() {
        return filterGroup;
    }

    @Override
    protected JSONArray getStories() {
        return editions;
    }

    @Override
    protected Map<String, JSONObject> getTimelineInfo() {
        Map<String, JSONObject> info = new HashMap<>();
        info.put("filter", new JSONObject(filter));
        info.put("parameters", params);
        return info;
    }
}
