package com.altero.pugpigbolt.domain;

/**
 * Maps URLs between the remote source (e.g. https://live.example.com) and the local web server
 * that serves it (e.g. http://localhost:8080), where the source's root is mounted at pathPrefix.
 */
public class URLRewriter {
    private final String sourceBaseUrl;
    private final String localRootUrl;

    public URLRewriter(String sourceBaseUrl, String localBaseUrl, String pathPrefix) {
        this.sourceBaseUrl = stripTrailingSlash(sourceBaseUrl);
        String prefix = pathPrefix.startsWith("/") ? pathPrefix : "/" + pathPrefix;
        this.localRootUrl = stripTrailingSlash(localBaseUrl) + (prefix.endsWith("/") ? prefix : prefix + "/");
    }

    private static String stripTrailingSlash(String url) {
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    private static boolean hasBase(String url, String base) {
        return url.regionMatches(true, 0, base, 0, base.length())
                && (url.length() == base.length() || "/?#".indexOf(url.charAt(base.length())) >= 0);
    }

    /**
     * A local URL, or a path relative to the source root, as a source URL; other URLs unchanged.
     * "" for null.
     */
    public String sourceURL(String url) {
        if (url == null) {
            return "";
        }
        if (url.regionMatches(true, 0, localRootUrl, 0, localRootUrl.length())) {
            return sourceBaseUrl + "/" + url.substring(localRootUrl.length());
        }
        if (url.startsWith("/") && !url.startsWith("//")) {
            return sourceBaseUrl + url;
        }
        return url;
    }

    /**
     * A source URL, or a path relative to the source root, as the local URL to load; other URLs
     * unchanged.
     */
    public String noxyURL(String url) {
        if (url == null) {
            return null;
        }
        String rest;
        if (hasBase(url, sourceBaseUrl)) {
            rest = url.substring(sourceBaseUrl.length());
        } else if (url.startsWith("/") && !url.startsWith("//")) {
            rest = url;
        } else {
            return url;
        }
        return localRootUrl + (rest.startsWith("/") ? rest.substring(1) : rest);
    }
}
