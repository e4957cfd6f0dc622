package com.altero.pugpigbolt.ui.util;

/**
 * Timeline page types; the name is sent to the page as its timelineType and used in screen names.
 */
public enum ScreenType {
    Timeline,
    SavedTimeline,
    Storefront
}
