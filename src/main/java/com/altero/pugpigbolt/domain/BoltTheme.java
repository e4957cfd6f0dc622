/*
 * Builds one theme from bundle JSON: theme.json is merged key by key with an optional variant
 * file, and every merged key is checked by its suffix. Colour keys are parsed once into the
 * colours map, so later colour lookups are map reads, while fonts are created lazily by fontByName
 * and cached. Some values are computed into final fields; others are getters that read the merged
 * JSON on each call. Nested types hold per-group state: CollectionParent per timeline group,
 * Storefront with its FilterGroups, and FontStyle for size, text transform and alignment.
 */
package com.altero.pugpigbolt.domain;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * A theme read from a bundle JSON file. "theme.json" is always read first and any other file
 * (such as "darkTheme.json") overrides its keys. Keys are the member names below: colours are
 * "#RRGGBB" or "#AARRGGBB", fonts and images are bundle paths, font styles are objects
 * {"size": sp, "transform": "uppercase|lowercase|capitalize", "alignment": "start|center|end"}.
 * A malformed value throws IllegalArgumentException; strict also requires every named font and
 * image file to be in the bundle.
 */
public class BoltTheme
{
    /**
     * Read with valueOf after parsing; absent means none, any other unknown name throws.
     */
    public enum PaywallBlurType { none, regular }

    /**
     * Both content button keys default to visible and are checked during construction, so a bad
     * value fails at load.
     */
    public enum ContentButtonVisibility { visible, hidden }

    /**
     * Source of every image, font and file check this theme makes.
     */
    private final BoltBundle bundle;
    /**
     * The merged JSON; many getters read it on every call, so their results are built fresh each
     * time.
     */
    private final JSONObject json;
    /**
     * Parsed colours keyed by the JSON key exactly as written, filled once in the constructor.
     */
    private final Map<String, Integer> colours = new HashMap<>();
    /**
     * Font cache keyed by theme key; a null value records that the theme names no font for that
     * key.
     */
    private final Map<String, Typeface> fonts = new HashMap<>();

    public final int search_backgroundColour;
    public final int search_toolbar_tintColour;
    public final int search_toolbar_backgroundColour;
    public final int timeline_ad_background_colour;
    public final int content_ad_background_colour;
    public final PaywallBlurType paywall_overlay_blur;
    public final FontStyle timelinepicker_selected_fontstyle;
    public final FontStyle timelinepicker_fontstyle;
    public final int timelinepicker_alignment;
    public final int timelinepicker_collection_alignment;
    /**
     * One entry per key of the collectionParents object.
     */
    public final Map<String, CollectionParent> collectionParents = new HashMap<>();
    public final Map<String, Storefront> storefront = new HashMap<>();
    /**
     * Raw path strings; these keys end in "images", not "image", so strict mode does not check
     * their files.
     */
    public final Map<String, String> help_screenBackgroundImages;
    public final Map<String, String> help_screenImages;

    public final int audioplayer_tracklist_header_backgroundcolor;
    public final int audioplayer_headerview_separatorcolor;
    public final int audioplayer_tracklist_header_title_textcolor;
    public final Typeface audioplayer_tracklist_header_title_font;
    public final FontStyle audioplayer_tracklist_header_title_fontstyle;
    public final int audioplayer_tracklist_header_subtitle_textcolor;
    public final Typeface audioplayer_tracklist_header_subtitle_font;
    /**
     * Already in pixels, converted from sp when the theme was built.
     */
    public final float audioplayer_tracklist_header_subtitle_fontsize;
    public final int audioplayer_headerview_controls_clearallbutton_textcolor;
    public final float audioplayer_headerview_controls_clearallbutton_fontsize;
    public final Typeface audioplayer_headerview_controls_clearallbutton_font;
    public final int audioplayer_tracklist_header_downloadbutton_tintcolor;
    public final Drawable audioplayer_tracklist_header_downloadbutton_image;
    public final int audioplayer_tracklist_header_downloadbutton_ontintcolor;
    public final Drawable audioplayer_tracklist_header_downloadbutton_onimage;
    public final int audioplayer_actions_header_title_textcolor;
    /**
     * null when the theme names no image, since no app drawable is given as fallback.
     */
    public final Drawable miniplayer_default_image;

    public BoltTheme(BoltBundle bundle, BoltConfig config, String jsonFileName)
    {
        this(bundle, config, jsonFileName, false);
    }

