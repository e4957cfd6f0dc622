/*
 * Ends a feed-id lookup on a successful catalogue state: it reports the first feed whose
 * identifier matches, or null if none does, then detaches the observer.
 */
package com.altero.pugpigbolt.domain

import androidx.lifecycle.Observer
import com.altero.pugpigbolt.util.IRunnableWith

/**
 * Success handler that matches the FeedId
 */
internal class FeedIdSuccessHandler(private val onCompletion: IRunnableWith<FeedReference?>,
                                    private val feed : CatalogFeed,
                                    private val observer: Observer<FeedResult>,
                                    private val feedId : String?): (Collection<FeedReference>) ->Any? {
    override fun invoke(success: Collection<FeedReference>): Any? {
        // If several feeds share the identifier, the first in the collection's order is the one
        // reported.
        val list = success.filter { it.identifier == feedId}
        if (!list.isEmpty()) {
            onCompletion.run(list[0])
        } else {
            onCompletion.run(null)
        }

        // Triggers asap cleanup of this observer
        feed.state.removeObserver (observer)
        return null
    }
}
