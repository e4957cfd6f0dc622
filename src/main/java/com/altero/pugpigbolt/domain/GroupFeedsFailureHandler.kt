/*
 * Ends a group lookup on a failed catalogue state by reporting an empty list, the same result a
 * null group name gets, and detaching the observer.
 */
package com.altero.pugpigbolt.domain

import androidx.lifecycle.Observer
import com.altero.pugpigbolt.util.IRunnableWith

/**
 * Failure handler that returns an empty list on errors
 */
internal class GroupFeedsFailureHandler(private val onCompletion: IRunnableWith<List<FeedReference>>,
                                        private val feed: CatalogFeed,
                                        private val observer: Observer<FeedResult>) : (FeedFailure) -> Unit {
    override fun invoke(failure: FeedFailure) {
        onCompletion.run(emptyList())
        feed.state.removeObserver (observer)
    }
}
