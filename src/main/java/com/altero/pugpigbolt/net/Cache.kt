/*
 * Stores GET 200 responses as a body file plus a JSON metadata file per URL, keyed by the MD5 of
 * the URL first requested before any redirect. store and update each write a body into a fresh
 * file named with System.nanoTime. entryResponse then swaps the metadata under the instance lock,
 * deletes the previous body and returns a Response read back from disk. fetch rebuilds a Response
 * from the metadata, returns it with the body's FileChannel, and touches the metadata's modified
 * time, which lastUsed reports.
 */
package com.altero.pugpigbolt.net

import com.altero.pugpigbolt.util.writeAtomically
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.asResponseBody
import okhttp3.internal.closeQuietly
import okhttp3.internal.http.StatusLine
import okio.ByteString.Companion.encodeUtf8
import okio.buffer
import okio.sink
import okio.source
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.channels.FileChannel

/**
 * On-disk HTTP cache of GET 200 responses. Each URL has a metadata file (`<md5>.meta`, JSON with
 * the status, headers and times) naming its body file; a new body goes to a new file and the
 * metadata is swapped atomically, so readers holding the old body keep a valid file. With a null
 * directory nothing is cached.
 */
class Cache(private val directory: File?) {

    /**
     * MD5 hex of the whole URL string, query included, so URLs differing only in their query get
     * separate entries.
     */
    private fun key(url: HttpUrl) = url.toString().encodeUtf8().md5().hex()

    /** The URL first asked for, before any redirect. */
    private fun originalUrl(response: Response): HttpUrl {
        // Follows priorResponse back to the start of the chain, so a redirected response is stored
        // under the URL that was asked for and a later fetch of that URL finds it.
        var first = response
        while (first.priorResponse != null) first = first.priorResponse!!
        return first.request.url
    }

    private fun metaFile(key: String) = File(directory, "$key.meta")

