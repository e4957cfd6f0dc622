/*
 * Timeline screen for the user's saved stories: it supplies StoryManager's marked-up saved list
 * and saved feed id, no feed reference and empty timeline info to TimelineFragment. create()
 * stores the tab and optional settings name in the arguments, and onCreate reads them back to
 * build analytics names. From onCreate to onDestroy a broadcast receiver reloads the timeline
 * whenever the saved timeline is updated. An optional listener runs at the start of each
 * onCreateView.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.StoryManager;
import com.altero.pugpigbolt.domain.URLRewriter;
import com.altero.pugpigbolt.ui.util.ScreenType;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SavedTimelineFragment extends TimelineFragment {

    /**
     * Holds "UNKNOWN" until onCreate reads the arguments.
     */
    private String tab;
    /**
     * Held only in this instance, not in the arguments, so it is set only through create() or the
     * setter.
     */
    private Runnable onCreateViewListener;
    private AppBroadcastReceiver localBroadcastReceiver;

    /**
     * Argument key for the tab; the settings name uses the key "SETTINGS_KEY".
     */
    public static final String TAB = "com.altero.pugpigbolt.ui.fragment.SavedTimelineFragment.TAB";

    public SavedTimelineFragment() {
        tab = "UNKNOWN";
    }

    private String settingsName;


    @Override
    protected String getAnalyticsFilterGroup() {
        return null;
    }

    @Override
    protected String getAnalyticsScreenName() {
        // For example tab "home" with settingsName "fav" gives "/t/home/fav"; a null or empty
        // settingsName gives "/t/home". Locale.US keeps the formatting the same on every device
        // locale.
        if (!TextUtils.isEmpty(settingsName)) {
            return String.format(Locale.US, "/t/%s/%s", tab, settingsName);
        }
        return String.format(Locale.US, "/t/%s", tab);
    }

    @Override
    protected String getAnalyticsTabGroup() {
        return tab;
    }

    @Override
    protected JSONArray getStories() {
        return StoryManager.getMarkedUpSavedStories();
    }

    @Override
    String getFeedId() {
        return StoryManager.getSavedFeedId();
    }

    @Override
    FeedReference getFeedReference() {
        return null;
    }


    @Override
    protected Map<String, JSONObject> getTimelineInfo() {
        // A new empty map on each call: the saved timeline has no per-story timeline info.
        return new HashMap<>();
    }

    @Override
    String getTitle() {
        return "Saved";
    }

    @Override
    protected String getType() {
        return ScreenType.SavedTimeline.name();
    }

    @Override
    protected URLRewriter getUrlRewriter() {
        return App.getURLWriter();
    }

    public static SavedTimelineFragment create(String tab, Runnable onCreateViewListener) {
        return create(tab, null, onCreateViewListener);
    }

    public static SavedTimelineFragment create(String tab, String settingsName) {
        return create(tab, settingsName, null);
    }

    public static SavedTimelineFragment create(String tab, String settingsName, Runnable onCreateViewListener) {
        SavedTimelineFragment fragment = new SavedTimelineFragment();

        Bundle bundle = new Bundle();
        bundle.putString(TAB, tab);
        // A null settingsName is stored as null and comes back as null in onCreate.
        bundle.putString("SETTINGS_KEY", settingsName);

        fragment.setArguments(bundle);
        if (onCreateViewListener != null) {
            fragment.setOnCreateViewListener(onCreateViewListener);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, so tab and settingsName are set by the time the base class's
        // onCreate runs.
        tab = getArguments() != null ? getArguments().getString(TAB, "UNKNOWN") : "UNKNOWN";
        settingsName = getArguments() != null ? getArguments().getString("SETTINGS_KEY") : null;

        // Registered with the application context and removed in onDestroy; each
        // SavedTimelineUpdated broadcast reloads the timeline.
        localBroadcastReceiver = AppBroadcastReceiver.register(App.getContext(), AppBroadcastReceiver.Action.SavedTimelineUpdated, (Bundle data)->{ onSavedTimelineUpdated(data); });
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // Runs before the base class inflates the view.
        if (onCreateViewListener != null) {
            onCreateViewListener.run();
        }
        View rootView = super.onCreateView(inflater, viewGroup, savedInstanceState);
        if (rootView != null) {
            rootView.setBackgroundColor(App.getTheme().getSaved_backgroundColour());
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Null if onCreate never registered the receiver.
        if(localBroadcastReceiver != null) {
            localBroadcastReceiver.unregister();
        }
        super.onDestroy();
    }

    public void setOnCreateViewListener(Runnable onCreateViewListener) {
        this.onCreateViewListener = onCreateViewListener;
    }

    void onSavedTimelineUpdated(Bundle userdata){
        // The broadcast data is ignored; the timeline is rebuilt by calling updateTimeline(null).
        updateTimeline(null);
    }
}
