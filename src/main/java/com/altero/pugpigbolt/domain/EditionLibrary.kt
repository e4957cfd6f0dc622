package com.altero.pugpigbolt.domain

import android.os.Bundle
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.common.base.Function
import com.google.common.util.concurrent.AsyncFunction
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import com.altero.pugpig.util.Dictionary
import com.altero.pugpig.util.StringUtils
import com.altero.pugpig.util.UserDefaults
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.android.AppBroadcastReceiver
import com.altero.pugpigbolt.net.DownloadMethod
import com.altero.pugpigbolt.net.NewDownloader
import com.altero.pugpigbolt.util.IRunnableWith2
import com.altero.pugpigbolt.util.JSONUtils
import com.altero.pugpigbolt.util.TimeUtils
import com.altero.pugpigbolt.util.writeAtomically
import com.altero.pugpigbolt.work.FeedAssetsDownload
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.time.temporal.TemporalAmount
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import kotlin.text.Charsets
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONArray
import org.json.JSONObject

class EditionLibrary(private val db: File, private val editionUserStateDB: File, val downloader : NewDownloader) : Enqueuer.Delegate, FeedAssetsDownload.Delegate {

    companion object {
        //region Preference Keys
        const val LAST_READ_PREFERENCE_KEY = "com.altero.pugpigbolt.domain.EditionLibrary.LAST_READ_PREFERENCE_KEY"
        const val AUTO_ARCHIVE_PREFERENCE_KEY = "com.altero.pugpigbolt.domain.EditionLibrary.AUTO_ARCHIVE_PREFERENCE_KEY"
        //endregion

        //region Bundle Keys for DownloadProgress
        const val IdentifierKey = "editionId"
        const val DownloadingKey = "downloading"
        const val ProgressKey = "progress"
        const val DownloadErrorKey = "downloadError"
        //endregion
    }

    /**
     * Properties are delegated to the map, so reading a key that is absent throws.
     */
    data class EditionUserState(val map : Map<String,Any>) {
        val storyURL: String by map
        val partition: String by map
    }

    /**
     * The default of 1 asset to download keeps an empty progress at 0.0 rather than dividing by
     * zero. For example, 3 of 12 assets gives 0.25.
     */
    data class DownloadProgress(val isDownloading: Boolean = false, val assetsDownloaded: Int = 0, val assetsToDownload: Int = 1, val downloadError: String? = null) {
        val progress: Double get() = assetsDownloaded.toDouble() / assetsToDownload
        fun toBundle(identifier: String): Bundle {
            val bundle = Bundle()

            bundle.putString(IdentifierKey, identifier)
            bundle.putBoolean(DownloadingKey, isDownloading)
            bundle.putDouble(ProgressKey, progress)
            bundle.putString(DownloadErrorKey, downloadError)

            return bundle
        }
    }

    var forceKeepList: Set<HttpUrl> = setOf()
    private val enqueuer = Enqueuer(8, downloader,this)
    /**
     * A missing file gives an empty map. Entries with an empty storyURL are skipped, and a missing
     * partition becomes an empty string.
     */
    private val editionUserStateMap : MutableMap<String,EditionUserState> by lazy {
        val map = mutableMapOf<String,EditionUserState>()
        val data =  try {
            FileInputStream(editionUserStateDB).use { it.readBytes() }.toString(Charsets.UTF_8)
        } catch(e : FileNotFoundException) {
            "{}"
        }

        (JSONUtils.parse(data))?.let { jsonData ->
            for (key in jsonData.keys()) {
                jsonData.optJSONObject(key)?.let {
                    val storyURL = it.optString("storyURL")
                    if (storyURL.isNotEmpty()) {
                        map[key] = EditionUserState(mapOf("storyURL" to storyURL, "partition" to it.optString("partition")))
                    }
                }
            }
        }
        map
    }

    //region last read dates
    private val lastRead: Dictionary
        get() {
            val userDefaults = UserDefaults()
            val dict = userDefaults.dictionaryForKey(LAST_READ_PREFERENCE_KEY)
            return dict ?: Dictionary()
        }

    /**
     * Reads the first element of the stored list as milliseconds. A value of 0 or one that fails
     * to parse counts as no date.
     */
    private fun getLastReadDate(editionId: String): Date? {
        val dates = lastRead.objectForKey(editionId) as ArrayList<*>?
        if (dates != null && dates.size > 0) {
            val timeAsString = dates[0] as String
            val time = StringUtils.longFromString(timeAsString, 0)
            if (time != 0L) {
                return Date(time)
            }
        }
        return null
    }

    private fun removeLastReadDate(editionId: String) {
        val dict = lastRead
        dict.removeObjectForKey(editionId)
        setLastRead(dict)
    }

