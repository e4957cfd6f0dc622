/*
 * Parses a stored time amount and checks amounts against the system clock. isPositive compares now
 * with now plus the amount. hasElapsedAmountSinceInstant adds the amount to an instant in the
 * system zone and compares the result with the current instant.
 */
package com.altero.pugpigbolt.util;

import java.time.Duration;
import java.time.Instant;
import java.time.Period;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAmount;

public class TimeUtils
{
    /**
     * Parses the ISO-8601 form written by Period.toString() ("P30D") or Duration.toString()
     * ("PT12H"). Null when s is null or neither.
     */
    public static TemporalAmount temporalAmountFromString(String s)
    {
        if (s == null) {
            return null;
        }
        try {
            // Period is tried first, so "P30D" is a Period, while "PT12H" fails here and falls
            // through to Duration.
            return Period.parse(s);
        } catch (DateTimeParseException e) {
            try {
                return Duration.parse(s);
            } catch (DateTimeParseException e2) {
                return null;
            }
        }
    }

    public static boolean isPositive(TemporalAmount amount)
    {
        ZonedDateTime now = ZonedDateTime.now();
        // A zero amount gives the same time, so false, and "P-1D" gives an earlier time, also
        // false.
        return now.plus(amount).isAfter(now);
    }

    public static boolean hasElapsedAmountSinceInstant(TemporalAmount amount, Instant instant)
    {
        // Adding in the system zone lets a Period such as P1D follow calendar days, which may be
        // 23 or 25 hours across a clock change, while a Duration adds exact seconds.
        ZonedDateTime end = ZonedDateTime.ofInstant(instant, ZoneId.systemDefault()).plus(amount);
        // Negated isAfter makes an end exactly equal to now count as elapsed.
        return !end.toInstant().isAfter(Instant.now());
    }
}
