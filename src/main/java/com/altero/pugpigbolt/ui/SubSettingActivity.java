/*
 * Base screen for settings sub-pages. onCreate sets the data-bound layout, passes the app theme to
 * the binding and installs the toolbar as the action bar. It then colours the status bar and shows
 * an up arrow with the getToolbarTitle text in the theme's toolbar font. Subclasses override
 * getToolbarTitle and call inflateContent only after super.onCreate, because binding is null until
 * then.
 */
package com.altero.pugpigbolt.ui;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.databinding.DataBindingUtil;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.ActivitySubSettingBinding;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.util.ThemeUtils;

public class SubSettingActivity extends BaseActivity {

    protected ActivitySubSettingBinding binding = null;

    /**
     * The default is an empty title; onCreate reads it once, so an override cannot rely on fields
     * a subclass sets after super.onCreate.
     */
    protected String getToolbarTitle() {
        return "";
    }

    /**
     * Inflates a layout into the page's content container and returns it.
     */
    protected View inflateContent(int layoutId) {
        // Passing false gives the view the container's layout params without attaching it, so the
        // addView below attaches it exactly once.
        View content = getLayoutInflater().inflate(layoutId, binding.container, false);
        binding.container.addView(content);
        return content;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = DataBindingUtil.setContentView(this, R.layout.activity_sub_setting);
        binding.setTheme(App.getTheme());

        setSupportActionBar(binding.toolbar);

        ThemeUtils.themeStatusBar(getWindow(), App.getTheme().getSettings_toolbar_backgroundColour());

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(BoltTheme.styledStringWithFont(getToolbarTitle(), App.getTheme().getSettings_toolbar_titleFont()));
        }

        // Reads the navigation icon that the up setting above put on the toolbar and replaces it
        // with a version tinted in the theme's toolbar tint colour.
        binding.toolbar.setNavigationIcon(BoltTheme.getTintedDrawable(binding.toolbar.getNavigationIcon(), App.getTheme().getSettings_toolbar_tintColour()));
    }

}
