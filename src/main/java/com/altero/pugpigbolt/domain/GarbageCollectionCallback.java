package com.altero.pugpigbolt.domain;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.net.Cache;

import com.google.common.util.concurrent.FutureCallback;

import java.util.HashSet;
import java.util.Set;

import okhttp3.HttpUrl;

/**
 * Removes cache entries that no downloaded edition needs (result), that are not on the library's
 * force-keep list and that have not been stored or read for a day.
 */
public class GarbageCollectionCallback implements FutureCallback<Set<HttpUrl>> {
    private static final long UNUSED_MILLIS = 24 * 60 * 60 * 1000;

    private final EditionLibrary library;

    public GarbageCollectionCallback(EditionLibrary library) {
        this.library = library;
    }

    @Override
    public void onSuccess(Set<HttpUrl> result) {
        Set<HttpUrl> keep = new HashSet<>(result);
        keep.addAll(library.getForceKeepList());
        Cache cache = library.getDownloader().getCache();
        long cutoff = System.currentTimeMillis() - UNUSED_MILLIS;
        int removed = 0;
        for (HttpUrl url : cache.urls()) {
            if (!keep.contains(url) && cache.lastUsed(url) < cutoff) {
                cache.remove(url);
                removed++;
            }
        }
        App.getLog().i("GC kept %d assets, removed %d cache entries", keep.size(), removed);
    }

    @Override
    public void onFailure(Throwable t) {
        App.getLog().w("GC failed: %s", t.getLocalizedMessage());
    }
}
