/*
 * Sets up Airship for the app and wires its callbacks into the app's deep link handling.
 * createAirshipConfigOptions calls Application.initialise before any config lookup. It then reads
 * keys, secrets, production flag, site and sender ID from the push provider dictionary, adds icon
 * resource ids and a log level, and builds the options. onAirshipReady registers a deep link
 * listener and a push listener, both forwarding to KGUASDKPushNotificationProvider, and logs the
 * startup identifiers.
 */
package com.altero.pugpig.net.pushnotification;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.PPAppUtils;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.Autopilot;
import com.urbanairship.UAirship;
import com.urbanairship.actions.l;
import com.urbanairship.push.PushMessage;
import com.urbanairship.push.h_2;

public class KGUASDKAutopilot extends Autopilot {

    @Override
    public AirshipConfigOptions createAirshipConfigOptions(Context context) {
        Application.initialise(context);

        Dictionary pushProviderDictionary = PPConfig.sharedConfig().pushProviderDictionary();

        // Both key spellings are accepted: the "GCM" key is tried first and the "Google" key only
        // when it is absent, so if neither is set a null sender ID is passed on.
        String googleProjectNumber = (String) pushProviderDictionary.objectForKey("GCM API Project Number");
        if (googleProjectNumber == null) {
            googleProjectNumber = (String) pushProviderDictionary.objectForKey("Google API Project Number");
        }
        // implemented like this, so both variants are accepted

        // Check at runtime to see if the user has defined a custom notification icon for PushManager
        int smallIconId = context.getResources().getIdentifier("notificationicon", "drawable", context.getPackageName());

        // The large icon comes from the theme's ic_launcher mipmap, while the small icon comes
        // from the optional notificationicon drawable looked up above.
        int largeIconId = PPTheme.getResourceID("ic_launcher", "mipmap");

        String site = pushProviderDictionary.stringForKey("Site");
        // Only "EU" in any letter case, such as "eu", selects EU; null, empty or any other value,
        // such as "UK", gives US.
        String site_short = ((!TextUtils.isEmpty(site)) && (site.toUpperCase().equals("EU"))) ? "EU" : "US";

        // Dictionary values are cast straight to String, so a key holding another type would throw
        // ClassCastException here; the small icon falls back to the app icon when getIdentifier
        // returns 0 because no drawable of that name exists.
        AirshipConfigOptions options = new AirshipConfigOptions.b_2()
                .g0((String) pushProviderDictionary.objectForKey("Development Key"))
                .h0((String) pushProviderDictionary.objectForKey("Development Secret"))
                .u0((String) pushProviderDictionary.objectForKey("Production Key"))
                .v0((String) pushProviderDictionary.objectForKey("Production Secret"))
                .o0(pushProviderDictionary.boolForKey("In Production"))
                .A0(site_short) // US or EU
                .n0(googleProjectNumber) // This is the gcm SenderID !!
                .s0(PPAppUtils.applicationIcon())
                .j0(3)
                .x0(PPConfig.isDevelopmentMode() ? 2 : 6) // verbose or error log level
                .s0(smallIconId != 0 ? smallIconId : PPAppUtils.applicationIcon()) // app icon without a custom one
                .t0(largeIconId)
                .P();

        return options;
    }

    @Override
    public void onAirshipReady(UAirship airship) {
        airship.A().U(true);
        // Deep links from Airship go to processDeeplink, and its result is returned to Airship:
        // true only when a Uri was resolved and queued for AppService.
        airship.J(new l() {
            @Override
            public boolean onDeepLink(String deepLink) {
                return KGUASDKPushNotificationProvider.processDeeplink(deepLink);
            }
        });

        // The notificationPosted flag is ignored, so a received push is acted on whether or not
        // Airship showed a notification for it.
        airship.A().s(new h_2() {
            @Override
            public void onPushReceived(PushMessage pushMessage, boolean notificationPosted) {
                // Posting to the main looper makes processPush run on the main thread, whichever
                // thread delivers this callback.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        KGUASDKPushNotificationProvider.processPush(pushMessage);
                    }
                });
            }
        });

        PPLog.Log("Airship startup: userId: %s | push token: %s | channelId: %s | tags: %s | meta: %s", airship.u().y(), airship.A().E(), airship.m().E(), airship.m().K(), airship.A().y());
    }
}
