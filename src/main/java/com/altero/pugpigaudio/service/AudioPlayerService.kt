/*
 * Keeps a plain list of AudioItem in step with the ExoPlayer playlist index for index, so a player
 * window index is also a queue index. Callers hand tracks over through the static addTracks, which
 * stores them and starts the service; onStartCommand then drains them into the queue. Each batch
 * of player events runs updateSession and then updateNotification. Together they publish state,
 * metadata and the queue to the media session and decide whether the notification is in the
 * foreground, detached or removed. Controls arrive through the session callback, the
 * notification's action intents and the bound Binder.
 */
package com.altero.pugpigaudio.service

import android.app.Activity
import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Size
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import com.altero.pugpigaudio.android.AudioActionBroadcastReceiver
import com.altero.pugpigaudio.domain.AudioDownloadManager
import com.altero.pugpigaudio.domain.AudioItem
import com.altero.pugpigaudio.io.AudioPlayerCache
import com.altero.pugpigaudio.util.AudioBitmapUtils
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.R
import com.altero.pugpigbolt.ui.AudioPlayerActivity
import com.altero.pugpigbolt.util.IRunnableWith
import com.altero.pugpigbolt.util.StringUtils
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.util.Util

/**
 * Plays the audio queue with ExoPlayer behind a media session, and keeps the media notification
 * up while the queue has tracks (in the foreground while playing).
 */
class AudioPlayerService : Service() {

    /**
     * Lets bound clients in the same process reach the service instance directly.
     */
    inner class Binder : android.os.Binder() {
        val service: AudioPlayerService
            get() = this@AudioPlayerService
    }

    /**
     * Tracks waiting between addTracks and the next onStartCommand.
     */
    private class PendingTracks(val items: List<AudioItem>, val playNext: Boolean, val playNow: Boolean)

    private val queue = ArrayList<AudioItem>()
    private val binder = Binder()
    private val mainHandler = Handler(Looper.getMainLooper())
    private lateinit var player: SimpleExoPlayer
    /**
     * Starts true so the first updateSession publishes the queue; set by every add or remove and
     * cleared once the queue has been sent.
     */
    private var queueChanged = true
    /**
     * Set by stop so that updateNotification removes the notification; cleared when tracks are
     * added or play starts.
     */
    private var dismissed = false
    /**
     * Records whether the notification is up, so AudioNotificationPosted goes out once per showing
     * and late artwork refreshes only a visible notification.
     */
    private var notificationShown = false
    /**
     * URL of the artwork loaded or being loaded, used to drop a bitmap that arrives after the
     * track has changed.
     */
    private var artworkUrl: String? = null
    private var artwork: Bitmap? = null

    lateinit var mediaSession: MediaSessionCompat
        private set

    val media: List<AudioItem>
        get() = queue

    /**
     * getOrNull gives null when the player index is past the end, for example index 0 on an empty
     * queue.
     */
    val currentAudioItem: AudioItem?
        get() = queue.getOrNull(player.currentWindowIndex)

    /**
     * -1 for an empty queue; also used as the session's active queue item id.
     */
    val currentIndex: Int
        get() = if (queue.isEmpty()) -1 else player.currentWindowIndex

    /** Milliseconds; C.TIME_UNSET while unknown. */
    val currentDuration: Long
        get() = player.duration

    val currentPosition: Long
        get() = player.currentPosition

    /**
     * Counts buffering as playing, so the notification stays in the foreground during stalls.
     */
    private val isPlaying: Boolean
        get() = player.playWhenReady &&
            (player.playbackState == Player.STATE_READY || player.playbackState == Player.STATE_BUFFERING)

    private val sessionCallback = object : MediaSessionCompat.Callback() {
        override fun onPlay() = play()

        override fun onPause() {
            player.playWhenReady = false
        }

        override fun onStop() = stop()

        // Rewind and fast forward move 15 seconds, clamped by seekBy.
        override fun onRewind() = seekBy(-SKIP_MILLIS)

        override fun onFastForward() = seekBy(SKIP_MILLIS)

        override fun onSeekTo(pos: Long) = player.seekTo(pos)

        // On the last track, skip to next does nothing.
        override fun onSkipToNext() {
            if (player.hasNext()) {
                player.next()
            }
        }

        override fun onSkipToPrevious() {
            // On the first track there is no previous one, so it restarts from 0.
            if (player.hasPrevious()) player.previous() else player.seekTo(0)
        }

        override fun onSkipToQueueItem(id: Long) {
            // Ids are queue indices, as set on the queue items in updateSession, so out-of-range
            // ids are ignored.
            if (id in 0 until queue.size) {
                player.seekToDefaultPosition(id.toInt())
                play()
            }
        }
    }

