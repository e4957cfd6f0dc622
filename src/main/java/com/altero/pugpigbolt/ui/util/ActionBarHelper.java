/*
 * Builds an ImageView from a drawable and places it as a centred logo, either as an ActionBar's
 * custom view or inside a given FrameLayout. Both paths share logoFromDrawable. The FrameLayout
 * path first clears the layout and adds horizontal margins sized by screen width, while the
 * ActionBar path switches on custom-view display before setting the view.
 */
package com.altero.pugpigbolt.ui.util;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;

public class ActionBarHelper {

    public interface AppearanceUpdater {
        void applyDynamicActionBar(String title, String logoImageUrl);
        void updateToolbarAppearance(String unused, Typeface unusedTypeface, int tintColour, int backgroundColour);
    }

    private static ImageView logoFromDrawable(Context context, Drawable logoDrawable ) {
        ImageView logo = new ImageView(context, null);
        logo.setImageDrawable(logoDrawable);
        // After setAdjustViewBounds, which sets FIT_CENTER.
        logo.setAdjustViewBounds(true);
        // CENTER draws the drawable at its own size without scaling, centred in the view.
        logo.setScaleType(ImageView.ScaleType.CENTER);
        return logo;
    }

    public static void setLogoForActionBar(Context context, ActionBar actionBar, Drawable logoDrawable) {
        final ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
        layoutParams.setMargins(0, 0, 0, 0);
        // The ActionBar shows a custom view only while custom display is enabled, so this must be
        // on for the logo to appear.
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(logoFromDrawable(context, logoDrawable), layoutParams);
    }

    public static void setLogoForActionBarView(Context context, FrameLayout actionBarLayout, Drawable logoDrawable) {
        // Clearing first means repeated calls replace the logo rather than stack views; a null
        // drawable leaves the layout empty.
        actionBarLayout.removeAllViews();

        if (logoDrawable != null) {
            // Set horizontal margin per screen size
            int margin = context.getResources().getConfiguration().smallestScreenWidthDp > 320 ? 64 : 32;

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER);
            layoutParams.setMargins(Display.dpToPixels(margin), 0, Display.dpToPixels(margin), 0);
            actionBarLayout.addView(ActionBarHelper.logoFromDrawable(context, logoDrawable), layoutParams);
        }
    }
}
