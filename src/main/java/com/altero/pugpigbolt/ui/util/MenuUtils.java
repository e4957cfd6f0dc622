package com.altero.pugpigbolt.ui.util;

import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Toolbar menu helpers.
 */
public class MenuUtils {

    public static MenuItem addMenuItem(Menu menu, int itemId, String title, Drawable icon) {
        MenuItem item = menu.add(Menu.NONE, itemId, Menu.NONE, title);
        if (icon != null) {
            item.setIcon(icon.mutate());
        }
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return item;
    }

    /**
     * Toolbar icons are not dimmed by the framework, so a disabled item's icon is drawn faded.
     */
    public static void setEnabled(MenuItem item, boolean enabled) {
        item.setEnabled(enabled);
        Drawable icon = item.getIcon();
        if (icon != null) {
            icon.setAlpha(enabled ? 255 : 100);
        }
    }
}
