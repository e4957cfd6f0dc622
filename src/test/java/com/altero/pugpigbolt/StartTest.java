/*
 * Launches the app as the home screen would, from the bundled configuration, and checks that the
 * tab bar lists exactly the tabs not marked hidden, in config order, with the first one selected.
 * Hidden tabs are skipped while walking the config, so the tab index advances only for shown ones.
 * The final count check catches tabs that are shown but not in the config.
 */
package com.altero.pugpigbolt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.ui.LauncherActivity;
import com.altero.pugpigbolt.ui.TabContainerActivity;
import com.altero.pugpigbolt.util.StringUtils;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherOpensTheConfiguredTabsFromTheStockBundle() {
        // The app must already have finished its startup and loaded the bundled config, domain and
        // localized strings.
        assertTrue(App.isReady());
        assertEquals("localhost:8443", App.getLiveDomain());
        assertFalse(App.getConfig().tabs.isEmpty());
        assertFalse(StringUtils.localizedOverrides.isEmpty());

        TestSupport.bindAudioService();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
        assertTrue(launcher.isFinishing());
        TabContainerActivity tabs = TestSupport.followStartedActivity(launcher, TabContainerActivity.class);

        TabLayout tabBar = tabs.findViewById(R.id.tab_bar);
        int shown = 0;
        for (BoltConfig.CustomTab tab : App.getConfig().tabs) {
            if (!tab.hidden) {
                assertEquals(tab.name, tabBar.getTabAt(shown++).getText().toString());
            }
        }
        assertEquals(shown, tabBar.getTabCount());
        assertEquals(0, tabBar.getSelectedTabPosition());
    }
}
