/*
 * Wraps URL construction so callers get null instead of a MalformedURLException; an unknown
 * protocol such as "foo:x" also yields null.
 */
package com.altero.pugpig.util;

import java.net.MalformedURLException;
import java.net.URL;

public class URLUtils
{
    /**
     * Null for a null, empty or unparsable string.
     */
    public static URL URLWithString(String s)
    {
        if (s == null || s.isEmpty()) {
            return null;
        }
        try {
            return new URL(s);
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
