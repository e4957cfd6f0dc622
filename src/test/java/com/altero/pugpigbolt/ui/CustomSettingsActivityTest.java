/*
 * Covers the internal settings screen that installs a served configuration bundle by version, and
 * builds the saved state the start-up tests begin from. Served bundles sit under SERVED as
 * <version>/android/bundle.zip. An install unpacks one under the app's files and records its
 * version as active, while the running bundle stays version 0 until the next start. The nested
 * Application subclasses replay such an install before onCreate.
 */
package com.altero.pugpigbolt.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.BoltApplication;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.TestSupport;
import com.altero.pugpigbolt.domain.BoltBundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CustomSettingsActivityTest {
    /**
     * The stubs.dir system property can move the served tree; the default "stubs" resolves against
     * the working directory.
     */
    static final File SERVED = new File(System.getProperty("stubs.dir", "stubs"), "content-server/files/bolt/config");

    /**
     * The version settings link comes in as a deep link that handleDeepLink reports handled. It
     * starts two activities: the settings screen kept in next, and the tab container checked after
     * it.
     */
    private ActivityController<CustomSettingsActivity> open() {
        TestSupport.bindAudioService();
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(App.handleDeepLink(app, Uri.parse("https://localhost:8443/t/settings/version"), false));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(TabContainerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        return Robolectric.buildActivity(CustomSettingsActivity.class, next).setup();
    }

    private static String install(CustomSettingsActivity screen, long version) {
        ((EditText) screen.findViewById(R.id.internal_settings_version)).setText(String.valueOf(version));
        TextView status = screen.findViewById(R.id.internal_settings_status);
        // Clearing the status first means the wait only ends on this install's message, not one
        // left by an earlier call.
        status.setText("");
        screen.findViewById(R.id.internal_settings_update).performClick();
        TestSupport.waitFor("configuration " + version, () -> status.getText().length() > 0);
        return status.getText().toString();
    }

    @Test
    public void versionLinkOpensInternalSettingsThatInstallTheServedConfiguration() {
        ActivityController<CustomSettingsActivity> controller = open();
        CustomSettingsActivity screen = controller.get();
        assertEquals("0", ((EditText) screen.findViewById(R.id.internal_settings_version)).getText().toString());
        ((EditText) screen.findViewById(R.id.internal_settings_admin_code)).setText(" preview ");
        ((Switch) screen.findViewById(R.id.internal_settings_configuration_mode)).setChecked(true);

        // Installing 1 writes the files and the active version at once, but
        // BoltBundle.activeBundle still holds version 0, so the running app keeps its stock
        // bundle.
        assertEquals(screen.getString(R.string.internal_settings_update_done, 1), install(screen, 1));
        assertEquals(1, App.activeConfigurationVersion());
        assertTrue(new File(BoltBundle.getLocalBundleContainerPathForVersion(1), "bundle/config.json").isFile());
        assertEquals(0, BoltBundle.activeBundle.version);
        controller.pause().stop().destroy();
        // The admin code typed with spaces around it is stored trimmed, and both it and the mode
        // switch are read back after the screen is destroyed.
        assertEquals("preview", App.getAdminModeCode());
        assertTrue(App.isConfigurationModeActive());

        screen = open().get();
        assertEquals("1", ((EditText) screen.findViewById(R.id.internal_settings_version)).getText().toString());
        assertTrue(((Switch) screen.findViewById(R.id.internal_settings_configuration_mode)).isChecked());
        assertEquals(screen.getString(R.string.internal_settings_update_done, 0), install(screen, 0));
        assertEquals(0, App.activeConfigurationVersion());
    }

    @Test
    public void missingOrInvalidConfigurationIsNotInstalled() throws IOException {
        CustomSettingsActivity screen = open().get();
        // Version 9 is not served, and 30000000000 lies past the int range; both report failure,
        // the second echoing the number as text.
        assertEquals(screen.getString(R.string.internal_settings_update_failed, 9), install(screen, 9));
        assertEquals(screen.getString(R.string.internal_settings_update_failed, "30000000000"), install(screen, 30000000000L));
        // Version 77 is served, but its config.json is not valid JSON, so it fails on content
        // rather than on a missing file.
        File broken = new File(SERVED, "77/android/bundle.zip");
        broken.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(broken))) {
            zip.putNextEntry(new ZipEntry("bundle/config.json"));
            zip.write("{ not json".getBytes());
        }
        try {
            assertEquals(screen.getString(R.string.internal_settings_update_failed, 77), install(screen, 77));
        } finally {
            // File.delete removes only empty directories, so the zip goes first, then 77/android,
            // then 77.
            broken.delete();
            broken.getParentFile().delete();
            broken.getParentFile().getParentFile().delete();
        }
        assertEquals(0, App.activeConfigurationVersion());
    }

    /** Leaves what an earlier run left after installing the served configuration 1: its unpacked files, version and admin code. */
    static void installedBeforeStart(Context context, int version, String configJson) {
        // Unpacks every entry of the served configuration 1 bundle into bundles/<version> under
        // the files directory, whatever version is being faked.
        File container = new File(context.getFilesDir(), "bundles/" + version);
        try (InputStream in = Files.newInputStream(new File(SERVED, "1/android/bundle.zip").toPath()); ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                File file = new File(container, entry.getName());
                file.getParentFile().mkdirs();
                // For config.json, a non-null configJson replaces the entry's bytes; the unread
                // entry data is skipped by the next getNextEntry call.
                Files.write(file.toPath(), entry.getName().endsWith("config.json") && configJson != null ? configJson.getBytes() : zip.readAllBytes());
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // commit writes synchronously, so the version and admin code are stored before
        // super.onCreate runs.
        context.getSharedPreferences("BoltUserDefaults", Context.MODE_PRIVATE).edit()
                .putInt("com.altero.pugpigbolt.activeConfigurationVersion", version)
                .putString("com.altero.pugpigbolt.adminmodecode", "preview").commit();
    }

    /** The app as it starts after configuration 1 was installed. */
    public static class AfterInstall extends BoltApplication {
        @Override
        public void onCreate() {
            // Runs first so the saved state is already there when super.onCreate starts the app.
            installedBeforeStart(this, 1, null);
            super.onCreate();
        }
    }

    /** The app as it starts when the installed configuration 2 is broken. */
    public static class AfterBrokenInstall extends BoltApplication {
        @Override
        public void onCreate() {
            // Configuration 2 gets the served bundle's files but an unparsable config.json, and
            // its version is recorded as active.
            installedBeforeStart(this, 2, "{ not json");
            super.onCreate();
        }
    }
}