    private fun setLastRead(value: Dictionary) {
        val userDefaults = UserDefaults()
        userDefaults.setObject(value, LAST_READ_PREFERENCE_KEY)
        userDefaults.synchronize()
    }

    fun updateLastReadDate(editionId: String) {
        val dict = lastRead
        dict.setObject(Date().time.toString(), editionId)
        setLastRead(dict)
    }
    //endregion

    //region Auto-Archive
    var autoArchivePeriod: TemporalAmount
        get() {
            val userDefaults = UserDefaults()
            val string = userDefaults.stringForKey(AUTO_ARCHIVE_PREFERENCE_KEY)
            val amount = TimeUtils.temporalAmountFromString(string)

            return if ((amount != null) && App.getConfig().autoArchive.options.contains(amount)) {
                amount
            } else {
                App.getConfig().autoArchive.defaultOption
            }
        }
        set(value) {
            val userDefaults = UserDefaults()
            // Stored as its string form, which the getter parses back with TimeUtils.
            userDefaults.setObject(value.toString(), AUTO_ARCHIVE_PREFERENCE_KEY)
            userDefaults.synchronize()
        }
    //endregion

    //region Downloading
    val downloadedIdentifiers : MutableSet<String> = run {
        val data = try {
            FileInputStream(db).use { it.readBytes() }.toString(Charsets.UTF_8)
        } catch(e : FileNotFoundException) {
            "[]"
        }

        val jsonData = JSONUtils.parseArray(data)
        val identifiers = mutableSetOf<String>()
        for (index in 0 until jsonData.length()) {
            jsonData.optString(index)?.let { identifiers.add(it) }
        }
        Collections.synchronizedSet(identifiers)
    }
    private val downloadingIdentifiers = Collections.synchronizedSet(mutableSetOf<String>())
    private val cachedProgress = Collections.synchronizedMap(mutableMapOf<String, DownloadProgress>())

    init {
        enqueuer.start()
    }

    /**
     * A sequential executor makes delegate callbacks run one at a time, in submission order.
     */
    override val delegateExecutor: Executor = MoreExecutors.newSequentialExecutor(App.INSTANCE.backgroundExecutor)

    /**
     * Maps each asset URL to every (edition identifier, callback) pair waiting for it.
     */
    private val assetsToEdition = ConcurrentHashMap<HttpUrl, List<Pair<String, IRunnableWith2<HttpUrl,Throwable?>>>>()

    private fun writeToDisk() {
        val array = JSONArray()
        // Only the JSON copy is built under the lock; the file write happens outside it.
        synchronized(downloadedIdentifiers) {
            for (id in downloadedIdentifiers)
                array.put(id)
        }

        writeAtomically(db, array.toString().encodeToByteArray())
    }

    private fun writeUserStateToDisk() {
        val json = JSONObject()
        for (entry in editionUserStateMap.entries) {
            json.put(entry.key, JSONObject(entry.value.map))
        }
        writeAtomically(editionUserStateDB, json.toString().encodeToByteArray())
    }

    /**
     * Resolves to the feed URL plus every parseable prefetch URL. The flag is true when the feed
     * has not changed. Fails on a fetch error, an empty response or an unsuccessful response.
     */
    fun assetsAnd304For(identifier: String): ListenableFuture<Pair<Set<HttpUrl>, Boolean>> {
        return CallbackToFutureAdapter.getFuture { completer ->
            StoriesFeed.fetch(identifier) {
                if (it.error != null) {
                    completer.setException(it.error!!)
                } else {
                    if (it == StoriesFeed.Response.EMPTY) {
                        completer.setException(Exception("no feed found"))
                    } else {
                        if (!it.isSuccessful) {
                            completer.setException(Exception("storiesFeedResponse not successful"))
                        } else {
                            val urls = mutableSetOf<HttpUrl>()

                            // add the feed URL itself
                            it.url?.let { urls.add(it) }

                            // add other resources identified by the stories in the feed
                            val stories = it.storyList
                            while (stories.hasNext()) {
                                stories.next().prefetchURLs.forEach { prefetchURL ->
                                    val sourceURL = it.urlRewriter.sourceURL(prefetchURL)

                                    // Prefetch URLs that do not parse as HTTP URLs are dropped.
                                    val parsedValue = sourceURL.toHttpUrlOrNull()
                                    if (parsedValue != null)
                                        urls.add(parsedValue)
                                }
                            }

                            completer.set(Pair(urls, !it.hasChanged()))
                        }
                    }
                }
            }
        }
    }

    fun assetsFor(identifier: String): ListenableFuture<Set<HttpUrl>> {
        return Futures.transform(assetsAnd304For(identifier), Function { (first) -> first }, MoreExecutors.directExecutor())
    }