    public BoltTheme(BoltBundle bundle, BoltConfig config, String jsonFileName, boolean strict)
    {
        this.bundle = bundle;
        try {
            // theme.json is the base of every variant, so a variant file only needs the keys it
            // changes.
            json = new JSONObject(bundle.getFileAsString("theme.json"));
            if (!jsonFileName.equals("theme.json")) {
                JSONObject overrides = new JSONObject(bundle.getFileAsString(jsonFileName));
                for (Iterator<String> it = overrides.keys(); it.hasNext(); ) {
                    String key = it.next();
                    // The merge is shallow: a nested object such as collectionParents in the
                    // variant replaces the base object whole instead of merging entry by entry.
                    json.put(key, overrides.get(key));
                }
            }

            // Checks run on the merged object, so a variant's values are validated the same way as
            // the base ones.
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String key = it.next();
                // Lower-cased for the suffix test only: "search_backgroundColour" ends in "colour"
                // and "audioplayer_headerview_separatorcolor" in "color", while the map keeps the
                // original key.
                String lowerKey = key.toLowerCase(Locale.US);
                if (lowerKey.endsWith("colour") || lowerKey.endsWith("color")) {
                    // Color.parseColor throws IllegalArgumentException on a bad value; it is not a
                    // JSONException, so it leaves the constructor unwrapped.
                    colours.put(key, Color.parseColor(json.getString(key)));
                } else if (lowerKey.endsWith("fontstyle")) {
                    // Built only to validate and then discarded: a non-object value throws
                    // JSONException and an unknown transform throws IllegalArgumentException.
                    new FontStyle(json.getJSONObject(key));
                } else if (strict && (lowerKey.endsWith("font") || lowerKey.endsWith("image"))) {
                    // Strict only; requireFile ignores empty paths, so an empty value passes.
                    requireFile(bundle, json.getString(key));
                }
            }

            JSONObject parents = json.optJSONObject("collectionParents");
            if (parents != null) {
                for (Iterator<String> it = parents.keys(); it.hasNext(); ) {
                    String group = it.next();
                    JSONObject parentJson = parents.getJSONObject(group);
                    // Values the entry leaves out are the timeline picker's
                    CollectionParent parent = new CollectionParent();
                    // Entry font paths are checked against this theme's bundle rather than the
                    // class default.
                    parent.bundle = bundle;
                    parent.background_colour = colour("timelinepicker_backgroundColour");
                    parent.tint_colour = colour("timelinepicker_tintColour");
                    parent.font_colour = colour("timelinepicker_font_colour");
                    parent.selected_font_colour = colour("timelinepicker_selected_font_colour");
                    parent.font = fontByName("timelinepicker_font");
                    parent.selected_font = fontByName("timelinepicker_selected_font");
                    parent.fontstyle = new FontStyle(json.optJSONObject("timelinepicker_fontstyle"));
                    parent.selected_fontstyle = new FontStyle(json.optJSONObject("timelinepicker_selected_fontstyle"));
                    // The entry's own alignment wins; otherwise the top-level picker alignment
                    // applies, and when both are absent tabGravity gets "" and fills.
                    parent.timeline_alignment = tabGravity(parentJson.optString("timeline_alignment", json.optString("timelinepicker_alignment")));
                    parent.collection_alignment = tabGravity(parentJson.optString("collection_alignment", json.optString("timelinepicker_collection_alignment")));
                    // Always strict here, so a malformed colour in an entry throws instead of
                    // keeping the picker colour.
                    parent.applyColours(parentJson, true);
                    // Records the entry's font paths only; font and selected_font keep the picker
                    // typefaces until loadFonts is called on the entry.
                    parent.applyFonts(parentJson, strict);
                    collectionParents.put(group, parent);
                }
            }

            JSONObject storefronts = json.optJSONObject("storefront");
            if (storefronts != null) {
                for (Iterator<String> it = storefronts.keys(); it.hasNext(); ) {
                    String key = it.next();
                    // Storefront colours are parsed strictly, so a malformed one throws here.
                    storefront.put(key, new Storefront(bundle, storefronts.getJSONObject(key), strict));
                }
            }

            help_screenBackgroundImages = stringMap(json.optJSONObject("help_screenBackgroundImages"));
            help_screenImages = stringMap(json.optJSONObject("help_screenImages"));
            // Called only for their checks: an unknown visibility name makes valueOf throw while
            // loading instead of at first use.
            getContent_saveButton_visibility();
            getContent_shareButton_visibility();
        } catch (JSONException e) {
            // JSON errors are rewrapped with the file name; IllegalArgumentException from colours,
            // styles or enum names passes through as thrown.
            throw new IllegalArgumentException("Malformed theme " + jsonFileName + ": " + e.getMessage(), e);
        }

        // These read the colours map filled above; a key missing from it gives black.
        search_backgroundColour = colour("search_backgroundColour");
        search_toolbar_tintColour = colour("search_toolbar_tintColour");
        search_toolbar_backgroundColour = colour("search_toolbar_backgroundColour");
        timeline_ad_background_colour = colour("timeline_ad_background_colour");
        content_ad_background_colour = colour("content_ad_background_colour");
        // After the try, so an unknown name throws IllegalArgumentException without the file name.
        paywall_overlay_blur = PaywallBlurType.valueOf(json.optString("paywall_overlay_blur", PaywallBlurType.none.name()));
        timelinepicker_selected_fontstyle = new FontStyle(json.optJSONObject("timelinepicker_selected_fontstyle"));
        timelinepicker_fontstyle = new FontStyle(json.optJSONObject("timelinepicker_fontstyle"));
        // Empty string when absent, which tabGravity maps to fill.
        timelinepicker_alignment = tabGravity(json.optString("timelinepicker_alignment"));
        timelinepicker_collection_alignment = tabGravity(json.optString("timelinepicker_collection_alignment"));

