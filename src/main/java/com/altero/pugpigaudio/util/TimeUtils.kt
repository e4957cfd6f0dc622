/*
 * Turns durations into display strings in the active bundle's preferred locale, and recognises
 * ExoPlayer's unset-time marker. The private formatter gives zero-padded clock text. The public
 * overload that takes a FormatWidth picks the largest non-zero unit and formats it, with the
 * smaller units, through ICU MeasureFormat. Values in seconds are scaled to milliseconds first;
 * any other TimeUnit is read as milliseconds.
 */
package com.altero.pugpigaudio.util

import android.icu.text.MeasureFormat
import android.icu.util.Measure
import android.icu.util.MeasureUnit
import com.altero.pugpigbolt.domain.BoltBundle
import com.google.android.exoplayer2.C
import java.util.concurrent.TimeUnit

object TimeUtils {

    private fun getReadableTime(duration: Long, unit: TimeUnit): String {
        var durationMillis = duration
        // Negative input gives an empty string, while zero still formats as 00:00.
        if (durationMillis < 0) {
            return ""
        }
        if (TimeUnit.SECONDS == unit) {
            durationMillis *= 1000
        }
        val secondsVal = durationMillis / 1000 % 60
        val minutesVal = durationMillis / (1000 * 60) % 60
        // Hours wrap at 24 with no day part, so 90,000,000 ms (25 h) prints 01:00:00.
        val hoursVal = durationMillis / (1000 * 60 * 60) % 24
        return if (hoursVal != 0L)
            String.format(BoltBundle.activeBundle.preferredLocale, "%02d:%02d:%02d", hoursVal, minutesVal, secondsVal)
        else
            String.format(BoltBundle.activeBundle.preferredLocale, "%02d:%02d", minutesVal, secondsVal)
    }

    @JvmStatic
    fun isUnset(durationMillis: Long): Boolean {
        // C.TIME_UNSET is ExoPlayer's marker for an unknown time.
        return durationMillis == C.TIME_UNSET
    }

    fun getReadableAbbreviatedTime(duration: Long, unit: TimeUnit): String {
        return getReadableTime(duration, unit, MeasureFormat.FormatWidth.NARROW)
    }

    fun getReadableLongTime(duration: Long, unit: TimeUnit): String {
        return getReadableTime(duration, unit, MeasureFormat.FormatWidth.WIDE)
    }

    /**
     * Clock-style output for milliseconds: for example, 125000 gives minutes 2 and seconds 5, so
     * it prints 02:05.
     */
    fun getReadableTime(durationMillis: Long): String {
        return getReadableTime(durationMillis, TimeUnit.MILLISECONDS)
    }

    fun getReadableTime(duration: Long, unit: TimeUnit, width: MeasureFormat.FormatWidth): String {
        var durationMillis = duration
        // Unlike the clock formatter, zero also gives an empty string.
        if (durationMillis <= 0) {
            return ""
        }
        if (TimeUnit.SECONDS == unit) {
            durationMillis *= 1000
        }
        val secondsVal = durationMillis / 1000 % 60
        val minutesVal = durationMillis / (1000 * 60) % 60
        val hoursVal = durationMillis / (1000 * 60 * 60) % 24
        // Days wrap at 7, so an 8-day duration shows as 1 day.
        val daysVal = durationMillis / (1000 * 60 * 60 * 24) % 7

        // The largest non-zero unit picks the branch and the smaller units follow it. For example,
        // 3,660,000 ms shows 1 hour 1 minute, but 90 s shows only 1 minute and drops the 30
        // seconds.
        return if (daysVal > 0) {
            MeasureFormat.getInstance(BoltBundle.activeBundle.preferredLocale, width)
                    .formatMeasures(
                            Measure(daysVal, MeasureUnit.DAY),
                            Measure(hoursVal, MeasureUnit.HOUR),
                            Measure(minutesVal, MeasureUnit.MINUTE))
        } else if (hoursVal > 0) {
            MeasureFormat.getInstance(BoltBundle.activeBundle.preferredLocale, width)
                    .formatMeasures(
                            Measure(hoursVal, MeasureUnit.HOUR),
                            Measure(minutesVal, MeasureUnit.MINUTE))
        } else if (minutesVal > 0) {
            MeasureFormat.getInstance(BoltBundle.activeBundle.preferredLocale, width)
                    .formatMeasures(Measure(minutesVal, MeasureUnit.MINUTE))
        } else {
            // Reached for durations under a minute. It is also reached for exact whole weeks,
            // where every unit wraps to zero.
            MeasureFormat.getInstance(BoltBundle.activeBundle.preferredLocale, width)
                    .formatMeasures(Measure(secondsVal, MeasureUnit.SECOND))
        }
    }
}
