/*
 * Lists each name from the auth's available icons as a row with its drawable and a radio button,
 * and rebuilds the whole list whenever the auth reports an icon change or a row is tapped. Which
 * icon is current is never stored here; it is read back from the package manager's enabled state
 * of that name's component. The change listener is registered under this activity's hashCode and
 * removed under the same key in onDestroy.
 */
package com.altero.pugpigbolt.ui;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.ui.fragment.SettingsFragment;
import com.altero.pugpigbolt.util.StringUtils;

/**
 * The app icon picker: the icons the reader may use, the current one checked.
 */
public class CustomIconsActivity extends SubSettingActivity {

    private LinearLayout items;

    @Override
    protected String getToolbarTitle() {
        // The title comes from a localised string named after the settings key in the intent, with
        // the generic title used when that lookup is empty.
        String title = StringUtils.getNamedLocalisableString("settings_menu_" + getIntent().getStringExtra(SettingsFragment.SETTINGS_KEY));
        return !TextUtils.isEmpty(title) ? title : StringUtils.getLocalisableString(R.string.custom_icons_title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View content = inflateContent(R.layout.view_list_screen);
        items = content.findViewById(R.id.list_screen_items);
        // Registered before the first draw so later icon changes redraw the list; onDestroy
        // removes it by the same hashCode key.
        App.getAuth().addOnCustomIconsChanged(hashCode(), this::showIcons);
        showIcons();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        App.getAuth().removeOnCustomIconsChanged(hashCode());
    }

    private void showIcons() {
        items.removeAllViews();
        LayoutInflater inflater = getLayoutInflater();
        for (String name : App.getAuth().getAvailableIcons()) {
            View row = inflater.inflate(R.layout.view_custom_icon_row, items, false);
            ((ImageView) row.findViewById(R.id.custom_icon_image)).setImageDrawable(AppUtils.getIconFromAppActivity(name));
            RadioButton button = row.findViewById(R.id.custom_icon_name);
            button.setText(name);
            button.setChecked(isCurrentIcon(name));
            // Tapping the current icon only redraws; any other icon is switched through AppUtils
            // first, and the redraw then re-reads every radio state from the package manager. Row
            // and button share this listener, so a tap on either acts the same.
            View.OnClickListener select = v -> {
                if (!isCurrentIcon(name)) {
                    AppUtils.setApplicationIcon(name, name, this);
                }
                showIcons();
            };
            row.setOnClickListener(select);
            button.setOnClickListener(select);
            items.addView(row);
        }
    }

    private boolean isCurrentIcon(String name) {
        PackageManager packageManager = getPackageManager();
        ComponentName component = AppUtils.getAppComponentName(name);
        int state = packageManager.getComponentEnabledSetting(component);
        // An explicit enabled or disabled setting decides directly; in the default state the
        // answer is the enabled flag declared for the component.
        if (state != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
            return state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        }
        try {
            return packageManager.getActivityInfo(component, PackageManager.MATCH_DISABLED_COMPONENTS).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            // A name with no matching component is never the current icon.
            return false;
        }
    }
}
