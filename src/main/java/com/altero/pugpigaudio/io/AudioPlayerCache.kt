/*
 * Holds the single SimpleCache under "audio" in the app's files directory, the database that
 * indexes it, and a small preference file for the offline switch. initialise must run once before
 * anything reads these properties or the preference. SimpleCache also refuses a second instance on
 * the same folder while one is open.
 */
package com.altero.pugpigaudio.io

import android.content.Context
import android.content.SharedPreferences
import com.altero.pugpigbolt.App
import com.google.android.exoplayer2.database.DatabaseProvider
import com.google.android.exoplayer2.database.ExoDatabaseProvider
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.cache.Cache
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import java.io.File

/**
 * The on-disk store of offline audio (shared by the player and the downloads) and the saved
 * "queue available offline" setting.
 */
object AudioPlayerCache {
    private const val KEY_AVAILABLE_OFFLINE = "available_offline"

    private lateinit var preferences: SharedPreferences
    lateinit var databaseProvider: DatabaseProvider
        private set
    lateinit var cache: Cache
        private set

    @JvmStatic
    fun initialise() {
        val context = App.getContext()
        preferences = context.getSharedPreferences("audio_player_cache", Context.MODE_PRIVATE)
        databaseProvider = ExoDatabaseProvider(context)
        // NoOpCacheEvictor never evicts, so downloaded audio stays until it is removed explicitly.
        cache = SimpleCache(File(context.filesDir, "audio"), NoOpCacheEvictor(), databaseProvider)
    }

    @JvmStatic
    fun getAvailableOfflineEnabled(): Boolean = preferences.getBoolean(KEY_AVAILABLE_OFFLINE, false)

    @JvmStatic
    fun writeAvailableOffline(enabled: Boolean) {
        // apply writes to disk in the background, but the value read by getAvailableOfflineEnabled
        // changes at once.
        preferences.edit().putBoolean(KEY_AVAILABLE_OFFLINE, enabled).apply()
    }

    /**
     * Playback reads downloaded audio from the cache and streams the rest without storing it.
     */
    fun playbackDataSourceFactory(context: Context): CacheDataSource.Factory =
        CacheDataSource.Factory()
            .setCache(cache)
            .setUpstreamDataSourceFactory(DefaultDataSourceFactory(context))
            .setCacheWriteDataSinkFactory(null)
}
