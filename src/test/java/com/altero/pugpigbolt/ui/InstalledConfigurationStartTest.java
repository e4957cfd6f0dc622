/*
 * Starts the app as AfterInstall leaves it, with configuration 1 unpacked and recorded along with
 * the admin code "preview". It checks that the bundle, the config, a localised string and the
 * admin code header sent on downloads all come from that installed configuration.
 */
package com.altero.pugpigbolt.ui;

import static org.junit.Assert.assertEquals;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.util.StringUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = CustomSettingsActivityTest.AfterInstall.class)
public class InstalledConfigurationStartTest {
    @Test
    public void nextStartUsesTheInstalledConfigurationAndSendsTheAdminCode() {
        assertEquals(1, BoltBundle.activeBundle.version);
        assertEquals(1, App.getConfig().version);
        assertEquals("Welcome (configuration 1)", StringUtils.getNamedLocalisableString("settings_menu_welcome"));
        assertEquals("preview", App.getDownloader().getAdditionalHeaders().get("x-pugpig-admin-code"));
    }
}
