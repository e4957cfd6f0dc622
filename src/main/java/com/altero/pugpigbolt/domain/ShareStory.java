package com.altero.pugpigbolt.domain;

import com.altero.pugpigbolt.App;

import org.json.JSONObject;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;

/**
 * Share and add-to-calendar for a story, through the app's Share.
 */
public class ShareStory {

    public ShareStory() {
    }

    public void shareItem(Story story) {
        App.runOnMainThread(() -> App.getShare().sendShareIntent(story));
    }

    /**
     * Adds the story's "event" to a calendar: {"title", "location", "description", "url",
     * "all_day", "start", "end"}, times in ISO 8601 (a plain date for all-day events). Title and
     * url default to the story's; end defaults to start.
     */
    public void addToCalendar(Story story) {
        JSONObject event = story.getAugmentedStoryJsonObject().optJSONObject("event");
        if (event == null) {
            App.getLog().w("Story %s has no event to add to the calendar", story.getId());
            return;
        }
        Long start = parseTime(event.optString("start"));
        if (start == null) {
            App.getLog().w("Story %s has no valid event start", story.getId());
            return;
        }
        Long end = parseTime(event.optString("end"));
        String title = event.optString("title", story.getTitle());
        String location = event.optString("location", null);
        String description = event.optString("description", null);
        String url = event.optString("url", story.getShareUrl());
        boolean allDay = event.optBoolean("all_day", false);
        App.runOnMainThread(() -> App.getShare().sendCalendarIntent(title, location, description, url, allDay, start, end != null ? end : start));
    }

    private static Long parseTime(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        try {
            return OffsetDateTime.parse(value).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            try {
                return LocalDate.parse(value).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
            } catch (DateTimeParseException e2) {
                return null;
            }
        }
    }
}
