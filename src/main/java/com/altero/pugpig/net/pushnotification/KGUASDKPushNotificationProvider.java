/*
 * Starts Airship and turns Airship deep links and push payloads into work for AppService. init
 * calls Autopilot.automaticTakeOff with the application context. KGUASDKAutopilot's listeners then
 * call the package-private processDeeplink and processPush. Both paths resolve a raw string to a
 * Uri through PPDeepLinkUtils and pass any non-null result to openDeepLink.
 */
package com.altero.pugpig.net.pushnotification;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.AppService;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPDeepLinkUtils;
import com.altero.pugpig.util.PPLog;
import com.urbanairship.Autopilot;
import com.urbanairship.actions.j;
import com.urbanairship.push.PushMessage;

import java.util.Map;

public class KGUASDKPushNotificationProvider implements KGPushProvider {
    @Override
    public Object init(Dictionary info) {

        Autopilot.automaticTakeOff(Application.context());
        return this;
    }

    /**
     * The caller returns this flag to Airship: false when deepLinkClickedUri gives no Uri, in
     * which case nothing is opened.
     */
    static boolean processDeeplink(String deeplinkUri) {
        Uri uri = PPDeepLinkUtils.deepLinkClickedUri(deeplinkUri);
        if (uri != null) {
            PPLog.Log("Airship: opening deep link URL: %s", uri);
            openDeepLink(uri);
            return true;
        }
        return false;
    }

    static void processPush(PushMessage message) {
        // Extras values are cast to j, so a "^d" or "^u" entry of any other type would throw
        // ClassCastException.
        Map<String, ?> extras =  message.e();
        // “^d” contains a deep link
        // “^u” contains a simple URL, like a http:// or https://
        j deepLinkAction = (j)extras.get("^d");
        // "^d" wins when both keys are present; "^u" is read only when "^d" is missing or null.
        if (deepLinkAction == null) {
            deepLinkAction = (j)extras.get("^u");
        }
        if (deepLinkAction != null) {
            // Unlike processDeeplink, this path uses deepLinkReceivedUri, and a null result is
            // dropped without logging.
            Uri uri = PPDeepLinkUtils.deepLinkReceivedUri(deepLinkAction.d());
            if (uri != null) {
                PPLog.Log("Airship: push received, acting on URL: %s", uri);
                openDeepLink(uri);
            }
        }
    }

    /**
     * Both entry points end here: the Uri rides as intent data on work enqueued for AppService
     * with the application context.
     */
    private static void openDeepLink(Uri uri) {
        Context context = Application.context();

        Intent deeplinkIntent = new Intent(context, AppService.class);
        deeplinkIntent.setData(uri);
        AppService.enqueueWork(context, deeplinkIntent);
    }
}
