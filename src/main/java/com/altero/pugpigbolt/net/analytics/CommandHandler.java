package com.altero.pugpigbolt.net.analytics;

import android.app.Activity;

/**
 * A provider that runs commands from settings rows.
 */
public interface CommandHandler {
    void executeCommand(Activity activity, String data);
}
