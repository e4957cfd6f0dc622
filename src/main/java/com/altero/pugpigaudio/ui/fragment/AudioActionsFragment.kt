/*
 * Shows a bottom sheet of playback and navigation actions for a list of audio items handed to
 * create. The items live in a field and in the fragment arguments, and onCreateView reloads them
 * from the arguments before building the view. Each play button passes the whole list to
 * AudioPlayerService.addTracks, logs one analytics event per item and closes the sheet. When there
 * is exactly one item, the sheet also shows a header and offers go-to-parent and share links.
 * onStart opens the sheet fully expanded.
 */
package com.altero.pugpigaudio.ui.fragment

import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.databinding.DataBindingUtil

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.altero.pugpigaudio.domain.AudioItem
import com.altero.pugpigaudio.service.AudioPlayerService
import com.altero.pugpigaudio.util.AudioUriUtils
import com.altero.pugpigaudio.util.AudioViewUtils
import com.altero.pugpigaudio.util.TimeUtils
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.R
import com.altero.pugpigbolt.databinding.FragmentAudioActionsBinding
import com.altero.pugpigbolt.ui.AudioPlayerActivity
import com.altero.pugpigbolt.util.StringUtils

import java.util.concurrent.TimeUnit

class AudioActionsFragment : BottomSheetDialogFragment() {
  /**
   * Set by create and replaced in onCreateView by the copy in the arguments, so both paths end
   * with the same list.
   */
  private var audioItems: ArrayList<AudioItem> = ArrayList()

  companion object {
    @JvmStatic
    fun create(audioItems: ArrayList<AudioItem>): AudioActionsFragment {
      val fragment = AudioActionsFragment()
      fragment.audioItems = audioItems
      // Kept in the arguments too, so a sheet that the system recreates still has its items.
      fragment.arguments = Bundle().apply { putSerializable("audioItems", audioItems) }
      return fragment
    }
  }

  /**
   * Called only after addTracks, so an event is logged for each item handed to the player; an
   * empty list logs nothing.
   */
  private fun onAudioAdded() {
    audioItems.forEach { audioItem ->
      App.getAnalytics().trackAudioAddToQueue(audioItem)
    }
  }

  override fun onCreateView(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?
  ): View? {
    // If the arguments are missing or do not cast to a list, the field keeps whatever create set.
    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    (arguments?.getSerializable("audioItems") as? ArrayList<AudioItem>)?.let { audioItems = it }
    val binding = DataBindingUtil.inflate<FragmentAudioActionsBinding>(
        inflater, R.layout.fragment_audio_actions, container, false)
    binding.theme = App.getTheme()
    binding.headerIcon.imageTintList = ColorStateList.valueOf(App.getTheme().audioplayer_actions_header_title_textcolor)

    binding.playNow.text = StringUtils.getLocalisableString(R.string.audioplayer_play_article_now)
    binding.playNext.text = StringUtils.getLocalisableString(R.string.audioplayer_play_article_next)
    binding.addToQueue.text = StringUtils.getLocalisableString(R.string.audioplayer_add_article_to_queue)
    binding.goToParent.text = StringUtils.getLocalisableString(R.string.audioplayer_go_to_parent)
    binding.goToQueue.text = StringUtils.getLocalisableString(R.string.audioplayer_go_to_queue)
    binding.share.text = StringUtils.getLocalisableString(R.string.audioplayer_share_url)

    // The header and the item-specific actions are only shown for a single item
    if (audioItems.size == 1) {
      val audioItem = audioItems[0]
      binding.headerContainer.visibility = View.VISIBLE
      binding.headerTitle.text = audioItem.title
      binding.headerSubtitle.text = audioItem.subtitle
      // The duration is read as seconds: the short form is shown and the long form is read by
      // screen readers.
      binding.headerDuration.text = TimeUtils.getReadableAbbreviatedTime(audioItem.duration, TimeUnit.SECONDS)
      binding.headerDuration.contentDescription = TimeUtils.getReadableLongTime(audioItem.duration, TimeUnit.SECONDS)

      // Both links depend on the item's own URL: an empty URL sets up neither, and share also
      // requires isShareable to accept it.
      if (audioItem.userDefineUrl.isNotEmpty()) {
        binding.goToParent.visibility = View.VISIBLE
        binding.goToParent.setOnClickListener {
          App.handleDeepLink(context, Uri.parse(audioItem.userDefineUrl), false)
          dismiss()
        }

        if (AudioUriUtils.isShareable(audioItem.userDefineUrl)) {
          binding.share.visibility = View.VISIBLE
          binding.share.setOnClickListener {
            // If the fragment is detached, nothing is shared, but the sheet is still dismissed.
            context?.let { context ->
              AudioViewUtils.shareAudio(context, audioItem)
            }
            dismiss()
          }
        }
      }
    }

    // The activity is captured once, so if it is null here the three play buttons get no click
    // listeners at all.
    val activity = activity
    if (activity != null) {
      // The buttons differ only in the two flags they pass: play now uses true, true; play next
      // uses true, false; add to queue uses false, false.
      binding.playNow.setOnClickListener {
        AudioPlayerService.addTracks(activity, audioItems, true, true)
        onAudioAdded()
        dismiss()
      }

      binding.playNext.setOnClickListener {
        AudioPlayerService.addTracks(activity, audioItems, true, false)
        onAudioAdded()
        dismiss()
      }

      binding.addToQueue.setOnClickListener {
        AudioPlayerService.addTracks(activity, audioItems, false, false)
        onAudioAdded()
        dismiss()
      }
    }

    binding.goToQueue.setOnClickListener {
      AudioPlayerActivity.start(context)
      dismiss()
    }

    return binding.root
  }

  override fun onStart() {
    super.onStart()
    val view = this.view as ViewGroup?
    if (view != null) {
      // The fragment's view sits inside the sheet container, so its parent is the view that
      // carries the BottomSheetBehavior.
      val bottomSheetBehaviour = BottomSheetBehavior.from(view.parent as View)
      bottomSheetBehaviour.state = BottomSheetBehavior.STATE_EXPANDED
    }
  }
}
