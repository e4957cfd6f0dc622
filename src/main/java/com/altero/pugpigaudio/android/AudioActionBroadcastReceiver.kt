/*
 * send posts an intent limited to this app's package, and a receiver registered with intentFilter
 * turns a matching intent action back into an Action value for the callback. Intents with any
 * other action are ignored.
 */
package com.altero.pugpigaudio.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.altero.pugpigbolt.util.IRunnableWith

/**
 * Maps the audio broadcasts of this app to [Action]s and hands them to the callback.
 */
class AudioActionBroadcastReceiver(private val onAction: IRunnableWith<Any?>) : BroadcastReceiver() {

    enum class Action(val intentAction: String) {
        AudioNotificationPosted("com.altero.pugpigaudio.action.AUDIO_NOTIFICATION_POSTED")
    }

    val intentFilter: IntentFilter
        get() = IntentFilter().apply {
            // Rebuilt from all Action values on each read, so a new enum constant is received
            // without other changes.
            Action.values().forEach { addAction(it.intentAction) }
        }

    override fun onReceive(context: Context, intent: Intent) {
        val action = Action.values().firstOrNull { it.intentAction == intent.action } ?: return
        onAction.run(action)
    }

    companion object {
        @JvmStatic
        fun send(context: Context, action: Action) {
            // setPackage keeps the broadcast within this app's own receivers.
            context.sendBroadcast(Intent(action.intentAction).setPackage(context.packageName))
        }
    }
}