    fun download(identifier: String, downloadMethod: DownloadMethod) {
        // If there isn't a last read date for an edition set it to the downloaded date
        if (lastRead.allKeys().contains(identifier) == false) {
            updateLastReadDate(identifier)
        }

        // Start the download
        downloadedIdentifiers.add(identifier)
        writeToDisk()
        prefetch(identifier, downloadMethod)
    }

    fun prefetch(identifier: String, downloadMethod: DownloadMethod) {
        // If already downloading at this point just return
        synchronized(downloadingIdentifiers) {
            if (downloadingIdentifiers.contains(identifier))
                return
        }

        val request = OneTimeWorkRequest.Builder(FeedAssetsDownload::class.java)
                .setInputData(FeedAssetsDownload.inputData(identifier, downloadMethod))
                .build()

        val workManager = WorkManager.getInstance(App.getContext())
        // KEEP leaves any existing work with this name in place. The name must match the one
        // cancelDownload uses.
        workManager.enqueueUniqueWork("BoltDownload-" + identifier, ExistingWorkPolicy.KEEP, request)
    }

    /**
     * Removing the last read date takes the edition out of auto-archiving. It stays in the
     * downloaded set.
     */
    fun cancelDownload(identifier: String) {
        // Remove last read date
        removeLastReadDate(identifier)

        // Cancel worker
        WorkManager.getInstance(App.getContext()).cancelUniqueWork("BoltDownload-" + identifier)
    }

    fun cancelEditionDownload(identifier: String) {
        App.getLog().i("Cancelling edition download '%s'.", identifier)
        App.getAnalytics().trackEditionDownloadCancelled(identifier)
        cancelDownload(identifier)
    }

    /**
     * Drops this edition's listeners for each URL. A URL is cancelled only when no other edition
     * still waits on it; returning null from compute removes the entry. URLs with no entry are
     * neither tracked nor cancelled.
     */
    override fun cancel(urls: Set<HttpUrl>, identifier: String) {
        // Only cancel URLs that no other edition is still waiting for
        val toCancel = mutableSetOf<HttpUrl>()
        for (url in urls) {
            assetsToEdition.compute(url) { _, entries ->
                if (entries != null) {
                    val list = entries.filter { it.first != identifier }
                    if (list.isNotEmpty()) {
                        return@compute list
                    }
                    toCancel.add(url)
                }
                return@compute null
            }
        }
        enqueuer.cancel(toCancel)
    }

    /**
     * Listeners are appended, never replaced, so several editions can wait on one URL. The same
     * edition asking twice gets two entries and two callbacks.
     */
    override fun download(urls: Set<HttpUrl>, identifier: String, downloadMethod: DownloadMethod?, delegate: IRunnableWith2<HttpUrl, Throwable?>) {

        // Declare we're interested in this resource
        for (url in urls) {
            val initial = listOf(Pair(identifier, delegate))
            assetsToEdition.merge(url, initial) { existing, added -> existing + added }
        }

        enqueuer.addToQueue(urls, downloadMethod)
    }

    /**
     * The entry is removed before the callbacks run, so each listener fires exactly once. A
     * request made after this starts a fresh list.
     */
    override fun didDownload(url: HttpUrl, error: Throwable?) {
        // Remove listeners for this url and notify them it's done
        assetsToEdition.remove(url)?.let {
            for (pair in it) {
                pair.second.run(url, error)
            }
        }
    }

    /**
     * Only forgets the editions. It neither cancels their work nor starts garbage collection.
     */
    fun markAllowForGarbageCollection(identifiers: Collection<String>) {
        downloadedIdentifiers.removeAll(identifiers)
        writeToDisk()

        for (identifier in identifiers) {
            editionUserStateMap.remove(identifier)
        }
        writeUserStateToDisk()
    }
    fun runGarbageCollection() {
        App.INSTANCE.backgroundExecutor.execute {
            var userStateChanged = false
            // If we're auto archiving remove any editions that exceed the auto archive period
            if (TimeUtils.isPositive(autoArchivePeriod)) {
                for (identifier in lastRead.map.keys) {
                    // Is there a valid last read date
                    val lastReadDate = getLastReadDate(identifier)
                    if (lastReadDate != null && TimeUtils.hasElapsedAmountSinceInstant(autoArchivePeriod, lastReadDate.toInstant())) {
                        App.getLog().i("Edition '%s' hasn't been opened for %s; scheduling deletion.", identifier, autoArchivePeriod.toString())
                        cancelDownload(identifier)
                        downloadedIdentifiers.remove(identifier)
                        writeToDisk()
                        editionUserStateMap.remove(identifier)
                        userStateChanged = true
                        updateProgress(identifier, DownloadProgress())
                        App.getAnalytics().trackEditionAutoArchived(identifier)
                    }
                }
            }

            // User state is written once after the loop, not for each archived edition.
            if (userStateChanged) {
                writeUserStateToDisk()
            }

            // Takes a snapshot under the set's lock, so later changes cannot disturb the feed
            // lookups below.
            val identifiers = synchronized(downloadedIdentifiers) { downloadedIdentifiers.toList() }

            val assetFutures = mutableListOf<ListenableFuture<Set<HttpUrl>>>()
            // Get all the assets in the locally downloaded storage
            for (identifier in identifiers) {
                assetFutures.add(assetsFor(identifier))
            }

            // successfulAsList gives null for a feed that failed instead of failing the whole
            // result. Those editions add no URLs to the set kept by the garbage collection
            // callback.
            val combined = Futures.successfulAsList(assetFutures)
            val transformed = Futures.transformAsync(combined, AsyncFunction { input ->

                    val keptUrls = mutableSetOf<HttpUrl>()
                    // The index follows the order of the identifiers snapshot, so the logged
                    // identifier matches the null entry.
                    var index = 0
                    for (list in input!!) {
                        if (list != null) {
                            keptUrls.addAll(list)
                        } else {
                            App.getLog().i("GC will clear not found %s", identifiers[index])
                        }
                        index += 1
                    }

                    return@AsyncFunction Futures.immediateFuture(keptUrls)
                }
            , MoreExecutors.directExecutor())

            Futures.addCallback(transformed, GarbageCollectionCallback(this), App.INSTANCE.backgroundExecutor)
        }
    }

