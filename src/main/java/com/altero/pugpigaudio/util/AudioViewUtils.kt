/*
 * Shares an audio item as plain text: the item's title goes in the subject and title extras and
 * its userDefineUrl in the text. The intent is wrapped in a system chooser whose heading is a
 * localised string.
 */
package com.altero.pugpigaudio.util

import android.content.Context
import android.content.Intent
import com.altero.pugpigaudio.domain.AudioItem
import com.altero.pugpigbolt.R
import com.altero.pugpigbolt.util.StringUtils

object AudioViewUtils {

    /**
     * Opens the share sheet with the item's title and its article link.
     */
    @JvmStatic
    fun shareAudio(context: Context, item: AudioItem) {
        val intent = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, item.title)
            .putExtra(Intent.EXTRA_TITLE, item.title)
            .putExtra(Intent.EXTRA_TEXT, item.userDefineUrl)
        val chooser = Intent.createChooser(intent, StringUtils.getLocalisableString(R.string.sharing_send_to))
        // FLAG_ACTIVITY_NEW_TASK lets the chooser start from a context that is not an Activity,
        // such as the application context.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(chooser)
    }
}