    private val playerListener = object : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) {
            // onEvents comes once per batch of changes, so the session and notification are
            // rebuilt once rather than for each event.
            updateSession()
            updateNotification()
        }

        override fun onPlayerError(error: ExoPlaybackException) {
            App.getLog().w("Audio playback error: %s", error.message)
        }
    }

    override fun onCreate() {
        super.onCreate()

        // Reads through the cache data source so downloaded tracks play offline; true makes the
        // player handle audio focus, and noisy handling pauses when output becomes noisy, such as
        // when headphones are unplugged.
        player = SimpleExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(AudioPlayerCache.playbackDataSourceFactory(this)))
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.CONTENT_TYPE_SPEECH)
                    .build(),
                true
            )
            .setHandleAudioBecomingNoisy(true)
            .build()
        player.addListener(playerListener)

        mediaSession = MediaSessionCompat(this, "AudioPlayerService")
        mediaSession.setCallback(sessionCallback)
        // Tapping the session opens the full player, like the notification.
        mediaSession.setSessionActivity(contentIntent())
        mediaSession.isActive = true

        // The channel must exist before the first notification is posted; creating an existing
        // channel again does not fail.
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(StringUtils.getLocalisableString(R.string.audioplayer_notification_channel_name))
                .setShowBadge(false)
                .build()
        )

        // With an empty queue this publishes STATE_NONE with no actions.
        updateSession()
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Started through startForegroundService, so the notification goes up at once; the
        // update below demotes or removes it when nothing is playing.
        startForeground(NOTIFICATION_ID, buildNotification())

        // Notification buttons arrive as these actions through actionIntent; a start from
        // addTracks carries none.
        when (intent?.action) {
            ACTION_PLAY -> play()
            ACTION_PAUSE -> player.playWhenReady = false
            ACTION_REWIND -> seekBy(-SKIP_MILLIS)
        }
        // Drained from the front, so tracks from several addTracks calls made before the service
        // started are applied in order.
        while (pendingTracks.isNotEmpty()) {
            val tracks = pendingTracks.removeAt(0)
            add(tracks.items, tracks.playNext, tracks.playNow)
        }

        updateSession()
        updateNotification()
        // A start with nothing queued stops at once, after startForeground has already been
        // called.
        if (queue.isEmpty()) {
            stopSelf()
        }
        // Not restarted after being killed; the queue exists only in this process's memory.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // The listener is detached first, so no player event during release reaches the session or
        // notification code.
        player.removeListener(playerListener)
        player.release()
        mediaSession.isActive = false
        mediaSession.release()
        removeNotification()
        super.onDestroy()
    }

    /**
     * Play now puts the tracks after the current one and starts the first of them; play next
     * puts them after the current one; otherwise they go to the end of the queue.
     */
    private fun add(items: List<AudioItem>, playNext: Boolean, playNow: Boolean) {
        if (items.isEmpty()) {
            return
        }
        // For example, with 5 tracks and index 2 playing, play now or play next inserts at 3 and
        // otherwise at 5; an empty queue always inserts at 0.
        val index = when {
            queue.isEmpty() -> 0
            playNext || playNow -> player.currentWindowIndex + 1
            else -> queue.size
        }
        queue.addAll(index, items)
        // The same position is used in the player so both lists keep the same indices; the URL
        // serves as the media id.
        player.addMediaItems(index, items.map { MediaItem.Builder().setUri(it.url).setMediaId(it.url).build() })
        queueChanged = true
        dismissed = false
        App.getAudioPreferences().setShowMiniPlayer(true)

        // When the offline switch is on, each newly added track is also downloaded.
        if (AudioPlayerCache.getAvailableOfflineEnabled()) {
            items.forEach { AudioDownloadManager.download(it) }
        }
        if (playNow) {
            // Jumps to the first inserted track before playing it.
            player.seekToDefaultPosition(index)
            play()
        }
    }

    /**
     * Removes the tracks (matched by identity) from the queue, with their offline copies.
     */
    fun remove(items: Collection<AudioItem>) {
        // Iterates a copy, so passing media, which is the live queue itself, does not change the
        // list being looped over.
        for (item in items.toList()) {
            // Matches by identity, so a different AudioItem with the same URL stays in the queue.
            val index = queue.indexOfFirst { it === item }
            if (index >= 0) {
                queue.removeAt(index)
                // Removing at the same index keeps the player aligned with the queue.
                player.removeMediaItem(index)
                AudioDownloadManager.remove(item)
                queueChanged = true
            }
        }
        if (queue.isEmpty()) {
            stop()
        }
    }

    private fun play() {
        if (queue.isEmpty()) {
            return
        }
        dismissed = false
        // After the last track ends, play restarts the current track instead of doing nothing.
        if (player.playbackState == Player.STATE_ENDED) {
            player.seekToDefaultPosition(player.currentWindowIndex)
        }
        // Idle before the first prepare and after stop or an error; prepare loads the playlist
        // again.
        if (player.playbackState == Player.STATE_IDLE) {
            player.prepare()
        }
        player.playWhenReady = true
    }

    private fun stop() {
        player.playWhenReady = false
        // stop halts loading but keeps the playlist, so play can prepare it again.
        player.stop()
        dismissed = true
        updateSession()
        removeNotification()
        // A client still bound keeps the service alive after stopSelf until it unbinds.
        stopSelf()
    }

    private fun seekBy(offsetMillis: Long) {
        // For example, at 10 s a rewind gives -5 s, which is clamped to 0; a fast forward is
        // capped at the duration once it is known.
        var position = player.currentPosition + offsetMillis
        if (player.duration != C.TIME_UNSET) {
            position = position.coerceAtMost(player.duration)
        }
        player.seekTo(position.coerceAtLeast(0))
    }

    private fun updateSession() {
        val item = currentAudioItem
        // Buffering or ready counts as active only when playWhenReady is set; a paused player that
        // is buffering shows as paused.
        val state = when {
            item == null -> PlaybackStateCompat.STATE_NONE
            player.playWhenReady && player.playbackState == Player.STATE_BUFFERING -> PlaybackStateCompat.STATE_BUFFERING
            player.playWhenReady && player.playbackState == Player.STATE_READY -> PlaybackStateCompat.STATE_PLAYING
            player.playbackState == Player.STATE_ENDED -> PlaybackStateCompat.STATE_STOPPED
            else -> PlaybackStateCompat.STATE_PAUSED
        }
        // With no track no actions are offered, so controllers show no buttons.
        val actions = if (item == null) 0L else PlaybackStateCompat.ACTION_PLAY or
            PlaybackStateCompat.ACTION_PAUSE or
            PlaybackStateCompat.ACTION_PLAY_PAUSE or
            PlaybackStateCompat.ACTION_STOP or
            PlaybackStateCompat.ACTION_REWIND or
            PlaybackStateCompat.ACTION_FAST_FORWARD or
            PlaybackStateCompat.ACTION_SEEK_TO or
            PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
            PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
            PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM
        // Speed is 1 only while playing, so controllers advance the position only then.
        mediaSession.setPlaybackState(
            PlaybackStateCompat.Builder()
                .setActions(actions)
                .setState(state, player.currentPosition, if (state == PlaybackStateCompat.STATE_PLAYING) 1f else 0f)
                .setActiveQueueItemId(currentIndex.toLong())
                .build()
        )

        val metadata = MediaMetadataCompat.Builder()
        if (item != null) {
            // player.duration is C.TIME_UNSET until known, so the item's seconds are used instead;
            // 90 s becomes 90000 ms.
            val duration = if (player.duration > 0) player.duration else item.duration * 1000
            metadata.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, item.url)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, item.title)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, item.subtitle)
                .putString(MediaMetadataCompat.METADATA_KEY_ART_URI, item.getImageUri()?.toString())
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration)
        }
        mediaSession.setMetadata(metadata.build())

        // Sent only after a change, since this runs on every batch of player events.
        if (queueChanged) {
            queueChanged = false
            // Ids are queue indices, matching onSkipToQueueItem and the active queue item id.
            mediaSession.setQueue(queue.mapIndexed { index, it ->
                MediaSessionCompat.QueueItem(
                    MediaDescriptionCompat.Builder()
                        .setMediaId(it.url)
                        .setTitle(it.title)
                        .setSubtitle(it.subtitle)
                        .build(),
                    index.toLong()
                )
            })
        }
    }

    private fun updateNotification() {
        // A stopped (dismissed) player removes the notification even if tracks remain.
        if (queue.isEmpty() || dismissed) {
            removeNotification()
            return
        }
        val notification = buildNotification()
        // Calling startForeground again with the same id replaces the notification content.
        if (isPlaying) {
            startForeground(NOTIFICATION_ID, notification)
        } else {
            // Paused: the notification stays but can be swiped away.
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH)
            NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, notification)
        }
        // The broadcast goes out only on the first post after the notification was removed.
        if (!notificationShown) {
            notificationShown = true
            AudioActionBroadcastReceiver.send(this, AudioActionBroadcastReceiver.Action.AudioNotificationPosted)
        }
    }

    private fun removeNotification() {
        // stopForeground removes only a foreground notification; a detached one must also be
        // cancelled by id.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID)
        notificationShown = false
    }

    private fun buildNotification(): Notification {
        val item = currentAudioItem
        // Read once so the icon, label and intent of the play/pause button agree.
        val playing = isPlaying
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.notification_icon)
            .setContentTitle(item?.title)
            .setContentText(item?.subtitle)
            .setContentIntent(contentIntent())
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .addAction(
                android.R.drawable.ic_media_rew,
                StringUtils.getLocalisableString(R.string.audioplayer_description_control_skip_behind),
                actionIntent(ACTION_REWIND)
            )
            .addAction(
                if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play,
                StringUtils.getLocalisableString(
                    if (playing) R.string.audioplayer_description_control_pause else R.string.audioplayer_description_control_play
                ),
                actionIntent(if (playing) ACTION_PAUSE else ACTION_PLAY)
            )
            .setStyle(
                androidx.media.app.NotificationCompat.MediaStyle()
                    .setMediaSession(mediaSession.sessionToken)
                    .setShowActionsInCompactView(0, 1)
            )

        val imageUrl = item?.getImageUri()?.toString()
        if (imageUrl.isNullOrEmpty()) {
            artworkUrl = null
            artwork = null
        } else if (imageUrl == artworkUrl) {
            builder.setLargeIcon(artwork)
        } else {
            // New artwork: the notification is built without an icon and the bitmap is loaded in
            // the background.
            artworkUrl = imageUrl
            artwork = null
            AudioBitmapUtils.retrieveBitmap(imageUrl, Size(ARTWORK_SIZE, ARTWORK_SIZE), null, IRunnableWith { bitmap ->
                mainHandler.post {
                    // The bitmap is ignored if the track's artwork changed meanwhile; otherwise it
                    // is applied by rebuilding the notification, if one is showing.
                    if (imageUrl == artworkUrl && bitmap != null) {
                        artwork = bitmap
                        if (notificationShown) {
                            updateNotification()
                        }
                    }
                }
            })
        }
        return builder.build()
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT, so every call returns the same PendingIntent.
     */
    private fun contentIntent(): PendingIntent = PendingIntent.getActivity(
        this, 0, Intent(this, AudioPlayerActivity::class.java),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    /**
     * Sends the action back to onStartCommand, which runs it after calling startForeground.
     */
    private fun actionIntent(action: String): PendingIntent = PendingIntent.getService(
        this, action.hashCode(), Intent(this, AudioPlayerService::class.java).setAction(action),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    companion object {
        private const val NOTIFICATION_ID = 0x4175
        private const val CHANNEL_ID = "audio_player"
        private const val ARTWORK_SIZE = 256
        private const val SKIP_MILLIS = 15_000L
        private const val ACTION_PLAY = "com.altero.pugpigaudio.action.PLAY"
        private const val ACTION_PAUSE = "com.altero.pugpigaudio.action.PAUSE"
        private const val ACTION_REWIND = "com.altero.pugpigaudio.action.REWIND"

        // Kept in the companion so tracks wait in memory until a service instance exists to take
        // them.
        private val pendingTracks = ArrayList<PendingTracks>()

        /**
         * Queues the tracks for the service and starts it; it takes them in onStartCommand.
         */
        @JvmStatic
        fun addTracks(activity: Activity, items: ArrayList<AudioItem>, playNext: Boolean, playNow: Boolean) {
            // Copies the list, so later changes by the caller do not alter the queued tracks.
            pendingTracks.add(PendingTracks(ArrayList(items), playNext, playNow))
            // On newer Android versions this requires startForeground soon after start, which
            // onStartCommand calls first.
            Util.startForegroundService(activity, Intent(activity, AudioPlayerService::class.java))
        }
    }
}
