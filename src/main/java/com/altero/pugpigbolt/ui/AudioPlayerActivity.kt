/*
 * Drives the player from a bound AudioPlayerService: binding starts in onStart and ends in onStop,
 * and on connection a MediaControllerCompat on the service's session carries every transport
 * command. Controller callbacks refresh the buttons from the playback state's allowed actions and
 * refresh the track and queue, which are read directly from the service. A main-looper Runnable
 * re-reads position and duration every 500 ms while connected. Play and queue selection also start
 * the service as a foreground service rather than relying only on the binding. Service and
 * controller are null outside the bound period, and the code that uses them checks for null first.
 */
package com.altero.pugpigbolt.ui

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.altero.pugpigaudio.domain.AudioItem
import com.altero.pugpigaudio.service.AudioPlayerService
import com.altero.pugpigaudio.ui.adapter.AudioQueueAdapter
import com.altero.pugpigaudio.ui.adapter.QueueHeaderViewHolder
import com.altero.pugpigaudio.util.AudioBitmapUtils
import com.altero.pugpigaudio.util.TimeUtils
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.R
import com.altero.pugpigbolt.domain.BoltTheme
import com.altero.pugpigbolt.util.StringUtils
import com.altero.pugpigbolt.util.ThemeUtils
import com.google.android.exoplayer2.util.Util

/**
 * The full audio player: the current track with its controls and progress, and the queue of the
 * tracks up next.
 */
class AudioPlayerActivity : BaseActivity(), ServiceConnection, QueueHeaderViewHolder.EventListener {
    /**
     * Set on connection and cleared on disconnect or stop; the source of the current item, queue,
     * position and duration.
     */
    private var service: AudioPlayerService? = null
    /**
     * Built on the service's media session token; every button press goes through its transport
     * controls.
     */
    private var controller: MediaControllerCompat? = null
    /**
     * Last item drawn by updateTrack, compared by identity so the same track is not redrawn.
     */
    private var currentItem: AudioItem? = null
    /**
     * True while the user drags the seek bar, so the periodic update does not move the thumb or
     * the elapsed text under the finger.
     */
    private var isSeeking = false

    private lateinit var image: ImageView
    private lateinit var titleView: TextView
    private lateinit var subtitleView: TextView
    private lateinit var seekBar: SeekBar
    private lateinit var elapsed: TextView
    private lateinit var remaining: TextView
    private lateinit var skipBehind: View
    private lateinit var play: View
    private lateinit var pause: View
    private lateinit var queueAdapter: AudioQueueAdapter

    private val progressHandler = Handler(Looper.getMainLooper())
    /**
     * Reschedules itself 500 ms after each update; started on connection and removed in onStop, so
     * it ticks only between them.
     */
    private val progressUpdater: Runnable = object : Runnable {
        override fun run() {
            updateProgress()
            progressHandler.postDelayed(this, 500)
        }
    }

