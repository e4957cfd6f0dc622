/*
 * Keeps string values by key in a JSON file, storing each value in an object beside a last-access
 * timestamp. Loading runs once on the background executor and opens a condition variable that get
 * and set wait on, and a ReentrantLock guards the in-memory JSONObject. Every get that finds its
 * key, and every set, schedules a persist. The persist runs at most once per 3-second window: it
 * snapshots the JSON under the lock and passes it to writeAtomically on the background executor.
 */
package com.altero.pugpigbolt.util

import android.os.ConditionVariable
import android.os.Handler
import android.os.Looper
import com.altero.pugpigbolt.App
import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import org.json.JSONObject

class PersistentKVStore(val path: File) {
    /**
     * This object is replaced once by the loaded one, and after that it is only read or changed
     * while holding lock.
     */
    private var jsonStore: JSONObject = JSONObject()

    private val isStoreReady = ConditionVariable()

    private val lock = ReentrantLock()

    /**
     * Loads on a background thread; a missing or unreadable file gives an empty store, and get/set block until
     * loading finishes.
     */
    init {
        App.INSTANCE.backgroundExecutor.execute {
            var jsonStr = "{}"
            try {
                jsonStr = String(path.readBytes())
            } catch (e: IOException) {
            }
            jsonStore = JSONUtils.parse(jsonStr)
            isStoreReady.open()
        }
    }

    /**
     * Stays true from the moment a write is scheduled until the delayed task starts, so calls in
     * between share one write. For example, ten set calls within 3 seconds produce a single file
     * write.
     */
    private val isWriteScheduled = AtomicBoolean(false)
    private fun schedulePersist() {
        if (isWriteScheduled.compareAndSet(false, true)) {
            Handler(Looper.getMainLooper()).postDelayed({
                // The flag is cleared before the snapshot is taken, so changes made after this
                // point schedule another write instead of being missed.
                isWriteScheduled.set(false)
                App.INSTANCE.backgroundExecutor.execute {
                    var contents: ByteArray
                    try {
                        lock.lock()
                        contents = jsonStore.toString().toByteArray()
                    } finally {
                        lock.unlock()
                    }
                    writeAtomically(path, contents)
                }
            }, 3_000)
        }
    }

    public fun get(key: String): String? {
        isStoreReady.block()
        try {
            lock.lock()
            // A missing key, or a value that is not a JSON object, returns null without changing
            // the store or scheduling a write.
            val valueForKey = jsonStore.optJSONObject(key) ?: return null
            // Reading also refreshes the timestamp, so every successful get makes the store dirty
            // and schedules a persist.
            valueForKey.put("lastAccessedEpoch", System.currentTimeMillis())
            jsonStore.put(key, valueForKey)
            schedulePersist()
            return valueForKey.getString("value")
        } finally {
            lock.unlock()
        }
    }

    public fun set(key: String, value: String?) {
        isStoreReady.block()
        try {
            lock.lock()
            // A null value removes the key, and the removal is still persisted by the
            // schedulePersist call below.
            if (value == null) {
                jsonStore.remove(key)
            } else {
                val valueForKey = JSONObject()
                valueForKey.put("value", value)
                valueForKey.put("lastAccessedEpoch", System.currentTimeMillis())
                jsonStore.put(key, valueForKey)
            }
            schedulePersist()
        } finally {
            lock.unlock()
        }
    }
}
