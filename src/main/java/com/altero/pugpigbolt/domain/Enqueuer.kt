package com.altero.pugpigbolt.domain

import com.altero.pugpig.util.ConditionLock
import com.altero.pugpigbolt.net.DownloadMethod
import com.altero.pugpigbolt.net.NewDownloader
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.concurrent.Semaphore
import kotlin.concurrent.withLock
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.Response
import okhttp3.internal.closeQuietly

/**
 * Enqueue multiple tasks with a given level of concurrency, with support for cancelling enqueued tasks.
 */
class Enqueuer(capacity: Int, private val downloader: NewDownloader, private val delegate: Delegate) : Thread("com.altero.editionlibrary.enqueuer") {
    /**
     * Permits cap the number of downloads in flight at capacity; one is taken before each download
     * starts and returned when it completes.
     */
    private val semaphore = Semaphore(capacity)
    private val conditionVariable = ConditionLock()
    private val queue = LinkedHashSet<HttpUrl>()
    private val initiators = LinkedHashMap<HttpUrl, DownloadMethod>()
    private val inflightTasks = mutableSetOf<HttpUrl>()

    interface Delegate {
        fun didDownload(url: HttpUrl, error: Throwable?)
    }

    /**
     * Add a set of urls to the queue
     * This will be done in insertion order.
     *
     * @param urls The set of urls to download
     */
    fun addToQueue(urls: Set<HttpUrl>, downloadMethod: DownloadMethod?) {
        conditionVariable.withLock {
            for (url in urls) {
                // A url that is still downloading is not queued again, and the set drops
                // duplicates while keeping insertion order.
                if (!inflightTasks.contains(url)) {
                    queue.add(url)
                    downloadMethod?.let {
                        // The first recorded initiator for a queued url wins; later adds never
                        // overwrite it.
                        initiators.putIfAbsent(url, downloadMethod)
                    }
                }
            }
            conditionVariable.signal()
        }
    }

    /**
     * Remove a set of urls from the queue. These will only be removed if they have not already been started.
     *
     * @param urls The set of urls to remove from the queue
     */
    fun cancel(urls: Set<HttpUrl>) {
        conditionVariable.withLock {
            for (url in urls) {
                queue.remove(url)
                // Downloads already started are unaffected and still report to the delegate.
                initiators.remove(url)
            }
        }
    }

    override fun run() {
        while (true) {
            // The permit is taken outside the lock, so addToQueue and cancel can proceed while
            // this thread waits for a free slot.
            semaphore.acquire()
            conditionVariable.withLock {
                while (queue.size == 0) {
                    // Loops so a wake-up that finds the queue empty waits again.
                    conditionVariable.await()
                }
                val url = queue.first()
                queue.remove(url)
                inflightTasks.add(url)
                val downloadMethod = initiators.remove(url)
                val headers = Headers.Builder().run {
                    if (downloadMethod != null) {
                        set("x-pugpig-download-initiator", downloadMethod.name)
                    }
                    build()
                }
                downloader.download(url, headers, callback = { response: Response?, error: Exception? ->
                    response?.let { it.closeQuietly() }
                    // Once removed from inflightTasks, the url can be queued again.
                    conditionVariable.withLock { inflightTasks.remove(url) }
                    semaphore.release()
                    // The slot is already released here, so the next download can start before the
                    // delegate runs.
                    delegate.didDownload(url, error)
                })
            }
        }
    }
}
