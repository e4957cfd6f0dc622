package com.altero.pugpigbolt.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class FileUtils
{
    /**
     * Joins two path parts with exactly one "/" between them; a trailing "/" on part is kept.
     */
    public static String appendPath(String base, String part)
    {
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        if (part.startsWith("/")) {
            part = part.substring(1);
        }
        return base + "/" + part;
    }

    public static boolean fileExistsAtPath(String path)
    {
        return path != null && new File(path).exists();
    }

    /**
     * A file: URL whose path is absolutePath as given (not encoded), so equal paths give equal URLs.
     */
    public static URL fileURLWithPath(String absolutePath)
    {
        try {
            return new URL("file", "", absolutePath);
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
