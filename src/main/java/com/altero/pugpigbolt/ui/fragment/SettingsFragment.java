/*
 * Builds a settings screen from the "menu" array of the configured tab whose name arrives in the
 * fragment arguments. Each entry's "type" picks a PreferenceType, consecutive entries with the
 * same "groupname" share one themed category, and a factory per type builds the row. Most row
 * clicks first report an analytics event and then open an activity, a dialog, a deep link or a
 * provider command. Auth and custom-icon listeners, registered in onCreateView and removed in
 * onDestroy under the fragment's hashCode, refresh the account rows, banner rows and icon row
 * after the screen is built. List scroll state is saved in onPause into a static field and
 * restored when the list view is recreated. Three nested Preference subclasses apply theme colours
 * and fonts, host toggle-button groups and render configurable banners.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.res.ResourcesCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.PreferenceViewHolder;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.slider.Slider;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.net.Auth;
import com.altero.pugpigbolt.net.analytics.Analytics;
import com.altero.pugpigbolt.net.analytics.CommandHandler;
import com.altero.pugpigbolt.ui.CustomIconsActivity;
import com.altero.pugpigbolt.ui.CustomSettingsActivity;
import com.altero.pugpigbolt.ui.EditTimelinesActivity;
import com.altero.pugpigbolt.ui.LogActivity;
import com.altero.pugpigbolt.ui.SavedTimelineActivity;
import com.altero.pugpigbolt.ui.SubscribeActivity;
import com.altero.pugpigbolt.ui.WebContentActivity;
import com.altero.pugpigbolt.ui.util.Display;
import com.altero.pugpigbolt.ui.util.LogOutForm;
import com.altero.pugpigbolt.util.BitmapUtils;
import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.StringUtils;

import java.net.URL;
import java.time.temporal.TemporalAmount;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A preference fragment whose rows depend on the tab name, so it should be built through create()
 * so that the name reaches onCreatePreferences through the arguments.
 */
public class SettingsFragment extends PreferenceFragmentCompat {
    /**
     * Intent extra key that intentForField fills with the settings item name, which may be null
     * for the version row.
     */
    public static final String SETTINGS_KEY = "SETTINGS_KEY";
    /**
     * Used both as the argument key holding the tab name and as the intent extra carrying that
     * name to launched activities.
     */
    public static final String TAB_NAME = "TAB_NAME";
    /**
     * Prefix for category keys: the group name is appended, so the group "account" gives the key
     * "PREFERENCE_CATEGORYaccount".
     */
    private static final String PREFERENCE_CATEGORY = "PREFERENCE_CATEGORY";

    // Settings item types; names match the "type" values of the tab's menu entries
    private enum PreferenceType {
        /**
         * Types are parsed with valueOf, so a menu entry's "type" must match a constant exactly,
         * including case and underscores. Names such as voucher, store and store_subscriptions
         * also serve as row keys for account rows, even though no menu factory uses them.
         */
        account,
        custom_banner,
        custom_icon,
        darkmode,
        edition_auto_archive,
        edition_downloader,
        edittimelines,
        link_subscription,
        store,
        store_subscriptions,
        saved_timeline,
        textresize,
        url,
        version,
        voucher,
        web,
        zendesk_helpdesk,
        zendesk_tickets
    }

    /**
     * Static, so one saved list position is shared by every instance: whichever settings list
     * paused last supplies the state restored in onCreateRecyclerView. It is null until the first
     * onPause.
     */
    private static Parcelable layoutState;
    /**
     * Set only when an account entry is built; while it is null, updateAuthenticationPreferences
     * skips the account rows and refreshes only banners.
     */
    private String accountCategoryKey;
    private final BoltTheme theme = App.getTheme();
    private final BoltConfig config = App.getConfig();
    /**
     * Every banner built by this fragment, kept so that an auth change can re-render each one with
     * fresh user info.
     */
    private final List<CustomBannerPreference> customBannerPreferences = new ArrayList<>();
    /**
     * Run at the start of each onCreateView; it is held only in this field, not in the arguments
     * bundle.
     */
    private Runnable onCreateViewListener;
    /**
     * Tab name read in onCreatePreferences and reused in deep-link paths, intent extras and the
     * analytics screen name; it is empty when no name is supplied.
     */
    private String settingsName;

    /**
     * The tab name goes into the arguments so that it survives fragment recreation, while the view
     * listener is attached directly to this instance.
     */
    public static SettingsFragment create(String settingsName, Runnable onCreateViewListener) {
        Bundle args = new Bundle();
        SettingsFragment fragment = new SettingsFragment();
        args.putString(TAB_NAME, settingsName);
        fragment.setArguments(args);
        fragment.setOnCreateViewListener(onCreateViewListener);
        return fragment;
    }

    // Create toggle button group preferences (user can select one option)
    private Preference createButtonToggleGroupPreference(@NonNull Context context, String title, String summary, List<MaterialButton> buttons, int checkedIndex, MaterialButtonToggleGroup.OnButtonCheckedListener onButtonCheckedListener) {
        // The row keeps checkedIndex and re-applies it on every bind, so the selection survives
        // view recycling.
        Preference buttonsPreference = new ButtonToggleGroupPreference(context, buttons, checkedIndex, onButtonCheckedListener);
        buttonsPreference.setTitle(title);
        buttonsPreference.setSummary(summary);

        return buttonsPreference;
    }

    // Create a reusable customisable banner preference
    private CustomBannerPreference createCustomBannerPreference(String name, JSONObject params) {
        // getContext() may be null if the fragment is detached, and the banner is then built with
        // a null context.
        Context context = getContext();
        CustomBannerPreference customBannerPreference = new CustomBannerPreference(context);
        // populate runs before any bind, so here it only stores the name and params; the drawing
        // happens once onBindViewHolder supplies a holder.
        customBannerPreference.populate(name, params);
        // Registered so that updateAuthenticationPreferences can call update() on this banner when
        // the auth state changes.
        customBannerPreferences.add(customBannerPreference);

        return customBannerPreference;
    }

    // Create a reusable image picker preference
    private Preference createCustomIconPreference(String name) {
        // Title comes from the localisable string "settings_menu_<name>".
        String title = getSettingsItemTitle(name);
        Preference.OnPreferenceClickListener listener = createSettingsItemClickListener(name, settingsName, preference -> {
            if (getActivity() != null) {
                // For custom_icon, intentForField always returns a CustomIconsActivity intent
                // carrying the tab and item names.
                Intent intent = intentForField(name, settingsName, PreferenceType.custom_icon, getActivity());
                launchActivity(intent);
            }

            return true;
        });

        // The row is shown only when more than one icon is available. The lookup goes by the
        // "custom_icon" key, which this row receives only after it is returned, so its visibility
        // is settled by the call at the end of onCreatePreferences and by icon-change events.
        updateCustomIconPreferences();

        return createPreference(getContext(), title, null, listener);
    }

    // Create a reusable custom provider preference
    private Preference createCustomProviderPreference(String name, String data, String providerName) {
        String title = getSettingsItemTitle(name);
        Preference.OnPreferenceClickListener listener = createSettingsItemClickListener(name, settingsName, preference -> {
            if (getActivity() != null) {
                // The provider is looked up by a fully qualified class name built from the fixed
                // package prefix plus providerName.
                Analytics provider = App.getAnalytics().getProviderByName("com.altero.pugpigbolt.net.analytics." + providerName);
                // Only providers that also implement CommandHandler act on the click; for any
                // other provider, or none, the click is still reported to analytics and consumed.
                if (provider instanceof CommandHandler) {
                    CommandHandler providerCommandHandler = (CommandHandler)provider;
                    // data is the menu entry's type name, so each type sharing this provider sends
                    // its own command string.
                    providerCommandHandler.executeCommand(getActivity(), data);
                }
            }

            return true;
        });

        return createPreference(getContext(), title, null, listener);
    }

