/*
 * Starts the app as AfterBrokenInstall leaves it, with an unparsable config.json recorded as
 * configuration 2. It checks that the bundle version, the active configuration version, a
 * localised string and the live domain all come from stock version 0, so the recorded version 2
 * does not stick.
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
@Config(application = CustomSettingsActivityTest.AfterBrokenInstall.class)
public class BrokenConfigurationStartTest {
    @Test
    public void brokenInstalledConfigurationFallsBackToTheStockOne() {
        assertEquals(0, BoltBundle.activeBundle.version);
        assertEquals(0, App.activeConfigurationVersion());
        assertEquals("Welcome", StringUtils.getNamedLocalisableString("settings_menu_welcome"));
        assertEquals("localhost:8443", App.getLiveDomain());
    }
}
