/*
 * Exercises the catalogue feed: loading at start, lookups by feed id, group filtering and
 * ordering, republishing on refresh, caching across a restart, and failure followed by retry.
 * Results are observed through the feed's LiveData state or read with getSynchronousState, and
 * TestSupport.waitFor polls until the asynchronous load arrives. The network test queues
 * MockWebServer responses that successive CatalogFeed instances consume in order, so the order of
 * enqueue decides what each instance sees. The filtering test builds a FeedSuccess straight from
 * JSON and checks how visibility, timeline groups, selected timeline sets and a saved order
 * combine.
 */
package com.altero.pugpigbolt.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.TestSupport;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CatalogFeedTest {
    /**
     * Maps feeds to their identifiers and keeps their order.
     */
    private static List<String> ids(List<FeedReference> feeds) {
        return feeds.stream().map(f -> f.identifier).collect(Collectors.toList());
    }

    /**
     * Gives the ids on success, or a one-element list holding the failure type's name, so both
     * kinds of result compare as string lists.
     */
    private static List<String> ids(FeedResult result) {
        return result.fold(CatalogFeedTest::ids, failure -> List.of(failure.getType().name()));
    }

    /**
     * Builds catalogue JSON in which each id gets the url <id>.json and the single timeline group
     * g. For example, catalogue("a", "b") gives two comma-separated feed objects.
     */
    private static String catalogue(String... ids) {
        StringBuilder feeds = new StringBuilder();
        for (String id : ids) {
            feeds.append(feeds.length() == 0 ? "" : ",").append("{\"id\":\"").append(id).append("\",\"url\":\"").append(id).append(".json\",\"timeline_groups\":[\"g\"]}");
        }
        return "{\"feeds\":[" + feeds + "]}";
    }

    @Test
    public void catalogueLoadsAtStartAndAnswersLookUps() throws Exception {
        CatalogFeed feed = App.getCatalogFeed();
        TestSupport.waitFor("catalogue", () -> feed.getState().getValue() instanceof FeedSuccess);
        assertEquals("latest", feed.getFeedByFeedIdSynchronously("latest").identifier);
        assertNull(feed.getFeedByFeedIdSynchronously("nope"));
        List<FeedReference> found = new ArrayList<>();
        // The callback form of the lookup. The assertion right after it relies on the callback
        // having already run, because the catalogue is loaded.
        feed.getFeedByFeedId("sport", found::add);
        assertEquals("sport", found.get(0).identifier);

        // Runs the suspending group query in a blocking coroutine, passing the continuation from
        // Java. Only the first two ids are checked.
        List<FeedReference> editions = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, cont) -> feed.getFilteredAuthorisedOrderedFeedsForGroup("editions", cont));
        assertEquals(List.of("weekly-2026-12-14", "print-2026-12"), ids(editions).subList(0, 2));

        List<FeedResult> published = new ArrayList<>();
        // observeForever delivers the current value at once, so a list size of 2 means exactly one
        // republish after forceRefresh.
        feed.getState().observeForever(published::add);
        feed.forceRefresh();
        TestSupport.waitFor("re-published", () -> published.size() == 2);
    }

    @Test
    public void feedsNewToTheReaderJoinTheSavedOrderAsTheCatalogueIsPublished() {
        CatalogFeed feed = App.getCatalogFeed();
        TestSupport.waitFor("catalogue", () -> feed.getSynchronousState() instanceof FeedSuccess);
        // Saves an order for the group news that holds only world.
        FeedReference.setOrderedFeedIdsInSettings("news", List.of("world"), List.of("world"));
        List<List<String>> published = new ArrayList<>();
        feed.getState().observeForever(result -> published.add(ids(result.filteredByAuthorisedOrderedFeedsForGroup("news"))));
        feed.forceRefresh();
        TestSupport.waitFor("re-published", () -> published.size() == 2);
        // The saved feed comes first, and the feeds missing from the saved order follow it.
        assertEquals(List.of("world", "latest", "sport"), published.get(1));
    }

    @Test
    public void restartServesCachedCatalogueThenRevalidatesAndRetryRecovers() throws Exception {
        MockWebServer server = new MockWebServer();
        // Four responses, used in order. The first goes to the first instance's load. The second
        // is the restarted instance's revalidation, delayed so the cached copy is published first.
        // The third is a 500 for the failing instance, and the fourth answers its retry.
        server.enqueue(new MockResponse().setBody(catalogue("a")).setHeader("Cache-Control", "no-cache"));
        server.enqueue(new MockResponse().setBody(catalogue("a", "b")).setHeader("Cache-Control", "no-cache").setBodyDelay(1, java.util.concurrent.TimeUnit.SECONDS));
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setBody(catalogue("c")));
        server.start();
        try {
            CatalogFeed first = new CatalogFeed(server.url("/timelines.json"), App.getDownloader());
            TestSupport.waitFor("first load", () -> first.getSynchronousState() != null);

            // A new instance on the same URL acts as a restart. It publishes the cached
            // single-feed catalogue first, then the revalidated two-feed one.
            CatalogFeed restarted = new CatalogFeed(server.url("/timelines.json"), App.getDownloader());
            List<List<String>> states = new ArrayList<>();
            restarted.getState().observeForever(r -> states.add(ids(r)));
            TestSupport.waitFor("revalidated", () -> states.size() == 2);
            assertEquals(List.of(List.of("a"), List.of("a", "b")), states);

            // A different path has no cached copy, so the queued 500 becomes a FeedFailure that
            // carries the code.
            CatalogFeed failing = new CatalogFeed(server.url("/other.json"), App.getDownloader());
            TestSupport.waitFor("failure", () -> failing.getSynchronousState() instanceof FeedFailure);
            assertEquals(Integer.valueOf(500), ((FeedFailure) failing.getSynchronousState()).getCode());
            // update() retries the load and consumes the fourth queued response.
            failing.update();
            TestSupport.waitFor("retried", () -> failing.getSynchronousState() instanceof FeedSuccess);
            assertEquals(List.of("c"), ids(failing.getSynchronousState()));

            // A refresh answered with an error keeps the loaded feed.
            server.enqueue(new MockResponse().setResponseCode(503));
            failing.update();
            // The fifth request is the 503. The sleep and looper idle that follow give any result
            // time to be published before the state is checked.
            TestSupport.waitFor("the refused refresh", () -> server.getRequestCount() == 5);
            Thread.sleep(500);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals(List.of("c"), ids(failing.getSynchronousState()));
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void resultsAreFilteredByAuthorisationGroupTimelineSetAndEditedOrder() throws Exception {
        JSONObject json = new JSONObject("{\"feeds\":["
                + "{\"id\":\"open\",\"url\":\"o.json\",\"timeline_groups\":[\"g\"]},"
                + "{\"id\":\"members\",\"url\":\"m.json\",\"timeline_groups\":[\"g\"],\"visibility\":\"authorised\"},"
                + "{\"id\":\"news\",\"url\":\"n.json\",\"timeline_groups\":[\"g\"],\"timeline_sets\":[\"news\"]},"
                + "{\"id\":\"sport\",\"url\":\"s.json\",\"timeline_groups\":[\"g\",\"h\"],\"timeline_sets\":[\"sport\"]},"
                + "{\"id\":\"other\",\"url\":\"x.json\",\"timeline_groups\":[\"h\"],\"visibility\":\"authorised\"}]}");
        FeedResult all = new FeedSuccess(FeedReference.feedsFromJSON(new URL("https://localhost:8443/"), json), new JSONObject());

        // Authorised feeds drop out, and both news and sport belong to group g.
        assertEquals(List.of("open", "news", "sport"), ids(all.filteredByAuthorisedOrderedFeedsForGroup("g")));
        assertEquals(List.of("sport"), ids(all.filteredByAuthorisedOrderedFeedsForGroup("h")));
        assertEquals(List.of("NO_AUTHORISED_FEEDS"), ids(all.filteredById("other").filteredByAuthorisedFeeds()));
        assertEquals(List.of("NO_FEEDS"), ids(all.filteredByAuthorisedOrderedFeedsForGroup("none")));
        // A null group is treated like an unknown one.
        assertEquals(List.of("NO_FEEDS"), ids(all.filteredByAuthorisedOrderedFeedsForGroup(null)));

        // With only sport selected in the topics timeline set, news is filtered out while open,
        // which names no set, stays.
        App.getConfig().timelineSets.get("topics").setSelected(Set.of("sport"));
        assertEquals(List.of("open", "sport"), ids(all.filteredByAuthorisedOrderedFeedsForGroup("g")));

        // The saved order puts sport before news, and open is absent from it. With sport selected,
        // news drops out; once the selection is cleared, news returns after sport.
        FeedReference.setOrderedFeedIdsInSettings("g", List.of("sport", "news", "members"), List.of("sport", "news", "members"));
        assertEquals(List.of("sport"), ids(all.filteredByAuthorisedOrderedFeedsForGroup("g")));
        App.getConfig().timelineSets.get("topics").setSelected(Set.of());
        assertEquals(List.of("sport", "news"), ids(all.filteredByAuthorisedOrderedFeedsForGroup("g")));
    }
}
