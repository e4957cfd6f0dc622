/*
 * Shows a settings row's saved stories under a toolbar titled by the localisable string named
 * settings_menu_ plus the row's settings key. The tab name and settings key from the intent are
 * passed to the SavedTimelineFragment.
 */
package com.altero.pugpigbolt.ui;

import android.os.Bundle;

import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.ui.fragment.SavedTimelineFragment;
import com.altero.pugpigbolt.ui.fragment.SettingsFragment;
import com.altero.pugpigbolt.util.StringUtils;

/**
 * The saved stories screen of a settings row: hosts a SavedTimelineFragment.
 */
public class SavedTimelineActivity extends SubSettingActivity {

    @Override
    protected String getToolbarTitle() {
        return StringUtils.getNamedLocalisableString("settings_menu_" + getIntent().getStringExtra(SettingsFragment.SETTINGS_KEY));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Added only on first creation; after recreation the existing fragment in R.id.container
        // is restored.
        if (savedInstanceState == null) {
            String tab = getIntent().getStringExtra(SettingsFragment.TAB_NAME);
            String settingsName = getIntent().getStringExtra(SettingsFragment.SETTINGS_KEY);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, SavedTimelineFragment.create(tab, settingsName))
                    .commit();
        }
    }
}
