/*
 * Downloads the asset URLs of one edition as a WorkManager job and reports progress, logs and
 * analytics as it goes. startWork asks the edition library for the edition's URL set and a 304
 * flag. It finishes at once when there is nothing to fetch. Otherwise it starts the download and
 * counts the per-URL callbacks on the main looper until every URL has answered, then completes the
 * returned future. Cancelling that future cancels the URLs and resets progress. Delegate declares
 * the executor, download and cancel calls this worker makes on the edition library.
 */
package com.altero.pugpigbolt.work

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.domain.EditionLibrary
import com.altero.pugpigbolt.net.DownloadMethod
import com.altero.pugpigbolt.util.IRunnableWith2
import okhttp3.HttpUrl
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor

class FeedAssetsDownload(val context: Context, workerParams: WorkerParameters) : ListenableWorker(context, workerParams) {

    companion object {
        private const val ID = "com.altero.pugpigbolt.work.FeedAssetsDownload.ID"
        private const val DOWNLOAD_METHOD = "com.altero.pugpigbolt.work.FeedAssetsDownload.DOWNLOAD_METHOD"
        private const val ANALYTICS_CATEGORY = "com.altero.pugpigbolt.work.FeedAssetsDownload.ANALYTICS_CATEGORY"
        /**
         * Builds the worker's input. Heuristic and Push downloads are tagged "/Internal". Any
         * other method takes the analytics screen category current at the moment the work is
         * scheduled, not when it runs.
         */
        fun inputData(identifier: String, downloadMethod: DownloadMethod): Data =
            Data.Builder().run {
                putString(ID, identifier)
                putString(DOWNLOAD_METHOD, downloadMethod.name)
                putString(ANALYTICS_CATEGORY, if (setOf(DownloadMethod.Heuristic, DownloadMethod.Push).contains(downloadMethod)) "/Internal" else App.getAnalytics().screenCategory())
                build()
            }
    }

    private val LOG_TAG = "BoltWorker ${javaClass.simpleName}"
    /**
     * The identifier is required: input without it throws as the worker is constructed.
     */
    private val identifier =  workerParams.inputData.getString(ID)!!
    /**
     * A missing or unrecognised method name makes valueOf throw, which yields null. A null method
     * skips all analytics events and logs as "unknown method".
     */
    private val downloadMethod: DownloadMethod? = try { DownloadMethod.valueOf(workerParams.inputData.getString(DOWNLOAD_METHOD) ?: "") } catch(e: Exception) { null }
    private val analyticsCategory = workerParams.inputData.getString(ANALYTICS_CATEGORY) ?: ""

    /**
     * A failed Heuristic download still reports success, so WorkManager does not record the work
     * as failed; every other method reports failure.
     */
    private fun failResult() =
        if (downloadMethod == DownloadMethod.Heuristic)
            Result.success()
        else
            Result.failure()

