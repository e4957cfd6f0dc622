package com.altero.pugpigbolt.ui.util;

import com.altero.pugpigbolt.App;

/**
 * Screen unit conversions.
 */
public class Display {

    public static int dpToPixels(int dp) {
        return Math.round(dp * App.getContext().getResources().getDisplayMetrics().density);
    }
}
