package com.altero.pugpigbolt.io;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * A UTF-8 text file in the APK assets.
 */
public class TextStoreAssets
{
    private final Context context;
    private final String assetPath;

    public TextStoreAssets(Context context, String assetPath)
    {
        this.context = context;
        this.assetPath = assetPath;
    }

    /**
     * The whole asset, or "" when it cannot be read (also for an empty path).
     */
    public String read()
    {
        if (assetPath == null || assetPath.isEmpty()) {
            return "";
        }
        try (InputStream in = context.getAssets().open(assetPath)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }
}