    /**
     * Set once the started event has been sent, so onFailure sends its own started event only when
     * this path never ran.
     */
    private var hasTrackedStarted = false
    @Suppress("UNCHECKED_CAST")
    override fun startWork(): ListenableFuture<Result> {
        App.getEditionLibrary().updateProgress(identifier, EditionLibrary.DownloadProgress(true))
        App.getLog().v("$LOG_TAG started for '$identifier' from ${downloadMethod?.name ?: "unknown method"}.")

        val future: ListenableFuture<Result> = Futures.transformAsync(
            App.getEditionLibrary().assetsAnd304For(this.identifier),
            { pair ->
                val (urls, only304) = pair
                // Nothing to fetch (or everything already cached): report completion without downloading
                if (urls.isEmpty() || (only304 && urls.all { App.getEditionLibrary().downloader.cache.isInCache(it) })) {
                    // Progress is posted to the main looper. When only 304s remain, it shows 1 of
                    // 1 done; when the set is empty, it shows 0 of 1.
                    Handler(Looper.getMainLooper()).post {
                        App.getEditionLibrary().updateProgress(identifier, EditionLibrary.DownloadProgress(false, if (only304) 1 else 0, 1, null))
                    }
                    Futures.immediateFuture(Result.success())
                } else {
                    if (downloadMethod != null) {
                        hasTrackedStarted = true
                        App.getAnalytics().trackDownloadStarted(identifier, downloadMethod, analyticsCategory)
                    }

                    CallbackToFutureAdapter.getFuture { completer ->
                        var urlsLeft = urls.size
                        var urlsWithError = 0
                        var firstError: Throwable? = null
                        App.getEditionLibrary().download(urls, identifier, downloadMethod) { url, error ->
                            Handler(Looper.getMainLooper()).post {
                                urlsLeft--

                                if (error != null) {
                                    if (firstError == null) firstError = error
                                    urlsWithError++
                                }

                                // The done count excludes errors. Example: 5 URLs, two callbacks
                                // with one error gives urlsLeft 3 and done 5 - 3 - 1 = 1 of 5,
                                // still in progress unless the worker is stopped. A cancellation
                                // error is not shown as a message.
                                App.getEditionLibrary().updateProgress(identifier, EditionLibrary.DownloadProgress(!isStopped && urlsLeft > 0, urls.size - urlsLeft - urlsWithError, urls.size, if (firstError !is CancellationException) firstError?.localizedMessage else null))

                                // The future completes only after as many callbacks as there are
                                // URLs. Any error among them yields failResult with the first
                                // error's message.
                                if (urlsLeft == 0) {
                                    if (urlsWithError == 0) {
                                        App.getLog().v("$LOG_TAG completed for '$identifier' from ${downloadMethod?.name ?: "unknown method"}.")
                                        if (downloadMethod != null)
                                            App.getAnalytics().trackDownloadCompleted(identifier, downloadMethod, analyticsCategory)
                                        completer.set(Result.success())
                                    } else {
                                        App.getLog().w("$LOG_TAG failed for '$identifier' from ${downloadMethod?.name ?: "unknown method"}: %s.", firstError?.localizedMessage)
                                        if (downloadMethod != null)
                                            App.getAnalytics().trackDownloadFailed(identifier, downloadMethod, analyticsCategory, firstError?.localizedMessage)
                                        completer.set(failResult())
                                    }
                                }
                            }
                        }
                        // Runs when the future is cancelled, for example when WorkManager stops
                        // the work. It cancels this edition's URLs and posts an empty progress to
                        // clear the indicator.
                        completer.addCancellationListener({
                            App.getEditionLibrary().cancel(urls, identifier)
                            Handler(Looper.getMainLooper()).post {
                                App.getEditionLibrary().updateProgress(identifier, EditionLibrary.DownloadProgress())
                            }
                        }, App.getEditionLibrary().delegateExecutor)
                    }
                }
            },
            App.getEditionLibrary().delegateExecutor
        )
        // Handles failures of the whole future, such as an error from assetsAnd304For or a
        // cancellation. It reports 0 of 1 done and suppresses the message for cancellations.
        Futures.addCallback(future, object : FutureCallback<Result> {
            override fun onSuccess(result: Result) {}
            override fun onFailure(t: Throwable) {
                App.getEditionLibrary().updateProgress(identifier, EditionLibrary.DownloadProgress(false, 0, 1, if (t !is CancellationException) t.localizedMessage else null))
                App.getLog().w("$LOG_TAG failed for '$identifier' from ${downloadMethod?.name ?: "unknown method"}: %s.", t.localizedMessage)
                if (downloadMethod != null) {
                    // Sends a started event first if none was sent, so every failed event follows
                    // a started one.
                    if (!hasTrackedStarted) {
                        App.getAnalytics().trackDownloadStarted(identifier, downloadMethod, analyticsCategory)
                    }

                    App.getAnalytics().trackDownloadFailed(identifier, downloadMethod, analyticsCategory, t.localizedMessage)
                }
            }
        }, App.getEditionLibrary().delegateExecutor)
        return future
    }

    /**
     * The calls startWork makes on the edition library: download reports each URL with its error
     * or null through the callback, and cancel stops the given URLs.
     */
    interface Delegate {
        val delegateExecutor: Executor
        fun download(urls: Set<HttpUrl>, identifier: String, downloadMethod: DownloadMethod?, delegate: IRunnableWith2<HttpUrl, Throwable?>)
        fun cancel(urls: Set<HttpUrl>, identifier: String)
    }
}
