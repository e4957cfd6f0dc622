package com.altero.pugpigbolt.net.analytics;

import android.content.Context;
import android.net.Uri;

/**
 * A provider that may consume a deep link before the app routes it.
 */
public interface DeeplinkHandler {
    /**
     * Returns true when the link was consumed.
     */
    boolean openUri(Context context, Uri uri);
}
