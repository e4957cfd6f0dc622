/*
 * Ends a feed-id lookup on a failed catalogue state by reporting null and unregistering the
 * lookup's observer.
 */
package com.altero.pugpigbolt.domain

import androidx.lifecycle.Observer
import com.altero.pugpigbolt.util.IRunnableWith

/**
 * Failure handler for matching the feedId
 */
internal class FeedIdFailureHandler(private val onCompletion: IRunnableWith<FeedReference?>,
                                    private val feed: CatalogFeed,
                                    private val observer: Observer<FeedResult>) : (FeedFailure) -> Any? {
    override fun invoke(failure: FeedFailure): Any? {
        onCompletion.run(null)
        // This runs inside the observer's onChanged on the main thread, so the lookup stops
        // receiving any later states after this one.
        feed.state.removeObserver(observer)
        return null
    }
}
