package com.altero.pugpigbolt.android;

import android.content.Context;

import com.altero.pugpigbolt.App;

import java.io.File;

/**
 * Brings the app's stored state back in line with its caches at start-up. The download cache
 * lives in the cache directories, which the system or the user may clear and which backups do
 * not restore, while the list of downloaded editions lives in files/. When the cache is gone,
 * that list is dropped so editions are no longer shown as downloaded.
 */
public class SandboxReset
{
    private static final SandboxReset instance = new SandboxReset();

    public static SandboxReset sharedInstance()
    {
        return instance;
    }

    public void onApplicationCreate(Context context)
    {
        File library = new File(context.getFilesDir(), "library.json");
        if (library.exists() && !cacheExists(context.getExternalCacheDir()) && !cacheExists(context.getCacheDir())) {
            App.getLog().i("Download cache missing; resetting the edition library");
            library.delete();
        }
    }

    private static boolean cacheExists(File cacheDir)
    {
        return cacheDir != null && new File(cacheDir, "bolt_cache").isDirectory();
    }
}
