/*
 * Binds three controls to app settings: the configuration-mode switch writes on every toggle, the
 * admin code is saved when the screen pauses, and the version field is read only when update is
 * tapped. For a non-zero version, the background executor fetches the zip from that version's
 * configuration URL with OkHttp, unpacks it into the version's bundle container and runs
 * BoltBundle validation, and only a full success changes the active version. The outcome is posted
 * back to the status text on the UI thread.
 */
package com.altero.pugpigbolt.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Internal settings: configuration mode, the admin code and the configuration version. Updating
 * downloads that version's bundle, unpacks and validates it, and makes it the one loaded at the next
 * start.
 */
public class CustomSettingsActivity extends SubSettingActivity {

    private EditText adminCode;
    private TextView status;

    @Override
    protected String getToolbarTitle() {
        return StringUtils.getLocalisableString(R.string.internal_settings_title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View content = inflateContent(R.layout.view_internal_settings);

        Switch configurationMode = content.findViewById(R.id.internal_settings_configuration_mode);
        configurationMode.setText(StringUtils.getLocalisableString(R.string.internal_settings_configuration_mode));
        configurationMode.setChecked(App.isConfigurationModeActive());
        configurationMode.setOnCheckedChangeListener((button, checked) -> App.setConfigurationModeActive(checked));

        ((TextView) content.findViewById(R.id.internal_settings_admin_code_label)).setText(StringUtils.getLocalisableString(R.string.internal_settings_admin_code));
        adminCode = content.findViewById(R.id.internal_settings_admin_code);
        // Edits are saved only in onPause, so a download started before pausing sends the code
        // that was stored earlier, not the text in this field.
        adminCode.setText(App.getAdminModeCode());

        ((TextView) content.findViewById(R.id.internal_settings_version_label)).setText(StringUtils.getLocalisableString(R.string.internal_settings_configuration_version));
        EditText version = content.findViewById(R.id.internal_settings_version);
        // Prefilled with the active version, so tapping update without edits fetches the active
        // version again.
        version.setText(String.valueOf(App.activeConfigurationVersion()));
        status = content.findViewById(R.id.internal_settings_status);

        Button update = content.findViewById(R.id.internal_settings_update);
        update.setText(StringUtils.getLocalisableString(R.string.internal_settings_update));
        // The permission is read once at creation; when updates are not allowed the button is
        // disabled and the status says so.
        update.setEnabled(AppUtils.allowConfigUpdates());
        if (!AppUtils.allowConfigUpdates()) {
            status.setText(StringUtils.getLocalisableString(R.string.internal_settings_updates_disabled));
        }
        update.setOnClickListener(v -> {
            String text = version.getText().toString();
            try {
                // Empty input does nothing; text that is not a number, or is outside the int
                // range, reports failure with the text as typed.
                if (!TextUtils.isEmpty(text)) {
                    installConfiguration(Integer.parseInt(text));
                }
            } catch (NumberFormatException e) {
                status.setText(StringUtils.getLocalisableString(R.string.internal_settings_update_failed, text));
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Trimmed, so spaces around a pasted code are not sent in the request header.
        App.setAdminModeCode(adminCode.getText().toString().trim());
    }

    private void installConfiguration(int version) {
        // Version 0 is recorded at once, with no download or validation.
        if (version == 0) {
            App.setActiveConfigurationVersion(0);
            status.setText(StringUtils.getLocalisableString(R.string.internal_settings_update_done, version));
            return;
        }
        App.INSTANCE.backgroundExecutor.execute(() -> {
            // The && skips validation when the download fails, and the active version changes only
            // when both steps succeed, so a failed attempt leaves the previous version active.
            boolean installed = downloadBundle(version) && new BoltBundle(version).validate();
            if (installed) {
                App.setActiveConfigurationVersion(version);
            }
            // Views may be touched only on the UI thread, hence the post back from the executor.
            runOnUiThread(() -> status.setText(StringUtils.getLocalisableString(
                    installed ? R.string.internal_settings_update_done : R.string.internal_settings_update_failed, version)));
        });
    }

    private boolean downloadBundle(int version) {
        String url = App.getConfigurationUrlForVersion(version);
        File container = new File(BoltBundle.getLocalBundleContainerPathForVersion(version));
        Request.Builder request = new Request.Builder().url(url);
        // The admin code header is sent only when a non-empty code is stored.
        if (!TextUtils.isEmpty(App.getAdminModeCode())) {
            request.header("x-pugpig-admin-code", App.getAdminModeCode());
        }
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            // A non-success response or a missing body is logged with its HTTP code and counts as
            // failure; try-with-resources closes the response on every path.
            if (!response.isSuccessful() || response.body() == null) {
                App.getLog().w("Configuration %d download failed: HTTP %d", version, response.code());
                return false;
            }
            unzip(response.body().byteStream(), container);
            return true;
        } catch (IOException e) {
            App.getLog().w("Configuration %d download failed: %s", version, e.getLocalizedMessage());
            return false;
        }
    }

    private static void unzip(InputStream input, File directory) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(input)) {
            byte[] buffer = new byte[8192];
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                File file = new File(directory, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parent folders are created for every file, because an archive need not list a
                // directory before the files inside it.
                file.getParentFile().mkdirs();
                try (OutputStream output = new FileOutputStream(file)) {
                    // Copies in 8 KB chunks until read signals the end of the current entry.
                    for (int n = zip.read(buffer); n > 0; n = zip.read(buffer)) {
                        output.write(buffer, 0, n);
                    }
                }
            }
        }
    }
}
