/*
 * Shows one status bar notification per observed Document and keeps it current while the document
 * downloads. notify registers the shared instance as observer of a document's downloadProgress and
 * state, but only when download notifications and a storefront are enabled. Each change arrives in
 * observeValueForKeyPath, which builds a fresh notification, picks its text and progress from the
 * document state and posts it under an id taken from the UUID. cancel stops observing, removes the
 * notification and forgets its id; observeValueForKeyPath calls it itself once a document is
 * clearing or its download was cancelled.
 */
package com.altero.pugpig.products;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.core.app.j;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.PPAppUtils;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.StringUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DocumentNotificationManager {
    /**
     * UUIDs currently observed; it stops double registration, and callbacks for documents not in
     * it are ignored.
     */
    private final Set<String> documentUUIDs = new HashSet<>();
    private NotificationManager notifyManager;

    private static DocumentNotificationManager sharedInstance;

    /**
     * Indexed directly by Document.state(), for example 0 new, 3 downloading (also the builder's
     * default text) and 7 requires authorisation; the strings are resolved once, when the class is
     * initialised.
     */
    private static final String[] stateTexts = {
            PPStringUtils.get(R.string.pugpig_download_notification_new),
            PPStringUtils.get(R.string.pugpig_download_notification_updated),
            PPStringUtils.get(R.string.pugpig_download_notification_authorising),
            PPStringUtils.get(R.string.pugpig_download_notification_downloading),
            PPStringUtils.get(R.string.pugpig_download_notification_processing),
            PPStringUtils.get(R.string.pugpig_download_notification_downloaded),
            PPStringUtils.get(R.string.pugpig_download_notification_clearing),
            PPStringUtils.get(R.string.pugpig_download_notification_requiresauthorisation),
    };

    /**
     * Holds ids of notifications posted for states that keep them (downloading, authorising,
     * processing); other states and cancel remove the id.
     */
    private static final Set<Integer> notificationIds = Collections.newSetFromMap(new ConcurrentHashMap<>());

    // == API
    public static DocumentNotificationManager sharedManager() {
        // Lazily created on first call and reused afterwards.
        if (sharedInstance == null) {
            sharedInstance = new DocumentNotificationManager();
        }
        return sharedInstance;
    }

    public void notify(Document document) {
        // Both settings must be on; otherwise the document is not observed and no notification
        // ever appears for it.
        if (PPConfig.sharedConfig().enableDownloadNotifications() && PPConfig.sharedConfig().hasStorefront()) {
            addObservedDocument(document);
        }
    }

    public void notifyAllDownloading() {
        for (Document document : DocumentManager.sharedManager().documents()) {
            // state 3: downloading
            if (document.state() == 3) {
                notify(document);
            }
        }
    }

    public void cancel(Document document) {
        NotificationManager notificationManager = notificationManager();
        // Without a context no NotificationManager exists, and then nothing happens, including
        // observer removal.
        if (notificationManager != null) {
            removeObservedDocument(document);
            int documentNotificationId = documentNotificationId(document);
            notificationManager.cancel(documentNotificationId);
            notificationIds.remove(documentNotificationId);
        }
    }

    // == Private API
    private int documentNotificationId(Document document) {
        // String.hashCode of the UUID, so the same document maps to the same id on every call and
        // each repost replaces its earlier notification.
        return document.uuid().hashCode();
    }

    private j.e_2 builder(Document document) {
        Context context = Application.context();
        // A null context gives a null builder, and observeValueForKeyPath then posts nothing.
        if (context == null) {
            return null;
        }

        j.e_2 builder = new j.e_2(context, PPAppUtils.getNotificationChannelId(context));

        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), PPAppUtils.applicationIcon());

        builder.s(stateTexts[3])
                .r(document.name())
                .G(R.drawable.downloading)
                .x(bm)
                .o(PPTheme.currentTheme().colorForKey("PrimaryColor", -1))
                .w("DocumentNotification") // Group Key
                .m("progress")
                .t(0)
                .q(PPAppUtils.deepLinkPendingIntent(StringUtils.machineFormat("pugpig://content?editionID=%s", document.uuid())));

        return builder;
    }

    private NotificationManager notificationManager() {
        // Cached after the first lookup that has a context; while the context is null, later calls
        // try again.
        if (notifyManager == null) {
            Context context = Application.context();
            if (context != null) {
                notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            }
        }
        return notifyManager;
    }

    private void addObservedDocument(Document document) {
        // Each document is registered once for both keys, however often notify is called.
        if (! documentUUIDs.contains(document.uuid())) {
            document.addObserver(this, "downloadProgress", 0, null);
            document.addObserver(this, "state", 0, null);
            documentUUIDs.add(document.uuid());
        }
    }

    private void removeObservedDocument(Document document) {
        if (documentUUIDs.contains(document.uuid())) {
            document.removeObserver(this, "downloadProgress");
            document.removeObserver(this, "state");
            documentUUIDs.remove(document.uuid());
        }
    }

    /**
     * The observed object is cast to Document, since only Documents are registered by
     * addObservedDocument.
     */
    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
        Document document = (Document) object;

        NotificationManager notificationManager = notificationManager();
        Notification notification;
        // A new builder each callback means the icon and flags set for an earlier state do not
        // carry into the next one.
        j.e_2 builder = builder(document);
        boolean shouldKeepNotification = false;

        if (documentUUIDs.contains(document.uuid()) && (notificationManager != null) && (builder != null)) {
            // states: 0 new, 2 authorising, 3 downloading, 4 processing, 6 clearing
            if (document.state() == 3) {
                shouldKeepNotification = true;
                // Progress is clamped to 0..1, then scaled and truncated: 0.456 gives 45, -0.2
                // gives 0 and 1.3 gives 100.
                int progress = (int) (100 * Math.min(Math.max(0, document.downloadProgress()), 1));
                builder.D(100, progress, false);
                builder.k(false);

            } else if ((document.state() == 2) || (document.state() == 4)) {
                shouldKeepNotification = true;
                // Authorising and processing keep the notification like downloading but pass (0,
                // 0, true) instead of a percentage.
                builder.D(0, 0, true);
                builder.k(false);

            } else {
                // Every other state, such as new, updated, downloaded or clearing, gets the
                // download_anim0 icon, (0, 0, false) and true for k, and its id leaves
                // notificationIds.
                builder.G(R.drawable.download_anim0);
                builder.D(0, 0, false);
                builder.k(true);
            }
            String message;
            // A new-state document whose download failed shows the failure text rather than
            // stateTexts[0].
            if ((document.state() == 0) && PPDocumentUtils.downloadFailed(document)) {
                message = PPStringUtils.get(R.string.pugpig_download_notification_failed);
            } else {
                message = PPStringUtils.userFormat("%s", stateTexts[document.state()]);
            }
            builder.s(message);

            try {
                int documentNotificationId = documentNotificationId(document);
                notification = builder.c();
                // Reusing the UUID-based id replaces the document's previous notification instead
                // of adding a second one.
                notificationManager.notify(documentNotificationId, notification);
                if (shouldKeepNotification) {
                    notificationIds.add(documentNotificationId);
                } else {
                    notificationIds.remove(documentNotificationId);
                }

                // For clearing or a cancelled download, the notification just posted is removed
                // again and observation ends, so no later callback rebuilds it.
                if (document.state() == 6 || PPDocumentUtils.downloadCancelled(document)) {
                    cancel(document);
                }
            } catch (Exception e) {
                // Build and post errors are only logged, so the observer callback never throws.
                PPLog.Log("DocumentNotificationManager: Notification error: %s", e.getLocalizedMessage());
            }
        }
    }
}
