/*
 * Tests the app's downloader against a MockWebServer: the headers it adds, fresh copies served
 * from its cache, stale-while-revalidate, 304 handling, and timeouts with and without a stale
 * fallback. Each test queues responses in the order they will be requested, then calls fetch.
 * fetch starts a download and polls for the completion callback while moving the emulated clock
 * forward. Every response sets an ETag equal to its quoted body and a chosen Cache-Control, so
 * each test decides how fresh each copy is.
 */
package com.altero.pugpigbolt.net;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.BoltApplication;

import java.time.Duration;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@Config(application = NewDownloaderTest.AdminApplication.class)
public class NewDownloaderTest {
    /** The app started after an admin code was entered in internal settings. */
    public static class AdminApplication extends BoltApplication {
        @Override
        public void onCreate() {
            // The admin code is written before super.onCreate so it is present when the app
            // starts; commit writes it synchronously. The first test expects it in a request
            // header.
            getSharedPreferences("BoltUserDefaults", Context.MODE_PRIVATE).edit().putString("com.altero.pugpigbolt.adminmodecode", "4321").commit();
            super.onCreate();
        }
    }

    private final MockWebServer server = new MockWebServer();

    @Before
    public void start() throws Exception {
        server.start();
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    private String url(String path) {
        return server.url(path).toString();
    }

    /** Downloads through the app's downloader and returns the body, or the error's message. */
    private String fetch(String url, CachePolicy policy, Timeout timeout, BlockingQueue<String> revalidated) throws Exception {
        // Capacity one: the completion callback is expected only once.
        BlockingQueue<String> result = new ArrayBlockingQueue<>(1);
        // The revalidation callback is passed only when a queue is given. It receives the body, or
        // the word error.
        App.getDownloader().download(url, okhttp3.Headers.of(), policy, timeout,
                (r, e) -> result.add(r != null ? body(r) : "error: " + e.getMessage()),
                revalidated == null ? null : (r, e) -> revalidated.add(r != null ? body(r) : "error"));
        // Up to 150 polls of 100 ms each, advancing the clock 100 ms per round. That allows about
        // 15 s on both clocks before null is returned.
        for (int i = 0; i < 150; i++) {
            String done = result.poll(100, TimeUnit.MILLISECONDS);
            if (done != null) {
                return done;
            }
            // The downloader's timeout timer runs on a looper, which follows the host's clock.
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        }
        return null;
    }

    private static String body(Response r) {
        // try-with-resources closes the response after it is read; any failure gives unreadable.
        try (Response response = r) {
            return response.body().string();
        } catch (Exception e) {
            return "unreadable";
        }
    }

    private static MockResponse ok(String body, String cacheControl) {
        // For example, the body old gets the ETag "old", which later comes back in If-None-Match.
        return new MockResponse().setBody(body).setHeader("ETag", "\"" + body + "\"").setHeader("Cache-Control", cacheControl);
    }

    @Test
    public void requestsCarryTheAppHeadersAndAFreshCopyIsServedFromTheCache() throws Exception {
        server.enqueue(ok("one", "max-age=60"));
        assertEquals("one", fetch(url("/fresh"), CachePolicy.HTTP_STANDARD, Timeout.distantFuture, null));
        RecordedRequest request = server.takeRequest();
        assertEquals("true", request.getHeader("X-Pugpig-Bolt-Reader"));
        assertEquals("4321", request.getHeader("x-pugpig-admin-code"));
        assertEquals(com.altero.pugpigbolt.ui.webview.WebViewHelper.getUserAgent(), request.getHeader("User-Agent"));

        assertEquals("one", fetch(url("/fresh"), CachePolicy.HTTP_STANDARD, Timeout.distantFuture, null));
        // The second fetch was answered from the cache, so the request count is still 1.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void staleCopyIsRevalidatedOrRefreshedBy304() throws Exception {
        server.enqueue(ok("old", "no-cache"));
        server.enqueue(ok("new", "max-age=60"));
        fetch(url("/swr"), CachePolicy.HTTP_STANDARD, Timeout.distantFuture, null);
        BlockingQueue<String> revalidated = new ArrayBlockingQueue<>(1);
        // The no-cache copy is returned at once, and the revalidated body new arrives through the
        // second callback.
        assertEquals("old", fetch(url("/swr"), CachePolicy.STALE_WHILE_REVALIDATE, Timeout.distantFuture, revalidated));
        assertEquals("new", revalidated.poll(15, TimeUnit.SECONDS));
        server.takeRequest();
        // The revalidation is made conditional on the stored ETag.
        assertEquals("\"old\"", server.takeRequest().getHeader("If-None-Match"));
        assertEquals("new", fetch(url("/swr"), CachePolicy.HTTP_STANDARD, Timeout.distantFuture, null));
        // new was cached with max-age=60, so this fetch makes no third request.
        assertEquals(2, server.getRequestCount());

        server.enqueue(ok("kept", "no-cache"));
        server.enqueue(new MockResponse().setResponseCode(304).setHeader("Cache-Control", "max-age=60"));
        fetch(url("/304"), CachePolicy.HTTP_STANDARD, Timeout.distantFuture, null);
        // The 304 carries max-age=60 and renews the stored kept copy, so the fetch after it makes
        // no request.
        assertEquals("kept", fetch(url("/304"), CachePolicy.HTTP_STANDARD, Timeout.distantFuture, null));
        int requests = server.getRequestCount();
        assertEquals("kept", fetch(url("/304"), CachePolicy.HTTP_STANDARD, Timeout.distantFuture, null));
        assertEquals(requests, server.getRequestCount());
    }

    @Test
    public void timeoutFallsBackToTheStaleCopyOnlyWhenThePolicyAllows() throws Exception {
        server.enqueue(ok("stale", "no-cache"));
        fetch(url("/slow"), CachePolicy.HTTP_STANDARD, Timeout.distantFuture, null);
        server.enqueue(ok("late", "no-cache").setHeadersDelay(5, TimeUnit.SECONDS));
        server.enqueue(ok("late", "no-cache").setHeadersDelay(5, TimeUnit.SECONDS));
        // With Timeout(1) against headers delayed five seconds, the stale-fallback policy returns
        // the cached copy, while plain HTTP_STANDARD reports the timed-out error.
        assertEquals("stale", fetch(url("/slow"), CachePolicy.HTTP_STANDARD_STALE_FALLBACK, new Timeout(1), null));
        assertEquals("error: timed-out", fetch(url("/slow"), CachePolicy.HTTP_STANDARD, new Timeout(1), null));
    }
}
