/*
 * Shows a compact audio player bar tied to AudioPlayerService. On start it binds the service, and
 * binds again when a notification-posted broadcast arrives. Once connected, it builds a
 * MediaControllerCompat from the service's session, wires the buttons to its transport controls
 * and registers a callback. Metadata changes and resumes re-run onUpdate, which either shows the
 * bar with the current item's title and image or detaches when the mini player is switched off or
 * the queue is empty. Playback-state changes swap the play, pause and buffering buttons, while a
 * main-thread handler polls progress every 100 ms as long as the bar is shown.
 */
package com.altero.pugpigaudio.ui.fragment

import android.animation.Animator
import android.animation.Animator.AnimatorListener
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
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
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Size
import android.view.GestureDetector
import android.view.GestureDetector.SimpleOnGestureListener
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import com.google.android.exoplayer2.util.Util
import com.altero.pugpigaudio.android.AudioActionBroadcastReceiver
import com.altero.pugpigaudio.domain.AudioItem
import com.altero.pugpigaudio.service.AudioPlayerService
import com.altero.pugpigaudio.util.AudioBitmapUtils
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.R
import com.altero.pugpigbolt.android.AppUtils
import com.altero.pugpigbolt.databinding.FragmentMiniAudioPlayerBinding
import com.altero.pugpigbolt.ui.AudioPlayerActivity
import com.altero.pugpigbolt.util.IRunnableWith
import com.altero.pugpigbolt.util.StringUtils
import java.lang.ref.WeakReference

/**
 * Acts as its own ServiceConnection, so bindService and unbindService both pass this. isBound
 * records whether bindService accepted the request, while service is set only once
 * onServiceConnected runs.
 */
class MiniAudioPlayerFragment : Fragment(), ServiceConnection {
    private lateinit var activity: Activity
    private lateinit var binding: FragmentMiniAudioPlayerBinding

    /**
     * Held weakly and compared by identity in onUpdate to skip redrawing the item already shown;
     * null forces the next onUpdate to render and show again.
     */
    private var currentItem: WeakReference<AudioItem>? = null
    /**
     * Set by horizontalScrollGestureDetector once a drag on a button has moved at least as far
     * sideways as vertically, and cleared on ACTION_UP in onButtonTouchEvent.
     */
    private var isScrollingHorizontallyOnButton = false
    /**
     * A buffering display held back while seeking; it runs 500 ms after seeking ends, or is
     * dropped when a newer state change arrives first.
     */
    private var pendingInterfaceUpdate: Runnable? = null
    /**
     * The last state applied by updateInterfaceForState, used to skip repeats and to detect a
     * change of state code.
     */
    private var playbackState: PlaybackStateCompat? = null
    /**
     * Guards progressChecker so that only one self-reposting loop is queued at a time.
     */
    private var progressCheckerRunning = false
    private var service: AudioPlayerService? = null
    private var isBound = false
    /**
     * A no-op until setUpControls replaces it, so dismissing before the service connects stops
     * nothing.
     */
    private var onDismiss: Runnable = Runnable { /* Nothing */ }

    private val setSeekHandler = Handler(Looper.getMainLooper())
    /**
     * Starting a seek cancels any queued end-of-seek task and suppresses buffering. Ending one
     * waits 500 ms, then applies any held-back update and allows buffering again.
     * removeCallbacksAndMessages(null) clears everything on setSeekHandler, which only this method
     * posts to.
     */
    private fun setIsSeeking(isSeeking: Boolean) {
        if (!isSeeking) {
            setSeekHandler.postDelayed({
                pendingInterfaceUpdate?.run()
                pendingInterfaceUpdate = null
                canShowBuffer = true
            }, 500L)
        } else {
            setSeekHandler.removeCallbacksAndMessages(null)
            canShowBuffer = false
        }
    }

    private val progressHandler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every 100 ms on the main looper until hide removes it; show calls run
     * directly, so the first update happens at once.
     */
    private val progressChecker: Runnable = object : Runnable {
        override fun run() {
            updateProgress()
            progressHandler.postDelayed(this, 100)
        }
    }
    /**
     * False during a seek and for 500 ms after it, so brief buffering caused by the seek does not
     * flash the buffering button.
     */
    private var canShowBuffer = true

