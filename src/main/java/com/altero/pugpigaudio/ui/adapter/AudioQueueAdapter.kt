/*
 * Adapter position 0 is the header; position p > 0 shows upNext[p-1], which is queue index
 * firstQueueIndex + p - 1. setQueue replaces the whole list and redraws every row. Taps and remove
 * buttons pass back a queue index or the AudioItem itself and leave the queue change to the
 * callbacks. Artwork bitmaps are shared across rows through an LRU cache.
 */
package com.altero.pugpigaudio.ui.adapter

import android.graphics.Bitmap
import android.util.LruCache
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.altero.pugpigaudio.domain.AudioItem
import com.altero.pugpigaudio.util.AudioBitmapUtils
import com.altero.pugpigaudio.util.TimeUtils
import com.altero.pugpigbolt.R
import com.altero.pugpigbolt.databinding.ViewAudioHeaderQueueBinding
import com.altero.pugpigbolt.util.StringUtils
import java.util.concurrent.TimeUnit

/**
 * The "up next" list of the full player: the queue header, then the tracks after the current one.
 * onSelect gets the queue index of a tapped track.
 */
class AudioQueueAdapter(
    private val headerListener: QueueHeaderViewHolder.EventListener,
    private val onSelect: (Int) -> Unit,
    private val onRemove: (AudioItem) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * A snapshot copy, so changes to the caller's list show only after the next setQueue.
     */
    private var upNext = ArrayList<AudioItem>()
    private var firstQueueIndex = 0
    /**
     * Holds up to 32 bitmaps, each counting as one because sizeOf is not overridden.
     */
    private val bitmapCache = LruCache<String, Bitmap>(32)

    fun setQueue(queue: List<AudioItem>, currentIndex: Int) {
        // With 5 tracks and currentIndex 1, firstQueueIndex is 2 and upNext holds tracks 2 to 4.
        // An empty queue with currentIndex -1 shows all of it, and playing the last track leaves
        // only the header.
        firstQueueIndex = currentIndex + 1
        upNext = ArrayList(queue.drop(firstQueueIndex))
        notifyDataSetChanged()
    }

    /**
     * One extra row for the header, present even when nothing is up next.
     */
    override fun getItemCount(): Int = upNext.size + 1

    override fun getItemViewType(position: Int): Int = if (position == 0) TYPE_HEADER else TYPE_TRACK

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_HEADER) {
            QueueHeaderViewHolder(headerListener, ViewAudioHeaderQueueBinding.inflate(inflater, parent, false))
        } else {
            TrackViewHolder(inflater.inflate(R.layout.view_audio_queue_item, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is QueueHeaderViewHolder) {
            holder.onBind(upNext)
        } else if (holder is TrackViewHolder) {
            // Position 1 shows upNext[0], whose queue index is firstQueueIndex.
            holder.bind(upNext[position - 1], firstQueueIndex + position - 1)
        }
    }

    private inner class TrackViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val image: ImageView = ViewCompat.requireViewById(view, R.id.audio_queue_item_image)
        private val title: TextView = ViewCompat.requireViewById(view, R.id.audio_queue_item_title)
        private val subtitle: TextView = ViewCompat.requireViewById(view, R.id.audio_queue_item_subtitle)
        private val duration: TextView = ViewCompat.requireViewById(view, R.id.audio_queue_item_duration)
        private val remove: ImageButton = ViewCompat.requireViewById(view, R.id.audio_queue_item_remove)

        fun bind(item: AudioItem, queueIndex: Int) {
            title.text = item.title
            subtitle.text = item.subtitle
            subtitle.visibility = if (item.subtitle.isNullOrEmpty()) View.GONE else View.VISIBLE
            // Durations are stored in seconds, hence TimeUnit.SECONDS.
            duration.text = TimeUtils.getReadableAbbreviatedTime(item.duration, TimeUnit.SECONDS)
            duration.contentDescription = TimeUtils.getReadableLongTime(item.duration, TimeUnit.SECONDS)

            val imageUrl = item.getImageUri()?.toString()
            // Holders are recycled, so the old image is cleared first and a previous track's
            // artwork does not show while the new one loads.
            image.setImageDrawable(null)
            if (imageUrl.isNullOrEmpty()) {
                image.tag = null
                image.visibility = View.GONE
            } else {
                image.visibility = View.VISIBLE
                // The size comes from layout params in pixels; a match_parent or wrap_content
                // layout would pass -1 or -2.
                AudioBitmapUtils.applyBitmapToImageView(
                    imageUrl, image, Size(image.layoutParams.width, image.layoutParams.height), bitmapCache, null)
            }

            // Listeners are set again on every bind so they capture this row's item and index; the
            // index holds until the next setQueue.
            itemView.setOnClickListener { onSelect(queueIndex) }
            remove.contentDescription = StringUtils.getLocalisableString(R.string.audioplayer_description_remove_track)
            remove.setOnClickListener { onRemove(item) }
        }
    }

    private companion object {
        const val TYPE_HEADER = 0
        const val TYPE_TRACK = 1
    }
}
