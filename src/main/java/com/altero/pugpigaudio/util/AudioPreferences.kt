/*
 * Stores two mini player flags in a private shared-preferences file, each read and written through
 * a getter and setter pair. Showing the mini player defaults to true until set, and having shown
 * it defaults to false.
 */
package com.altero.pugpigaudio.util

import android.content.Context
import android.content.SharedPreferences

/**
 * Saved mini player settings.
 */
class AudioPreferences(context: Context) {
    private val preferences: SharedPreferences =
        context.getSharedPreferences("audio_preferences", Context.MODE_PRIVATE)

    fun showMiniPlayer(): Boolean = preferences.getBoolean(KEY_SHOW_MINI_PLAYER, true)

    fun setShowMiniPlayer(show: Boolean) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // getter called right after a setter already returns the new value.
        preferences.edit().putBoolean(KEY_SHOW_MINI_PLAYER, show).apply()
    }

    fun hasShownMiniPlayer(): Boolean = preferences.getBoolean(KEY_HAS_SHOWN_MINI_PLAYER, false)

    fun setHasShownMiniPlayer(shown: Boolean) {
        preferences.edit().putBoolean(KEY_HAS_SHOWN_MINI_PLAYER, shown).apply()
    }

    private companion object {
        const val KEY_SHOW_MINI_PLAYER = "show_mini_player"
        const val KEY_HAS_SHOWN_MINI_PLAYER = "has_shown_mini_player"
    }
}
