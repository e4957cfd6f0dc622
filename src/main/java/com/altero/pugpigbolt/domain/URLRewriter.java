package com.altero.pugpigbolt.domain;

/**
 * Maps URLs between the remote source (e.g. https://live.example.com) and the local web server
 * that serves it (e.g. http://localhost:8080), where the source's root is mounted at pathPrefix.
 */
public class URLRewriter {
    private final String sourceBaseUrl;
    private final String localRootUrl;
    // The same root by loopback address, as pages and links may name the local server.
    private final String loopbackRootUrl;

    public URLRewriter(String sourceBaseUrl, String localBaseUrl, String pathPrefix) {
        this.sourceBaseUrl = stripTrailingSlash(sourceBaseUrl);
        String prefix = pathPrefix.startsWith("/") ? pathPrefix : "/" + pathPrefix;
        this.localRootUrl = stripTrailingSlash(localBaseUrl) + (prefix.endsWith("/") ? prefix : prefix + "/");
        this.loopbackRootUrl = localRootUrl.replaceFirst("//localhost([:/])", "//127.0.0.1$1");
    }

    private static String stripTrailingSlash(String url) {
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    private static boolean hasBase(String url, String base) {
        return url.regionMatches(true, 0, base, 0, base.length())
                && (url.length() == base.length() || "/?#".indexOf(url.charAt(base.length())) >= 0);
    }

    /**
     * A local URL (by localhost or 127.0.0.1, with or without a path), or a path relative to the
     * source root, as a source URL; other URLs unchanged. "" for null.
     */
    public String sourceURL(String url) {
        if (url == null) {
            return "";
        }
        for (String root : new String[]{localRootUrl, loopbackRootUrl}) {
            String base = stripTrailingSlash(root);
            if (hasBase(url, base)) {
                String rest = url.substring(base.length());
                return sourceBaseUrl + (rest.startsWith("/") ? rest : "/" + rest);
            }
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
