/*
 * Renders the "up next" header row of an audio queue list and wires its two controls. onBind adds
 * up the positive track durations and styles each view from the app theme. It builds a localised
 * subtitle from the track count and that total, and the same subtitle, with a longer time format,
 * goes into the row's accessibility description. The download toggle flips a persisted offline
 * flag in AudioPlayerCache, and updateDownloadButton picks one of two icons from that flag. The
 * click handler then reads the check icon's visibility as the new state, so updateDownloadButton
 * must run before that read. Both controls report back through EventListener.
 */
package com.altero.pugpigaudio.ui.adapter

import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.recyclerview.widget.RecyclerView
import com.altero.pugpigaudio.domain.AudioDownloadManager
import com.altero.pugpigaudio.domain.AudioItem
import com.altero.pugpigaudio.io.AudioPlayerCache
import com.altero.pugpigaudio.util.TimeUtils
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.R
import com.altero.pugpigbolt.databinding.ViewAudioHeaderQueueBinding
import com.altero.pugpigbolt.domain.BoltBundle
import com.altero.pugpigbolt.util.StringUtils
import java.util.concurrent.TimeUnit

class QueueHeaderViewHolder(private val eventListener: EventListener, val binding: ViewAudioHeaderQueueBinding) : RecyclerView.ViewHolder(binding.root) {

    /**
     * Callbacks from the header controls: onDownloadToggled gets the offline state after the
     * toggle, and onClearQueueSelected gets the same list that was passed to onBind.
     */
    interface EventListener {
        fun onDownloadToggled(checked: Boolean)
        fun onClearQueueSelected(audioItems: ArrayList<AudioItem>)
    }

    /**
     * Returns an empty string when queueSize is below 1, which makes onBind hide the subtitle.
     * Otherwise the plural category for queueSize is appended to the key prefix. The named string
     * is formatted with the count in the active bundle's preferred locale, and the result and the
     * duration are then placed into the up-next template.
     */
    private fun getQueuedHeaderSubtitle(queueSize: Int, totalDuration: String): String {
        var numberOfTracks = ""
        if (queueSize < 1) {
            return numberOfTracks
        }
        val numberKey = String.format("audioplayer_number_of_tracks_%s", StringUtils.getLocalisableQuantityString(R.plurals.plural_rule, queueSize))
        numberOfTracks = String.format(
            BoltBundle.activeBundle.preferredLocale,
            StringUtils.getNamedLocalisableString(numberKey),
            queueSize)
        return String.format(
            StringUtils.getLocalisableString(R.string.audioplayer_header_subtitle_up_next),
            numberOfTracks,
            totalDuration)
    }

    /**
     * Exactly one of the two icons is visible after this call, chosen only by the cached offline
     * flag, not by any argument.
     */
    private fun updateDownloadButton() {
        if (AudioPlayerCache.getAvailableOfflineEnabled()) {
            binding.downloadIcon.visibility = View.GONE
            binding.checkIcon.visibility = View.VISIBLE
        }
        else {
            binding.downloadIcon.visibility = View.VISIBLE
            binding.checkIcon.visibility = View.GONE
        }
    }

    val clearButton: Button
        get() = binding.clearAllButton

    val downloadToggle: FrameLayout
        get() = binding.downloadToggle

    /**
     * Each call re-styles every view and replaces both click listeners, so a recycled holder keeps
     * nothing from an earlier bind except what is overwritten here. Both listeners capture this
     * audioItems reference.
     */
    fun onBind(audioItems: ArrayList<AudioItem>) {
        val theme = App.getTheme()

        //Render header
        var durationTotal = 0L
        for (item in audioItems) {
            // Zero or negative durations are left out of the total; for example 120, -1 and 60
            // seconds add up to 180.
            if (item.duration > 0) {
                durationTotal += item.duration
            }
        }

        itemView.setBackgroundColor(theme.audioplayer_tracklist_header_backgroundcolor)
        // The description uses the long time format, while the visible subtitle uses the
        // abbreviated one. With an empty queue the subtitle part is empty, so the description ends
        // after the comma.
        itemView.contentDescription = "${StringUtils.getLocalisableString(R.string.audioplayer_description_tracklist_header_up_next)}, ${getQueuedHeaderSubtitle(audioItems.size, TimeUtils.getReadableLongTime(durationTotal, TimeUnit.SECONDS))}"

        //Separator
        binding.separator.setBackgroundColor(theme.audioplayer_headerview_separatorcolor)

        //Title
        binding.title.setTextColor(theme.audioplayer_tracklist_header_title_textcolor)
        binding.title.typeface = theme.audioplayer_tracklist_header_title_font
        binding.title.text = theme.audioplayer_tracklist_header_title_fontstyle.transform(StringUtils.getLocalisableString(R.string.audioplayer_header_title_up_next))
        theme.audioplayer_tracklist_header_title_fontstyle.apply(binding.title, 12)

        //Subtitle
        binding.subtitle.setTextColor(theme.audioplayer_tracklist_header_subtitle_textcolor)
        binding.subtitle.typeface = theme.audioplayer_tracklist_header_subtitle_font
        binding.subtitle.text = theme.audioplayer_tracklist_header_title_fontstyle.transform(StringUtils.getLocalisableString(R.string.audioplayer_header_title_up_next))
        binding.subtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, theme.audioplayer_tracklist_header_subtitle_fontsize)

