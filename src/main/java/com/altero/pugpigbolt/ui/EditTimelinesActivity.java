/*
 * Builds, once, a list of entries for each timeline tab from the first catalog result, merging the
 * saved feed order with the feeds the reader is currently authorised for. Each row is a checkbox
 * with up and down buttons that change the shared Entry objects and set the changed flag, and
 * every move rebuilds all rows. On pause, if anything changed, each group's ticked ids and all
 * listed ids are written to settings and a catalog refresh is forced.
 */
package com.altero.pugpigbolt.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.FeedResult;
import com.altero.pugpigbolt.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Order and visibility of the feeds of each timeline that has more than one authorised feed. The
 * visible feeds, in order, are saved as the timeline's feed order when the screen pauses.
 */
public class EditTimelinesActivity extends SubSettingActivity {

    /**
     * Mutable row model shared by the rows and onPause: the feed and whether it is ticked.
     */
    private static class Entry {
        final FeedReference feed;
        boolean visible;

        Entry(FeedReference feed, boolean visible) {
            this.feed = feed;
            this.visible = visible;
        }
    }

    /**
     * Keyed by tab name in config order, which LinkedHashMap keeps for both display and saving.
     */
    private final Map<String, List<Entry>> groups = new LinkedHashMap<>();
    /**
     * Set by any tick or move, so onPause skips saving when nothing was touched.
     */
    private boolean changed = false;
    private LinearLayout items;

    @Override
    protected String getToolbarTitle() {
        return StringUtils.getLocalisableString(R.string.settings_edit_timelines);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View content = inflateContent(R.layout.view_list_screen);
        items = content.findViewById(R.id.list_screen_items);
        App.getCatalogFeed().getState().observe(this, result -> {
            // Only a result arriving while no groups exist fills them, so later catalog updates do
            // not discard edits on screen; a result that yields no group leaves the map empty and
            // the next one is tried.
            if (groups.isEmpty()) {
                load(result);
                showGroups();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!changed) {
            return;
        }
        for (Map.Entry<String, List<Entry>> group : groups.entrySet()) {
            List<String> feedIds = new ArrayList<>();
            List<String> listedFeedIds = new ArrayList<>();
            for (Entry entry : group.getValue()) {
                listedFeedIds.add(entry.feed.identifier);
                if (entry.visible) {
                    feedIds.add(entry.feed.identifier);
                }
            }
            // A group with every feed unticked is not saved, so its previous settings stay.
            if (!feedIds.isEmpty()) {
                FeedReference.setOrderedFeedIdsInSettings(group.getKey(), feedIds, listedFeedIds);
            }
        }
        // Reset so a second pause with no new edits writes nothing.
        changed = false;
        App.getCatalogFeed().forceRefresh();
    }

    private void load(FeedResult result) {
        for (BoltConfig.CustomTab tab : App.getConfig().tabs) {
            if (tab.type != BoltConfig.TabType.timeline) {
                continue;
            }
            // A failed result counts as no feeds; tabs with fewer than two authorised feeds have
            // nothing to order and are left out.
            List<FeedReference> feeds = result.filteredByAuthorisedFeedsForGroup(tab.name).fold(list -> list, failure -> Collections.emptyList());
            if (feeds.size() < 2) {
                continue;
            }
            List<String> order = FeedReference.orderedFeedIdsFromSettings(tab.name);
            List<Entry> entries = new ArrayList<>();
            // Saved ids come first, in saved order and ticked; a saved id that matches no
            // authorised feed is dropped.
            if (order != null) {
                for (String feedId : order) {
                    for (FeedReference feed : feeds) {
                        if (feedId.equals(feed.identifier)) {
                            entries.add(new Entry(feed, true));
                        }
                    }
                }
            }
            // Authorised feeds missing from the saved order are appended unticked, and with no
            // saved order every feed is appended ticked in feed order. Saved [b, a] with feeds a,
            // b, c gives b and a ticked, then c unticked.
            for (FeedReference feed : feeds) {
                if (order == null || !order.contains(feed.identifier)) {
                    entries.add(new Entry(feed, order == null));
                }
            }
            groups.put(tab.name, entries);
        }
    }

    private void showGroups() {
        items.removeAllViews();
        LayoutInflater inflater = getLayoutInflater();
        for (Map.Entry<String, List<Entry>> group : groups.entrySet()) {
            // Headers appear only when more than one timeline is listed.
            if (groups.size() > 1) {
                TextView header = new TextView(this);
                header.setText(group.getKey());
                header.setPadding(0, 24, 0, 8);
                items.addView(header);
            }
            List<Entry> entries = group.getValue();
            for (int i = 0; i < entries.size(); i++) {
                // Each row captures its own index; it is stale after a move, which is why move
                // rebuilds every row.
                final int index = i;
                Entry entry = entries.get(i);
                View row = inflater.inflate(R.layout.view_edit_timeline_row, items, false);
                CheckBox checkBox = row.findViewById(R.id.edit_timeline_feed);
                checkBox.setText(entry.feed.title);
                checkBox.setChecked(entry.visible);
                checkBox.setOnCheckedChangeListener((button, checked) -> {
                    entry.visible = checked;
                    changed = true;
                });
                View up = row.findViewById(R.id.edit_timeline_up);
                // Up is disabled on the first row and down on the last, so the indexes passed to
                // move stay in range.
                up.setEnabled(index > 0);
                up.setOnClickListener(v -> move(entries, index, index - 1));
                View down = row.findViewById(R.id.edit_timeline_down);
                down.setEnabled(index < entries.size() - 1);
                down.setOnClickListener(v -> move(entries, index, index + 1));
                items.addView(row);
            }
        }
    }

    private void move(List<Entry> entries, int from, int to) {
        // Swaps the two neighbours, then redraws every group so each row's captured index and
        // button states match the new order.
        Collections.swap(entries, from, to);
        changed = true;
        showGroups();
    }
}
