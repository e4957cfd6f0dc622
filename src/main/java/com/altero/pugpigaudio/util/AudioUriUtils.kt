package com.altero.pugpigaudio.util

import android.net.Uri
import com.altero.pugpigbolt.App

object AudioUriUtils {

    /**
     * Web links can be shared; links to the local web server and other schemes cannot.
     */
    @JvmStatic
    fun isShareable(url: String): Boolean {
        val scheme = Uri.parse(url).scheme?.lowercase()
        if (scheme != "http" && scheme != "https") {
            return false
        }
        val noxyBaseUrl = App.getNoxyBaseUrl()
        return noxyBaseUrl.isNullOrEmpty() || !url.lowercase().startsWith(noxyBaseUrl.lowercase())
    }
}
