/*
 * Parses a trimmed decimal long and returns defaultValue for null, blank, non-numeric or
 * out-of-range text.
 */
package com.altero.pugpig.util;

public class StringUtils
{
    public static long longFromString(String s, long defaultValue)
    {
        if (s == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
