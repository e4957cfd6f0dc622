/*
 * Routes an incoming intent. A link is offered to App.handleDeepLink, labelled as coming from a
 * notification or a plain link. When there is no link or the handler declines it, the tab
 * container starts as a fresh task. In every case this activity then finishes at once.
 */
package com.altero.pugpigbolt.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.altero.pugpigbolt.App;

/**
 * Entry point from the launcher, notifications and links: opens the linked screen (with the tab
 * container beneath it) or the tab container, then finishes.
 */
public class LauncherActivity extends Activity {
    public static final String FROM_NOTIFICATION = "FROM_NOTIFICATION";
    public static final String NOTIFICATION_CAMPAIGN = "NOTIFICATION_CAMPAIGN";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Uri link = intent.getData();
        boolean fromNotification = intent.getBooleanExtra(FROM_NOTIFICATION, false);
        if (fromNotification) {
            App.getLog().i("Opened from notification (campaign %s) %s", intent.getStringExtra(NOTIFICATION_CAMPAIGN), link);
        }

        App.DeepLinkSource source = new App.DeepLinkSource(fromNotification ? "Notification" : "DeepLink");
        if (link == null || !App.handleDeepLink(this, link, source, true)) {
            Intent tabIntent = new Intent(this, TabContainerActivity.class);
            // NEW_TASK together with CLEAR_TASK removes any activities already in the task, so the
            // tab container becomes its only screen.
            tabIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(tabIntent);
        }
        finish();
    }
}
