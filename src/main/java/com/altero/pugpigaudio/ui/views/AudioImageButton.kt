/*
 * Image button that dims its image when disabled and shrinks to 90% while pressed. Both effects
 * hook the framework setters, so they follow whatever code enables or presses the view, including
 * the view's own touch handling.
 */
package com.altero.pugpigaudio.ui.views

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageButton

class AudioImageButton : AppCompatImageButton {
     constructor(context: Context) : super(context)

     constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

     constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Animates scaleX and scaleY together to the given factor over 10 ms. Only end values are
     * passed, so each animation starts from the current scale.
     */
    private fun changeScale(size: Float) {
        // Use a separate ofFloat call for each property you want to animate ...
        ObjectAnimator.ofFloat(this, "scaleX", size).apply {
            duration = 10
        }.also { scaleXAnimator ->
            ObjectAnimator.ofFloat(this, "scaleY", size).apply {
                duration = 10
            }.also { scaleYAnimator ->
                AnimatorSet().apply {
                    // ... then bundle these animators and start them together
                    play(scaleXAnimator).with(scaleYAnimator)
                }.also { set ->
                    set.start()
                }
            }
        }

    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // 255 is fully opaque and 63 is about a quarter opacity. Only the image alpha changes, not
        // the background.
        imageAlpha = if (enabled) 255 else 63
    }

    override fun setPressed(pressed: Boolean) {
        super.setPressed(pressed)
        // Shrinks to 90% on press and goes back to natural size when the press ends.
        changeScale(if (pressed) 0.90f else 1.00f)
    }

}
