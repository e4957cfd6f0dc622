package com.altero.pugpigbolt.net

/**
 * How long a request may take before the downloader falls back to a cached copy.
 */
class Timeout(seconds: Long) {
    val millis: Long = seconds * 1000

    companion object {
        /** No deadline. */
        @JvmField val distantFuture = Timeout(Long.MAX_VALUE / 1000)
    }
}