        audioplayer_tracklist_header_backgroundcolor = colour("audioplayer_tracklist_header_backgroundcolor");
        audioplayer_headerview_separatorcolor = colour("audioplayer_headerview_separatorcolor");
        audioplayer_tracklist_header_title_textcolor = colour("audioplayer_tracklist_header_title_textcolor");
        audioplayer_tracklist_header_title_font = fontByName("audioplayer_tracklist_header_title_font");
        audioplayer_tracklist_header_title_fontstyle = new FontStyle(json.optJSONObject("audioplayer_tracklist_header_title_fontstyle"));
        audioplayer_tracklist_header_subtitle_textcolor = colour("audioplayer_tracklist_header_subtitle_textcolor");
        audioplayer_tracklist_header_subtitle_font = fontByName("audioplayer_tracklist_header_subtitle_font");
        // Default 12 sp; with a scaled density of 2.0 that is 24 px.
        audioplayer_tracklist_header_subtitle_fontsize = spToPixels(json.optDouble("audioplayer_tracklist_header_subtitle_fontsize", 12));
        audioplayer_headerview_controls_clearallbutton_textcolor = colour("audioplayer_headerview_controls_clearallbutton_textcolor");
        audioplayer_headerview_controls_clearallbutton_fontsize = spToPixels(json.optDouble("audioplayer_headerview_controls_clearallbutton_fontsize", 14));
        audioplayer_headerview_controls_clearallbutton_font = fontByName("audioplayer_headerview_controls_clearallbutton_font");
        audioplayer_tracklist_header_downloadbutton_tintcolor = colour("audioplayer_tracklist_header_downloadbutton_tintcolor");
        // Default id 0 means no app drawable, so the field is null when the theme names no image.
        audioplayer_tracklist_header_downloadbutton_image = image("audioplayer_tracklist_header_downloadbutton_image", 0);
        audioplayer_tracklist_header_downloadbutton_ontintcolor = colour("audioplayer_tracklist_header_downloadbutton_ontintcolor");
        audioplayer_tracklist_header_downloadbutton_onimage = image("audioplayer_tracklist_header_downloadbutton_onimage", 0);
        audioplayer_actions_header_title_textcolor = colour("audioplayer_actions_header_title_textcolor");
        miniplayer_default_image = image("miniplayer_default_image", 0);
    }

    /**
     * An empty path counts as no file named and is accepted; a non-empty path must exist in the
     * bundle.
     */
    private static void requireFile(BoltBundle bundle, String path)
    {
        if (!path.isEmpty() && !bundle.fileExists(path)) {
            throw new IllegalArgumentException("Missing theme file " + path);
        }
    }

    private static Map<String, String> stringMap(JSONObject object) throws JSONException
    {
        // A null object gives an empty map; each value is read as a string.
        Map<String, String> ret = new HashMap<>();
        if (object != null) {
            for (Iterator<String> it = object.keys(); it.hasNext(); ) {
                String key = it.next();
                ret.put(key, object.getString(key));
            }
        }
        return ret;
    }

    // TabLayout gravity from "fill", "center" or "start"; anything else fills
    private static int tabGravity(String alignment)
    {
        // Example: "start" gives GRAVITY_START, while "" from an absent key and spellings such as
        // "left" fall through to fill.
        switch (alignment) {
            case "center":
                return TabLayout.GRAVITY_CENTER;
            case "start":
                return TabLayout.GRAVITY_START;
            default:
                return TabLayout.GRAVITY_FILL;
        }
    }

    private static float spToPixels(double sp)
    {
        // Uses the app context's current display metrics, so the result depends on the device's
        // density and font scale when called.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, (float) sp, App.getContext().getResources().getDisplayMetrics());
    }

    // A colour missing from the theme is opaque black
    private int colour(String key)
    {
        // Lookup is by exact key, so case must match the JSON key as written.
        Integer ret = colours.get(key);
        return ret != null ? ret : Color.BLACK;
    }

    // A bundle image, or the given app drawable (none for 0) when the theme names no image
    private Drawable image(String key, int defaultDrawableId)
    {
        String path = json.optString(key);
        // A non-empty path always goes to the bundle; the app drawable is used only when the key
        // is absent or empty.
        if (!path.isEmpty()) {
            return bundle.getImageDrawable(path);
        }
        return defaultDrawableId != 0 ? ContextCompat.getDrawable(App.getContext(), defaultDrawableId) : null;
    }

    // The font named by a theme key; null (the default typeface) when the theme names none
    public Typeface fontByName(String key)
    {
        // A null key returns null without touching the cache.
        if (key == null) {
            return null;
        }
        // containsKey rather than a null check, so a cached null is not retried; each key reaches
        // the bundle at most once per theme.
        if (!fonts.containsKey(key)) {
            String path = json.optString(key);
            fonts.put(key, path.isEmpty() ? null : bundle.createTypeface(path));
        }
        return fonts.get(key);
    }

    /**
     * Each colour getter is a read from the parsed colours map.
     */
    public int getContent_backgroundColour() { return colour("content_backgroundColour"); }
    public int getContent_pdf_selection_colour() { return colour("content_pdf_selection_colour"); }
    public int getContent_toolbar_backgroundColour() { return colour("content_toolbar_backgroundColour"); }
    public int getContent_toolbar_tintColour() { return colour("content_toolbar_tintColour"); }
    public int getNavigator_background_colour() { return colour("navigator_background_colour"); }
    public int getNavigator_selected_tint_colour() { return colour("navigator_selected_tint_colour"); }
    public int getNavigator_title_text_colour() { return colour("navigator_title_text_colour"); }
    public int getNavigator_sectionpicker_section_background_colour() { return colour("navigator_sectionpicker_section_background_colour"); }
    public int getNavigator_sectionpicker_selected_section_background_colour() { return colour("navigator_sectionpicker_selected_section_background_colour"); }
    public int getNavigator_sectionpicker_section_text_colour() { return colour("navigator_sectionpicker_section_text_colour"); }
    public int getNavigator_sectionpicker_selected_section_text_colour() { return colour("navigator_sectionpicker_selected_section_text_colour"); }
    public int getNavigator_sectionpicker_section_border_colour() { return colour("navigator_sectionpicker_section_border_colour"); }
    public int getNavigator_sectionpicker_selected_section_border_colour() { return colour("navigator_sectionpicker_selected_section_border_colour"); }
    public int getNotification_icon_colour() { return colour("notification_icon_colour"); }
    public int getPaywall_already_subscribed_linkColour() { return colour("paywall_already_subscribed_linkColour"); }
    public int getSaved_backgroundColour() { return colour("saved_backgroundColour"); }
    public int getSettings_auto_archive_textColour() { return colour("settings_auto_archive_textColour"); }
    public int getSettings_auto_archive_selected_textColour() { return colour("settings_auto_archive_selected_textColour"); }
    public int getSettings_auto_archive_backgroundColour() { return colour("settings_auto_archive_backgroundColour"); }
    public int getSettings_auto_archive_selected_backgroundColour() { return colour("settings_auto_archive_selected_backgroundColour"); }
    public int getSettings_backgroundColour() { return colour("settings_backgroundColour"); }
    public int getSettings_toolbar_tintColour() { return colour("settings_toolbar_tintColour"); }
    public int getSettings_toolbar_backgroundColour() { return colour("settings_toolbar_backgroundColour"); }
    public int getSettings_custom_banner_backgroundColour() { return colour("settings_custom_banner_backgroundColour"); }
    public int getSettings_custom_banner_title_font_colour() { return colour("settings_custom_banner_title_font_colour"); }
    public int getSettings_custom_banner_subtitle_font_colour() { return colour("settings_custom_banner_subtitle_font_colour"); }
    public int getSettings_custom_banner_body_font_color() { return colour("settings_custom_banner_body_font_color"); }
    public int getSettings_custom_banner_action_button_tint_color() { return colour("settings_custom_banner_action_button_tint_color"); }
    public int getSettings_custom_banner_action_button_background_color() { return colour("settings_custom_banner_action_button_background_color"); }
    public int getSettings_darkmode_textColour() { return colour("settings_darkmode_textColour"); }
    public int getSettings_darkmode_selected_textColour() { return colour("settings_darkmode_selected_textColour"); }
    public int getSettings_darkmode_backgroundColour() { return colour("settings_darkmode_backgroundColour"); }
    public int getSettings_darkmode_selected_backgroundColour() { return colour("settings_darkmode_selected_backgroundColour"); }
    public int getSettings_list_row_backgroundColour() { return colour("settings_list_row_backgroundColour"); }
    public int getSettings_list_row_title_font_colour() { return colour("settings_list_row_title_font_colour"); }
    public int getSettings_list_row_font_colour() { return colour("settings_list_row_font_colour"); }
    public int getSettings_list_sectionHeader_font_colour() { return colour("settings_list_sectionHeader_font_colour"); }
    public int getSettings_list_sectionDetail_font_colour() { return colour("settings_list_sectionDetail_font_colour"); }
    public int getSettings_list_separator_colour() { return colour("settings_list_separator_colour"); }
    public int getSettings_textresize_title_font_colour() { return colour("settings_textresize_title_font_colour"); }
    public int getSettings_textresize_image_tint_colour() { return colour("settings_textresize_image_tint_colour"); }
    public int getSettings_textresize_slider_tint_colour() { return colour("settings_textresize_slider_tint_colour"); }
    public int getSettings_textresize_slider_thumb_colour() { return colour("settings_textresize_slider_thumb_colour"); }
    public int getTimeline_backgroundColour() { return colour("timeline_backgroundColour"); }
    public int getTimeline_toolbar_tintColour() { return colour("timeline_toolbar_tintColour"); }
    public int getTimeline_error_intro_text_colour() { return colour("timeline_error_intro_text_colour"); }
    public int getTimeline_error_description_text_colour() { return colour("timeline_error_description_text_colour"); }
    public int getTimeline_error_retry_button_tint_colour() { return colour("timeline_error_retry_button_tint_colour"); }
    public int getTimeline_error_retry_button_background_colour() { return colour("timeline_error_retry_button_background_colour"); }
    public int getTimeline_pull_to_refresh_icon_colour() { return colour("timeline_pull_to_refresh_icon_colour"); }
    public int getTimeline_pull_to_refresh_background_colour() { return colour("timeline_pull_to_refresh_background_colour"); }
    public int getTimeline_set_backgroundColour() { return colour("timeline_set_backgroundColour"); }
    public int getTimeline_set_title_font_colour() { return colour("timeline_set_title_font_colour"); }
    public int getTimeline_set_body_font_colour() { return colour("timeline_set_body_font_colour"); }
    public int getTimeline_set_confirm_button_font_colour() { return colour("timeline_set_confirm_button_font_colour"); }
    public int getTimeline_set_confirm_button_backgroundColour() { return colour("timeline_set_confirm_button_backgroundColour"); }
    public int getTimeline_set_confirm_button_border_colour() { return colour("timeline_set_confirm_button_border_colour"); }
    public int getTimeline_set_option_button_backgroundColour() { return colour("timeline_set_option_button_backgroundColour"); }
    public int getTimeline_set_option_button_selected_backgroundColour() { return colour("timeline_set_option_button_selected_backgroundColour"); }
    public int getTimeline_set_option_button_font_colour() { return colour("timeline_set_option_button_font_colour"); }
    public int getTimeline_set_option_button_selected_font_colour() { return colour("timeline_set_option_button_selected_font_colour"); }
    public int getTimeline_set_option_button_border_colour() { return colour("timeline_set_option_button_border_colour"); }
    public int getTimeline_set_option_button_selected_border_colour() { return colour("timeline_set_option_button_selected_border_colour"); }
    public int getTimelinepicker_backgroundColour() { return colour("timelinepicker_backgroundColour"); }
    public int getTimelinepicker_tintColour() { return colour("timelinepicker_tintColour"); }
    public int getTimelinepicker_font_colour() { return colour("timelinepicker_font_colour"); }
    public int getTimelinepicker_selected_font_colour() { return colour("timelinepicker_selected_font_colour"); }

    /**
     * Each font getter goes through the fontByName cache, so a typeface is created on the first
     * call only.
     */
    public Typeface getContent_toolbar_titleFont() { return fontByName("content_toolbar_titleFont"); }
    public Typeface getNavigator_sectionpicker_font() { return fontByName("navigator_sectionpicker_font"); }
    public Typeface getNavigator_title_font() { return fontByName("navigator_title_font"); }
    public Typeface getSettings_auto_archive_font() { return fontByName("settings_auto_archive_font"); }
    public Typeface getSettings_list_row_font() { return fontByName("settings_list_row_font"); }
    public Typeface getSettings_list_row_title_font() { return fontByName("settings_list_row_title_font"); }
    public Typeface getSettings_list_sectionHeader_font() { return fontByName("settings_list_sectionHeader_font"); }
    public Typeface getSettings_textresize_title_font() { return fontByName("settings_textresize_title_font"); }
    public Typeface getSettings_toolbar_titleFont() { return fontByName("settings_toolbar_titleFont"); }
    public Typeface getSettings_custom_banner_title_font() { return fontByName("settings_custom_banner_title_font"); }
    public Typeface getSettings_custom_banner_subtitle_font() { return fontByName("settings_custom_banner_subtitle_font"); }
    public Typeface getSettings_custom_banner_body_font() { return fontByName("settings_custom_banner_body_font"); }
    public Typeface getSettings_custom_banner_action_button_font() { return fontByName("settings_custom_banner_action_button_font"); }
    public Typeface getTimeline_error_intro_font() { return fontByName("timeline_error_intro_font"); }
    public Typeface getTimeline_error_description_font() { return fontByName("timeline_error_description_font"); }
    public Typeface getTimeline_error_retry_button_font() { return fontByName("timeline_error_retry_button_font"); }
    public Typeface getTimeline_set_title_font() { return fontByName("timeline_set_title_font"); }
    public Typeface getTimeline_set_body_font() { return fontByName("timeline_set_body_font"); }
    public Typeface getTimeline_set_confirm_button_font() { return fontByName("timeline_set_confirm_button_font"); }
    public Typeface getTimeline_set_option_button_font() { return fontByName("timeline_set_option_button_font"); }
    public Typeface getTimelinepicker_font() { return fontByName("timelinepicker_font"); }
    public Typeface getTimelinepicker_selected_font() { return fontByName("timelinepicker_selected_font"); }

    /**
     * Each call builds a new FontStyle, so changing alignment on one result does not affect later
     * calls.
     */
    public FontStyle getNavigator_title_fontstyle() { return new FontStyle(json.optJSONObject("navigator_title_fontstyle")); }
    public FontStyle getNavigator_sectionpicker_fontstyle() { return new FontStyle(json.optJSONObject("navigator_sectionpicker_fontstyle")); }
    public FontStyle getPaywall_already_subscribed_fontstyle() { return new FontStyle(json.optJSONObject("paywall_already_subscribed_fontstyle")); }
    public FontStyle getPaywall_purchase_button_fontstyle() { return new FontStyle(json.optJSONObject("paywall_purchase_button_fontstyle")); }
    public FontStyle getPaywall_subscribe_button_fontstyle() { return new FontStyle(json.optJSONObject("paywall_subscribe_button_fontstyle")); }

    public int getTimelinepicker_selected_lineheight()
    {
        // Default 2 dp; at a density of 2.625 that is 5.25 px, rounded to 5.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) json.optDouble("timelinepicker_selected_lineheight", 2), App.getContext().getResources().getDisplayMetrics()));
    }

    public boolean isNavigator_sectionpicker_visible()
    {
        // Visible unless the theme sets false.
        return json.optBoolean("navigator_sectionpicker_visible", true);
    }

    public float getNavigator_sectionpicker_corner_radius()
    {
        // Used as given, with no dp conversion; 0 when absent.
        return (float) json.optDouble("navigator_sectionpicker_corner_radius", 0);
    }

    public ContentButtonVisibility getContent_saveButton_visibility()
    {
        // The constructor already ran this, so an unknown name has failed the load before any
        // later call.
        return ContentButtonVisibility.valueOf(json.optString("content_saveButton_visibility", ContentButtonVisibility.visible.name()));
    }

    public ContentButtonVisibility getContent_shareButton_visibility()
    {
        return ContentButtonVisibility.valueOf(json.optString("content_shareButton_visibility", ContentButtonVisibility.visible.name()));
    }

    /**
     * Each image getter reads the JSON and creates a drawable on every call; the app drawable is
     * the fallback when the key is absent or empty.
     */
    public Drawable getContent_navigate_iconImage() { return image("content_navigate_iconImage", R.drawable.theme_icon_navigator); }
    public Drawable getContent_save_iconImage() { return image("content_save_iconImage", R.drawable.theme_icon_save); }
    public Drawable getContent_unsave_iconImage() { return image("content_unsave_iconImage", R.drawable.theme_icon_unsave); }
    public Drawable getContent_share_iconImage() { return image("content_share_iconImage", R.drawable.theme_icon_share); }
    public Drawable getContent_toolbarImage() { return image("content_toolbarImage", 0); }
    public Drawable getNavigator_placeholder_image() { return image("navigator_placeholder_image", R.drawable.theme_navigator_placeholder); }
    public Drawable getSettings_textresize_smaller_image() { return image("settings_textresize_smaller_image", R.drawable.theme_textresize_smaller); }
    public Drawable getSettings_textresize_larger_image() { return image("settings_textresize_larger_image", R.drawable.theme_textresize_larger); }

    public static CharSequence styledStringWithFont(String text, Typeface font)
    {
        // The span covers the whole text; a null font returns the text with no span.
        SpannableString ret = new SpannableString(text);
        if (font != null) {
            ret.setSpan(new FontSpan(font), 0, ret.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ret;
    }

    public static Drawable getTintedDrawable(Drawable drawable, int colour)
    {
        // Tints the drawable passed in, without mutate.
        return getTintedDrawable(drawable, colour, false);
    }

    // mutate tints a copy, leaving other users of the same drawable state untouched
    public static Drawable getTintedDrawable(Drawable drawable, int colour, boolean mutate)
    {
        // A null drawable returns null, so results of image getters can be passed straight
        // through.
        if (drawable == null) {
            return null;
        }
        Drawable ret = mutate ? drawable.mutate() : drawable;
        // SRC_IN keeps the drawable's alpha and replaces its colour, so transparent areas stay
        // transparent.
        ret.setColorFilter(new PorterDuffColorFilter(colour, PorterDuff.Mode.SRC_IN));
        return ret;
    }

    public static Drawable getTintedDrawable(int drawableId, int colour, boolean mutate)
    {
        // Loads the app drawable through the app context, then tints it as above.
        return getTintedDrawable(ContextCompat.getDrawable(App.getContext(), drawableId), colour, mutate);
    }

    /**
     * Sets the typeface for both drawing and measuring, so the measured width matches the glyphs
     * drawn.
     */
    private static class FontSpan extends MetricAffectingSpan
    {
        private final Typeface font;

        FontSpan(Typeface font)
        {
            this.font = font;
        }

        @Override
        public void updateDrawState(TextPaint paint)
        {
            paint.setTypeface(font);
        }

        @Override
        public void updateMeasureState(TextPaint paint)
        {
            paint.setTypeface(font);
        }
    }

    public static class FontStyle
    {
        private enum Transform { none, uppercase, lowercase, capitalize }

        /**
         * 0 means no size given, and apply then uses its default.
         */
        private final int size;
        private final Transform transform;
        /**
         * 0 means unset: only "start", "center" and "end" set it, and apply leaves the view's
         * alignment alone at 0. Public and mutable, so every holder of the same FontStyle sees a
         * change.
         */
        public int alignment;

        FontStyle(JSONObject json)
        {
            JSONObject style = json != null ? json : new JSONObject();
            size = style.optInt("size", 0);
            // An unknown transform name throws IllegalArgumentException, which is how the theme
            // constructor and applyFonts detect a malformed style.
            transform = Transform.valueOf(style.optString("transform", Transform.none.name()));
            // An absent alignment gives "", which matches no case, so the field stays 0.
            switch (style.optString("alignment")) {
                case "start":
                    alignment = View.TEXT_ALIGNMENT_VIEW_START;
                    break;
                case "center":
                    alignment = View.TEXT_ALIGNMENT_CENTER;
                    break;
                case "end":
                    alignment = View.TEXT_ALIGNMENT_VIEW_END;
                    break;
            }
        }

        public CharSequence transform(String text)
        {
            switch (transform) {
                case uppercase:
                    // toUpperCase and toLowerCase use the default locale.
                    return text.toUpperCase();
                case lowercase:
                    return text.toLowerCase();
                case capitalize:
                    // Upper-cases the first character and each character after whitespace: "hello
                    // new world" becomes "Hello  New World"; the other characters keep their case,
                    // so "mIXED" becomes "MIXED".
                    StringBuilder ret = new StringBuilder(text.length());
                    boolean wordStart = true;
                    for (char c : text.toCharArray()) {
                        ret.append(wordStart ? Character.toUpperCase(c) : c);
                        wordStart = Character.isWhitespace(c);
                    }
                    return ret.toString();
                default:
                    return text;
            }
        }

        public void transform(TextView view)
        {
            // The view's text goes through toString, so any spans on it are lost.
            view.setText(transform(view.getText().toString()));
        }

        // Text size (sp) from the style or the given default, and the style's alignment if any
        public void apply(TextView view, int defaultSizeSp)
        {
            // Example: a style with size 18 applied with default 14 sets 18 sp; an empty style
            // sets 14 sp.
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size > 0 ? size : defaultSizeSp);
            if (alignment != 0) {
                view.setTextAlignment(alignment);
            }
        }
    }

    /**
     * The section tab bar theme of a timeline group. Keys are the field names; fonts are bundle
     * paths resolved by loadFonts.
     */
    public static class CollectionParent
    {
        /**
         * TabLayout gravities as produced by tabGravity.
         */
        public int timeline_alignment;
        public int collection_alignment;
        public int background_colour;
        public int tint_colour;
        public int font_colour;
        public int selected_font_colour;
        public Typeface font;
        public Typeface selected_font;
        public FontStyle fontstyle = new FontStyle(null);
        public FontStyle selected_fontstyle = new FontStyle(null);

        /**
         * Starts as BoltBundle.activeBundle; the theme constructor replaces it with the theme's
         * own bundle.
         */
        private BoltBundle bundle = BoltBundle.activeBundle;
        /**
         * Set by applyFonts and turned into typefaces by loadFonts; null until some entry names a
         * font.
         */
        private String fontPath;
        private String selectedFontPath;

        /**
         * Field-by-field copy; FontStyle objects and typefaces are shared, not copied, so setting
         * alignment on the copy's style also changes the original's.
         */
        public CollectionParent duplicate()
        {
            CollectionParent ret = new CollectionParent();
            ret.timeline_alignment = timeline_alignment;
            ret.collection_alignment = collection_alignment;
            ret.background_colour = background_colour;
            ret.tint_colour = tint_colour;
            ret.font_colour = font_colour;
            ret.selected_font_colour = selected_font_colour;
            ret.font = font;
            ret.selected_font = selected_font;
            ret.fontstyle = fontstyle;
            ret.selected_fontstyle = selected_fontstyle;
            ret.bundle = bundle;
            ret.fontPath = fontPath;
            ret.selectedFontPath = selectedFontPath;
            return ret;
        }

        // strict throws on a malformed colour; otherwise such a value is ignored
        public void applyColours(JSONObject theme, boolean strict)
        {
            // Each colour keeps its current value when the key is absent; without strict it also
            // stays on a malformed value.
            background_colour = optColour(theme, "background_colour", background_colour, strict);
            tint_colour = optColour(theme, "tint_colour", tint_colour, strict);
            font_colour = optColour(theme, "font_colour", font_colour, strict);
            selected_font_colour = optColour(theme, "selected_font_colour", selected_font_colour, strict);
        }

        // strict throws on a malformed style or a font file missing from the bundle
        public void applyFonts(JSONObject theme, boolean strict)
        {
            // The current path is the fallback, so a later call without the key keeps the earlier
            // path.
            fontPath = theme.optString("font", fontPath);
            selectedFontPath = theme.optString("selected_font", selectedFontPath);
            try {
                // has() is true even for a non-object value; optJSONObject then gives null and the
                // default style is used.
                if (theme.has("fontstyle")) {
                    fontstyle = new FontStyle(theme.optJSONObject("fontstyle"));
                }
                if (theme.has("selected_fontstyle")) {
                    selected_fontstyle = new FontStyle(theme.optJSONObject("selected_fontstyle"));
                }
            } catch (IllegalArgumentException e) {
                // Without strict, an unknown transform keeps the previous style.
                if (strict) {
                    throw e;
                }
            }
            if (strict) {
                // Checks both paths; null ones are skipped and empty ones pass requireFile.
                for (String path : new String[]{fontPath, selectedFontPath}) {
                    if (path != null) {
                        requireFile(bundle, path);
                    }
                }
            }
        }

        /**
         * Call after applyFonts; until then font and selected_font stay as they were.
         */
        public void loadFonts(boolean strict)
        {
            font = loadFont(fontPath, font, strict);
            selected_font = loadFont(selectedFontPath, selected_font, strict);
        }

        private Typeface loadFont(String path, Typeface current, boolean strict)
        {
            // No path leaves the current typeface in place.
            if (path == null || path.isEmpty()) {
                return current;
            }
            Typeface ret = bundle.createTypeface(path);
            if (ret == null && strict) {
                throw new IllegalArgumentException("Missing theme font " + path);
            }
            // Without strict, a typeface the bundle cannot create leaves the current one in place.
            return ret != null ? ret : current;
        }
    }

    /**
     * Shared by CollectionParent, Storefront and FilterGroup.
     */
    private static int optColour(JSONObject json, String key, int fallback, boolean strict)
    {
        // An absent key gives the fallback even in strict mode; only a present, unparsable value
        // can throw.
        if (!json.has(key)) {
            return fallback;
        }
        try {
            // Catches any runtime exception from parsing, not only IllegalArgumentException.
            return Color.parseColor(json.optString(key));
        } catch (RuntimeException e) {
            if (strict) {
                throw new IllegalArgumentException("Malformed colour " + key, e);
            }
            return fallback;
        }
    }

    /**
     * The theme of a storefront tab, keyed by the tab's "key" parameter.
     */
    public static class Storefront
    {
        /**
         * Background and toolbar background default to white, toolbar tint to black.
         */
        public final int background_colour;
        public final int toolbar_tint_colour;
        public final int toolbar_background_colour;
        /**
         * Raw bundle path, empty when absent; its file is not checked even in strict mode.
         */
        public final String toolbar_logo_image;
        public final Map<String, FilterGroup> filtergroups = new HashMap<>();
        private final Typeface filterpicker_font;
        private final Typeface filterpicker_selected_font;

        Storefront(BoltBundle bundle, JSONObject json, boolean strict) throws JSONException
        {
            background_colour = optColour(json, "background_colour", Color.WHITE, true);
            toolbar_tint_colour = optColour(json, "toolbar_tint_colour", Color.BLACK, true);
            toolbar_background_colour = optColour(json, "toolbar_background_colour", Color.WHITE, true);
            toolbar_logo_image = json.optString("toolbar_logo_image");
            String font = json.optString("filterpicker_font");
            String selectedFont = json.optString("filterpicker_selected_font");
            // Strict checks both font files; empty paths pass.
            if (strict) {
                requireFile(bundle, font);
                requireFile(bundle, selectedFont);
            }
            // An empty path means no font, so the typeface is null.
            filterpicker_font = font.isEmpty() ? null : bundle.createTypeface(font);
            filterpicker_selected_font = selectedFont.isEmpty() ? null : bundle.createTypeface(selectedFont);

            JSONObject groups = json.optJSONObject("filtergroups");
            if (groups != null) {
                for (Iterator<String> it = groups.keys(); it.hasNext(); ) {
                    String group = it.next();
                    // Passes this so each group falls back to the storefront colours, which must
                    // be assigned before this loop runs.
                    filtergroups.put(group, new FilterGroup(this, groups.getJSONObject(group)));
                }
            }
        }

        public Typeface getFilterpicker_font()
        {
            return filterpicker_font;
        }

        public Typeface getFilterpicker_selected_font()
        {
            return filterpicker_selected_font;
        }

        // Toolbar values left out fall back to the storefront's own
        public static class FilterGroup
        {
            /**
             * tint, font and selected font colours default to the storefront's toolbar tint, and
             * background to its toolbar background.
             */
            public final int tint_colour;
            public final int background_colour;
            public final int toolbar_tint_colour;
            public final int toolbar_background_colour;
            public final String toolbar_logo_image;
            public final int font_colour;
            public final int selected_font_colour;

            FilterGroup(Storefront storefront, JSONObject json)
            {
                // Example: a group with only {"font_colour": "#FF0000"} takes red for text and the
                // storefront's toolbar colours for every other field.
                tint_colour = optColour(json, "tint_colour", storefront.toolbar_tint_colour, true);
                background_colour = optColour(json, "background_colour", storefront.toolbar_background_colour, true);
                toolbar_tint_colour = optColour(json, "toolbar_tint_colour", storefront.toolbar_tint_colour, true);
                toolbar_background_colour = optColour(json, "toolbar_background_colour", storefront.toolbar_background_colour, true);
                toolbar_logo_image = json.optString("toolbar_logo_image", storefront.toolbar_logo_image);
                font_colour = optColour(json, "font_colour", storefront.toolbar_tint_colour, true);
                selected_font_colour = optColour(json, "selected_font_colour", storefront.toolbar_tint_colour, true);
            }
        }
    }
}