    // Create edition auto archive preferences (toggle which defines duration for archiving)
    private Preference createEditionAutoArchivePreferences(String name) {
        Context context = getContext();
        // A null return makes onCreatePreferences skip the row; if the category was new and stays
        // empty, it is removed when the next group starts.
        if (context == null) return null;

        // Get auto archive durations and find position of saved duration
        ArrayList<TemporalAmount> archiveDurations = App.getConfig().autoArchive.options;
        TemporalAmount defaultAutoArchiveDuration = App.getConfig().autoArchive.defaultOption;
        TemporalAmount storedAutoArchivePeriod = App.getEditionLibrary().getAutoArchivePeriod();
        // The stored period is used when it is one of the options, otherwise the configured
        // default. Example: options [1 week, 1 month, 3 months], stored 2 weeks and default 1
        // month gives index 1.
        int selectedIndex = archiveDurations.indexOf(archiveDurations.contains(storedAutoArchivePeriod) ? storedAutoArchivePeriod : defaultAutoArchiveDuration);
        // Colours for unselected [0] and selected [1] states
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_checked},
                new int[]{android.R.attr.state_checked},
        };
        // A ColorStateList uses the first state row that matches, so the unchecked row must come
        // first and the colours must stay in the same order as the states.
        int[] colours;
        // Text fill
        colours = new int[]{
                App.getTheme().getSettings_auto_archive_textColour(),
                App.getTheme().getSettings_auto_archive_selected_textColour()
        };
        // Text colour switches between the plain and selected theme colours as the button's
        // checked state changes.
        ColorStateList textFill = new ColorStateList(states, colours);
        // Background colour
        colours = new int[]{
                App.getTheme().getSettings_auto_archive_backgroundColour(),
                App.getTheme().getSettings_auto_archive_selected_backgroundColour()};
        // The background tint follows the same unchecked and checked pair.
        ColorStateList backgroundColor = new ColorStateList(states, colours);

        // Create all buttons
        List<MaterialButton> buttons = archiveDurations.stream().map(duration -> {
            // Built with the app's boltOutlineButton style attribute, which supplies the default
            // stroke read below.
            MaterialButton button = new MaterialButton(context, null, R.attr.boltOutlineButton);
            button.setText(StringUtils.autoArchiveStringFromTemporalAmount(duration));
            // The id is the option's position, and the checked listener uses that id as an index
            // back into archiveDurations. indexOf returns the first match, so two equal durations
            // would share the first index.
            button.setId(archiveDurations.indexOf(duration));
            button.setAllCaps(false);
            // Removes the width cap so the toggle group can stretch buttons across the row.
            button.setMaxWidth(Integer.MAX_VALUE);
            button.setTypeface(App.getTheme().getSettings_auto_archive_font());

            button.setTextColor(textFill);
            button.setBackgroundTintList(backgroundColor);

            int defaultColor = theme.getSettings_auto_archive_selected_backgroundColour();
            // Keeps the style's unchecked stroke colour when the style defines one, and otherwise
            // falls back to the selected background colour.
            int borderColor = button.getStrokeColor() != null ? button.getStrokeColor().getColorForState(new int[]{-android.R.attr.state_checked}, theme.getSettings_auto_archive_selected_backgroundColour()) : defaultColor;

            // Checked buttons get a border in the selected background colour, so the border blends
            // into the fill.
            button.setStrokeColor(new ColorStateList(states, new int[]{
                    borderColor,
                    theme.getSettings_auto_archive_selected_backgroundColour()
            }));

            return button;
        }).collect(Collectors.toList());

        // The toggle group reports both checks and unchecks; only a check is persisted, and
        // buttonIndex is the checked button's id, which is its position in the list.
        MaterialButtonToggleGroup.OnButtonCheckedListener onButtonCheckedListener = (materialButtonToggleGroup, buttonIndex, isChecked) -> {
            if (isChecked) {
                App.getEditionLibrary().setAutoArchivePeriod(archiveDurations.get(buttonIndex));
            }
        };

        // Title and subtitle come from "settings_menu_<name>" and "settings_menu_<name>_subtitle".
        return createButtonToggleGroupPreference(context, getSettingsItemTitle(name), getSettingsItemSubtitle(name), buttons, selectedIndex, onButtonCheckedListener);
    }

    // Create a reusable edition downloader preference. It removes all downloaded editions after confirmation
    private Preference createEditionDownloaderPreference(String name) {
        // The title comes from a fixed string resource, not from the menu entry's name.
        String title = StringUtils.getLocalisableString(R.string.settings_edition_downloader_delete_all);
        Preference.OnPreferenceClickListener onPreferenceClickListener = createSettingsItemClickListener(name, settingsName, preference -> {
            Context context = getContext();
            if (context != null) {
                // The positive slot carries the cancel label and only dismisses the dialog. The
                // delete label sits on the negative slot, which is the only path that calls
                // undownloadAll.
                new AlertDialog.Builder(context, R.style.ThemeOverlay_AppCompat_Dialog_Alert)
                        .setTitle(StringUtils.getLocalisableString(R.string.settings_edition_downloader_alert_title))
                        .setMessage(StringUtils.getLocalisableString(R.string.settings_edition_downloader_alert_message))
                        .setPositiveButton(StringUtils.getLocalisableString(R.string.settings_edition_downloader_alert_cancel), null)
                        .setNegativeButton(StringUtils.getLocalisableString(R.string.settings_edition_downloader_alert_delete), (dialog, which) -> App.getEditionLibrary().undownloadAll())
                        .setCancelable(true).show();
            }

            return true;
        });
        // No summary is shown; the confirmation dialog carries the explanation.
        return createPreference(getContext(), title, null, onPreferenceClickListener);
    }

    // Create a reusable preference
    private Preference createPreference(@NonNull Context context, String title, String summary, Preference.OnPreferenceClickListener onPreferenceClickListener) {
        // Same as the five-argument form with no extra bind hook.
        return createPreference(context, title, summary, onPreferenceClickListener, null);
    }

    private Preference createPreference(@NonNull Context context, String title, String summary, Preference.OnPreferenceClickListener onPreferenceClickListener, IRunnableWith<PreferenceViewHolder> onBindViewHolder) {
        // An anonymous SettingsPreference, so theme styling runs in super.onBindViewHolder before
        // the optional hook, and the hook can override that styling.
        Preference preference = new SettingsPreference(context) {
            @Override
            public void onBindViewHolder(PreferenceViewHolder holder) {
                super.onBindViewHolder(holder);
                if (onBindViewHolder != null) {
                    onBindViewHolder.run(holder);
                }
            }
        };
        preference.setTitle(title);
        preference.setSummary(summary);
        preference.setOnPreferenceClickListener(onPreferenceClickListener);
        // Removes the empty icon column so the text aligns with the row's leading edge.
        preference.setIconSpaceReserved(false);

        return preference;
    }

    // Section label for preferences
    private PreferenceCategory createPreferenceCategory(Context context, String title) {
        // Font and colours are read once from the theme when the category is created, not on each
        // bind.
        PreferenceCategory category = new PreferenceCategory(context) {
            final Typeface font = theme.getSettings_list_sectionHeader_font();
            final int headerColour = theme.getSettings_list_sectionHeader_font_colour();
            final int detailColour = theme.getSettings_list_sectionDetail_font_colour();

            @Override
            public void onBindViewHolder(PreferenceViewHolder holder) {
                super.onBindViewHolder(holder);
                // A category whose title and summary are both empty collapses to zero height, so
                // an unnamed group shows no header gap.
                if (TextUtils.isEmpty(getTitle()) && TextUtils.isEmpty(getSummary())) {
                    // adjust the size if no text
                    holder.itemView.getLayoutParams().height = 0;
                    holder.itemView.setMinimumHeight(0);
                } else {
                    TextView tv = (TextView)holder.findViewById(android.R.id.title);
                    tv.setTextColor(headerColour);
                    tv.setTypeface(font);

                    tv = (TextView)holder.findViewById(android.R.id.summary);
                    // The summary may hold multi-line auth messages set by
                    // updateAccountPreferences, so it is not limited to one line.
                    tv.setSingleLine(false);
                    tv.setTextColor(detailColour);
                    tv.setTypeface(font);

                    // Holders are recycled, so the height must be restored here; otherwise a
                    // holder collapsed for an empty category would stay at zero height when
                    // reused.
                    holder.itemView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
            }
        };
        category.setTitle(title);
        category.setIconSpaceReserved(false);

        return category;
    }

    // Create a reusable saved timeline preference
    private Preference createSavedTimelinePreference(String name) {
        String title = getSettingsItemTitle(name);
        Preference.OnPreferenceClickListener listener = createSettingsItemClickListener(name, settingsName, preference -> {
            if (getActivity() != null) {
                // saved_timeline always maps to a SavedTimelineActivity intent in intentForField.
                Intent intent = intentForField(name, settingsName, PreferenceType.saved_timeline, getActivity());
                launchActivity(intent);
            }

            return true;
        });

        // Passing null as the hook gives the same result as the four-argument overload.
        return createPreference(getContext(), title, null, listener, null);
    }

    // Log analytics before executing listener for preference
    private static Preference.OnPreferenceClickListener createSettingsItemClickListener(String settingsItem, String tabName, Preference.OnPreferenceClickListener onPreferenceClickListener) {
        // Analytics is recorded on every click before the real action, and the wrapped listener's
        // return value decides whether the click counts as handled.
        return preference -> {
            // Example: tab "Settings" and item "help" give the path "/t/Settings/help".
            String deepLinkPath = SettingsFragment.getSettingsItemDeepLinkPath(settingsItem, tabName);
            App.getAnalytics().trackSettingsItemSelected(deepLinkPath, SettingsFragment.getSettingsItemTitle(settingsItem));

            return onPreferenceClickListener.onPreferenceClick(preference);
        };
    }

    /**
     * Every bind reconfigures the title, icons and slider from the current theme, config and
     * active font size, so the row reflects changes made elsewhere once it is rebound.
     */
    private Preference createTextResizePreference(Context context, String name) {
        Preference textSizePreference = new SettingsPreference(context) {
            @Override
            public void onBindViewHolder(PreferenceViewHolder holder) {
                super.onBindViewHolder(holder);
                TextView titleTextView = (TextView) holder.findViewById(android.R.id.title);
                titleTextView.setTypeface(theme.getSettings_textresize_title_font());
                titleTextView.setTextColor(theme.getSettings_textresize_title_font_colour());
                // The title is set here as well as in setTitle below, so the bound view always
                // shows the localised name.
                titleTextView.setText(getSettingsItemTitle(name));

                int imageTintColor = theme.getSettings_textresize_image_tint_colour();
                ImageView iconSmallerImageView = (ImageView) holder.findViewById(R.id.settings_textresize_icon_smaller);
                // Both icons take the same tint colour from the theme.
                iconSmallerImageView.setImageDrawable(BoltTheme.getTintedDrawable(theme.getSettings_textresize_smaller_image(), imageTintColor));
                ImageView iconLargerImageView = (ImageView) holder.findViewById(R.id.settings_textresize_icon_larger);
                iconLargerImageView.setImageDrawable(BoltTheme.getTintedDrawable(theme.getSettings_textresize_larger_image(), imageTintColor));

                Slider textSizeSlider = (Slider) holder.findViewById(R.id.settings_textresize_selector);
                textSizeSlider.setTrackTintList(ColorStateList.valueOf(theme.getSettings_textresize_slider_tint_colour()));
                // Tick marks use the row background colour, which makes them blend into the row.
                textSizeSlider.setTickTintList(ColorStateList.valueOf(App.getTheme().getSettings_list_row_backgroundColour()));
                textSizeSlider.setThumbTintList(ColorStateList.valueOf(theme.getSettings_textresize_slider_thumb_colour()));

                textSizeSlider.setValueFrom(0);
                // The slider moves through indices into config.fontSizes, not through sizes. Five
                // sizes give the range 0 to 4, and an empty list gives 0 to 0.
                textSizeSlider.setValueTo(Math.max(config.fontSizes.size() - 1, 0));
                // Starts at the index of the currently active size, as found by
                // fontSizeIndexForSize.
                textSizeSlider.setValue(config.fontSizeIndexForSize(App.activeFontSize()));
                textSizeSlider.setContentDescription(StringUtils.getLocalisableString(R.string.settings_textsize_accessibility, App.activeFontSize()));
                // Each whole-number step maps to one font size; the bounds check keeps an index
                // past the end of the list from reaching fontSizes.get.
                textSizeSlider.addOnChangeListener((slider, value, fromUser) -> {
                    int intValue = (int) value;
                    if (intValue < config.fontSizes.size()) {
                        App.setActiveFontSize(config.fontSizes.get(intValue));
                        // The accessibility description is refreshed with the new size, so screen
                        // readers announce the current value.
                        slider.setContentDescription(StringUtils.getLocalisableString(R.string.settings_textsize_accessibility, App.activeFontSize()));
                    }
                });

                // The label shows the actual size, not the index: with sizes [12, 14, 16], index 2
                // shows "16", and an index outside the list shows an empty label.
                textSizeSlider.setLabelFormatter(value -> {
                    int intValue = (int) value;
                    if (intValue < config.fontSizes.size()) {
                        return String.valueOf(config.fontSizes.get(intValue));
                    }
                    return "";
                });
            }
        };

        // The preference library shows the title view only for a preference with a title.
        textSizePreference.setTitle(getSettingsItemTitle(name));
        // The widget layout holds the slider and the smaller and larger icons looked up during
        // binding.
        textSizePreference.setWidgetLayoutResource(R.layout.view_settings_textresize);
        textSizePreference.setIconSpaceReserved(false);

        return textSizePreference;
    }

    // Create edit timelines preference
    private Preference createTimelinePreference(String name) {
        // Title and summary come from fixed string resources, independent of the entry name.
        String title = StringUtils.getLocalisableString(R.string.settings_edit_timelines);
        String summary = StringUtils.getLocalisableString(R.string.settings_edit_timelines_summary);
        Preference.OnPreferenceClickListener listener = createSettingsItemClickListener(name, settingsName, (preference -> {
            if (getActivity() != null) {
                // edittimelines maps to an EditTimelinesActivity intent.
                launchActivity(intentForField(name, settingsName, PreferenceType.edittimelines, getActivity()));
            }
            return true; // indicate we've handled this click
        }));

        return createPreference(getContext(), title, summary, listener);
    }

    // Create a reusable URL preference
    private Preference createUrlPreference(String name) {
        String title = getSettingsItemTitle(name);
        Preference.OnPreferenceClickListener listener = createSettingsItemClickListener(name, settingsName, preference -> {
            // The URL is looked up as the localisable string "settings_menu_<name>_url"; when it
            // is empty, nothing opens but the click still counts as handled.
            String localisableUrl = StringUtils.getNamedLocalisableString(String.format("settings_menu_%s_url", name));
            if (!TextUtils.isEmpty(localisableUrl)) {
                App.handleDeepLink(getContext(), Uri.parse(localisableUrl), false);
            }

            return true;
        });

        return createPreference(getContext(), title, null, listener);
    }

    /**
     * Builds the version row; its click and long-click handlers are not wrapped in the analytics
     * listener.
     */
    private Preference createVersionPreference() {
        String bitriseBuildNumber = getResources().getString(R.string.bitrise_build_number);
        String boltBuild = Integer.toString(getResources().getInteger(R.integer.app_version_code));
        // Example: version code 120 and build number "45" give "120 build 45"; an empty build
        // number leaves just "120".
        if (!bitriseBuildNumber.isEmpty()) {
            boltBuild = boltBuild + " build " + bitriseBuildNumber;
        }
        String boltVersion = App.getContext().getString(R.string.app_version_name);

        String versionTitle = StringUtils.getEnglishFormattedLocalisableString(R.string.version_info_title, boltVersion, boltBuild);
        // The message combines two fixed values with the timeline or storefront version and the
        // config version, all formatted through the English formatter.
        String versionMessage = StringUtils.getEnglishFormattedLocalisableString(R.string.version_info_message, "3.23.2", "8b0d6b99", App.getBoltTimelineOrStorefrontVersion(), App.getConfig().version);
        // Summary only; the row has no title, so these two lines make up the visible text.
        String summary = String.format("%s\n%s", versionTitle, versionMessage);

        // Hidden gesture: five taps within three seconds of the first tap open
        // CustomSettingsActivity. The counters live in this anonymous listener, so each version
        // row keeps its own count.
        Preference.OnPreferenceClickListener onPreferenceClickListener = new Preference.OnPreferenceClickListener() {
            final int CLICKS_NEEDED = 5;
            int internalSettingsTriggerCount = 0;
            long internalSettingsTriggerStartTime = 0;

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // A zero start time means no tap sequence is in progress, so this tap starts a new
                // three-second window.
                if (internalSettingsTriggerStartTime == 0) {
                    internalSettingsTriggerStartTime = new Date().getTime();
                }

                if (internalSettingsTriggerCount < CLICKS_NEEDED) {
                    // The first tap counts as 1. A tap after the three-second window resets both
                    // counters without counting, so the following tap starts afresh.
                    if (new Date().getTime() - internalSettingsTriggerStartTime < 3000) {
                        internalSettingsTriggerCount++;
                    } else {
                        internalSettingsTriggerCount = 0;
                        internalSettingsTriggerStartTime = 0;
                    }
                }

                // Once the fifth tap inside the window lands, both counters are cleared before
                // launching, so the next run needs another five taps.
                if (internalSettingsTriggerCount >= CLICKS_NEEDED) {
                    internalSettingsTriggerCount = 0;
                    internalSettingsTriggerStartTime = 0;
                    // The name is null here, so the launched intent's SETTINGS_KEY extra is null.
                    Intent intent = intentForField(null, settingsName, PreferenceType.version, getActivity());
                    launchActivity(intent);
                }

                // The click is reported as not handled.
                return false;
            }
        };

        // The hook runs after SettingsPreference styling, so the transparent background set in it
        // replaces the theme row colour.
        Preference preference = createPreference(getContext(), null, summary, onPreferenceClickListener, holder -> {
            // Go to logs screen on long click
            holder.itemView.setOnLongClickListener(v -> {
                final Context context = v.getContext();
                Intent intent = new Intent(context, LogActivity.class);
                launchActivity(intent);

                return true;
            });
            // Transparent background
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        });

        return preference;
    }

    // Provides a deep link uri path for settings screen item
    private static String getSettingsItemDeepLinkPath(String settingsItem, String tabName) {
        // Empty values become "UNKNOWN": tab "" and item "help" give "/t/UNKNOWN/help". Locale.US
        // keeps the formatting independent of the device language.
        tabName = !TextUtils.isEmpty(tabName) ? tabName : "UNKNOWN";
        settingsItem = !TextUtils.isEmpty(settingsItem) ? settingsItem : "UNKNOWN";

        return String.format(Locale.US, "/t/%s/%s", tabName, settingsItem);
    }

    private static String getSettingsItemSubtitle(String name) {
        // Looks up the localisable string "settings_menu_<name>_subtitle".
        return StringUtils.getNamedLocalisableString("settings_menu_" + name + "_subtitle");
    }

    private static String getSettingsItemTitle(String name) {
        // Looks up the localisable string "settings_menu_<name>"; titles used for analytics go
        // through this same lookup.
        return StringUtils.getNamedLocalisableString("settings_menu_" + name);
    }

    // Get Intent for SettingsField
    private static Intent intentForField(String name, String settingsName, PreferenceType preferenceType, Context context) {
        // Same as the five-argument form with no query uri.
        return intentForField(name, settingsName, preferenceType, context, null);
    }

    /**
     * Only custom_icon, edittimelines, saved_timeline, version and web produce an intent; every
     * other type returns null, and callers with a null result have nothing to launch.
     */
    private static Intent intentForField(String name, String settingsName, PreferenceType preferenceType, Context context, Uri uri) {
        Intent intent = null;

        // create the intent and fill in any extra relevant data
        switch (preferenceType) {
            case account:
                break;
            case custom_banner:
                break;
            case custom_icon:
                intent = new Intent(context, CustomIconsActivity.class);
                break;
            case darkmode:
                break;
            case edition_auto_archive:
                break;
            case edition_downloader:
                break;
            case edittimelines:
                intent = new Intent(context, EditTimelinesActivity.class);
                break;
            case link_subscription:
                break;
            case store:
                break;
            case store_subscriptions:
                break;
            case saved_timeline:
                intent = new Intent(context, SavedTimelineActivity.class);
                break;
            case textresize:
                break;
            case url:
                break;
            case version:
                // The version type opens the internal CustomSettingsActivity rather than a version
                // screen.
                intent = new Intent(context, CustomSettingsActivity.class);
                break;
            case voucher:
                break;
            case web:
                intent = new Intent(context, WebContentActivity.class);
                final String preferencePageURLprefix = "settings_page_";
                final String preferenceUrlSuffix = "_url";

                // The page address comes from the bundle string "settings_page_<name>_url".
                Uri pageUri = Uri.parse(BoltBundle.activeBundle.getNamedLocalisableUrl(preferencePageURLprefix + name + preferenceUrlSuffix));
                // add query parems to the URI if we have any
                if (uri != null)
                    pageUri = pageUri.buildUpon().encodedQuery(uri.getEncodedQuery()).build();

                intent.setData(pageUri);
                // Theme colours are passed as extras so the web screen can match the settings
                // look.
                intent.putExtra("THEME_BACKGROUND", App.getTheme().getSettings_backgroundColour());
                intent.putExtra("THEME_TOOLBARTINT", App.getTheme().getSettings_toolbar_tintColour());
                intent.putExtra("THEME_TOOLBARBACKGROUND", App.getTheme().getSettings_toolbar_backgroundColour());
                // Passes the name of the theme font key, not a font object.
                intent.putExtra("THEME_TOOLBARFONT", "settings_toolbar_titleFont");
                intent.putExtra("SOURCE", "Settings");
                // Builds the screen name in the same "/t/<tab>/<item>" shape as
                // getSettingsItemDeepLinkPath, with the same "UNKNOWN" fallbacks.
                intent.putExtra("SCREENNAME", String.format(Locale.US, "/t/%s/%s", !TextUtils.isEmpty(settingsName) ? settingsName : "UNKNOWN", !TextUtils.isEmpty(name) ? name : "UNKNOWN"));
                break;
        }

        // Every intent that is built carries the tab name and item name.
        if (intent != null) {
            intent.putExtra(TAB_NAME, settingsName);
            intent.putExtra(SETTINGS_KEY, name);
        }

        return intent;
    }

    /**
     * Entry point for callers holding a type string: an unknown string returns null instead of
     * throwing from valueOf.
     */
    public static Intent intentForField(String name, String settingsName, String type, Context context, Uri extra) {
        try {
            PreferenceType preferenceType = PreferenceType.valueOf(type);
            return intentForField(name, settingsName, preferenceType, context, extra);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Does nothing when the fragment has no context, such as after it has been detached.
     */
    private void launchActivity(@NonNull Intent intent) {
        final Context context = getContext();
        if (context != null) {
            context.startActivity(intent);
        }
    }

    // Item for Account preferences
    private void populateAccountPreferences(PreferenceCategory category, String name) {
        // Adds the account, voucher, link-subscription, store and store-subscription rows straight
        // into the category and returns nothing, so onCreatePreferences keys none of them; each is
        // keyed here by its PreferenceType name.
        final Context context = getContext();
        final Auth auth = App.getAuth();
        String title, summary;
        Preference.OnPreferenceClickListener listener;

        // When not signed in through a third party, the click records a login event and opens
        // login; when signed in, it shows the log-out form.
        listener = createSettingsItemClickListener(name, settingsName, preference -> {
            if (getActivity() != null) {
                if (!auth.isAuthorisedByThirdParty()) {
                    App.getAnalytics().trackLoginSelected(null, "Settings");
                    auth.launchLoginActivity(getActivity());
                } else {
                    // Log out
                    LogOutForm.show(getActivity(), null);
                }
            }
            return true;
        });
        // The title is left empty here; updateAccountPreferences sets the sign-in or sign-out text
        // and the row's visibility.
        Preference accountPreference = createPreference(context, null, null, listener);
        // Fixed keys let updateAuthenticationPreferences find these rows again with findPreference
        // after an auth change.
        accountPreference.setKey(PreferenceType.account.name());
        category.addPreference(accountPreference);

        // Voucher code
        Preference voucherPreference = null;
        // The voucher row exists only if auth provides an intent when the screen is built; a later
        // auth change does not add it.
        Intent intent = auth.getVoucherCodeIntent(context);
        if (intent != null) {
            title = StringUtils.getLocalisableString(R.string.settings_voucher_code);

            listener = createSettingsItemClickListener(name, settingsName, preference -> {
                launchActivity(intent);
                return true;
            });

            voucherPreference = createPreference(context, title, null, listener);
            voucherPreference.setKey(PreferenceType.voucher.name());
            category.addPreference(voucherPreference);
        }

        // link subscription
        title = StringUtils.getLocalisableString(R.string.settings_link_subscription);
        summary = StringUtils.getLocalisableString(R.string.settings_link_subscription_subtitle);

        listener = createSettingsItemClickListener(name, settingsName, preference -> {
            // The intent is fetched at click time and may be null, in which case the click does
            // nothing beyond analytics.
            Intent linkSubscriptionIntent = auth.getLinkSubscriptionIntent(getActivity());
            if (linkSubscriptionIntent != null)
                launchActivity(linkSubscriptionIntent);
            return true;
        });

        Preference linkSubscriptionPreference = createPreference(context, title, summary, listener);
        linkSubscriptionPreference.setKey(PreferenceType.link_subscription.name());
        category.addPreference(linkSubscriptionPreference);

        // Google store
        listener = createSettingsItemClickListener(name, settingsName, preference -> {
            // Eligibility is checked again at click time, since it may have changed since the row
            // was last refreshed.
            if (auth.isEligibleForStoreSubscriptionPurchase()) {
                App.getAnalytics().trackSubscriptionClicked();
                this.launchActivity(new Intent(SettingsFragment.this.getActivity(), SubscribeActivity.class));
            }
            return true;
        });

        Preference storePreference = createPreference(context, null, null, listener);
        storePreference.setKey(PreferenceType.store.name());
        category.addPreference(storePreference);

        Preference storeSubscriptionsPreference = null;
        if (auth.isGoogleStoreAvailable()) {
            // Google subscription
            listener = createSettingsItemClickListener(name, settingsName, preference -> auth.launchGooglePlayStoreSubscriptions(context));
            title = StringUtils.getLocalisableString(R.string.settings_store_subscriptions);
            storeSubscriptionsPreference = createPreference(context, null, null, listener);
            // The title string is parsed as HTML, so markup in the localised text is rendered.
            storeSubscriptionsPreference.setTitle(Html.fromHtml(title));
            storeSubscriptionsPreference.setKey(PreferenceType.store_subscriptions.name());
            category.addPreference(storeSubscriptionsPreference);
        }

        // Set initial state
        updateAccountPreferences(category, accountPreference, voucherPreference, linkSubscriptionPreference, storePreference, storeSubscriptionsPreference);
    }

    // Create dark mode preferences (toggle between options: Use system settings, Light, Dark)
    private Preference populateDarkModePreferences(String name) {
        Context context = getContext();
        // Returns null, and so adds no row, when there is no context or when the config disables
        // dark mode.
        if (context == null || !config.darkModeIsAvailable())
            return null;

        // To keep things simple we use a key-value list of options
        List<Pair<String, Integer>> darkModes = new ArrayList<>();
        darkModes.add(new Pair<>(StringUtils.getLocalisableString(R.string.settings_darkmode_opt_system_mode), AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM));
        darkModes.add(new Pair<>(StringUtils.getLocalisableString(R.string.settings_darkmode_opt_light_mode), AppCompatDelegate.MODE_NIGHT_NO));
        darkModes.add(new Pair<>(StringUtils.getLocalisableString(R.string.settings_darkmode_opt_dark_mode), AppCompatDelegate.MODE_NIGHT_YES));

        // Picks the option matching the stored mode, falling back to index 1, the Light option.
        // Example: a stored MODE_NIGHT_YES selects index 2.
        int selectedIndex = darkModes.stream()
                .filter(darkMode -> darkMode.second == App.userDarkmodeSetting())
                .findFirst()
                .map(darkMode -> darkModes.indexOf(darkMode))
                .orElse(1);

        // Colours for unselected [0] and selected [1] states
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_checked},
                new int[]{android.R.attr.state_checked},
        };
        int[] colours;
        // Text fill
        colours = new int[]{
                App.getTheme().getSettings_darkmode_textColour(),
                App.getTheme().getSettings_darkmode_selected_textColour()
        };
        ColorStateList textFill = new ColorStateList(states, colours);
        // Background colour
        colours = new int[]{
                App.getTheme().getSettings_darkmode_backgroundColour(),
                App.getTheme().getSettings_darkmode_selected_backgroundColour()};
        ColorStateList backgroundColor = new ColorStateList(states, colours);

        // Create all buttons
        List<MaterialButton> buttons = darkModes.stream().map(darkMode -> {
            MaterialButton button = new MaterialButton(context, null, R.attr.boltOutlineButton);
            button.setText(darkMode.first);
            // The id is the option's position, which the checked listener uses to index darkModes.
            button.setId(darkModes.indexOf(darkMode));
            button.setAllCaps(false);
            button.setMaxWidth(Integer.MAX_VALUE);
            // Uses the list row font, unlike the auto-archive buttons, which have their own font.
            button.setTypeface(App.getTheme().getSettings_list_row_font());

            button.setTextColor(textFill);
            button.setBackgroundTintList(backgroundColor);

            int defaultColor = theme.getSettings_darkmode_selected_backgroundColour();
            // Same border rule as the auto-archive buttons: the style's unchecked stroke if
            // present, else the selected background colour.
            int borderColor = button.getStrokeColor() != null ? button.getStrokeColor().getColorForState(new int[]{-android.R.attr.state_checked}, theme.getSettings_darkmode_selected_backgroundColour()) : defaultColor;

            button.setStrokeColor(new ColorStateList(states, new int[]{
                    borderColor,
                    theme.getSettings_darkmode_selected_backgroundColour()
            }));

            return button;
        }).collect(Collectors.toList());

        // A check saves the mode, applies it at once through setDefaultNightMode and reports the
        // toggle; unchecks are ignored.
        MaterialButtonToggleGroup.OnButtonCheckedListener onButtonCheckedListener = (materialButtonToggleGroup, buttonIndex, isChecked) -> {
            if (isChecked) {
                int mode = darkModes.get(buttonIndex).second;
                App.setUserDarkmodeSetting(mode);
                AppCompatDelegate.setDefaultNightMode(mode);
                App.getAnalytics().trackDarkModeToggle();
            }
        };

        return createButtonToggleGroupPreference(context, getSettingsItemTitle(name), getSettingsItemSubtitle(name), buttons, selectedIndex, onButtonCheckedListener);
    }

    // Set the listener that is run when the fragment's view is created
    private void setOnCreateViewListener(Runnable onCreateViewListener) {
        this.onCreateViewListener = onCreateViewListener;
    }

    /**
     * Each row argument may be null and is then skipped; with a null category the summary is left
     * alone.
     */
    private void updateAccountPreferences(PreferenceCategory accountCategory, Preference authAccountPreference, Preference authVoucherPreference, Preference authLinkSubscriptionPreference, Preference authStorePreference, Preference authStoreSubscriptionsPreference) {
        Auth auth = App.getAuth();
        String summary = null;

        if (accountCategory != null) {
            // The category summary shows the third-party subscription message, or else the store
            // message, or null when neither applies; with an empty title as well, the header
            // collapses.
            summary = auth.isAuthorisedByThirdParty() ? auth.subscriptionMessage() : (auth.isAuthorisedByGoogleStore() ? auth.storeMessage() : null);
            accountCategory.setSummary(summary);
        }

        if (authAccountPreference != null) {
            boolean isAcctAvailable = auth.isThirdPartyAuthEnabled();
            // The sign-in or sign-out row is visible only when third-party auth is enabled, and
            // only then is its title updated.
            authAccountPreference.setVisible(isAcctAvailable);

            if (isAcctAvailable) {
                String signInSignOutTitle = StringUtils.getLocalisableString(auth.isAuthorisedByThirdParty() ? R.string.settings_sign_out : R.string.settings_sign_in);
                authAccountPreference.setTitle(signInSignOutTitle);
            }
        }

        if (authVoucherPreference != null) {
            // The voucher summary appears only while authorised by voucher and is cleared
            // otherwise.
            summary = auth.isAuthorisedByVoucher() ? auth.voucherMessage() : null;
            authVoucherPreference.setSummary(summary);
        }

        if (authLinkSubscriptionPreference != null) {
            authLinkSubscriptionPreference.setVisible(auth.canLinkSubscription());
        }

        if (authStorePreference != null) {
            boolean isStorePurchaseEligible = auth.isEligibleForStoreSubscriptionPurchase();

            authStorePreference.setVisible(isStorePurchaseEligible);

            if (isStorePurchaseEligible) {
                // Eligible users see "upgrade" when an upgrade is available and "subscribe"
                // otherwise.
                String subscribeUpgradeTitle = StringUtils.getLocalisableString(auth.isSubscriptionUpgradeAvailable() ? R.string.settings_upgrade : R.string.settings_subscribe);
                authStorePreference.setTitle(subscribeUpgradeTitle);
                summary = StringUtils.getLocalisableString(R.string.settings_subscribe_subtitle);

                // An empty subtitle string leaves any earlier summary in place instead of clearing
                // it.
                if (!TextUtils.isEmpty(summary))
                    authStorePreference.setSummary(summary);
            }
        }

        if (authStoreSubscriptionsPreference != null) {
            // Store subscriptions are shown only while authorised through the store.
            authStoreSubscriptionsPreference.setVisible(auth.isAuthorisedByGoogleStore());
        }
    }

    /**
     * Runs on every auth change. Rows are found by key, so any row that was not built comes back
     * null and is skipped.
     */
    private void updateAuthenticationPreferences() {
        // Refresh auth-related filtered views
        if (accountCategoryKey != null) {
            updateAccountPreferences(
                    findPreference(accountCategoryKey),
                    findPreference(PreferenceType.account.name()),
                    findPreference(PreferenceType.voucher.name()),
                    findPreference(PreferenceType.link_subscription.name()),
                    findPreference(PreferenceType.store.name()),
                    findPreference(PreferenceType.store_subscriptions.name()));
        }
        // Banners are re-rendered because their text, action and image can come from the auth user
        // info.
        for (CustomBannerPreference customBannerPreference : customBannerPreferences) {
            customBannerPreference.update();
        }
    }

    private void updateCustomIconPreferences() {
        // Finds the icon row by its "custom_icon" key, which onCreatePreferences assigns, and
        // shows it only when at least two icons are available.
        Preference preference = findPreference(PreferenceType.custom_icon.name());
        if (preference != null) {
            preference.setVisible(App.getAuth().getAvailableIcons().size() > 1);
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Builds a fresh screen each time: one category per run of entries with the same group,
        // one row per entry.
        Context context = getPreferenceManager().getContext();
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(context);
        // Uses the saved state when present, otherwise the arguments from create(); with neither,
        // the tab name becomes empty.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }
        settingsName = savedInstanceState != null ? savedInstanceState.getString(TAB_NAME) : "";
        PreferenceCategory currentCategory = null;

        // With no matching tab or no parameters, the screen is set empty.
        BoltConfig.CustomTab configTab = App.getConfig().tab(settingsName);

        if (configTab != null && configTab.parameters != null) {
            JSONArray menu = configTab.parameters.optJSONArray("menu");
            if (menu != null) {
                for (int i = 0; i < menu.length(); i++) {
                    Preference preference = null;
                    JSONObject field = menu.optJSONObject(i);

                    // optString returns an empty string for a missing type, which valueOf rejects,
                    // so that entry is skipped.
                    String typeStr = field.optString("type");
                    PreferenceType type;
                    try {
                        type = PreferenceType.valueOf(typeStr);
                    } catch (IllegalArgumentException e) {
                        // Unknown types are skipped before any category is made, so they never
                        // create empty headers.
                        continue;
                    }
                    String group = field.optString("groupname", "");
                    String name = field.optString("name", "");
                    // Only consecutive entries share a category. Groups A, A, B, A give three
                    // categories, and two of them carry the key "PREFERENCE_CATEGORYA".
                    String key = PREFERENCE_CATEGORY + group;

                    if (currentCategory == null || !key.equals(currentCategory.getKey())) {
                        // Remove preference category that has no items
                        if (currentCategory != null && currentCategory.getPreferenceCount() == 0) {
                            screen.removePreference(currentCategory);
                        }

                        // The header text is the localisable string "settings_section_<group>".
                        String categoryTitle = StringUtils.getNamedLocalisableString(String.format("settings_section_%s", group));
                        currentCategory = createPreferenceCategory(context, categoryTitle);
                        currentCategory.setKey(key);
                        screen.addPreference(currentCategory);
                    }

                    switch (type) {
                        case account: {
                            // Account rows go straight into the category and leave preference
                            // null, so the shared key-and-add step below skips them.
                            accountCategoryKey = key;
                            populateAccountPreferences(currentCategory, name);
                            break;
                        }
                        case custom_banner:
                            JSONObject parameters = field.optJSONObject("parameters");
                            // The parameters object may be absent; the banner then shows only its
                            // localised strings.
                            preference = createCustomBannerPreference(name, parameters);
                            break;
                        case custom_icon:
                            preference = createCustomIconPreference(name);
                            break;
                        case darkmode:
                            preference = populateDarkModePreferences(name);
                            break;
                        case edition_auto_archive:
                            preference = createEditionAutoArchivePreferences(name);
                            break;
                        case edition_downloader:
                            preference = createEditionDownloaderPreference(name);
                            break;
                        case edittimelines:
                            preference = createTimelinePreference(name);
                            break;
                        case saved_timeline:
                            preference = createSavedTimelinePreference(name);
                            break;
                        case textresize:
                            preference = createTextResizePreference(context, name);
                            break;
                        case url:
                            preference = createUrlPreference(name);
                            break;
                        case version:
                            preference = createVersionPreference();
                            break;
                        case web:
                            preference = createWebPreferences(name);
                            break;
                        case zendesk_helpdesk:
                        case zendesk_tickets:
                            // Both types use the same provider, and the type name is sent as the
                            // command.
                            preference = createCustomProviderPreference(name, type.name(), "AnalyticsZendesk");
                            break;
                    }

                    // Add preference into category if we have one
                    if (preference != null) {
                        // The raw type string becomes the key, so findPreference with a
                        // PreferenceType name, such as "edittimelines", finds the row later.
                        preference.setKey(typeStr);
                        currentCategory.addPreference(preference);
                    }
                }
            }
        }

        setPreferenceScreen(screen);
        // Once the rows are keyed on the screen, so the icon row can be found.
        updateCustomIconPreferences();
    }

    /**
     * Opens the page whose address is in the bundle string "settings_page_<name>_url" inside
     * WebContentActivity.
     */
    private Preference createWebPreferences(String name) {
        String title = getSettingsItemTitle(name);
        Preference.OnPreferenceClickListener listener = createSettingsItemClickListener(name, settingsName, preference -> {
            if (getActivity() != null) {
                Intent intent = intentForField(name, settingsName, PreferenceType.web, getActivity());
                launchActivity(intent);
            }
            return true;
        });

        return createPreference(getContext(), title, null, listener);
    }

    /**
     * Applies the static layoutState to the new list; on a first creation it is null.
     */
    @Override
    public RecyclerView onCreateRecyclerView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        final RecyclerView recyclerView = super.onCreateRecyclerView(inflater, parent, savedInstanceState);
        if (recyclerView.getLayoutManager() != null) {
            recyclerView.getLayoutManager().onRestoreInstanceState(layoutState);
        }

        return recyclerView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs before the view is built, on every view creation.
        if (onCreateViewListener != null) {
            onCreateViewListener.run();
        }

        // Register listeners for changes to items that affect UI
        Auth auth = App.getAuth();
        // hashCode serves as the registration key, so onDestroy can remove both listeners with the
        // same value.
        auth.addOnAuthChanged(this.hashCode(), authChanged -> updateAuthenticationPreferences());
        auth.addOnCustomIconsChanged(this.hashCode(), this::updateCustomIconPreferences);

        View view = super.onCreateView(inflater, container, savedInstanceState);

        view.setBackgroundColor(theme.getSettings_backgroundColour());
        Context context = getContext();
        if (context != null) {
            Drawable divider = ResourcesCompat.getDrawable(context.getResources(), R.drawable.preference_list_divider, context.getTheme());
            if (divider != null) {
                // SRC_ATOP recolours the divider drawable's opaque pixels with the theme separator
                // colour.
                divider.setColorFilter(App.getTheme().getSettings_list_separator_colour(), PorterDuff.Mode.SRC_ATOP);
                setDivider(divider);
            }
        }

        // The edit-timelines row is shown only if at least one timeline tab has more than one
        // authorised feed. Example: a tab "news" with three feeds makes it visible and stops the
        // loop.
        Preference editTimelinesPreference = findPreference(PreferenceType.edittimelines.name());
        if (editTimelinesPreference != null) {
            // Observing with the view lifecycle owner stops the updates when the view is
            // destroyed, while the row object persists.
            App.getCatalogFeed().getState().observe(getViewLifecycleOwner(), catalog -> {
                boolean visible = false;
                for (BoltConfig.CustomTab tab : App.getConfig().tabs) {
                    // If at least one timeline has more than one authorised feed we show EditTimelines
                    if ((tab.type == BoltConfig.TabType.timeline)) {
                        // fold turns a failure result into false, so an unavailable catalog hides
                        // the row for that tab.
                        visible = catalog.filteredByAuthorisedFeedsForGroup(tab.name).fold(feeds -> feeds.size() > 1, failure -> false);
                        if (visible)
                            break;
                    }
                }
                editTimelinesPreference.setVisible(visible);
            });
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Auth auth = App.getAuth();
        // Uses the same hashCode key as onCreateView, so these callbacks no longer reach this
        // fragment after it is destroyed.
        auth.removeOnAuthChanged(this.hashCode());
        auth.removeOnCustomIconsChanged(this.hashCode());
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save layout state so it can be restored when the list is recreated
        final RecyclerView recyclerView = getListView();
        // The list view can be null if no view exists, so the save is skipped.
        final RecyclerView.LayoutManager layoutManager = recyclerView != null ? recyclerView.getLayoutManager() : null;
        if (layoutManager != null)
            layoutState = layoutManager.onSaveInstanceState();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The screen name is "/t/<tab>", with "UNKNOWN" when the tab name is empty.
        App.getAnalytics().setScreen(getActivity(), String.format(Locale.US, "/t/%s", !TextUtils.isEmpty(settingsName) ? settingsName : "UNKNOWN"), null, null);
    }

    /*
        A preference showing a `MaterialButtonToggleGroup` of buttons.
     */
    static class ButtonToggleGroupPreference extends SettingsPreference {
        /**
         * The same button instances are reused on every bind and re-added to whichever group view
         * is bound.
         */
        final List<MaterialButton> buttons;
        final MaterialButtonToggleGroup.OnButtonCheckedListener onButtonCheckedListener;
        /**
         * Id of the checked button, which equals its position; it starts from checkedIndex and
         * follows user choices.
         */
        int currentChecked;

        public ButtonToggleGroupPreference(Context context, List<MaterialButton> buttons, int checkedIndex, MaterialButtonToggleGroup.OnButtonCheckedListener onButtonCheckedListener) {
            super(context);
            this.setWidgetLayoutResource(R.layout.view_settings_button_toggle_group);
            this.buttons = buttons;
            this.currentChecked = checkedIndex;
            this.onButtonCheckedListener = onButtonCheckedListener;
        }

        @Override
        public void onBindViewHolder(PreferenceViewHolder holder) {
            super.onBindViewHolder(holder);

            MaterialButtonToggleGroup buttonsGroup = holder.itemView.findViewById(R.id.button_toggle_group);
            TextView title = holder.itemView.findViewById(android.R.id.title);
            TextView summary = holder.itemView.findViewById(android.R.id.summary);

            // Clears the old child views and listeners so a rebind does not add the buttons twice
            // or fire callbacks twice.
            buttonsGroup.removeAllViews();
            buttonsGroup.clearOnButtonCheckedListeners();

            for (MaterialButton button : buttons) {
                buttonsGroup.addView(button);
            }

            buttonsGroup.check(currentChecked); // initial selection (must come after adding all buttons)

            // Remember the checked button for later rebinds
            buttonsGroup.addOnButtonCheckedListener((group, checkedId, isChecked) -> {
                if (isChecked) {
                    currentChecked = checkedId;
                }
            });

            // The tracking listener was added first, so currentChecked is already updated when the
            // caller's listener runs.
            buttonsGroup.addOnButtonCheckedListener(onButtonCheckedListener);

            // Set paddings
            int topPadding = TextUtils.isEmpty(summary.getText()) && TextUtils.isEmpty(title.getText()) ? 0 : Display.dpToPixels(6);
            buttonsGroup.setPadding(0, topPadding, 0, 0);
        }
    }

    /**
     * Preference that displays a banner with a title, subtitle, body, action button and image.
     */
    static class CustomBannerPreference extends SettingsPreference {
        /**
         * Row that shows a title, subtitle, body, action button and image, taken from localisable
         * strings or overridden by auth user info named in params.
         */
        private final BoltTheme theme = App.getTheme();
        /**
         * Holder from the latest bind; while it is null, populate only stores values and draws
         * nothing.
         */
        private PreferenceViewHolder viewHolder = null;
        private String name = null;
        private JSONObject params = null;

        public CustomBannerPreference(Context context) {
            super(context);
            this.setWidgetLayoutResource(R.layout.view_settings_banner);
        }

        /**
         * Stores the name and params so update() can redraw later, then renders only if a view is
         * bound.
         */
        private void populate(String name, JSONObject params) {
            this.name = name;
            this.params = params;

            if (viewHolder == null)
                return;

            // Removes any foreground drawable and applies the banner background colour.
            viewHolder.itemView.setForeground(null);
            viewHolder.itemView.setBackgroundColor(theme.getSettings_custom_banner_backgroundColour());
            String title = getSettingsItemTitle(name);
            String subtitle = StringUtils.getNamedLocalisableString("settings_menu_" + name + "_subtitle");
            String body = StringUtils.getNamedLocalisableString("settings_menu_" + name + "_body");
            String actionTitle = StringUtils.getNamedLocalisableString("settings_menu_" + name + "_action_title");
            // The localised "settings_menu_<name>_action" is used only when params set
            // has_action_fallback; otherwise only user info can supply the action.
            boolean hasActionFallback = params != null && params.optBoolean("has_action_fallback", false);
            String action = hasActionFallback ? StringUtils.getNamedLocalisableString("settings_menu_" + name + "_action") : null;

            // Use image src but fall back to old bundle image url
            String imageSrcSet = BoltBundle.activeBundle.getNamedLocalisableSrcSet("settings_menu_" + name + "_image_srcset");
            if (TextUtils.isEmpty(imageSrcSet)) {
                // The URL string is passed on as a source set and parsed by the same BitmapUtils
                // call.
                imageSrcSet = BoltBundle.activeBundle.getNamedLocalisableUrl("settings_menu_" + name + "_image_url");
            }

            // Apply tagged values onto the banner
            if (params != null) {
                // Each params value names a key in the auth user info. Example: params {"title":
                // "display_name"} makes the title that user-info value whenever it is present.
                String remoteTitle = params.optString("title");
                String remoteSubtitle = params.optString("subtitle");
                String remoteBody = params.optString("body");
                String remoteAction = params.optString("action");
                String remoteActionTitle = params.optString("action_title");
                String remoteImage = params.optString("image");
                Map<String, String> userInfo = App.getAuth().userInfo();

                // An override applies only when params names a key and user info holds a non-null
                // value; otherwise the localised value stays.
                if (!TextUtils.isEmpty(remoteTitle) && userInfo.get(remoteTitle) != null) {
                    title = userInfo.get(remoteTitle);
                }
                if (!TextUtils.isEmpty(remoteSubtitle) && userInfo.get(remoteSubtitle) != null) {
                    subtitle = userInfo.get(remoteSubtitle);
                }
                if (!TextUtils.isEmpty(remoteBody) && userInfo.get(remoteBody) != null) {
                    body = userInfo.get(remoteBody);
                }
                if (!TextUtils.isEmpty(remoteAction) && userInfo.get(remoteAction) != null) {
                    action = userInfo.get(remoteAction);
                }
                if (!TextUtils.isEmpty(remoteActionTitle) && userInfo.get(remoteActionTitle) != null) {
                    actionTitle = userInfo.get(remoteActionTitle);
                }
                if (!TextUtils.isEmpty(remoteImage) && userInfo.get(remoteImage) != null) {
                    imageSrcSet = userInfo.get(remoteImage);
                }
            }

            // Apply values and styling onto widgets
            TextView textView = (TextView) viewHolder.findViewById(R.id.settings_bannercell_title);
            textView.setTextColor(theme.getSettings_custom_banner_title_font_colour());
            textView.setTypeface(theme.getSettings_custom_banner_title_font());
            // Each text view is hidden when its text is empty, so absent parts take no space.
            textView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
            textView.setText(title);

            textView = (TextView) viewHolder.findViewById(R.id.settings_bannercell_subtitle);
            textView.setTextColor(theme.getSettings_custom_banner_subtitle_font_colour());
            textView.setTypeface(theme.getSettings_custom_banner_subtitle_font());
            textView.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);
            textView.setText(subtitle);

            textView = (TextView) viewHolder.findViewById(R.id.settings_bannercell_body);
            textView.setTextColor(theme.getSettings_custom_banner_body_font_color());
            textView.setTypeface(theme.getSettings_custom_banner_body_font());
            textView.setVisibility(TextUtils.isEmpty(body) ? View.GONE : View.VISIBLE);
            textView.setText(body);

            Button button = (Button) viewHolder.findViewById(R.id.settings_bannercell_actionbutton);
            button.setText(actionTitle);
            button.setTextColor(theme.getSettings_custom_banner_action_button_tint_color());
            button.setTypeface(theme.getSettings_custom_banner_action_button_font());
            button.setBackgroundTintList(ColorStateList.valueOf(theme.getSettings_custom_banner_action_button_background_color()));
            // The button shows only when the action converts to a URL through URLWithString;
            // otherwise it is hidden.
            URL actionUrl = URLUtils.URLWithString(action);
            button.setVisibility(actionUrl == null ? View.GONE : View.VISIBLE);

            if (actionUrl != null) {
                // The tap opens the action URL as a deep link.
                button.setOnClickListener(v -> App.handleDeepLink(getContext(), Uri.parse(actionUrl.toExternalForm()), false));
            } else {
                // Clears any click listener left on a recycled view from an earlier banner.
                button.setOnClickListener(null);
            }

            // Show the content at max width if we don't display any title and subtitle, otherwise it can accommodate an image
            float maxImageWidthRatio = TextUtils.isEmpty(title) && TextUtils.isEmpty(subtitle) ? 1 : 0.8f;

            // Update image and size
            ImageView imageView = (ImageView) viewHolder.findViewById(R.id.settings_bannercell_image);
            // With no image source, no load starts and the image view is left unchanged.
            if (imageSrcSet != null) {
                // The source set gives one URL plus the density the image was made for, which is
                // used for scaling.
                BitmapUtils.SourceImage image = BitmapUtils.sourceImageFromSourceSet(imageSrcSet);

                BoltBundle.activeBundle.getBitmapDrawable(image.url, drawable -> {
                    imageView.setImageDrawable(drawable);

                    if (drawable != null) {
                        // The size comes from the drawable's intrinsic pixels corrected for
                        // density; a null drawable collapses the view to zero size.
                        setCustomBannerImageSize(imageView, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), image.density,maxImageWidthRatio);
                    } else {
                        setCustomBannerImageSize(imageView, 0, 0, image.density,maxImageWidthRatio);
                    }
                });
            }
        }

        // Adjusts image view size relative to screen width, maxImageWidthRatio and image density
        private void setCustomBannerImageSize(ImageView imageView, int imageWidth, int imageHeight, float imageDensity, float maxImageWidthRatio) {
            // Example: a 300x150 image at density 2 on a density-3 screen becomes 450x225. On a
            // 1080px-wide screen, the margin is 96px and maxWidth is (1080 - 96) x 0.8 = 787 at
            // ratio 0.8, so this image fits.
            float screenDensity = App.getDevice().density();
            int width = (int) (imageWidth * screenDensity / imageDensity);
            int height = (int) (imageHeight * screenDensity / imageDensity);
            int margin = (int) (32 * App.getDevice().density());
            int maxWidth = (int) ((imageView.getResources().getDisplayMetrics().widthPixels - margin) * maxImageWidthRatio);

            // Too-wide images are scaled down with the aspect ratio kept: 3600x1800 becomes 787
            // wide and 1800 x 787 / 3600 = 393 high, using integer division.
            if (width > maxWidth) {
                // The height must be scaled before width is overwritten, because the formula
                // divides by the original width.
                height = height * maxWidth / width;
                width = maxWidth;
            }

            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
            layoutParams.width = width;
            layoutParams.height = height;
            imageView.setLayoutParams(layoutParams);
        }

        /**
         * Redraws with the stored name and params, for example after an auth change.
         */
        private void update() {
            populate(name, params);
        }

        @Override
        public void onBindViewHolder(PreferenceViewHolder holder) {
            super.onBindViewHolder(holder);

            // The holder is stored before update() so that populate draws into this view.
            viewHolder = holder;
            update();
        }

        @Override
        protected void onPrepareForRemoval() {
            super.onPrepareForRemoval();

            // With no holder, later auth-driven updates store values without drawing into a
            // removed view.
            viewHolder = null;
        }
    }

    /**
     * Base row for this screen: it sets the shared row layout and applies theme colours and fonts
     * on each bind; subclasses call super first and then change what they need.
     */
    private static class SettingsPreference extends Preference {
        public SettingsPreference(Context context) {
            super(context);
            this.setLayoutResource(R.layout.settings_preference);
        }

        @Override
        public void onBindViewHolder(PreferenceViewHolder holder) {
            super.onBindViewHolder(holder);

            BoltTheme theme = App.getTheme();

            // list row
            holder.itemView.setBackgroundColor(theme.getSettings_list_row_backgroundColour());

            // title
            TextView txtView = (TextView) holder.findViewById(android.R.id.title);
            txtView.setTextColor(theme.getSettings_list_row_title_font_colour());
            txtView.setTypeface(theme.getSettings_list_row_title_font());

            // subtitle
            txtView = (TextView) holder.findViewById(android.R.id.summary);
            // Scroll bars are turned off on the summary view.
            txtView.setVerticalScrollBarEnabled(false);
            txtView.setTextColor(theme.getSettings_list_row_font_colour());
            txtView.setTypeface(theme.getSettings_list_row_font());
        }
    }
}
