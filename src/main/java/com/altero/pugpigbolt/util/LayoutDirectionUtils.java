package com.altero.pugpigbolt.util;

import android.text.TextUtils;
import android.view.View;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.domain.BoltBundle;

import java.util.Locale;

public class LayoutDirectionUtils
{
    /**
     * Whether the app's current configuration lays out right to left.
     */
    public static boolean isRtl()
    {
        return App.getContext().getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * "rtl" or "ltr": the writing direction of the active bundle's locale.
     */
    public static String directionString()
    {
        BoltBundle bundle = BoltBundle.activeBundle;
        Locale locale = bundle.preferredLocale != null ? bundle.preferredLocale : Locale.forLanguageTag(bundle.localeTag);
        return TextUtils.getLayoutDirectionFromLocale(locale) == View.LAYOUT_DIRECTION_RTL ? "rtl" : "ltr";
    }
}
