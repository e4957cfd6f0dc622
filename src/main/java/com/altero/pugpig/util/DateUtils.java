package com.altero.pugpig.util;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAccessor;
import java.util.Date;

public class DateUtils
{
    /**
     * Parses an ISO-8601 date-time ("2024-05-01T10:00:00Z", "...+01:00"); without an offset the
     * time is local, and a bare date is local midnight. Null when iso is null or not ISO-8601.
     */
    public static Date parseISO8601DateTime(String iso)
    {
        if (iso == null) {
            return null;
        }
        try {
            TemporalAccessor parsed = DateTimeFormatter.ISO_DATE_TIME.parseBest(iso, OffsetDateTime::from, LocalDateTime::from);
            if (parsed instanceof OffsetDateTime) {
                return Date.from(((OffsetDateTime) parsed).toInstant());
            }
            return Date.from(((LocalDateTime) parsed).atZone(ZoneId.systemDefault()).toInstant());
        } catch (DateTimeParseException e) {
            try {
                return Date.from(LocalDate.parse(iso).atStartOfDay(ZoneId.systemDefault()).toInstant());
            } catch (DateTimeParseException e2) {
                return null;
            }
        }
    }

    /**
     * Time relative to now, such as "2 hours ago" or "in 5 minutes"; "" for null.
     */
    public static String relativeTimeString(Date date)
    {
        if (date == null) {
            return "";
        }
        return android.text.format.DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(), android.text.format.DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