    /**
     * Metadata and queue changes both re-read from the service, because the current item and the
     * queue shown both come from there.
     */
    private val controllerCallback = object : MediaControllerCompat.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            updateControls(state)
        }

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            updateTrack()
        }

        override fun onQueueChanged(queue: MutableList<MediaSessionCompat.QueueItem>?) {
            updateTrack()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_audio_player)
        // Hardware volume keys adjust media volume while this screen is shown.
        volumeControlStream = AudioManager.STREAM_MUSIC

        val theme = App.getTheme()
        val toolbar = ActivityCompat.requireViewById<Toolbar>(this, R.id.audio_player_toolbar)
        ThemeUtils.themeStatusBar(window, theme.settings_toolbar_backgroundColour)
        toolbar.setBackgroundColor(theme.settings_toolbar_backgroundColour)
        toolbar.setTitleTextColor(theme.settings_toolbar_tintColour)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = StringUtils.getLocalisableString(R.string.audioplayer_screen_title)
        toolbar.navigationIcon = BoltTheme.getTintedDrawable(toolbar.navigationIcon, theme.settings_toolbar_tintColour)

        image = ActivityCompat.requireViewById(this, R.id.audio_player_image)
        titleView = ActivityCompat.requireViewById(this, R.id.audio_player_title)
        subtitleView = ActivityCompat.requireViewById(this, R.id.audio_player_subtitle)
        seekBar = ActivityCompat.requireViewById(this, R.id.audio_player_seekbar)
        elapsed = ActivityCompat.requireViewById(this, R.id.audio_player_elapsed)
        remaining = ActivityCompat.requireViewById(this, R.id.audio_player_remaining)
        skipBehind = ActivityCompat.requireViewById(this, R.id.audio_player_skip_behind)
        play = ActivityCompat.requireViewById(this, R.id.audio_player_play)
        pause = ActivityCompat.requireViewById(this, R.id.audio_player_pause)

        play.contentDescription = StringUtils.getLocalisableString(R.string.audioplayer_description_control_play)
        pause.contentDescription = StringUtils.getLocalisableString(R.string.audioplayer_description_control_pause)
        skipBehind.contentDescription = StringUtils.getLocalisableString(R.string.audioplayer_description_control_skip_behind)

        play.setOnClickListener {
            controller?.transportControls?.play()
            startPlaybackService()
        }
        pause.setOnClickListener { controller?.transportControls?.pause() }
        // Refreshes progress at once rather than waiting up to 500 ms for the next tick.
        skipBehind.setOnClickListener {
            controller?.transportControls?.rewind()
            updateProgress()
        }
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // While dragging, only the elapsed label follows the thumb; the seek itself is sent
            // once, on release.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    elapsed.text = TimeUtils.getReadableTime(progress.toLong())
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                isSeeking = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                isSeeking = false
                controller?.transportControls?.seekTo(seekBar.progress.toLong())
            }
        })

        // Tapping a queue row skips to that index in the session queue; the second callback
        // removes that single item from the service.
        queueAdapter = AudioQueueAdapter(this, { queueIndex ->
            controller?.transportControls?.skipToQueueItem(queueIndex.toLong())
            startPlaybackService()
        }, { item ->
            service?.remove(listOf(item))
        })
        val queueList = ActivityCompat.requireViewById<RecyclerView>(this, R.id.audio_player_queue)
        queueList.layoutManager = LinearLayoutManager(this)
        queueList.adapter = queueAdapter

        // Draws the disabled, not-playing state before the service connects, since a null state
        // allows no actions.
        updateControls(null)
        updateTrack()
    }

    override fun onStart() {
        super.onStart()
        // BIND_AUTO_CREATE creates the service when needed; binding alone starts no playback.
        bindService(Intent(this, AudioPlayerService::class.java), this, Context.BIND_AUTO_CREATE)
    }

    override fun onStop() {
        super.onStop()
        // Ticks stop and the callback is detached before unbinding, so nothing runs against a
        // service reference that is about to be cleared.
        progressHandler.removeCallbacks(progressUpdater)
        controller?.unregisterCallback(controllerCallback)
        controller = null
        if (service != null) {
            unbindService(this)
            service = null
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        // The binder is cast to AudioPlayerService's own Binder, the only service this activity
        // binds.
        val connectedService = (binder as AudioPlayerService.Binder).service
        service = connectedService
        val mediaController = MediaControllerCompat(this, connectedService.mediaSession.sessionToken)
        mediaController.registerCallback(controllerCallback)
        controller = mediaController

        updateControls(mediaController.playbackState)
        updateTrack()
        // Removing pending ticks before running one keeps a single update loop after a reconnect.
        progressHandler.removeCallbacks(progressUpdater)
        progressUpdater.run()
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        // Only the service reference is dropped here; the controller stays registered until
        // onStop.
        service = null
    }

    override fun onDownloadToggled(checked: Boolean) {
        // Position 0 is the queue header, redrawn after its download toggle changes.
        queueAdapter.notifyItemChanged(0)
    }

    override fun onClearQueueSelected(audioItems: ArrayList<AudioItem>) {
        service?.remove(audioItems)
    }

    // Playing goes through the service as a started foreground service, not only the binding.
    private fun startPlaybackService() {
        Util.startForegroundService(this, Intent(this, AudioPlayerService::class.java))
    }

    private fun updateControls(state: PlaybackStateCompat?) {
        // With a null state the mask is 0, so every control is disabled. Each control follows its
        // own action bit: a mask holding only ACTION_PLAY and ACTION_SEEK_TO enables play and the
        // seek bar but not pause or rewind.
        val actions = state?.actions ?: 0L
        play.isEnabled = (actions and PlaybackStateCompat.ACTION_PLAY) != 0L
        pause.isEnabled = (actions and PlaybackStateCompat.ACTION_PAUSE) != 0L
        skipBehind.isEnabled = (actions and PlaybackStateCompat.ACTION_REWIND) != 0L
        seekBar.isEnabled = (actions and PlaybackStateCompat.ACTION_SEEK_TO) != 0L

        // Buffering counts as playing, so pause stays shown while playback waits for data.
        val playing = state?.state == PlaybackStateCompat.STATE_PLAYING ||
            state?.state == PlaybackStateCompat.STATE_BUFFERING
        // INVISIBLE rather than GONE keeps each button's space, so the layout does not shift when
        // they swap.
        play.visibility = if (playing) View.INVISIBLE else View.VISIBLE
        pause.visibility = if (playing) View.VISIBLE else View.INVISIBLE
    }

    private fun updateTrack() {
        val item = service?.currentAudioItem
        // The queue is refreshed on every call, before the early return, because the queue can
        // change while the current item stays the same; -1 marks no current index when unbound.
        queueAdapter.setQueue(service?.media ?: emptyList(), service?.currentIndex ?: -1)
        // Skipping on the same non-null instance avoids reloading the artwork on every callback; a
        // null item always falls through so the views are cleared.
        if (item === currentItem && item != null) {
            return
        }
        currentItem = item

        titleView.text = item?.title ?: ""
        subtitleView.text = item?.subtitle ?: ""
        subtitleView.visibility = if (item?.subtitle.isNullOrEmpty()) View.GONE else View.VISIBLE

        val imageUrl = item?.getImageUri()?.toString()
        image.tag = null
        if (!imageUrl.isNullOrEmpty()) {
            image.visibility = View.VISIBLE
            AudioBitmapUtils.applyBitmapToImageView(imageUrl, image, null, null, null)
        } else {
            val defaultImage = App.getTheme().miniplayer_default_image
            image.setImageDrawable(defaultImage)
            // The image is hidden when there is no item, or no artwork and no default image.
            image.visibility = if (defaultImage == null || item == null) View.GONE else View.VISIBLE
        }
        updateProgress()
    }

    private fun updateProgress() {
        val duration = service?.currentDuration ?: 0L
        // Without an item or a known positive duration, the bar is reset and both labels are
        // blanked.
        if (currentItem == null || TimeUtils.isUnset(duration) || duration <= 0) {
            seekBar.progress = 0
            elapsed.text = ""
            remaining.text = ""
            return
        }
        // The service is non-null here, because a null service gives duration 0 and returns above.
        // The position is clamped into 0..duration, so with duration 180000 a position of 185000
        // becomes 180000 and remaining shows zero rather than a negative time.
        val position = service!!.currentPosition.coerceIn(0, duration)
        // The bar uses the same units as the service position, so its progress goes straight to
        // seekTo.
        seekBar.max = duration.toInt()
        if (!isSeeking) {
            seekBar.progress = position.toInt()
            elapsed.text = TimeUtils.getReadableTime(position)
        }
        // Remaining still updates during a drag, computed from the playback position rather than
        // from the thumb.
        remaining.text = "-" + TimeUtils.getReadableTime(duration - position)
    }

    companion object {
        @JvmStatic
        fun start(context: Context?) {
            context ?: return
            val intent = Intent(context, AudioPlayerActivity::class.java)
            // A null context is ignored above; a context that is not an activity needs NEW_TASK to
            // start one.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }
}
