/*
 * Loads a stories feed through the app's downloader and turns its "stories" array into Story
 * objects tagged with the feed id, feed URL and array position. The caller gets a Response
 * carrying the stories, metadata, receive time and whether the network returned new content. Every
 * fetch overload ends in the four-argument one, and download, HTTP status and parsing failures
 * come back as a failure Response rather than a thrown exception. lookUp reuses fetch: it waits
 * for a value of the catalogue state, then fetches the catalogue feeds one at a time on the
 * background executor until a story's URL matches a deep link.
 */
package com.altero.pugpigbolt.domain;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Observer;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.net.CachePolicy;
import com.altero.pugpigbolt.net.Timeout;
import com.altero.pugpigbolt.util.HttpUtils;
import com.altero.pugpigbolt.util.IRunnableWith;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.ResponseBody;

/**
 * Fetches the stories feed of a FeedReference (its "url"): {"metadata": {...}, "stories": [story, ...]}.
 */
public class StoriesFeed {

    public static class Response {
        /**
         * A shared unsuccessful response with no stories, no error and no URL, given when no feed
         * matches an identifier.
         */
        public static final Response EMPTY = new Response(false, null, Collections.emptyList(), new JSONObject(), 0, false, null, null);

        public final Throwable error;
        private final boolean successful;
        private final List<Story> articles;
        private final JSONObject metadata;
        private final long responseTimestamp;
        private final boolean changed;
        private final HttpUrl url;
        private final URLRewriter urlRewriter;

        Response(boolean successful, Throwable error, List<Story> articles, JSONObject metadata, long responseTimestamp,
                 boolean changed, HttpUrl url, URLRewriter urlRewriter) {
            this.successful = successful;
            this.error = error;
            this.articles = articles;
            this.metadata = metadata;
            this.responseTimestamp = responseTimestamp;
            this.changed = changed;
            this.url = url;
            this.urlRewriter = urlRewriter;
        }

        /**
         * Failure responses still carry the app's URL rewriter and the current time, but have no
         * URL and report changed as false.
         */
        static Response failure(Throwable error) {
            return new Response(false, error, Collections.emptyList(), new JSONObject(), System.currentTimeMillis(), false, null, App.getURLWriter());
        }

        /** The saved stories as a feed. */
        public static Response saved() {
            // Built from the saved list on each call; entries that are not JSON objects are
            // skipped.
            List<Story> stories = new ArrayList<>();
            JSONArray saved = StoryManager.getMarkedUpSavedStories();
            for (int i = 0; i < saved.length(); i++) {
                JSONObject json = saved.optJSONObject(i);
                if (json != null) {
                    stories.add(new Story(json));
                }
            }
            // Saved stories always report success and changed, and have no feed URL.
            return new Response(true, null, stories, new JSONObject(), System.currentTimeMillis(), true, null, App.getURLWriter());
        }

        public boolean isSuccessful() {
            return successful;
        }

        public Story getFirstArticle() {
            return articles.isEmpty() ? null : articles.get(0);
        }

        public List<Story> getArticles() {
            return articles;
        }

        public long getResponseTimestamp() {
            return responseTimestamp;
        }

        /** False when the feed was not modified since the cached copy (or came from the cache). */
        public boolean hasChanged() {
            return changed;
        }

        /**
         * A new array is built on each call from each story's augmented JSON.
         */
        public JSONArray getStories() {
            JSONArray array = new JSONArray();
            for (Story story : articles) {
                array.put(story.getAugmentedStoryJsonObject());
            }
            return array;
        }

        public JSONObject getMetadata() {
            return metadata;
        }

        public HttpUrl getUrl() {
            return url;
        }

        public Iterator<Story> getStoryList() {
            return articles.iterator();
        }

        public URLRewriter getUrlRewriter() {
            return urlRewriter;
        }
    }

    public static void fetch(String identifier, IRunnableWith<Response> callback) {
        App.getCatalogFeed().getFeedByFeedId(identifier, reference -> {
            if (reference == null) {
                // An unknown identifier gets the shared empty response rather than a failure
                // carrying an error.
                callback.run(Response.EMPTY);
            } else {
                fetch(reference, CachePolicy.HTTP_STANDARD_STALE_FALLBACK, Timeout.distantFuture, callback);
            }
        });
    }

    public static void fetch(FeedReference reference, Timeout timeout, IRunnableWith<Response> callback) {
        fetch(reference, CachePolicy.HTTP_STANDARD_STALE_FALLBACK, timeout, callback);
    }

