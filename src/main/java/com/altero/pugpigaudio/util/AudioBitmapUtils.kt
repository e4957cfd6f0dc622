/*
 * Loads bitmaps by URI through the active bundle, with an optional in-memory LRU cache in front,
 * and shows them in image views. retrieveBitmap answers from the cache when it can; otherwise it
 * asks the bundle and caches any non-null result before calling back. applyBitmapToImageView tags
 * the view with the URI so that a late callback for an older request is ignored.
 */
package com.altero.pugpigaudio.util

import android.graphics.Bitmap
import android.util.LruCache
import android.util.Size
import android.widget.ImageView
import com.altero.pugpigbolt.domain.BoltBundle
import com.altero.pugpigbolt.util.IRunnableWith

object AudioBitmapUtils {

    fun retrieveBitmap(uri: String, size: Size, lruCache: LruCache<String, Bitmap>?, onCompletion: IRunnableWith<Bitmap?>) {
        // On a cache hit the callback runs synchronously and the bundle is never asked.
        lruCache?.get(uri)?.let {
            onCompletion.run(it)
            return
        }
        BoltBundle.activeBundle.getBitmapDrawable(uri, size, IRunnableWith {
            val bitmap = it?.bitmap
            lruCache?.let {
                // Null results are not cached, so a failed load is tried again on the next
                // request.
                if (bitmap != null) {
                    lruCache.put(uri, bitmap)
                }
            }
            onCompletion.run(bitmap)
        })
    }

    fun applyBitmapToImageView(uri: String, imageView: ImageView, size: Size? = null, lruCache: LruCache<String, Bitmap>?, onCompletion: IRunnableWith<Boolean>?) {
        imageView.tag = uri
        val runnable = Runnable {
            // Without an explicit size, the view's current width and height are the target.
            retrieveBitmap(uri, size ?: Size(imageView.width, imageView.height), lruCache,
                    IRunnableWith<Bitmap?> {
                        // ensure uri still valid (e.g. can change rapidly when scrolling)
                        if (uri == imageView.tag) {
                            if (it != null) {
                                imageView.setImageBitmap(it)
                            }
                            onCompletion?.run(it != null)
                        }
                    })
        }
            // Before the first layout the view's width and height may still be zero, so the load
            // is posted to the view's queue instead of running now.
            if (!imageView.isLaidOut) {
                imageView.post(runnable)
            } else {
                runnable.run()
            }
    }

}
