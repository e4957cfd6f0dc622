package com.altero.pugpigbolt.net

/**
 * How the downloader may use a cached copy. staleMillis comes from wasStaleAt: negative while the
 * cached copy is still fresh.
 */
enum class CachePolicy(private val serveStale: Boolean, val canServeIfError: Boolean) {
    /** Fresh cached copies are served; anything else goes to the network. */
    HTTP_STANDARD(false, false),
    /** Any cached copy is served at once; a stale one is revalidated in the background. */
    STALE_WHILE_REVALIDATE(true, true),
    /** As HTTP_STANDARD, but a stale copy is served when the network fails or times out. */
    HTTP_STANDARD_STALE_FALLBACK(false, true);

    fun canServe(staleMillis: Long): Boolean = serveStale || staleMillis < 0

    fun shouldRevalidate(staleMillis: Long): Boolean = serveStale && staleMillis >= 0
}
