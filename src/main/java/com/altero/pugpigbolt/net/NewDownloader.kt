package com.altero.pugpigbolt.net

import android.os.Handler
import android.os.HandlerThread
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.util.IRunnableWith2
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InterruptedIOException
import java.nio.channels.FileChannel
import java.util.Date
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import okhttp3.CacheControl
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.Headers.Companion.headersOf
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.closeQuietly
import okhttp3.internal.http.StatusLine

class NewDownloader(
    val cache : Cache,
    val additionalHeaders: Headers
) {
    companion object {
        /**
         * A single thread, shared by every instance, runs the timeout timers.
         */
        private val handlerThread = HandlerThread("DownloaderTimeoutsHandlerThread").also {
            it.start()
        }

        private val emptyHeaders = headersOf()
    }
    private val LOG_TAG = "NewDownloader"
    private val fetchCacheExecutor: Executor = App.INSTANCE.backgroundExecutor

    /**
     * OkHttp's own cache is disabled; all caching goes through the cache field.
     */
    private val client = OkHttpClient.Builder()
        .cache(null)
        .connectTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
        .apply {
            // Raises the dispatcher limits (OkHttp defaults are 5 per host and 64 in total) so
            // bulk downloads from one host don't queue.
            dispatcher
                .maxRequestsPerHost = 100
            dispatcher
                .maxRequests = 100
        }

    /**
     * @param urlString The unique HTTP URL for the resource
     * @param requestHeaders Any headers to be applied only to this request.
     * @param cachePolicy The caching policy to be applied to this request.
     * @param timeout The duration after which to resort to the cached result.
     * @param callback The callback invoked on completion or failure.
     * @param asyncRevalidationCallback If cache policy indicates serving stale content and revalidation,
     * this call back will optionally be called if the stale content is replaced by revalidated content.
     * The response for this callback will not be automatically closed if non-null.
     */
    @JvmOverloads fun download(
        urlString: String,
        requestHeaders: Headers = emptyHeaders,
        cachePolicy: CachePolicy = CachePolicy.HTTP_STANDARD,
        timeout: Timeout = Timeout.distantFuture,
        callback: IRunnableWith2<Response?, Exception?>,
        asyncRevalidationCallback: IRunnableWith2<Response?, Exception?>? = null
    ) {
        // An unparseable URL is reported through the callback on the calling thread. Everything
        // else completes on background threads.
        urlString.toHttpUrlOrNull()?.let {
            return download(it, requestHeaders, cachePolicy, timeout, callback, asyncRevalidationCallback)
        }
        callback.run(null, IllegalArgumentException("String failed to convert to HTTP URL"))
    }

    /**
     * @param url The HTTP URL for the resource
     * @param requestHeaders Any headers to be applied only to this request.
     * @param cachePolicy The caching policy to be applied to this request.
     * @param timeout The duration after which to resort to the cached result.
     * @param callback The callback invoked on completion or failure.
     * @param asyncRevalidationCallback If cache policy indicates serving stale content and revalidation,
     * this call back will optionally be called if the stale content is replaced by revalidated content.
     * The response for this callback will not be automatically closed if non-null.
     */
    fun download(
        url: HttpUrl,
        requestHeaders: Headers = emptyHeaders,
        cachePolicy: CachePolicy = CachePolicy.HTTP_STANDARD,
        timeout: Timeout = Timeout.distantFuture,
        callback: IRunnableWith2<Response?, Exception?>,
        asyncRevalidationCallback: IRunnableWith2<Response?, Exception?>? = null
    ) {
        fetchFromCache(url) { cacheResponse, _ ->
            if (cacheResponse != null) {
                val now = Date()
                val staleMillis = wasStaleAt(cacheResponse.first, now)
                val okToServe = cachePolicy.canServe(staleMillis)
                if (okToServe) {
                    // Stale content is served at once, and revalidation runs in the background
                    // with no timeout. Its result goes to asyncRevalidationCallback, or is closed
                    // if there is none.
                    if (cachePolicy.shouldRevalidate(staleMillis)) {
                        fetchFromNetwork(
                            url,
                            requestHeaders,
                            Timeout.distantFuture,
                            asyncRevalidationCallback ?: IRunnableWith2 { r, _ ->
                                r?.apply { closeQuietly() }
                            },
                            cacheResponse
                        )
                    }
                    App.getLog().v("%s - Serving cached response for %s", LOG_TAG, url)
                    callback.run(cacheResponse.first, null)
                } else {
                    // Not servable as is: fetch with the caller's timeout. A timeout or error
                    // falls back to the cached response only if canServeIfError.
                    fetchFromNetwork(url, requestHeaders, timeout, IRunnableWith2 { response, err ->
                        if (response != null) {
                            // The cached response is not handed on, so it is closed here.
                            cacheResponse.first.closeQuietly()
                            callback.run(response, null)
                        } else {
                            if (cachePolicy.canServeIfError) {
                                callback.run(cacheResponse.first, null)
                            } else {
                                cacheResponse.first.closeQuietly()
                                callback.run(null, err!!)
                            }
                        }
                    }, cacheResponse, asyncRevalidationCallback)
                }
            } else {
                // With nothing cached to fall back on, the timeout is ignored.
                fetchFromNetwork(url, requestHeaders, Timeout.distantFuture, callback, null)
            }
        }
    }

    private fun enqueueCall(request: Request,
                            requestHeaders: Headers,
                            callback: IRunnableWith2<Response?, Exception?>?) {
        App.getLog().v("%s - Enqueuing request %s", LOG_TAG, request.url)

        val builder = request.newBuilder()
        // Headers are appended, not replaced, so a name present in several sets is sent with
        // several values.
        builder.headers(request.headers
            .newBuilder()
            .addAll(additionalHeaders)
            .addAll(requestHeaders)
            .build())

        client.newCall(builder.build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                App.getLog().v("%s - Response failed for %s %s", LOG_TAG, request.url, e.localizedMessage)
                // OkHttp reports its call timeouts with the message "timeout"; they are passed on
                // as InterruptedIOException.
                val err = if ("timeout" == e.localizedMessage) InterruptedIOException("The request timed out.") else e
                callback?.run(null, err)
            }

            override fun onResponse(call: Call, response: Response) {
                App.getLog().v("%s - Response successful for %s", LOG_TAG, request.url)
                callback?.run(response, null)
            }
        })
    }

    private fun fetchFromCache(url: HttpUrl, callback: IRunnableWith2<Pair<Response, FileChannel>?, Exception?>) {
        val request = Request.Builder()
            .url(url)
            .cacheControl(CacheControl.FORCE_CACHE)
            .build()

        fetchCacheExecutor.execute {
            cache.fetch(request)?.let { pair ->
                callback.run(pair, null)
            } ?: run {
                // A miss is reported as an error with a null response. download checks only the
                // response.
                callback.run(null, IOException("not in cache"))
            }
        }
    }

    private fun fetchFromNetwork(
        url: HttpUrl,
        requestHeaders: Headers,
        timeout: Timeout,
        callback: IRunnableWith2<Response?, Exception?>,
        cacheResponse: Pair<Response, FileChannel>?,
        asyncRevalidationCallback: IRunnableWith2<Response?, Exception?>? = null
    ) {
        val (staleResponse, staleCache) = cacheResponse ?: Pair<Response?, FileChannel?>(null, null)
        // The cached body is copied to a temp file before the request starts, so a 304 can rebuild
        // the entry from it with cache.update. The file is deleted once the network result has
        // been handled.
        val staleFile = File.createTempFile("stale_body", null)
        staleCache?.apply {
            FileOutputStream(staleFile).use {
                transferTo(0, java.lang.Long.MAX_VALUE, it.channel)
            }
        }

        var responded = false
        // The timer exists only when there is a stale response to fall back on and a finite
        // timeout. Otherwise the caller waits for the network however long it takes.
        val handler = if (timeout != Timeout.distantFuture && staleResponse != null) Handler(handlerThread.looper) else null
        handler?.postDelayed({
            // The responded flag is guarded by the handler's monitor so that exactly one of the
            // timer or the network result claims the primary callback.
            synchronized(handler) {
                if (responded) return@postDelayed
                responded = true
            }
            callback.run(null, IOException("timed-out"))
        }, timeout.millis)

        val requestBuilder = Request.Builder().url(url)
        val eTag = staleResponse?.headers?.get("Etag")
        val modifiedSince = staleResponse?.headers?.get("Last-Modified")
        when {
            // ETag wins over Last-Modified, so at most one conditional header is sent.
            !eTag.isNullOrEmpty() -> requestBuilder.header("If-None-Match", eTag)
            !modifiedSince.isNullOrEmpty() -> requestBuilder.header("If-Modified-Since", modifiedSince)
        }

        val request = requestBuilder.build()
        enqueueCall(request, requestHeaders, IRunnableWith2 { liveResponse, err ->
            val responseToSend = liveResponse?.let {
                when {
                    // On 304 the response returned is the one from cache.update, built from the
                    // stale status, headers and body. A 304 with no stale entry is stored like any
                    // other response.
                    it.code == 304 && staleResponse != null -> {
                        staleFile.inputStream().use {
                            App.getLog().v("%s - Response not modified for %s. Updating cache with stale response.",
                                LOG_TAG, url)
                            cache.update(
                                StatusLine.get(staleResponse),
                                staleResponse.headers,
                                it,
                                liveResponse,
                                liveResponse.request
                            )
                        }
                    }
                    else -> {
                        App.getLog().v("%s - Fresh response for %s - storing response in cache.",
                            LOG_TAG, url)
                        cache.store(it, it.request)
                    }
                }
            }

            if (handler != null) {
                // Cancels the pending timer. The flag check below still covers a timer that is
                // already running.
                handler.removeCallbacksAndMessages(null)
                val alreadyResponded = synchronized(handler) {
                    val wasResponded = responded
                    responded = true
                    wasResponded
                }
                // A late response after the timeout goes to the revalidation callback, or is discarded.
                if (!alreadyResponded) {
                    callback.run(responseToSend, err)
                } else if (asyncRevalidationCallback != null) {
                    asyncRevalidationCallback.run(responseToSend, err)
                } else {
                    responseToSend?.closeQuietly()
                }
            } else {
                callback.run(responseToSend, err)
            }
            staleFile.delete()
        })
    }
}