        //Clear all button
        binding.clearAllButton.text = StringUtils.getLocalisableString(R.string.audioplayer_clear_all_label)
        binding.clearAllButton.contentDescription = StringUtils.getLocalisableString(R.string.audioplayer_description_clear_all_button)
        binding.clearAllButton.setTextColor(theme.audioplayer_headerview_controls_clearallbutton_textcolor)
        binding.clearAllButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, theme.audioplayer_headerview_controls_clearallbutton_fontsize)
        binding.clearAllButton.typeface = theme.audioplayer_headerview_controls_clearallbutton_font

        //Download icon
        binding.downloadIcon.contentDescription = StringUtils.getLocalisableString(R.string.audioplayer_description_tracklist_header_downloadbutton)

        // SRC_ATOP tints only the drawable's non-transparent pixels with the theme colour.
        binding.downloadIcon.colorFilter = BlendModeColorFilterCompat
            .createBlendModeColorFilterCompat(
                theme.audioplayer_tracklist_header_downloadbutton_tintcolor,
                BlendModeCompat.SRC_ATOP)

        // When the theme has no image, the icon keeps the drawable it already had, but the tint
        // above still applies.
        theme.audioplayer_tracklist_header_downloadbutton_image?.apply {
            binding.downloadIcon.setImageDrawable(this)
        }

        //Check icon
        binding.checkIcon.contentDescription = StringUtils.getLocalisableString(
                R.string.audioplayer_description_tracklist_header_downloadbutton_on
                )

        binding.checkIcon.colorFilter = BlendModeColorFilterCompat
            .createBlendModeColorFilterCompat(
                theme.audioplayer_tracklist_header_downloadbutton_ontintcolor,
                BlendModeCompat.SRC_ATOP)

        theme.audioplayer_tracklist_header_downloadbutton_onimage?.apply {
            binding.checkIcon.setImageDrawable(this)
        }

        //Set text
        binding.subtitle.text = getQueuedHeaderSubtitle(audioItems.size, TimeUtils.getReadableAbbreviatedTime(durationTotal, TimeUnit.SECONDS))
        // INVISIBLE rather than GONE keeps the subtitle's space, so the header's layout is the
        // same for an empty queue.
        binding.subtitle.visibility = if (binding.subtitle.text.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE

        //Update Download button
        updateDownloadButton()

        //Download toggle
        binding.downloadToggle.setOnClickListener {
            // The stored flag is flipped first, then the icons are refreshed, so the visibility
            // read below reflects the new value. For example, a flag of false becomes true, the
            // check icon shows, and state is true.
            AudioPlayerCache.writeAvailableOffline(!AudioPlayerCache.getAvailableOfflineEnabled())
            updateDownloadButton()
            val state = binding.checkIcon.visibility == View.VISIBLE
            App.getAnalytics().trackAudioOfflineToggle(state)
            if (state) {
                // Enabling queues a download for every item in the captured list. Disabling calls
                // stopActiveDownloads instead, and in both cases the listener is told afterwards.
                for (item in audioItems) {
                    AudioDownloadManager.download(item)
                }
            } else {
                AudioDownloadManager.stopActiveDownloads()
            }
            eventListener.onDownloadToggled(state)
        }

        //Clear all tracks
        if (audioItems.isNotEmpty()) {
            // An empty queue disables the button and removes its listener, so a listener from an
            // earlier bind, holding an older list, cannot fire.
            binding.clearAllButton.isEnabled = true
            binding.clearAllButton.setOnClickListener {
                eventListener.onClearQueueSelected(audioItems)
            }
        } else {
            binding.clearAllButton.isEnabled = false
            binding.clearAllButton.setOnClickListener(null)
        }
    }
}
