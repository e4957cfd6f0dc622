/*
 * Wraps one ExoPlayer DownloadManager over the shared audio cache. initialise must run after
 * AudioPlayerCache.initialise and before any other call, because the lateinit manager is unset
 * until then. Each download uses the track URL as both request id and URI, which is how remove
 * finds it again.
 */
package com.altero.pugpigaudio.domain

import android.net.Uri
import com.altero.pugpigaudio.io.AudioPlayerCache
import com.altero.pugpigbolt.App
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.offline.DownloadRequest
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import java.util.concurrent.Executor

/**
 * Offline copies of queued audio, stored in [AudioPlayerCache] under the track URL.
 */
object AudioDownloadManager {
    private lateinit var downloadManager: DownloadManager

    @JvmStatic
    fun initialise() {
        downloadManager = DownloadManager(
            App.getContext(),
            AudioPlayerCache.databaseProvider,
            AudioPlayerCache.cache,
            DefaultHttpDataSource.Factory(),
            Executor { it.run() }
        )
        // A new DownloadManager starts paused, so without this no download would run.
        downloadManager.resumeDownloads()
    }

    @JvmStatic
    fun download(item: AudioItem) {
        App.getLog().d("Audio download %s", item.url)
        downloadManager.addDownload(DownloadRequest.Builder(item.url, Uri.parse(item.url)).build())
    }

    @JvmStatic
    fun stopActiveDownloads() {
        for (download in downloadManager.currentDownloads) {
            downloadManager.removeDownload(download.request.id)
        }
    }

    @JvmStatic
    fun remove(item: AudioItem) {
        downloadManager.removeDownload(item.url)
    }
}
