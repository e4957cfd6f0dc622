package com.altero.pugpigbolt.net

import okhttp3.Response
import java.util.Date

/**
 * How many milliseconds the response had been stale at now; negative while it is still fresh.
 * The lifetime comes from Cache-Control max-age, else Expires minus Date; no-cache or neither
 * gives a lifetime of 0.
 */
fun wasStaleAt(response: Response, now: Date): Long {
    val received = response.receivedResponseAtMillis
    val ageHeader = (response.header("Age")?.toLongOrNull() ?: 0L) * 1000
    val age = maxOf(0L, now.time - received) + ageHeader
    val cacheControl = response.cacheControl
    val lifetime = when {
        cacheControl.noCache -> 0L
        cacheControl.maxAgeSeconds >= 0 -> cacheControl.maxAgeSeconds * 1000L
        else -> {
            val expires = response.headers.getDate("Expires")
            val date = response.headers.getDate("Date")?.time ?: received
            if (expires != null) maxOf(0L, expires.time - date) else 0L
        }
    }
    return age - lifetime
}
