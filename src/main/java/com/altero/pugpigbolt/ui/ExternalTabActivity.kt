/*
 * Reuses the tab container to show only the tab named in its intent. createIntent packs the tab
 * name, feed, story and link query under the container's own extra keys, and returning true from
 * isStandalone gives the screen an Up arrow.
 */
package com.altero.pugpigbolt.ui

import android.content.Context
import android.content.Intent
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.domain.BoltConfig

/**
 * Shows a single tab, usually a hidden one opened by a link, on its own with an Up arrow.
 */
class ExternalTabActivity : TabContainerActivity() {

    override fun tabsToShow(): List<BoltConfig.CustomTab> {
        // If tab returns null for a missing or unknown name, the list is empty and the container
        // adds no tabs and shows no tab content.
        return listOfNotNull(App.getConfig().tab(intent.getStringExtra(TabContainerActivity.SELECTED_TAB_NAME)))
    }

    override fun isStandalone(): Boolean {
        return true
    }

    companion object {
        fun createIntent(context: Context, tabIdentifier: String?, feedId: String?, storyId: String?, encodedQuery: String?): Intent {
            return Intent(context, ExternalTabActivity::class.java)
                .putExtra(TabContainerActivity.SELECTED_TAB_NAME, tabIdentifier)
                .putExtra(TabContainerActivity.SELECTED_FEED_ID, feedId)
                .putExtra(TabContainerActivity.SELECTED_STORY_ID, storyId)
                .putExtra(TabContainerActivity.WEB_ENCODED_QUERY, encodedQuery)
        }
    }
}