    fun setEditionUserState(editionId : String, storyURL : String, partition : String?) {
        editionUserStateMap[editionId] =  EditionUserState(mapOf("storyURL" to storyURL, "partition" to (partition ?: "")))
        writeUserStateToDisk()
    }

    /**
     * Keeping downloadingIdentifiers in step with the progress is what lets prefetch skip editions
     * already in progress.
     */
    internal fun updateProgress(identifier: String, progress: DownloadProgress) {
        cachedProgress[identifier] = progress
        if (progress.isDownloading) {
            downloadingIdentifiers.add(identifier)
        } else {
            downloadingIdentifiers.remove(identifier)
        }

        val bundle = progress.toBundle(identifier)
        AppBroadcastReceiver.sendBroadcast(LocalBroadcastManager.getInstance(App.getContext()), AppBroadcastReceiver.Action.EditionUpdate, bundle)
    }
    //endregion

    //region Queries
    fun progress(identifier: String): DownloadProgress {
        // Determine if we're downloading this edition
        val isDownloading = downloadingIdentifiers.contains(identifier)

        // If there's a cached progress just return that
        var progress = cachedProgress[identifier]
        if (progress != null)
            return progress

        // Work out how much is downloaded
        try {
            // An edition that is neither downloading nor downloaded reports zero progress without
            // fetching its feed.
            if (!isDownloading && !downloadedIdentifiers.contains(identifier)) {
                return DownloadProgress(isDownloading)
            }

            // Find the assets we need/have and use this to calculate the
            // download progress
            val urls = assetsFor(identifier).get()
            progress = if (urls != null && urls.isNotEmpty()) {
                val totalCount = urls.size
                val cachedCount = urls.count { downloader.cache.isInCache(it) }
                DownloadProgress(isDownloading, cachedCount, totalCount)
            } else {
                DownloadProgress(isDownloading)
            }

            // Cache the progress, so we don't have to recalculate if this is called multiple times
            cachedProgress[identifier] = progress
            return progress
        } catch (e: Throwable) {
            // If anything failed just assume minimum progress
            return DownloadProgress(isDownloading)
        }
    }

    val editionUserState: Map<String, EditionUserState>  get() = editionUserStateMap

    //endregion

    //region Deleting
    fun undownload(identifier: String) {
        App.getLog().i("Removing edition '%s'.", identifier)
        App.getAnalytics().trackEditionDeleted(identifier)
        cancelDownload(identifier)
        downloadedIdentifiers.remove(identifier)
        writeToDisk()
        editionUserStateMap.remove(identifier)
        writeUserStateToDisk()
        updateProgress(identifier, DownloadProgress())
        runGarbageCollection()
    }

    fun undownloadAll() {
        App.getAnalytics().trackDeleteAllEditions()

        // Cancel all the works
        synchronized(downloadingIdentifiers) {
            for (identifier in downloadingIdentifiers) {
                cancelDownload(identifier)
            }
        }

        // Make sure we notify progress
        synchronized(downloadedIdentifiers) {
            downloadedIdentifiers.forEach {
                updateProgress(it, DownloadProgress())
            }
        }

        // Just clear all local data
        downloadedIdentifiers.clear()
        writeToDisk()

        editionUserStateMap.clear()
        writeUserStateToDisk()

        // Run GC in case there's any stale caches
        runGarbageCollection()

    }
    //endregion

}
