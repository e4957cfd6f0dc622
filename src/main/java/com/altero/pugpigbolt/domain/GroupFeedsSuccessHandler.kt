/*
 * Ends a group lookup by passing on the group's feeds, already filtered, authorised and ordered
 * from the catalogue state, then detaching the observer so only one state is reported.
 */
package com.altero.pugpigbolt.domain

import androidx.lifecycle.Observer
import com.altero.pugpigbolt.util.IRunnableWith

/**
 * Success handler that delivers the group's feeds
 */
internal class GroupFeedsSuccessHandler(private val onCompletion: IRunnableWith<List<FeedReference>>,
                                        private val feed: CatalogFeed,
                                        private val observer: Observer<FeedResult>) : (List<FeedReference>) -> Unit {
    override fun invoke(feeds: List<FeedReference>) {
        onCompletion.run(feeds)
        feed.state.removeObserver(observer)
    }
}
