/*
 * Decodes an HTTP response body into a Bitmap and hands it to a callback. When a target size is
 * given, it first reads only the image bounds and picks a power-of-two sample size, then decodes
 * the bytes again at that size.
 */
package com.altero.pugpigbolt.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Size;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.util.IRunnableWith;

import okhttp3.Response;
import okhttp3.ResponseBody;

public class DownloaderUtils {

    /**
     * Decodes the response body as an image, scaled down to fit targetSize when one is given, and
     * closes the response. Calls back with null when there is nothing to decode.
     */
    public static void decodeBitmapFromResponse(Response response, Size targetSize, IRunnableWith<Bitmap> callback) {
        Bitmap bitmap = null;
        if (response != null) {
            // The try-with-resources closes the response on every path, including when the decode
            // throws.
            try (Response r = response) {
                ResponseBody body = r.body();
                if (r.isSuccessful() && body != null) {
                    byte[] bytes = body.bytes();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    if (targetSize != null && targetSize.getWidth() > 0 && targetSize.getHeight() > 0) {
                        // This first pass fills outWidth and outHeight without allocating pixels.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                        int sampleSize = 1;
                        // Doubles the sample size while the halved image still covers the target
                        // in both dimensions. For 4000x3000 into 1000x700: 1 becomes 2
                        // (2000x1500), 2 becomes 4 (1000x750), then it stops because 500 < 1000.
                        while (options.outWidth / (sampleSize * 2) >= targetSize.getWidth()
                                && options.outHeight / (sampleSize * 2) >= targetSize.getHeight()) {
                            sampleSize *= 2;
                        }
                        // Fresh options clear inJustDecodeBounds so this decode produces pixels.
                        options = new BitmapFactory.Options();
                        options.inSampleSize = sampleSize;
                    }
                    bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                }
            } catch (Exception e) {
                // Any failure, including reading the body, ends as a null bitmap rather than an
                // exception.
                App.getLog().w("Failed to decode bitmap: %s", e.getLocalizedMessage());
                bitmap = null;
            }
        }
        // The callback runs exactly once, on the calling thread.
        callback.run(bitmap);
    }
}