    public static void fetch(FeedReference reference, CachePolicy cachePolicy, Timeout timeout, IRunnableWith<Response> callback) {
        // A missing reference or an empty URL is still answered on the background executor, not on
        // the caller's thread.
        if (reference == null || reference.url.isEmpty()) {
            App.INSTANCE.backgroundExecutor.execute(() -> callback.run(Response.failure(new Exception("No stories feed"))));
            return;
        }
        App.getDownloader().download(reference.url, Headers.of(), cachePolicy, timeout, (response, error) -> {
            if (response == null) {
                callback.run(Response.failure(error != null ? error : new Exception("No response")));
                return;
            }
            // Try-with-resources closes the response, and with it its body, on every path out of
            // this block.
            try (okhttp3.Response r = response) {
                if (!r.isSuccessful()) {
                    // An empty status message falls back to text derived from the status code.
                    callback.run(Response.failure(new Exception(r.message().isEmpty() ? HttpUtils.httpStatusFromCode(r.code()) : r.message())));
                    return;
                }
                ResponseBody body = r.body();
                // A body that is missing or is not a JSON object throws here and is reported
                // through the catch as a failure.
                JSONObject json = new JSONObject(body != null ? body.string() : "");
                // Story URLs are resolved against the URL of the request that produced this
                // response, which can differ from reference.url after redirects.
                String feedUrl = r.request().url().toString();
                List<Story> stories = new ArrayList<>();
                JSONArray array = json.optJSONArray("stories");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject story = array.optJSONObject(i);
                        if (story != null) {
                            // i is the position in the raw array, so entries skipped because they
                            // are not objects leave gaps in the indices.
                            stories.add(Story.fromFeed(story, reference.identifier, feedUrl, i));
                        }
                    }
                }
                okhttp3.Response network = r.networkResponse();
                // changed is true only when the answer came from the network and was not a 304; a
                // response served only from the cache has no network response and counts as
                // unchanged.
                boolean changed = network != null && network.code() != 304;
                JSONObject metadata = json.optJSONObject("metadata");
                callback.run(new Response(true, null, stories, metadata != null ? metadata : new JSONObject(), r.receivedResponseAtMillis(),
                        changed, HttpUrl.parse(reference.url), reference.urlRewriter));
            } catch (Exception e) {
                callback.run(Response.failure(e));
            }
        });
    }

    /**
     * Finds the story whose URL is the deep link (a source, alias-domain or local URL, fragment
     * ignored) among the stories of every catalogue feed; null when none matches.
     */
    public static void lookUp(String deepLinkUrl, IRunnableWith<Story> callback) {
        // The deep link is first mapped back to its source URL. If its host, alone or with a port,
        // is an alias domain, the scheme becomes https and the authority becomes the live domain
        // before matching.
        Uri link = Uri.parse(App.getURLWriter().sourceURL(deepLinkUrl));
        BoltConfig config = App.getConfig();
        if (config.aliasDomains.contains(link.getHost()) || config.aliasDomains.contains(link.getAuthority())) {
            link = link.buildUpon().scheme("https").encodedAuthority(config.liveDomain).build();
        }
        String target = stripFragment(link.toString());
        // The search runs on the background executor because each fetch is awaited with a latch,
        // and the catalogue callback arrives on the main thread.
        withCatalogFeeds(feeds -> App.INSTANCE.backgroundExecutor.execute(() -> {
            for (FeedReference feed : feeds) {
                Response[] result = new Response[1];
                java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
                // Feeds are fetched one after another, so the first feed with a match answers and
                // later feeds are not fetched.
                fetch(feed, CachePolicy.HTTP_STANDARD_STALE_FALLBACK, new Timeout(2), response -> {
                    result[0] = response;
                    done.countDown();
                });
                try {
                    // Blocks until the fetch callback has run; an interrupt ends the search, which
                    // then reports null.
                    done.await();
                } catch (InterruptedException e) {
                    break;
                }
                // A failed fetch has an empty story list, so that feed is passed over.
                for (Story story : result[0].getArticles()) {
                    // Stories without a URL are skipped, and the comparison is exact string
                    // equality once fragments are dropped, so a difference such as a trailing
                    // slash gives no match.
                    if (!story.getAbsoluteUrl().isEmpty() && stripFragment(story.getAbsoluteUrl()).equals(target)) {
                        callback.run(story);
                        return;
                    }
                }
            }
            callback.run(null);
        }));
    }

    private static String stripFragment(String url) {
        int hash = url.indexOf('#');
        return hash >= 0 ? url.substring(0, hash) : url;
    }

    /** Calls back with the catalogue's feeds (empty on failure) once it has a result. */
    private static void withCatalogFeeds(IRunnableWith<List<FeedReference>> callback) {
        // LiveData observers must be added on the main thread, hence the post.
        new Handler(Looper.getMainLooper()).post(() -> {
            Observer<FeedResult> observer = new Observer<FeedResult>() {
                @Override
                public void onChanged(FeedResult result) {
                    // The observer removes itself on its first value, so the callback runs once;
                    // if the state already holds a value, observeForever delivers it at once.
                    App.getCatalogFeed().getState().removeObserver(this);
                    callback.run(result instanceof FeedSuccess ? ((FeedSuccess) result).getFeeds() : Collections.emptyList());
                }
            };
            App.getCatalogFeed().getState().observeForever(observer);
        });
    }
}
