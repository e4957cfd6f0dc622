package com.altero.pugpigbolt.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import com.altero.pugpigbolt.App;

import java.util.ArrayList;
import java.util.List;

public class UriUtils
{
    // The Custom Tabs protocol: a VIEW intent carrying this extra (a null session is allowed).
    private static final String EXTRA_CUSTOM_TABS_SESSION = "android.support.customtabs.extra.SESSION";

    /**
     * Opens the uri in another app; does nothing when no other app handles it.
     */
    public static void launchUri(Context context, Uri uri, boolean newTask)
    {
        Intent intent = getLaunchUriIntent(uri, false, newTask);
        if (intent != null) {
            context.startActivity(intent);
        }
    }

    /**
     * A VIEW intent for the uri, or null when no app or only this app handles it. With forceExternal,
     * this app is left out of the handlers offered.
     */
    public static Intent getLaunchUriIntent(Uri uri, boolean forceExternal, boolean newTask)
    {
        Context context = App.getContext();
        String ownPackage = context.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        List<ResolveInfo> handlers = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        List<ComponentName> ownHandlers = new ArrayList<>();
        for (ResolveInfo handler : handlers) {
            if (ownPackage.equals(handler.activityInfo.packageName)) {
                ownHandlers.add(new ComponentName(handler.activityInfo.packageName, handler.activityInfo.name));
            }
        }
        if (ownHandlers.size() == handlers.size()) {
            return null;
        }
        if (forceExternal && !ownHandlers.isEmpty()) {
            Intent chooser = Intent.createChooser(intent, null);
            chooser.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, ownHandlers.toArray(new ComponentName[0]));
            intent = chooser;
        }
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Content uris need a provider for their authority; other uris need an activity to view them.
     */
    public static boolean canLaunchUri(Uri uri)
    {
        if (uri == null || uri.getScheme() == null) {
            return false;
        }
        PackageManager packageManager = App.getContext().getPackageManager();
        if ("content".equals(uri.getScheme())) {
            return uri.getAuthority() != null && packageManager.resolveContentProvider(uri.getAuthority(), 0) != null;
        }
        return !packageManager.queryIntentActivities(new Intent(Intent.ACTION_VIEW, uri), PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    /**
     * Opens the uri in a Custom Tab where the browser supports them, else in the browser.
     */
    public static void launchCustomTabActivityUri(Activity activity, Uri uri)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        Bundle extras = new Bundle();
        extras.putBinder(EXTRA_CUSTOM_TABS_SESSION, null);
        intent.putExtras(extras);
        activity.startActivity(intent);
    }
}