    /**
     * Reacts only to AudioNotificationPosted, so playback started elsewhere still brings up the
     * bar; attachToAudioService does nothing if a service is already connected.
     */
    private val audioActionBroadcastReceiver = AudioActionBroadcastReceiver(IRunnableWith { param: Any? ->
        val action = param as AudioActionBroadcastReceiver.Action
        if (action == AudioActionBroadcastReceiver.Action.AudioNotificationPosted) {
            attachToAudioService()
        }
    })

    /**
     * A single tap on the bar opens the full player activity.
     */
    private val gestureDetector =
        GestureDetector(context, object : SimpleOnGestureListener() {
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                AudioPlayerActivity.start(context)
                return true
            }
        })

    private val horizontalScrollGestureDetector =
        GestureDetector(context, object : SimpleOnGestureListener() {
            // The direction is decided once per gesture, from the total displacement since the
            // down event. For example, a down at (10,10) and a move to (40,25) give dx 30 and dy
            // 15, which counts as horizontal; ties also count as horizontal.
            private fun handleScroll(downEvent: MotionEvent, currentEvent: MotionEvent): Boolean {
                if (!isScrollingHorizontallyOnButton) {
                    val diff_x = Math.abs(currentEvent.x - downEvent.x)
                    val diff_y = Math.abs(currentEvent.y - downEvent.y)

                    isScrollingHorizontallyOnButton = diff_y <= diff_x
                }

                return true
            }

            override fun onFling(
                downEvent: MotionEvent?,
                currentEvent: MotionEvent,
                velocityX: Float,
                velocityY: Float
            ): Boolean {
                // Without a down event, the direction cannot be measured, so the fling is left
                // undecided.
                return handleScroll(downEvent ?: return false, currentEvent)
            }

            override fun onScroll(
                downEvent: MotionEvent?,
                currentEvent: MotionEvent,
                distanceX: Float,
                distanceY: Float
            ): Boolean {
                return handleScroll(downEvent ?: return false, currentEvent)
            }
        })

    /**
     * Binds only while no service is connected; BIND_AUTO_CREATE creates the service if it is not
     * yet running.
     */
    private fun attachToAudioService() {
        if (service == null) {
            val intent = Intent(activity, AudioPlayerService::class.java)
            isBound = activity.bindService(intent, this, Context.BIND_AUTO_CREATE)
        }
    }

    /**
     * Slides the root down by its own height over 200 ms, then runs completion when the animator
     * ends; show later resets translationY to bring it back.
     */
    private fun collapse(completion: Runnable?) {
        val collapseAnimation = ObjectAnimator.ofFloat(
            binding.root,
            "translationY",
            binding.root.height.toFloat()
        )
        collapseAnimation.duration = 200

        val animationSet = AnimatorSet()
        animationSet.addListener(CollapseAnimatorListener(completion))
        animationSet.play(collapseAnimation)

        animationSet.start()
    }

    /**
     * Hides first, then unregisters the callback from whatever controller the activity holds, if
     * any, before unbinding.
     */
    private fun detachFromAudioService(animate: Boolean) {
        hide(animate)

        if (MediaControllerCompat.getMediaController(activity) != null) {
            MediaControllerCompat.getMediaController(activity)
                .unregisterCallback(controllerCallback)
        }

        // Unbinds only when bound, connected or not. Clearing service lets attachToAudioService
        // bind again later.
        if (isBound) {
            activity.unbindService(this)
            isBound = false
        }
        service = null
    }

    /**
     * isVisible is the fragment's flag, which turns false once the root is GONE, so a repeated
     * hide neither animates nor changes visibility again.
     */
    private fun hide(animate: Boolean) {
        if (isVisible) {
            if (animate) {
                collapse {
                    binding.root.visibility = View.GONE
                }
            } else {
                binding.root.visibility = View.GONE
            }
        }

        if (progressCheckerRunning) {
            progressHandler.removeCallbacks(progressChecker)
            progressCheckerRunning = false
        }
        // A hidden player binds its item again, so the same item shows it again.
        currentItem = null
    }

    /**
     * Metadata changes re-run the full onUpdate check, while state changes only update the
     * buttons.
     */
    private val controllerCallback: MediaControllerCompat.Callback =
        object : MediaControllerCompat.Callback() {
            override fun onMetadataChanged(metadata: MediaMetadataCompat) {
                onUpdate()
            }

            override fun onPlaybackStateChanged(state: PlaybackStateCompat) {
                updateInterfaceForState(state)
            }
        }

    /**
     * Returns false so that the button's own press and click handling still runs after the event
     * is forwarded.
     */
    private fun onButtonTouchEvent(event: MotionEvent): Boolean {
        // Horizontal drags that start on a button are forwarded to the motion layout
        // so the dismiss swipe still works; taps stay with the button.
        horizontalScrollGestureDetector.onTouchEvent(event)

        if (isScrollingHorizontallyOnButton) {
            binding.root.onTouchEvent(event)
        }

        // Clearing on ACTION_UP, once the motion layout has it, lets the next gesture decide its
        // direction afresh.
        if (isScrollingHorizontallyOnButton &&
            event.action == MotionEvent.ACTION_UP
        ) {
            isScrollingHorizontallyOnButton = false
        }

        return false
    }

    /**
     * Plays the swipe transition to its end and back once, as a hint. The fired flag makes sure
     * the return to start happens only one time, even if the completion runnable is invoked again.
     */
    private fun onFirstShow() {
        binding.root.transitionToEnd(object : Runnable {
            private var fired = false

            override fun run() {
                if (!fired) {
                    fired = true
                    binding.root.transitionToStart()
                }
            }
        })
    }

    /**
     * Returns early until a service is connected. There are four outcomes: preference off or empty
     * media list, which detaches; no current item, which hides; the same item as shown, which does
     * nothing; otherwise, render and show.
     */
    private fun onUpdate() {
        service ?: return

        val showMiniPlayer = App.getAudioPreferences().showMiniPlayer()
        val playerHasMedia = !service!!.media.isEmpty()

        if (showMiniPlayer && playerHasMedia) {
            val currentAudioItem = service!!.currentAudioItem
            if (currentAudioItem == null) {
                hide(false)
                return
            }

            // An identity match means the title and image already on screen are current, so they
            // are not reloaded.
            if (currentItem != null && currentItem!!.get() === currentAudioItem) {
                return
            }

            currentItem = WeakReference<AudioItem>(currentAudioItem)

            // Selecting the title lets a marquee-ellipsized TextView scroll.
            binding.title.isSelected = true
            binding.title.text = currentAudioItem.title
            val imageUri = currentAudioItem.getImageUri()
            if (imageUri != null) {
                val url = imageUri.toString()
                if (!url.isEmpty()) {
                    // The image is requested as a square the size of the bar's minimum height, and
                    // the Boolean passed back decides whether the image view is shown.
                    AudioBitmapUtils.applyBitmapToImageView(
                        url,
                        binding.image,
                        Size(binding.root.minHeight, binding.root.minHeight),
                        null,
                        IRunnableWith { param: Any? ->
                            binding.image.visibility =
                                if (((param as Boolean?)!!)) View.VISIBLE else View.GONE
                        })
                } else {
                    // An empty URL falls back to the theme's default image, and the view is hidden
                    // if the theme has none.
                    val defaultImage = App.getTheme().miniplayer_default_image
                    binding.image.setImageDrawable(defaultImage)
                    binding.image.visibility = if (defaultImage == null) View.GONE else View.VISIBLE
                }
            } else {
                val defaultImage = App.getTheme().miniplayer_default_image
                binding.image.setImageDrawable(defaultImage)
                binding.image.visibility = if (defaultImage == null) View.GONE else View.VISIBLE
            }

            show()
        } else {
            detachFromAudioService(false)
        }
    }

    /**
     * Requires a connected service and is called from onServiceConnected. The controller is stored
     * on the activity so that detachFromAudioService can find it later to unregister the callback.
     * The current state is applied before the callback is registered.
     */
    private fun setUpControls() {
        val mediaSession = service!!.mediaSession
        val mediaControllerCompat = MediaControllerCompat(activity, mediaSession.sessionToken)
        MediaControllerCompat.setMediaController(activity, mediaControllerCompat)

        val state = mediaControllerCompat.playbackState
        updateInterfaceForState(state)

        val controls = mediaControllerCompat.transportControls
        // setIsSeeking(false) only schedules the release, so buffering reported during the 500 ms
        // after a rewind is deferred rather than shown.
        binding.skipBehind.setOnClickListener {
            setIsSeeking(true)
            controls.rewind()
            updateProgress()
            setIsSeeking(false)
        }
        binding.buffering.setOnClickListener { controls.pause() }
        binding.pause.setOnClickListener { controls.pause() }
        // Starting the service as well as binding it lets playback outlive this fragment's unbind.
        binding.play.setOnClickListener {
            controls.play()

            Util.startForegroundService(
                activity,
                Intent(activity, AudioPlayerService::class.java)
            )
        }
        // Stops playback through the controller, then detaches with the collapse animation.
        onDismiss = Runnable {
            controls.stop()
            detachFromAudioService(true)
        }

        mediaControllerCompat.registerCallback(controllerCallback)
    }

    /**
     * The first-show hint runs once, across launches, because the preference is set before it
     * plays. translationY is reset because collapse leaves the root shifted down.
     */
    private fun show() {
        if (!App.getAudioPreferences().hasShownMiniPlayer()) {
            App.getAudioPreferences().setHasShownMiniPlayer(true)
            onFirstShow()
        }

        if (!isVisible) {
            binding.root.translationY = 0f
            binding.root.visibility = View.VISIBLE
        }

        if (!progressCheckerRunning) {
            progressChecker.run()
            progressCheckerRunning = true
        }
    }

    private fun showBuffering() {
        binding.play.visibility = View.INVISIBLE
        binding.pause.visibility = View.INVISIBLE
        binding.buffering.visibility = View.VISIBLE
    }

    private fun showPauseButton() {
        binding.play.visibility = View.INVISIBLE
        binding.pause.visibility = View.VISIBLE
        binding.buffering.visibility = View.INVISIBLE
    }

    private fun showPlayButton() {
        binding.play.visibility = View.VISIBLE
        binding.pause.visibility = View.INVISIBLE
        binding.buffering.visibility = View.INVISIBLE
    }

    /**
     * Buttons are enabled from the actions bitmask; for example, actions of ACTION_PLAY and
     * ACTION_PAUSE only leave skipBehind disabled. The visible button changes only when the state
     * code changes, and codes other than playing, paused, stopped or buffering leave it as it was.
     */
    private fun updateInterfaceForState(newPlaybackState: PlaybackStateCompat) {
        if (playbackState == null || newPlaybackState != playbackState) {
            val actions = newPlaybackState.actions

            binding.skipBehind.isEnabled =
                (actions and PlaybackStateCompat.ACTION_REWIND) != 0L
            binding.play.isEnabled =
                (actions and PlaybackStateCompat.ACTION_PLAY) != 0L
            binding.pause.isEnabled =
                (actions and PlaybackStateCompat.ACTION_PAUSE) != 0L

            if ((playbackState == null) ||
                (newPlaybackState.state != playbackState!!.state)
            ) {
                // Dropped so that a stale buffering display cannot overwrite the newer state once
                // seeking ends.
                pendingInterfaceUpdate = null

                val state = newPlaybackState.state
                when (state) {
                    PlaybackStateCompat.STATE_PLAYING -> showPauseButton()
                    PlaybackStateCompat.STATE_STOPPED,
                    PlaybackStateCompat.STATE_PAUSED -> showPlayButton()

                    PlaybackStateCompat.STATE_BUFFERING -> if (canShowBuffer) {
                        showBuffering()
                    } else {
                        pendingInterfaceUpdate = Runnable { showBuffering() }
                    }
                }
            }

            playbackState = newPlaybackState
        }
    }

    /**
     * Shows an integer percentage; for example, position 30000 and duration 120000 give 25. A
     * duration of zero or less leaves the bar untouched and avoids dividing by zero.
     */
    private fun updateProgress() {
        service ?: return

        val duration = service!!.currentDuration
        if (duration > 0) {
            val progress = (service!!.currentPosition * 100 / duration).toInt()
            binding.progress.setProgress(progress, true)
        }
    }

    /**
     * While this activity is in front, the volume keys adjust the music stream.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        activity = requireActivity()

        activity.volumeControlStream = AudioManager.STREAM_MUSIC
        // Registered here and unregistered in onDestroy. Only this app sends these broadcasts.
        AppUtils.registerNotExportedReceiver(
            activity,
            audioActionBroadcastReceiver,
            audioActionBroadcastReceiver.intentFilter
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Not attached to container here; the fragment manager adds the returned view.
        binding = DataBindingUtil.inflate(
            inflater,
            R.layout.fragment_mini_audio_player,
            container,
            false
        )
        binding.theme = App.getTheme()

        // The detector's result is returned, so a tap it handles counts as consumed by this
        // listener.
        binding.root.setOnTouchListener { v: View?, event: MotionEvent? -> gestureDetector.onTouchEvent(event!!) }
        binding.skipBehind.setOnTouchListener { view: View?, event: MotionEvent? ->
            onButtonTouchEvent(event!!)
        }
        binding.play.setOnTouchListener { view: View?, event: MotionEvent? ->
            onButtonTouchEvent(event!!)
        }
        binding.pause.setOnTouchListener { view: View?, event: MotionEvent? ->
            onButtonTouchEvent(event!!)
        }
        binding.buffering.setOnTouchListener { view: View?, event: MotionEvent? ->
            onButtonTouchEvent(event!!)
        }

        // Turning the preference off makes later onUpdate calls detach instead of showing, and
        // progress 0 returns the swipe layout to its start state.
        binding.dismiss.setOnClickListener {
            onDismiss.run()
            binding.pause.callOnClick()
            App.getAudioPreferences().setShowMiniPlayer(false)
            binding.root.progress = 0f
        }


        binding.play.contentDescription =
            StringUtils.getLocalisableString(R.string.audioplayer_description_control_play)
        binding.pause.contentDescription =
            StringUtils.getLocalisableString(R.string.audioplayer_description_control_pause)
        binding.skipBehind.contentDescription =
            StringUtils.getLocalisableString(R.string.audioplayer_description_control_skip_behind)
        binding.dismiss.contentDescription =
            StringUtils.getLocalisableString(R.string.audioplayer_description_floater_action_dismiss)

        // The dismiss button stays non-clickable and hidden from accessibility until the swipe
        // transition completes at its end state.
        binding.dismiss.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        binding.dismiss.isClickable = false
        binding.dismiss.isFocusable = false

        // Disabled until the first playback state supplies its actions in updateInterfaceForState.
        binding.skipBehind.isEnabled = false
        binding.pause.isEnabled = false
        binding.play.isEnabled = false

        binding.root.setTransitionListener(object : MotionLayout.TransitionListener {
            override fun onTransitionChange(
                motionLayout: MotionLayout?,
                startId: Int,
                endId: Int,
                progress: Float
            ) {
            }

            override fun onTransitionCompleted(motionLayout: MotionLayout?, currentId: Int) {
                // Dismiss becomes usable only when the layout rests at R.id.end, and it is
                // disabled again at any other completed state.
                val enabled = currentId == R.id.end
                binding.dismiss.isClickable = enabled
                binding.dismiss.isFocusable = enabled
                binding.dismiss.importantForAccessibility = if (enabled) View.IMPORTANT_FOR_ACCESSIBILITY_YES else View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }

            override fun onTransitionStarted(motionLayout: MotionLayout?, startId: Int, endId: Int) {
            }

            override fun onTransitionTrigger(
                motionLayout: MotionLayout?,
                triggerId: Int,
                positive: Boolean,
                progress: Float
            ) {
            }
        })

        return binding.getRoot()
    }

    /**
     * Pairs with the registration in onCreate, and detaches without animation because the view is
     * going away.
     */
    override fun onDestroy() {
        super.onDestroy()

        activity.unregisterReceiver(audioActionBroadcastReceiver)
        detachFromAudioService(false)
    }

    /**
     * The binder is cast to AudioPlayerService.Binder. Controls are set up before onUpdate so that
     * the buttons and callback exist when the bar first shows.
     */
    override fun onServiceConnected(name: ComponentName?, iBinder: IBinder?) {
        val binder = iBinder as AudioPlayerService.Binder
        service = binder.service
        setUpControls()

        onUpdate()
    }

    override fun onServiceDisconnected(name: ComponentName?) {
    }

    /**
     * Each start tries to bind, which does nothing while a service is still connected.
     */
    override fun onStart() {
        super.onStart()

        attachToAudioService()
    }

    /**
     * Re-checks on resume, so changes made elsewhere (the preference, the current item, an emptied
     * queue) take effect.
     */
    override fun onResume() {
        super.onResume()

        onUpdate()
    }

    /**
     * Only the end of the animation matters here; it runs the completion passed to collapse, if
     * any.
     */
    private class CollapseAnimatorListener(completion: Runnable?) : AnimatorListener {
        private val completion: Runnable?

        init {
            this.completion = completion
        }

        override fun onAnimationEnd(animation: Animator) {
            completion?.run()
        }

        override fun onAnimationStart(animation: Animator) {
        }

        override fun onAnimationCancel(animation: Animator) {
        }

        override fun onAnimationRepeat(animation: Animator) {
        }
    }
}
