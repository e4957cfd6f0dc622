/*
 * Handles Firebase Cloud Messaging callbacks by logging token changes and turning each incoming
 * message into a system notification. onMessageReceived picks its text and link from the
 * notification part first and the data map second. It skips messages that have neither a title nor
 * a body.
 */
package com.altero.pugpigbolt.net.firebase;

import android.net.Uri;
import android.text.TextUtils;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppUtils;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives Firebase Cloud Messaging messages and shows each as a notification; tapping it opens
 * the message's deep link through LauncherActivity. Title, text and link come from the message's
 * notification part, else from its data keys "title", "body" and "url"; data key "campaign" tags it.
 */
public class AppFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Asynchronous: the token only reaches the log when the task completes, and nothing is
     * returned or stored.
     */
    public static void getFCMToken() {
        if (!AppFirebase.isFirebaseAvailable()) {
            App.getLog().d("No push token: Firebase not available");
            return;
        }
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                App.getLog().d("Push token: %s", task.getResult());
            } else {
                App.getLog().w("Push token unavailable: %s", task.getException());
            }
        });
    }

    @Override
    public void onNewToken(String token) {
        App.getLog().d("New push token: %s", token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        RemoteMessage.Notification notification = message.getNotification();
        // Notification fields win only when they are non-null; otherwise the matching data key is
        // used, which may itself be null.
        String title = notification != null && notification.getTitle() != null ? notification.getTitle() : data.get("title");
        String body = notification != null && notification.getBody() != null ? notification.getBody() : data.get("body");
        Uri link = notification != null ? notification.getLink() : null;
        // The data "url" is used only when the notification part gave no link and the value is
        // non-empty.
        if (link == null && !TextUtils.isEmpty(data.get("url"))) {
            link = Uri.parse(data.get("url"));
        }
        App.getLog().d("Push message %s: %s %s", message.getMessageId(), title, link);
        // Messages with neither a title nor a body produce no notification.
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(body)) {
            return;
        }
        // Hashing the message id gives the same notification id for the same message. Without an
        // id, the current time truncated to an int is used.
        int id = message.getMessageId() != null ? message.getMessageId().hashCode() : (int) System.currentTimeMillis();
        AppUtils.showNotification(this, id, title, body, body, AppUtils.getNotificationPendingIntent(link, data.get("campaign")));
    }
}