    private fun readMeta(key: String): JSONObject? {
        val file = metaFile(key)
        // A missing file or invalid JSON both give null, which every caller treats as "no entry".
        return try {
            JSONObject(file.readText())
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Returns null when either the metadata or the body file is missing. The returned channel
     * belongs to the same stream the response body reads from.
     */
    fun fetch(request: Request): Pair<Response, FileChannel>? {
        if (directory == null) return null
        val key = key(request.url)
        val meta = readMeta(key) ?: return null
        val body = File(directory, meta.optString("body"))
        val input = try {
            FileInputStream(body)
        } catch (e: IOException) {
            return null
        }
        // Touching the metadata on reads makes lastUsed cover both reads and stores.
        metaFile(key).setLastModified(System.currentTimeMillis())
        return Pair(responseFrom(meta, request, body.length(), input), input.channel)
    }

    fun store(response: Response, request: Request): Response? {
        // Anything other than an uncached GET 200, including no-store on either side, is handed
        // back unread and still open.
        if (directory == null || request.method != "GET" || response.code != 200 ||
            response.cacheControl.noStore || request.cacheControl.noStore) {
            return response
        }
        val url = originalUrl(response)
        val key = key(url)
        // A unique name per write leaves the previous body readable until entryResponse swaps the
        // metadata.
        val bodyFile = File(directory, "$key.${System.nanoTime()}.body")
        try {
            // A response without a body is stored as an empty file, so the entry still exists.
            response.body?.source()?.use { source ->
                bodyFile.sink().buffer().use { it.writeAll(source) }
            } ?: bodyFile.createNewFile()
        } catch (e: IOException) {
            // The partial file is removed and the response closed; a null return means the caller
            // gets no response at all.
            bodyFile.delete()
            response.closeQuietly()
            return null
        }
        response.closeQuietly()
        val meta = metaFor(url, response.protocol, response.code, response.message, response.headers,
            response.sentRequestAtMillis, response.receivedResponseAtMillis, bodyFile)
        return entryResponse(key, meta, request, response)
    }

    /**
     * Refreshes a stale entry from a revalidation response. The stale status line and body are
     * kept, and live headers replace stored ones except the four that describe the body. Example:
     * a live ETag replaces the stored one, but the stored Content-Length stays because the body is
     * unchanged. Sent and received times come from the live response.
     */
    fun update(staleStatus: StatusLine, staleHeaders: Headers, staleBody: InputStream, liveResponse: Response, request: Request): Response? {
        liveResponse.closeQuietly()
        if (directory == null) return null
        val headers = staleHeaders.newBuilder()
        for (name in liveResponse.headers.names()) {
            if (name.equals("Content-Length", true) || name.equals("Content-Encoding", true) ||
                name.equals("Content-Type", true) || name.equals("Transfer-Encoding", true)) continue
            headers.removeAll(name)
            for (value in liveResponse.headers(name)) headers.add(name, value)
        }
        val url = originalUrl(liveResponse)
        val key = key(url)
        // The stale body is copied to a new file rather than reused, because entryResponse deletes
        // the old body whenever the names differ.
        val bodyFile = File(directory, "$key.${System.nanoTime()}.body")
        try {
            bodyFile.sink().buffer().use { it.writeAll(staleBody.source()) }
        } catch (e: IOException) {
            bodyFile.delete()
            return null
        }
        val meta = metaFor(url, staleStatus.protocol, staleStatus.code, staleStatus.message, headers.build(),
            liveResponse.sentRequestAtMillis, liveResponse.receivedResponseAtMillis, bodyFile)
        return entryResponse(key, meta, request, liveResponse)
    }

    fun isInCache(url: HttpUrl): Boolean {
        if (directory == null) return false
        val meta = readMeta(key(url)) ?: return false
        // Metadata alone is not enough; the body file it names must exist too.
        return File(directory, meta.optString("body")).exists()
    }

    /**
     * The path where a URL's body lives, or "<key>.body" when no metadata exists; a null URL uses
     * the key "none".
     */
    fun cacheFileFor(url: HttpUrl?): File {
        val key = if (url != null) key(url) else "none"
        val meta = if (directory != null) readMeta(key) else null
        return File(directory, meta?.optString("body") ?: "$key.body")
    }

    /** The URLs of every entry. */
    fun urls(): Set<HttpUrl> {
        // Entries with unreadable metadata or an unparsable url are skipped.
        val files = directory?.listFiles { _, name -> name.endsWith(".meta") } ?: return emptySet()
        return files.mapNotNull { readMeta(it.name.removeSuffix(".meta"))?.optString("url")?.toHttpUrlOrNull() }.toSet()
    }

    /** When the entry was last stored or read, in epoch ms; 0 when there is none. */
    fun lastUsed(url: HttpUrl): Long = if (directory == null) 0L else metaFile(key(url)).lastModified()

    fun remove(url: HttpUrl) {
        if (directory == null) return
        val key = key(url)
        // Locked so a removal cannot interleave with entryResponse's read-then-swap of the same
        // metadata.
        synchronized(this) {
            val old = readMeta(key)
            metaFile(key).delete()
            old?.let { File(directory, it.optString("body")).delete() }
        }
    }

    private fun metaFor(url: HttpUrl, protocol: Protocol, code: Int, message: String, headers: Headers,
                        sent: Long, received: Long, bodyFile: File): JSONObject {
        val headerArray = JSONArray()
        // Headers are stored as an array of [name, value] pairs, which keeps their order and
        // repeated names such as two Set-Cookie lines.
        for (i in 0 until headers.size) {
            headerArray.put(JSONArray().put(headers.name(i)).put(headers.value(i)))
        }
        return JSONObject()
            .put("url", url.toString())
            .put("protocol", protocol.toString())
            .put("code", code)
            .put("message", message)
            .put("headers", headerArray)
            .put("sent", sent)
            .put("received", received)
            .put("body", bodyFile.name)
    }

    /**
     * Swaps the metadata to the new body, deletes the old body and returns the stored entry, with
     * the network response (without body) as its networkResponse.
     */
    private fun entryResponse(key: String, meta: JSONObject, request: Request, network: Response): Response? {
        // Reading the old metadata and writing the new one happen under one lock, so two writers
        // to the same key cannot both take the same old body as theirs to delete.
        val old = synchronized(this) {
            val old = readMeta(key)
            writeAtomically(metaFile(key), meta.toString().toByteArray())
            old
        }
        old?.optString("body")?.let { if (it != meta.optString("body")) File(directory, it).delete() }
        val body = File(directory, meta.optString("body"))
        val input = try {
            FileInputStream(body)
        } catch (e: IOException) {
            return null
        }
        // OkHttp refuses a networkResponse that has a body or its own linked responses, so these
        // are stripped before it is attached.
        return responseFrom(meta, request, body.length(), input).newBuilder()
            .networkResponse(network.newBuilder().body(null).networkResponse(null).cacheResponse(null).priorResponse(null).build())
            .build()
    }

    private fun responseFrom(meta: JSONObject, request: Request, length: Long, input: FileInputStream): Response {
        val headers = Headers.Builder()
        val headerArray = meta.optJSONArray("headers") ?: JSONArray()
        for (i in 0 until headerArray.length()) {
            val pair = headerArray.optJSONArray(i) ?: continue
            // The non-ASCII-tolerant add is used so that stored header values with such characters
            // do not throw when rebuilt.
            headers.addUnsafeNonAscii(pair.optString(0), pair.optString(1))
        }
        val builtHeaders = headers.build()
        // Protocol.get throws IOException for an unknown or empty string, as when the field is
        // missing, and HTTP/1.1 is used instead.
        val protocol = try {
            Protocol.get(meta.optString("protocol"))
        } catch (e: IOException) {
            Protocol.HTTP_1_1
        }
        return Response.Builder()
            .request(request)
            .protocol(protocol)
            .code(meta.optInt("code", 200))
            .message(meta.optString("message"))
            .headers(builtHeaders)
            .sentRequestAtMillis(meta.optLong("sent"))
            .receivedResponseAtMillis(meta.optLong("received"))
            .body(input.source().buffer().asResponseBody(builtHeaders["Content-Type"]?.toMediaTypeOrNull(), length))
            .build()
    }
}
