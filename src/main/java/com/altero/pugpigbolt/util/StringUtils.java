/*
 * Looks up app strings and formats them. A name is checked first in localizedOverrides and
 * otherwise in the app's string resources. Args are applied with String.format in the current or
 * the English locale. It also builds plural string names, replaces {{placeholder}} tokens,
 * compares dotted version numbers and turns an auto-archive period into text.
 */
package com.altero.pugpigbolt.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;

import java.time.Duration;
import java.time.Period;
import java.time.temporal.TemporalAmount;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * App strings. Strings of the active bundle's strings.xml (localizedOverrides, keyed by resource
 * entry name) take precedence over the app's own string resources.
 */
public class StringUtils
{
    /**
     * Null means no overrides. override() reads this field once into a local, so a replacement map
     * takes effect as a whole.
     */
    public static Map<String, String> localizedOverrides;

    /**
     * Captures the name between double braces, which may not contain "}"; "{{issue}}" captures
     * "issue".
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\{([^}]*)\\}\\}");

    /**
     * Compares dotted versions part by part as numbers: "4.9" < "4.12.0"; missing parts count as 0.
     */
    public static int versionCompare(String a, String b)
    {
        // Example: "4.9" against "4.12.0" compares 4=4, then 9<12, so the result is negative.
        // "1.0" and "1" are equal, since the missing part counts as 0.
        String[] partsA = a.split("\\.");
        String[] partsB = b.split("\\.");
        for (int i = 0; i < Math.max(partsA.length, partsB.length); i++) {
            int result = Long.compare(versionPart(partsA, i), versionPart(partsB, i));
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    private static long versionPart(String[] parts, int index)
    {
        if (index >= parts.length) {
            return 0;
        }
        // Only the leading digits count: "3b" gives 3 and "beta" gives 0. A digit run too long for
        // a long makes parseLong throw.
        Matcher digits = Pattern.compile("^\\d+").matcher(parts[index].trim());
        return digits.find() ? Long.parseLong(digits.group()) : 0;
    }

    public static String getLocalisableString(int resId, Object... args)
    {
        Resources resources = App.getContext().getResources();
        // getResourceEntryName throws Resources.NotFoundException for an id that is not a
        // resource.
        String override = override(resources.getResourceEntryName(resId));
        return format(currentLocale(), override != null ? override : resources.getString(resId), args);
    }

    /**
     * Formats with English conventions (digits, separators) whatever the locale.
     */
    public static String getEnglishFormattedLocalisableString(int resId, Object... args)
    {
        Resources resources = App.getContext().getResources();
        String override = override(resources.getResourceEntryName(resId));
        return format(Locale.ENGLISH, override != null ? override : resources.getString(resId), args);
    }

    /**
     * The app's string resource of that name, without bundle overrides; null when there is none.
     */
    public static String getNamedString(String name)
    {
        Context context = App.getContext();
        int resId = context.getResources().getIdentifier(name, "string", context.getPackageName());
        // getIdentifier returns 0 when no string has that name.
        return resId != 0 ? context.getString(resId) : null;
    }

    /**
     * The bundle or app string of that name, formatted with args; "" when there is none.
     */
    public static String getNamedLocalisableString(String name, Object... args)
    {
        String value = override(name);
        if (value == null) {
            value = getNamedString(name);
        }
        return value != null ? format(currentLocale(), value, args) : "";
    }

    /**
     * Named quantity strings are named name_&lt;plural category&gt;, e.g. tracks_one, tracks_other.
     */
    public static String getNamedLocalisableQuantityString(String name, int quantity, Object... args)
    {
        // The suffix is the plurals resource's text for that quantity, so the name that is looked
        // up depends on the current locale's plural rules.
        return getNamedLocalisableString(name + "_" + getLocalisableQuantityString(R.plurals.plural_rule, quantity), args);
    }

    /**
     * Each {{placeholder}} of the named string is replaced by what substitutions returns for it.
     */
    public static String getNamedLocalisableStringWithSubstitutions(String name, Function<String, String> substitutions)
    {
        // No args are passed, so format returns the string unchanged and any % in it survives.
        Matcher matcher = PLACEHOLDER.matcher(getNamedLocalisableString(name));
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            // quoteReplacement keeps any "$" or "\" in the substituted value literal instead of
            // letting them act as group references.
            matcher.appendReplacement(result, Matcher.quoteReplacement(substitutions.apply(matcher.group(1))));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    public static String getLocalisableQuantityString(int pluralsRes, int quantity)
    {
        return App.getContext().getResources().getQuantityString(pluralsRes, quantity);
    }

    /**
     * "Never" for a zero amount, otherwise the amount in its largest whole unit ("2 weeks").
     */
    public static String autoArchiveStringFromTemporalAmount(TemporalAmount amount)
    {
        long count;
        String unit;
        if (amount instanceof Period) {
            // Normalising moves every 12 months into years: 14 months becomes 1 year 2 months,
            // which has no days and so reports 14 months.
            Period period = ((Period) amount).normalized();
            if (period.getYears() > 0 && period.getMonths() == 0 && period.getDays() == 0) {
                count = period.getYears();
                unit = "years";
            } else if (period.getDays() == 0) {
                count = period.toTotalMonths();
                unit = "months";
            } else {
                // A month counts as 30 days here, so 1 month 3 days gives 33 days.
                count = period.toTotalMonths() * 30 + period.getDays();
                unit = "days";
            }
        } else {
            Duration duration = (Duration) amount;
            // Whole days are used only when the hours divide by 24: 48 hours gives 2 days and 36
            // hours gives 36 hours. Minutes below an hour are dropped.
            boolean wholeDays = duration.toHours() % 24 == 0;
            count = wholeDays ? duration.toDays() : duration.toHours();
            unit = wholeDays ? "days" : "hours";
        }
        // Zero, and negative counts too, all give the "never" string.
        if (count <= 0) {
            return getLocalisableString(R.string.auto_archive_never);
        }
        // Day counts that divide by 7 become weeks: 14 days gives 2 weeks, and 28 days gives 4
        // weeks rather than a month.
        if (unit.equals("days") && count % 7 == 0) {
            count /= 7;
            unit = "weeks";
        }
        // The count picks the plural form and is also passed as the format argument.
        return getNamedLocalisableQuantityString("auto_archive_" + unit, (int) count, count);
    }

    private static String override(String name)
    {
        Map<String, String> overrides = localizedOverrides;
        return overrides != null ? overrides.get(name) : null;
    }

    private static Locale currentLocale()
    {
        return App.getContext().getResources().getConfiguration().getLocales().get(0);
    }

    private static String format(Locale locale, String value, Object... args)
    {
        // Without args the value is returned unformatted, so a literal % in a plain string cannot
        // throw.
        return (args == null || args.length == 0 || TextUtils.isEmpty(value)) ? value : String.format(locale, value, args);
    }
}
