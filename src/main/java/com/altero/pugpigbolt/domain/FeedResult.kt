/*
 * Wraps the outcome of loading feeds as either a list of feed references with metadata or a
 * failure, and narrows a successful list by authorisation, timeline group, custom order or id.
 * Each filter goes through map, which keeps the metadata and passes a failure through untouched.
 * fold also drops feeds whose timeline sets the app does not allow before handing the list to its
 * success branch.
 */
package com.altero.pugpigbolt.domain

import com.altero.pugpigbolt.App
import org.json.JSONObject

sealed class FeedResult {

    /**
     * Emptiness is checked through fold, so the timeline-set filter decides whether any feed
     * survives, yet the returned success still holds the list from before that filter. A failure
     * is returned as it is.
     */
    fun filteredByAuthorisedFeeds(): FeedResult {
        return when (this) {
            is FeedSuccess -> {
                val filteredFeeds = this.map { feedReferenceList ->
                    feedReferenceList.filter { feedReference ->
                        feedReference.isVisibleForAuthorisationState()
                    }
                }
                if (filteredFeeds.fold({ it.isNotEmpty() }, { false })) filteredFeeds
                else FeedFailure(FeedFailure.Type.NO_AUTHORISED_FEEDS)
            }
            is FeedFailure -> this
        }
    }

    /**
     * Same shape as the authorisation filter, but an empty result becomes NO_FEEDS.
     */
    private fun filteredByGroup(group: String): FeedResult {
        return when (this) {
            is FeedSuccess -> {
                val filteredFeeds = this.map { feedReferenceList ->
                    feedReferenceList.filter { feedReference ->
                        feedReference.timelineGroups.contains(group)
                    }
                }
                if (filteredFeeds.fold({ it.isNotEmpty() }, { false })) filteredFeeds
                else FeedFailure(FeedFailure.Type.NO_FEEDS)
            }
            is FeedFailure -> this
        }
    }

    fun filteredByAuthorisedFeedsForGroup(group: String): FeedResult {
        return filteredByAuthorisedFeeds().filteredByGroup(group)
    }

    fun filteredByAuthorisedOrderedFeedsForGroup(group: String?): FeedResult {
        // A null or empty group yields NO_FEEDS without looking at the feeds.
        if (group == null || group.isNullOrEmpty()) {
            return FeedFailure(FeedFailure.Type.NO_FEEDS)
        }

        // Without a saved order for the group, falls back to the unsorted authorised group filter.
        val customOrder = FeedReference.orderedFeedIdsFromSettings(
            group
        ) ?: return filteredByAuthorisedFeedsForGroup(group)
        // Position of each feed id in the custom order
        val orderById = customOrder.withIndex().associate { it.value to it.index }

        // Feeds absent from the custom order are dropped and the rest are sorted by position, so
        // order [b, a] with feeds a, b, c gives b, a. An empty result here stays a success.
        val filteredSortedFeeds = filteredByGroup(group).filteredByAuthorisedFeeds().map { feedReferenceList ->
            feedReferenceList.filter { feedReference ->
                orderById.containsKey(feedReference.identifier)
            }.sortedBy { feedReference ->
                orderById[feedReference.identifier]
            }
        }
        return filteredSortedFeeds
    }

    fun filteredById(id: String): FeedResult {
        // Unlike the other filters, no match leaves an empty success rather than a failure.
        return this.map { it.filter { feedReference -> feedReference.identifier == id }}
    }

    fun <T> fold(
        onSuccess: (feedReferences: List<FeedReference>) -> T,
        onFailure: (feedFailure: FeedFailure) -> T
    ): T {
        return when (this) {
            is FeedSuccess -> {
                // Filter for feeds that have no timeline set or contain a timeline set allowed for the user
                val appTimelineSets = App.getTimelineSets()!!
                // With no app timeline sets, every feed passes; otherwise a feed passes if it has
                // no timeline sets or shares at least one with the app.
                onSuccess(
                    if (appTimelineSets.isNotEmpty()) this.feeds.filter { feedReference ->
                        // Compare timeline sets of a feed with allowed app timeline sets
                        feedReference.timelineSets.isEmpty() || feedReference.timelineSets
                            .any { timelineSet ->
                                appTimelineSets.contains(
                                    timelineSet
                                )
                            }
                    } else this.feeds
                )
            }
            is FeedFailure -> onFailure(this)
        }
    }

    fun map(transform: (feedReferences: List<FeedReference>) -> List<FeedReference>): FeedResult {
        return when (this) {
            is FeedSuccess -> FeedSuccess(transform(this.feeds), this.metadata)
            is FeedFailure -> this
        }
    }

    /**
     * A failure has no metadata, so a fresh empty JSON object is returned.
     */
    fun metadata(): JSONObject {
        return when (this) {
            is FeedSuccess -> this.metadata
            is FeedFailure -> JSONObject()
        }
    }
}
