/*
 * Reports whether a network connection is active, along with screen density and pixel sizes. Each
 * size is read from the context's display metrics on every call rather than cached.
 */
package com.altero.pugpigbolt.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

/**
 * Network state and screen metrics of this device. Sizes are in pixels for the current
 * orientation.
 */
public class Device
{
    private final Context context;

    public Device(Context context)
    {
        // Keeps the application context, so holding a Device does not hold an activity. The given
        // context is used only when it has no application context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public boolean isConnected()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and no active network both count as not connected.
        NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return networkInfo != null && networkInfo.isConnected();
    }

    public float density()
    {
        return metrics().density;
    }

    /**
     * Depends on orientation: the width of a portrait phone becomes its height once the phone is
     * turned sideways.
     */
    public int getScreenWidth()
    {
        return metrics().widthPixels;
    }

    /**
     * Minor and major sizes ignore orientation. On a 1080x2340 screen the minor size is 1080 and
     * the major size is 2340, whether the device is held upright or sideways.
     */
    public int getScreenMinorSize()
    {
        return Math.min(metrics().widthPixels, metrics().heightPixels);
    }

    public int getScreenMajorSize()
    {
        return Math.max(metrics().widthPixels, metrics().heightPixels);
    }

    private DisplayMetrics metrics()
    {
        return context.getResources().getDisplayMetrics();
    }
}
