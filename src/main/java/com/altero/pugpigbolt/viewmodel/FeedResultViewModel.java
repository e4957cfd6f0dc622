/*
 * Keeps a MediatorLiveData whose value is the catalogue feed state passed through filter. The same
 * filter runs both when the catalogue state emits and when an authorisation broadcast arrives, and
 * the broadcast path reads the state's current value. The Factory carries the four constructor
 * arguments, because the constructor is package-private. onCleared unregisters the broadcast
 * receiver. getFeedReference searches the last filtered value for a feed.
 */
package com.altero.pugpigbolt.viewmodel;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.domain.FeedFailure;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.FeedResult;
import com.altero.pugpigbolt.domain.FeedSuccess;

import java.util.List;

/**
 * The catalogue result for one timeline group: the authorised feeds of the group in the user's
 * order, or the single feed with a given id, or the feeds whose catalogue entry has the given
 * "dynamic_name". It filters again on each catalogue result and each change of authorisation.
 */
public class FeedResultViewModel extends ViewModel {

    /**
     * create ignores modelClass and casts, so asking this factory for any other view model class
     * fails with a ClassCastException at the caller.
     */
    public static class Factory implements ViewModelProvider.Factory {
        private final String analyticsGroup;
        private final String group;
        private final String feedId;
        private final String dynamicFeed;

        public Factory(String analyticsGroup, String group, String feedId, String dynamicFeed) {
            this.analyticsGroup = analyticsGroup;
            this.group = group;
            this.feedId = feedId;
            this.dynamicFeed = dynamicFeed;
        }

        @NonNull
        @Override
        @SuppressWarnings("unchecked")
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            return (T) new FeedResultViewModel(analyticsGroup, group, feedId, dynamicFeed);
        }
    }

    private final String analyticsGroup;
    private final String group;
    private final String feedId;
    private final String dynamicFeed;
    private final MediatorLiveData<FeedResult> feedResult = new MediatorLiveData<>();
    private final AppBroadcastReceiver authorisationReceiver;

    FeedResultViewModel(String analyticsGroup, String group, String feedId, String dynamicFeed) {
        // Null analyticsGroup and group become empty strings, so the screen name never contains
        // "null" and the group filter gets a non-null key. feedId and dynamicFeed stay nullable
        // because null is what selects the filter mode.
        this.analyticsGroup = analyticsGroup != null ? analyticsGroup : "";
        this.group = group != null ? group : "";
        this.feedId = feedId;
        this.dynamicFeed = dynamicFeed;
        // A MediatorLiveData observes its sources only while it has active observers, so
        // feedResult stays unset until something observes it.
        feedResult.addSource(App.getCatalogFeed().getState(), result -> feedResult.setValue(filter(result)));
        // The receiver fires whether or not anyone observes, and it skips the update while the
        // catalogue has produced no value yet.
        authorisationReceiver = AppBroadcastReceiver.register(App.getContext(), AppBroadcastReceiver.Action.AuthorisationUpdated, data -> {
            FeedResult result = App.getCatalogFeed().getState().getValue();
            if (result != null) {
                feedResult.setValue(filter(result));
            }
        });
    }

    @Override
    protected void onCleared() {
        // Unregistering stops the broadcast from calling back into this cleared view model through
        // its lambda.
        authorisationReceiver.unregister();
    }

    /**
     * feedId wins over dynamicFeed, and the group is used only when both are null. For example,
     * feedId "x" with dynamicFeed "y" filters by id alone.
     */
    private FeedResult filter(FeedResult result) {
        if (feedId != null) {
            // An id with no matching feed becomes a NO_FEEDS failure before the authorisation
            // filter runs.
            return nonEmpty(result.filteredById(feedId)).filteredByAuthorisedFeeds();
        }
        if (dynamicFeed != null) {
            return nonEmpty(result.map(feeds -> {
                List<FeedReference> matching = new java.util.ArrayList<>();
                for (FeedReference feed : feeds) {
                    // Matching is an exact, case-sensitive comparison with the entry's
                    // dynamic_name.
                    if (dynamicFeed.equals(feed.rawEntry.optString("dynamic_name"))) {
                        matching.add(feed);
                    }
                }
                return matching;
            })).filteredByAuthorisedFeeds();
        }
        // This path does not go through nonEmpty, so an empty group gives whatever this call
        // returns rather than NO_FEEDS.
        return result.filteredByAuthorisedOrderedFeedsForGroup(group);
    }

    private static FeedResult nonEmpty(FeedResult result) {
        // Only a success with zero feeds is turned into a failure, and existing failures pass
        // through unchanged.
        if (result instanceof FeedSuccess && ((FeedSuccess) result).getFeeds().isEmpty()) {
            return new FeedFailure(FeedFailure.Type.NO_FEEDS);
        }
        return result;
    }

    public LiveData<FeedResult> getFeedResult() {
        return feedResult;
    }

    public String getGroup() {
        return group;
    }

    public String getAnalyticsScreenName(String feedId) {
        // With analyticsGroup "news" and feedId "f1" this gives "/t/news/f1", and with a null
        // feedId it gives "/t/news".
        return feedId != null ? "/t/" + analyticsGroup + "/" + feedId : "/t/" + analyticsGroup;
    }

    public FeedReference getFeedReference(String feedId) {
        // The value is null before anything has observed feedResult, and a failure also gives no
        // feeds, so both cases return null. feedId must not be null, since equals is called on it.
        FeedResult result = feedResult.getValue();
        if (result instanceof FeedSuccess) {
            for (FeedReference feed : ((FeedSuccess) result).getFeeds()) {
                if (feedId.equals(feed.identifier)) {
                    return feed;
                }
            }
        }
        return null;
    }
}
