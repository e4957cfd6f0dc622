package com.altero.pugpigbolt.net.analytics;

import android.Manifest;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.net.firebase.AppFirebaseMessagingService;
import com.altero.pugpigbolt.ui.BaseActivity;

/**
 * Stand-in for a push provider's SDK (the provider named by config.pushProvider, built from the
 * config's "firebase" entry). It records no analytics; as push dispatcher it asks for the
 * notification permission and registers for Firebase Cloud Messaging, whose messages
 * AppFirebaseMessagingService shows.
 */
public class AnalyticsFirebase extends Analytics implements Push {

    private static final int NOTIFICATION_PERMISSION_REQUEST = 7301;

    public AnalyticsFirebase(BoltConfig.ThirdPartyAnalyticsConfig config) {
    }

    @Override
    public void requestPermission(BaseActivity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_PERMISSION_REQUEST);
        }
        AppFirebaseMessagingService.getFCMToken();
    }
}
