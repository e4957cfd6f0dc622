/*
 * Two outcomes of loading feeds: FeedSuccess carries the feed references and the feed metadata
 * JSON, while FeedFailure carries a failure type, an optional numeric code and an optional
 * message, and turns them into localised text for the error view.
 */
package com.altero.pugpigbolt.domain

import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.R
import com.altero.pugpigbolt.util.StringUtils
import org.json.JSONObject

data class FeedSuccess(val feeds: List<FeedReference>, val metadata: JSONObject) : FeedResult()

data class FeedFailure @JvmOverloads constructor(
    val type: Type,
    val code: Int? = null,
    val localizedMessage: String? = null
) : FeedResult() {

    enum class Type {
        RESPONSE_FAILED,
        RESPONSE_UNSUCCESSFUL,
        NO_FEEDS,
        NO_AUTHORISED_FEEDS
    }

    /** The text shown in the error view. */
    val message: String
        get() = when (type) {
            // When the device is offline, the offline text replaces any message the failure
            // carries.
            Type.RESPONSE_FAILED ->
                if (!App.getDevice().isConnected) StringUtils.getLocalisableString(R.string.not_online_message)
                else localizedMessage ?: StringUtils.getLocalisableString(R.string.feed_failure_response_failed)
            // For example, code 503 with message "Service Unavailable" fills the format with "503
            // Service Unavailable"; with neither, the trimmed text is empty.
            Type.RESPONSE_UNSUCCESSFUL ->
                String.format(StringUtils.getLocalisableString(R.string.feed_failure_response_unsuccessful), "${code ?: ""} ${localizedMessage ?: ""}".trim())
            Type.NO_FEEDS -> StringUtils.getLocalisableString(R.string.feed_failure_no_feeds)
            Type.NO_AUTHORISED_FEEDS -> StringUtils.getLocalisableString(R.string.feed_failure_no_authorised_feeds)
        }
}
