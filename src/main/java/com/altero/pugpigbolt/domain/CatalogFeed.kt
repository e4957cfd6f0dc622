package com.altero.pugpigbolt.domain

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.altero.pugpig.util.URLUtils
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.net.CachePolicy
import com.altero.pugpigbolt.net.NewDownloader
import com.altero.pugpigbolt.util.HttpUtils
import com.altero.pugpigbolt.util.IRunnableWith
import com.altero.pugpigbolt.util.IRunnableWith2
import com.altero.pugpigbolt.util.JSONUtils
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Response
import org.json.JSONObject
import java.net.URL
import java.util.concurrent.locks.ReentrantLock
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class CatalogFeed(val feedUrl: HttpUrl, private val downloader: NewDownloader) {

    /**
     * toHttpUrlOrNull gives null for anything but an http or https URL, so this throws for other
     * schemes.
     */
    constructor(feedUrl: URL, downloader: NewDownloader) : this(feedUrl.toHttpUrlOrNull()!!, downloader)

    /**
     * Written only on the main thread inside setState, together with _state, so background threads
     * can read the latest result without observing LiveData.
     */
    @Volatile
    var synchronousState: FeedResult? = null
    private val _state = MutableLiveData<FeedResult>()
    val state: LiveData<FeedResult>
        get() {
            return _state
        }

    /**
     * String.hashCode of the last body parsed; compared only while the state is a FeedSuccess.
     */
    private var responseHash = 0

    // Re-publishes the current state to its observers
    fun forceRefresh() {
        val current = _state.value
        current?.let { setState(current) }
    }

    /**
     * Makes the two initial download callbacks run one after the other, so the first response and
     * the revalidated one are never handled at the same time.
     */
    private val updateLock = ReentrantLock()

    init {
        App.getLog().d("CatalogFeed starting")

        // Two callbacks: a failure in onCompletion publishes a FeedFailure, while a failure in
        // onAsyncCompletion is only logged and keeps whatever state is already set.
        downloader.download(
            feedUrl, cachePolicy = CachePolicy.STALE_WHILE_REVALIDATE,
            callback = IRunnableWith2({ response, ex ->
                updateLock.lock()
                try {
                    // Waits for App.awaitReady while holding the lock, so the other callback waits
                    // as well.
                    App.awaitReady()

                    if (response != null) {
                        handleUpdate(response)
                    } else {
                        setState(FeedFailure(FeedFailure.Type.RESPONSE_FAILED, null, ex?.localizedMessage))
                    }
                } finally {
                    updateLock.unlock()
                }
            }),
            asyncRevalidationCallback = IRunnableWith2({ response, ex ->
                updateLock.lock()
                try {
                    App.awaitReady()
                    if (response != null) {
                        handleUpdate(response)
                    } else { // Complete failure
                        if (ex != null) {
                            App.getLog().w("CatalogFeed: Async update failed %s", ex.localizedMessage)
                        }
                    }
                } finally {
                    updateLock.unlock()
                }

            })
        )
    }

    fun update() {
        downloader.download(
            feedUrl,
            callback = IRunnableWith2({ response, ex ->

                if (response != null) {
                    handleUpdate(response)
                } else {
                    if (ex != null) {
                        App.getLog().w("CatalogFeed: Failed to update %s", ex.localizedMessage)

                        // A failed refresh never replaces a feed that has already loaded
                        // successfully.
                        if (synchronousState !is FeedSuccess) {
                            setState(FeedFailure(FeedFailure.Type.RESPONSE_FAILED, null, ex.localizedMessage))
                        }
                    }
                }
            }))
    }

    /**
     * Gets a feed where the feedId matches the feedId specifed
     * Can be called from background threads, result is delivered to the specified callback handler
     * @param onCompletion callback handler for results
     */
    fun getFeedByFeedId(feedId: String?, onCompletion: IRunnableWith<FeedReference?>) {
        if (feedId == null) {
            onCompletion.run(null)
            return
        }

        // Create a handler that listens to changes for the feed
        val observer = object : Observer<FeedResult> {
            override fun onChanged(value: FeedResult) {
                // Both handlers remove this observer after the first value, so onCompletion runs
                // once.
                value.fold(FeedIdSuccessHandler(onCompletion, this@CatalogFeed, this, feedId),
                    FeedIdFailureHandler(onCompletion, this@CatalogFeed, this))
            }
        }

        // Observe forever on main thread
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Handler(Looper.getMainLooper()).post { state.observeForever(observer) }
        } else {
            state.observeForever(observer)
        }
    }

    /**
     * Gets a synchronous version of the feed that matches the identifer
     * Can be called from the a background thread
     */
     fun getFeedByFeedIdSynchronously(feedId: String): FeedReference? {
        // Reads the last published state with no waiting. Returns null when there is no state yet,
        // on failure, or when no feed matches.
        val feedResult = synchronousState
        if (feedResult != null) {
            val result = feedResult.filteredById(feedId)
            return result?.fold({
                if (it.isNotEmpty()) {
                    it[0]
                } else {
                    null
                }
            }, { null })
        }
        return null
    }

    /**
     * Returns a filtered, ordered and authorised list of results
     * Can be called from background threads, result is delivered to the specified callback handler
     * @param onCompletion callback handler for results
     */
     private fun getFilteredAuthorisedOrderedFeedsForGroup(groupName: String?, onCompletion: IRunnableWith<List<FeedReference>>) {
        if (groupName == null) {
            onCompletion.run(emptyList())
            return
        }

        // Create a handler that listens to changes for the feed
        val observer = object : Observer<FeedResult> {
            override fun onChanged(value: FeedResult) {
                // If filteredForGroup gives null, nothing is delivered and the observer stays
                // registered for the next value.
                value.filteredByAuthorisedOrderedFeedsForGroup(groupName)?.fold(GroupFeedsSuccessHandler(onCompletion, this@CatalogFeed, this),
                    GroupFeedsFailureHandler(onCompletion, this@CatalogFeed, this))
            }
        }

        // Observe forever on main thread
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Handler(Looper.getMainLooper()).post { state.observeForever(observer) }
        } else {
            state.observeForever(observer)
        }
    }

    suspend fun getFilteredAuthorisedOrderedFeedsForGroup(groupName: String?): List<FeedReference> {
        // Suspends until the first state arrives. The handlers call back once, so resume runs
        // once.
        return suspendCoroutine { cont ->
            getFilteredAuthorisedOrderedFeedsForGroup(groupName, {
                cont.resume(it)
            })
        }
    }

    private fun handleUpdate(response: Response) {
        // 304 means the cached copy is still current, so the state stays as it is.
        if (response.code == 304) {
            App.getLog().d("CatalogFeed got 304")
            response.close()
            return
        }

        if (!response.isSuccessful) {
            // As with a failed download, an error status never replaces a feed that has loaded.
            if (synchronousState !is FeedSuccess) {
                setState(FeedFailure(FeedFailure.Type.RESPONSE_UNSUCCESSFUL, code = response.code,
                    localizedMessage = if (response.message.isNotEmpty()) response.message else HttpUtils.httpStatusFromCode(response.code)))
            }
            response.close()
            return
        }

        // The body can be read only once, so it is read in full before the response is closed.
        val body = response.body?.string()
        response.close()

        // Check if feed has changed since last time, throw away if it has not
        if (synchronousState is FeedSuccess && body != null && body.hashCode() == responseHash) {
            App.getLog().d("CatalogFeed unchanged")
            return
        }

        // Stays NO_FEEDS when the body is null or parses to no feeds.
        var result: FeedResult = FeedFailure(FeedFailure.Type.NO_FEEDS)

        if (body != null) {
            responseHash = body.hashCode()

            val json = JSONUtils.parse(body)
            val feeds = FeedReference.feedsFromJSON(URLUtils.URLWithString(response.request.url.toString()), json)
            val metadata = json.optJSONObject("metadata")

            if (!feeds.isNullOrEmpty()) {
                // Missing metadata becomes an empty object rather than null.
                result = FeedSuccess(feeds, metadata ?: JSONObject())
            }
        }

        setState(result)
    }


    private fun setState(state: FeedResult) {
        // Always posted, even from the main thread, because LiveData.value may only be set on the
        // main thread. This makes the update asynchronous for every caller.
        Handler(Looper.getMainLooper()).post {
            synchronousState = state
            // Before observers hear of the state, so feeds new to the catalogue are already in
            // the stored orders that they filter by.
            FeedReference.refreshSettingsFeedOrder()
            _state.value = state

            App.getAuth().storeRefreshProducts()
            App.getLog().d("CatalogFeed set has changed to %s", synchronousState.toString())
        }
    }
}
