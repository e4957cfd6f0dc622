/*
 * Checks the local web server that serves live-domain pages, and the rewriter that maps URLs
 * between the live domain and that server. The first test uses the app's own server: it derives
 * the local URL of the timeline page, checks the saved port and the reverse mapping, then fetches
 * stub files through it and compares them byte for byte with the files on disk. The second test
 * puts a separate server in front of a MockWebServer. A page fetched once is still served after
 * the live server shuts down, and a page never fetched gets 502.
 */
package com.altero.pugpigbolt.net.noxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.domain.URLRewriter;

import java.nio.file.Files;
import java.nio.file.Paths;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebServerTest {
    private final OkHttpClient client = new OkHttpClient();

    private Response get(String url) throws Exception {
        // Synchronous call; callers close the response with try-with-resources.
        return client.newCall(new Request.Builder().url(url).build()).execute();
    }

    @Test
    public void pagesAndAssetsOfTheLiveDomainAreServedLocally() throws Exception {
        URLRewriter rewriter = App.getURLWriter();
        String local = rewriter.noxyURL(App.getBoltTimelineHtmlUrl());
        // The port is read from the rewritten URL, so the test doesn't depend on which port is in
        // use.
        int port = HttpUrl.get(local).port();
        assertEquals("http://localhost:" + port + "/bolt_timeline.html", local);
        // The saved port must equal the one in the URL; internalServerPort from the config is only
        // the default when no port was saved.
        assertEquals(port, UserDefaults.settings.getInt("com.altero.pugpigbolt.webserver.port", App.getConfig().internalServerPort));
        assertEquals(App.getBoltTimelineHtmlUrl(), rewriter.sourceURL(local));
        // Only the configured live origin is rewritten. The same host on another port, and another
        // host, come back unchanged in each direction.
        assertEquals("https://localhost:84430/x", rewriter.noxyURL("https://localhost:84430/x"));
        assertEquals("https://other.example/x", rewriter.sourceURL("https://other.example/x"));

        // Relative to the test run's working directory. These are the files the server must return
        // unchanged.
        String files = "stubs/content-server/files/";
        for (String path : new String[]{"bolt_timeline.html", "bolt_storefront.html", "bolt_search.html", "img/red.png"}) {
            // A path starting with "/" is rewritten to the local server.
            try (Response response = get(rewriter.noxyURL("/" + path))) {
                assertEquals(200, response.code());
                // The path is the failure message, so a mismatch names the file.
                assertArrayEquals(path, Files.readAllBytes(Paths.get(files + path)), response.body().bytes());
            }
        }
        try (Response missing = get(rewriter.noxyURL("/no-such-page.html"))) {
            assertEquals(404, missing.code());
        }
    }

    @Test
    public void offlineTheCachedCopyIsServed() throws Exception {
        MockWebServer live = new MockWebServer();
        // Only one response is queued, so the live server answers just the first request.
        live.enqueue(new MockResponse().setBody("article").setHeader("Content-Type", "text/html").setHeader("Cache-Control", "no-cache"));
        live.start();
        // Built on port 0 with the mock server's root as its live origin; getLocalBaseURL gives
        // the address to call.
        WebServer server = new WebServer(0, live.url("/").toString()).startServer();
        String base = server.getLocalBaseURL();
        try (Response online = get(base + "/story.html")) {
            assertEquals("article", online.body().string());
        }
        // After shutdown the live server refuses connections, so the next answer can only come
        // from what the local server kept.
        live.shutdown();
        try (Response offline = get(base + "/story.html")) {
            assertEquals(200, offline.code());
            assertEquals("text/html", offline.header("Content-Type"));
            assertEquals("article", offline.body().string());
        }
        try (Response never = get(base + "/never-fetched.html")) {
            // With nothing cached and nothing upstream, the server answers 502.
            assertEquals(502, never.code());
        }
    }
}
