/*
 * Checks the icon picker: it lists the icons App.getAuth() offers and marks the current one.
 * Picking another icon switches which launcher alias component the package manager has enabled,
 * and it shows a toast. Each icon name maps to its component through AppUtils.getAppComponentName.
 */
package com.altero.pugpigbolt.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.ui.fragment.SettingsFragment;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CustomIconsActivityTest {
    /**
     * Reads the package manager's enabled setting for the launcher component of the named icon,
     * such as "dark".
     */
    private static int state(String icon) {
        return RuntimeEnvironment.getApplication().getPackageManager().getComponentEnabledSetting(AppUtils.getAppComponentName(icon));
    }

    /**
     * Each list row holds one radio button; index 0 is the first offered icon, appicon.
     */
    private static RadioButton icon(CustomIconsActivity screen, int index) {
        LinearLayout items = screen.findViewById(R.id.list_screen_items);
        return items.getChildAt(index).findViewById(R.id.custom_icon_name);
    }

    @Test
    public void pickingAnIconSwitchesTheLauncherAlias() {
        assertEquals(List.of("appicon", "dark"), App.getAuth().getAvailableIcons());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CustomIconsActivity.class).putExtra(SettingsFragment.SETTINGS_KEY, "icons");
        CustomIconsActivity screen = Robolectric.buildActivity(CustomIconsActivity.class, intent).setup().get();
        assertEquals("App icon", screen.getSupportActionBar().getTitle().toString());
        assertEquals(2, ((LinearLayout) screen.findViewById(R.id.list_screen_items)).getChildCount());
        assertTrue(icon(screen, 0).isChecked());
        assertFalse(icon(screen, 1).isChecked());

        icon(screen, 1).performClick();
        // Picking dark enables its component and disables appicon's, so only one launcher entry
        // stays active.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("dark"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("appicon"));
        assertFalse(icon(screen, 0).isChecked());
        assertTrue(icon(screen, 1).isChecked());
        assertEquals(screen.getString(R.string.custom_icon_changed_message, "dark"), ShadowToast.getTextOfLatestToast());

        // An unknown icon name leaves the current alias untouched, so dark stays enabled.
        AppUtils.setApplicationIcon("unknown", "unknown", screen);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("dark"));
    }
}
