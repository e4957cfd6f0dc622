package com.altero.pugpigbolt.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.altero.pugpigbolt.App;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils
{
    /**
     * One candidate of a srcset: its url and the pixel density it was made for.
     */
    public static class SourceImage
    {
        public final String url;
        public final float density;

        public SourceImage(String url, float density)
        {
            this.url = url;
            this.density = density;
        }
    }

    /**
     * Reads only the image bounds (outWidth, outHeight) and closes the stream.
     */
    public static BitmapFactory.Options loadBitmapOptions(InputStream in) throws IOException
    {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, options);
            return options;
        } finally {
            in.close();
        }
    }

    /**
     * Decodes the image at the largest power-of-two reduction that still covers targetWidth x
     * targetHeight, and closes the stream. Without options the bounds are read from the stream
     * first.
     */
    public static Bitmap loadScaledBitmap(InputStream in, BitmapFactory.Options options, int targetWidth, int targetHeight) throws IOException
    {
        try {
            if (options == null) {
                if (!in.markSupported()) {
                    in = new BufferedInputStream(in);
                }
                in.mark(Integer.MAX_VALUE);
                options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(in, null, options);
                in.reset();
            }
            int sampleSize = 1;
            while (options.outWidth / (sampleSize * 2) >= targetWidth && options.outHeight / (sampleSize * 2) >= targetHeight) {
                sampleSize *= 2;
            }
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inSampleSize = sampleSize;
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, decodeOptions);
            if (bitmap == null) {
                throw new IOException("Image could not be decoded");
            }
            return bitmap;
        } finally {
            in.close();
        }
    }

    public static Bitmap createSolidBitmap(int width, int height, int colour)
    {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        return bitmap;
    }

    /**
     * Picks from an HTML srcset ("a.png 1x, b.png 2x" or "a.png 480w, b.png 960w") the smallest
     * image that is at least as dense as the screen, else the densest one. A width descriptor
     * counts as that many pixels across the screen's width in dp. An empty srcset gives url "".
     */
    public static SourceImage sourceImageFromSourceSet(String srcset)
    {
        float screenDensity = App.getDevice().density();
        float screenWidthDp = App.getDevice().getScreenWidth() / screenDensity;
        SourceImage best = null;
        for (String candidate : srcset.split(",")) {
            String[] parts = candidate.trim().split("\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            float density = 1;
            if (parts.length > 1) {
                String descriptor = parts[1].toLowerCase();
                try {
                    float value = Float.parseFloat(descriptor.substring(0, descriptor.length() - 1));
                    if (descriptor.endsWith("x")) {
                        density = value;
                    } else if (descriptor.endsWith("w")) {
                        density = value / screenWidthDp;
                    }
                } catch (NumberFormatException ignored) {
                }
            }
            SourceImage image = new SourceImage(parts[0], density);
            if (best == null
                    || (best.density < screenDensity && image.density > best.density)
                    || (image.density >= screenDensity && image.density < best.density)) {
                best = image;
            }
        }
        return best != null ? best : new SourceImage("", 1);
    }
}
