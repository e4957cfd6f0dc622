/*
 * Supplies ViewPager2 pages of feed timelines, each a FeedTimelineFragment made from the feed's
 * identifier plus the shared tab and filter groups. A one-time story anchor is handed only to the
 * first fragment created for its feed. Item ids come from the identifier's hash code, or from the
 * position when there is none, and getFragment rebuilds the same "f" + id tag to find a live page.
 * The remaining methods look up feeds by position, identifier or collection parent, and build
 * capped tab titles.
 */
package com.altero.pugpigbolt.ui.adapter;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.ui.fragment.FeedTimelineFragment;

import java.util.ArrayList;
import java.util.stream.IntStream;

public class TimelinePagerAdapter extends FragmentStateAdapter {

    private final FragmentManager fragmentManager;
    private ArrayList<FeedReference> feeds;
    /**
     * A pair of (feed identifier, story URL), used up the first time a fragment for that feed is
     * created.
     */
    private Pair<String, String> storyAnchor;
    private final boolean retainCarouselState;
    private static final int maxTitleLength = 30;
    protected String tabGroup;
    protected String filterGroup;

    public TimelinePagerAdapter(Fragment parent, ArrayList<FeedReference> feeds, Pair<String, String> storyAnchor, boolean retainCarouselState, String tabGroup, String filterGroup) {
        super(parent);
        fragmentManager = parent.getChildFragmentManager();
        this.feeds = feeds;
        this.storyAnchor = storyAnchor;
        this.retainCarouselState = retainCarouselState;
        this.tabGroup = tabGroup;
        this.filterGroup = filterGroup;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        FeedReference feed = feeds.get(position);
        // A feed with no identifier still gets a page, created with an empty identifier.
        String identifier = feed.identifier != null ? feed.identifier : "";
        String activeUrl = null;
        // if storyAnchor refers to this feed, pass in the storyAnchor URL as activeUrl and clear storyAnchor
        if (storyAnchor != null && feed.identifier != null && feed.identifier.equals(storyAnchor.first)) {
            activeUrl = storyAnchor.second;
            // Clearing it means a later re-creation of the same page gets a null activeUrl.
            storyAnchor = null;
        }
        return FeedTimelineFragment.create(identifier, activeUrl, retainCarouselState, tabGroup, filterGroup);
    }

    public FeedReference firstFeedWithCollectionParent(String collectionParent) {
        return feeds.stream()
            .filter(feed -> feed.identifier != null && feed.collectionParents.contains(collectionParent))
            .findFirst()
            .orElse(null);
    }

    public FeedReference firstFeedWithId(String identifier) {
        return feeds.stream()
            .filter(feed -> feed.identifier != null && feed.identifier.equals(identifier))
            .findFirst()
            .orElse(null);
    }

    public FeedReference getFeed(int index) {
        return index >= 0 && index < feeds.size() ? feeds.get(index) : null;
    }

    public String getFeedId(int index) {
        return index >= 0 && index < feeds.size() ? feeds.get(index).identifier : null;
    }

    public FeedTimelineFragment getFragment(int position) {
        String identifier = getFeedId(position);
        // Mirrors getItemId: feeds without an identifier are tagged by position; returns null if
        // the page has not been created.
        return (FeedTimelineFragment) fragmentManager.findFragmentByTag("f" + (identifier != null ? identifier.hashCode() : position));
    }

    @Override
    public int getItemCount() {
        return feeds.size();
    }

    @Override
    public long getItemId(int position) {
        String identifier = feeds.get(position).identifier;
        // The position fallback keeps feeds with no identifier distinct from one another.
        return identifier != null ? identifier.hashCode() : position;
    }

    @Override
    public boolean containsItem(long itemId) {
        // Checks the id of each current position, so ids stay valid for exactly the feeds now in
        // the list.
        return IntStream.range(0, feeds.size()).anyMatch(position -> getItemId(position) == itemId);
    }

    public CharSequence getPageTitle(int position) {
       if (position >= 0 && position < feeds.size()) {
        FeedReference feed = feeds.get(position);
        String title = feed.title;
        // The draft prefix counts toward the length cap.
        if (feed.isDraft) {
            title = "[Draft] " + title;
        }
        // A 40-character title keeps its first 29 characters, trimmed, plus an ellipsis, for at
        // most 30 characters.
        if (title.length() > maxTitleLength) {
            title = title.substring(0, maxTitleLength - 1).trim() + "…";
        }
        return title;
       }
       return null;
    }

    public int indexOfFeedId(String feedId) {
        // Gives -1 when no feed has that identifier; feeds with a null identifier never match.
        return feeds.stream()
            .filter(feed -> feed.identifier != null && feed.identifier.equals(feedId))
            .findFirst()
            .map(match -> feeds.indexOf(match))
            .orElse(-1);
    }

    public Boolean isHidden(int position) {
        // Positions outside the list are treated as hidden.
        return position < 0 || position >= feeds.size() || feeds.get(position).isHidden();
    }

    public void setFeeds(ArrayList<FeedReference> feeds) {
        this.feeds = feeds;
        // A full refresh makes ViewPager2 re-read item ids and drop fragments whose feeds are
        // gone.
        notifyDataSetChanged();
    }
}
