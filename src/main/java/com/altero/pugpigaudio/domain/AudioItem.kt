package com.altero.pugpigaudio.domain

import android.net.Uri

/**
 * One track of the audio queue. Duration is in seconds; userDefineUrl is the link to the parent
 * article ("" when there is none).
 */
class AudioItem(
    val url: String,
    val title: String,
    val subtitle: String?,
    val duration: Long,
    val userDefineUrl: String,
    private val imageUrl: String?
) : java.io.Serializable {
    fun getImageUri(): Uri? = if (imageUrl.isNullOrEmpty()) null else Uri.parse(imageUrl)
}
