package com.altero.pugpigbolt.util;

import android.view.Window;
import android.view.WindowManager;

import androidx.core.graphics.ColorUtils;
import androidx.core.view.WindowInsetsControllerCompat;

public class ThemeUtils
{
    /**
     * Colours the status bar, with dark icons on a light colour and light icons on a dark one.
     */
    public static void themeStatusBar(Window window, int colour)
    {
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(colour);
        new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightStatusBars(ColorUtils.calculateLuminance(colour) > 0.5);
    }
}
