/*
 * Covers the edition library as driven through the web bridge. It tests downloading with progress
 * broadcasts, cancelling, deleting one edition or all of them, opening an edition to its timeline
 * or to a saved story, and cleaning up archived editions and unused cache entries. Before each
 * test, a receiver collects every EditionUpdate broadcast in order, and the test waits until the
 * catalogue lists the weekly edition. A download counts as finished when the latest bundle for its
 * edition is no longer downloading and shows full progress. Persistence is checked by reading
 * library.json from internal files.
 */
package com.altero.pugpigbolt.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.TestSupport;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.net.Cache;
import com.altero.pugpigbolt.ui.ContentActivity;
import com.altero.pugpigbolt.ui.TabContainerActivity;
import com.altero.pugpigbolt.ui.webview.PugpigBridgeService;

import java.io.File;
import java.nio.file.Files;
import java.time.Period;
import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditionLibraryTest {
    private static final String WEEKLY = "weekly-2026-12-14";
    private static final String PRINT = "print-2026-12";
    private static final String EARLIER = "weekly-2026-12-07";
    /**
     * A page and an image of the weekly edition. They must be cached after it downloads and must
     * survive clean-up.
     */
    private static final HttpUrl WEEKLY_PAGE = HttpUrl.get("https://localhost:8443/feeds/weekly-2026-12-14/e1.html");
    private static final HttpUrl WEEKLY_IMAGE = HttpUrl.get("https://localhost:8443/img/red.png");

    private final PugpigBridgeService bridge = new PugpigBridgeService();
    /**
     * Every EditionUpdate bundle received, oldest first, across all editions.
     */
    private final List<Bundle> updates = new ArrayList<>();
    private EditionLibrary library;

    @Before
    public void catalogueLoaded() {
        library = App.getEditionLibrary();
        AppBroadcastReceiver.register(App.getContext(), AppBroadcastReceiver.Action.EditionUpdate, updates::add);
        // Edition ids are resolved against the catalogue, so no test can act until the weekly feed
        // is known.
        TestSupport.waitFor("catalogue", () -> App.getCatalogFeed().getFeedByFeedIdSynchronously(WEEKLY) != null);
    }

    /**
     * The bridge's argument JSON naming a single edition.
     */
    private static String id(String edition) {
        return "{\"editionId\":\"" + edition + "\"}";
    }

    /**
     * Walks every update and keeps the last one for this edition, or returns null if none arrived.
     */
    private Bundle lastUpdate(String edition) {
        Bundle last = null;
        for (Bundle b : updates) if (edition.equals(b.getString(EditionLibrary.IdentifierKey))) last = b;
        return last;
    }

    /**
     * Starts the download through the bridge. It then waits for a bundle that is not downloading
     * and has progress exactly 1.0, so an early bundle at 1.0 that is still downloading does not
     * end the wait.
     */
    private void download(String edition) {
        bridge.startEditionDownload(id(edition));
        TestSupport.waitFor(edition + " downloaded", () -> {
            Bundle last = lastUpdate(edition);
            return last != null && !last.getBoolean(EditionLibrary.DownloadingKey) && last.getDouble(EditionLibrary.ProgressKey) == 1.0;
        });
    }

    @Test
    public void storefrontDownloadsAnEditionAndReportsItsProgress() throws Exception {
        download(WEEKLY);
        // At least one bundle along the way must report downloading.
        assertTrue(updates.stream().anyMatch(b -> b.getBoolean(EditionLibrary.DownloadingKey)));
        assertNull(lastUpdate(WEEKLY).getString(EditionLibrary.DownloadErrorKey));

        JSONObject state = new JSONObject(bridge.timeline(id(WEEKLY)));
        assertEquals("idle", state.getString("state"));
        assertEquals(1.0, state.getDouble("progress"), 0);
        assertEquals(WEEKLY, state.getJSONObject("ref").getString("id"));
        // An unknown edition gives an empty string rather than JSON.
        assertEquals("", bridge.timeline(id("no-such-edition")));

        Cache cache = App.getDownloader().getCache();
        assertTrue(cache.isInCache(WEEKLY_PAGE));
        assertTrue(cache.isInCache(WEEKLY_IMAGE));
        // The saved library file must list the downloaded edition.
        assertTrue(new String(Files.readAllBytes(App.getInternalFilesDir("library.json").toPath())).contains(WEEKLY));
    }

    @Test
    public void cancelDeleteOneAndDeleteAll() throws Exception {
        bridge.startEditionDownload(id(PRINT));
        // Cancelling right after starting must leave the unique work, named BoltDownload- plus the
        // id, as one finished entry in the CANCELLED state, with none of its pages cached.
        bridge.cancelEditionDownload(id(PRINT));
        WorkManager workManager = WorkManager.getInstance(App.getContext());
        TestSupport.waitFor("cancelled", () -> {
            try {
                List<WorkInfo> infos = workManager.getWorkInfosForUniqueWork("BoltDownload-" + PRINT).get();
                return infos.size() == 1 && infos.get(0).getState().isFinished();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertEquals(WorkInfo.State.CANCELLED, workManager.getWorkInfosForUniqueWork("BoltDownload-" + PRINT).get().get(0).getState());
        assertFalse(App.getDownloader().getCache().isInCache(HttpUrl.get("https://localhost:8443/feeds/print-2026-12/page1.pdf")));

        download(WEEKLY);
        download(PRINT);
        bridge.deleteEdition(id(WEEKLY));
        assertFalse(library.getDownloadedIdentifiers().contains(WEEKLY));
        assertTrue(library.getDownloadedIdentifiers().contains(PRINT));
        // A deleted edition reports progress 0.
        assertEquals(0.0, new JSONObject(bridge.timeline(id(WEEKLY))).getDouble("progress"), 0);

        library.undownloadAll();
        assertTrue(library.getDownloadedIdentifiers().isEmpty());
        // undownloadAll clears the list at once, but the progress reset arrives as a later
        // broadcast, so the test waits for it.
        TestSupport.waitFor("progress reset", () -> lastUpdate(PRINT).getDouble(EditionLibrary.ProgressKey) == 0.0);
        // The saved library becomes an empty JSON array.
        assertEquals("[]", new String(Files.readAllBytes(App.getInternalFilesDir("library.json").toPath())));
    }

    @Test
    public void openEditionShowsItsTimelineOrItsSavedStory() throws Exception {
        // A plain activity whose shadow records the activities started while the bridge opens
        // editions.
        Activity storefront = Robolectric.buildActivity(Activity.class).setup().get();

        // The earlier edition is not downloaded yet. Opening it must still show the tab container
        // with the edition id as TIMELINE_DYNAMIC_ID, and the edition must end up downloaded.
        bridge.openEdition(id(EARLIER));
        TestSupport.waitFor("timeline", () -> shadowOf(storefront).peekNextStartedActivity() != null);
        Intent timeline = shadowOf(storefront).getNextStartedActivity();
        assertEquals(TabContainerActivity.class.getName(), timeline.getComponent().getClassName());
        assertEquals(EARLIER, timeline.getStringExtra("TIMELINE_DYNAMIC_ID"));
        assertTrue(library.getDownloadedIdentifiers().contains(EARLIER));

        // skipTimeline opens a story directly. With no saved position, that is the first story,
        // e1, passed as JSON.
        bridge.openEdition("{\"editionId\":\"" + WEEKLY + "\",\"autoDownload\":false,\"skipTimeline\":true}");
        TestSupport.waitFor("first story", () -> shadowOf(storefront).peekNextStartedActivity() != null);
        Intent first = shadowOf(storefront).getNextStartedActivity();
        assertEquals(ContentActivity.class.getName(), first.getComponent().getClassName());
        assertEquals("e1", new JSONObject(first.getStringExtra("JSON")).getString("id"));

        // Saving e2's URL as the edition's user state makes the next open resume at e2.
        library.setEditionUserState(WEEKLY, "https://localhost:8443/feeds/weekly-2026-12-14/e2.html", "");
        bridge.openEdition("{\"editionId\":\"" + WEEKLY + "\",\"autoDownload\":false,\"skipTimeline\":true}");
        TestSupport.waitFor("saved story", () -> shadowOf(storefront).peekNextStartedActivity() != null);
        assertEquals("e2", new JSONObject(shadowOf(storefront).getNextStartedActivity().getStringExtra("JSON")).getString("id"));
    }

    @Test
    public void autoArchiveAndCacheCleanUpKeepOnlyWhatIsNeeded() throws Exception {
        download(WEEKLY);
        download(PRINT);
        Cache cache = App.getDownloader().getCache();
        HttpUrl unused = HttpUrl.get("https://localhost:8443/feeds/sport/feed.json");
        // Fetches a feed that no edition owns and closes the response at once, leaving a cache
        // entry that only clean-up should remove.
        App.getDownloader().download(unused.toString(), (r, e) -> r.close());
        TestSupport.waitFor("unused entry", () -> cache.isInCache(unused));
        HttpUrl catalogue = HttpUrl.get(App.getConfig().timeLinesURL.toString());
        // 2 × 24 × 3600 gives 172,800 in int, and multiplying by 1000L makes 172,800,000 ms as a
        // long.
        long twoDaysAgo = System.currentTimeMillis() - 2 * 24 * 3600 * 1000L;
        // Ages every file in the unused entry's cache folder to two days old.
        for (File f : cache.cacheFileFor(unused).getParentFile().listFiles()) f.setLastModified(twoDaysAgo);

        // With a seven-day archive period, a last-read time eight days back makes the print
        // edition due for archiving.
        library.setAutoArchivePeriod(Period.ofDays(7));
        UserDefaults defaults = new UserDefaults();
        Dictionary lastRead = defaults.dictionaryForKey(EditionLibrary.LAST_READ_PREFERENCE_KEY);
        // The last-read time is stored as epoch milliseconds in string form under the edition id.
        // The dictionary is then written back and synchronised so the library reads it.
        lastRead.setObject(String.valueOf(System.currentTimeMillis() - 8 * 24 * 3600 * 1000L), PRINT);
        defaults.setObject(lastRead, EditionLibrary.LAST_READ_PREFERENCE_KEY);
        defaults.synchronize();

        // Clean-up runs asynchronously, so the test waits for the unused entry to disappear before
        // checking the rest.
        library.runGarbageCollection();
        TestSupport.waitFor("clean-up", () -> !cache.isInCache(unused));
        assertFalse(library.getDownloadedIdentifiers().contains(PRINT));
        assertTrue(library.getDownloadedIdentifiers().contains(WEEKLY));
        assertFalse(cache.isInCache(HttpUrl.get("https://localhost:8443/feeds/print-2026-12/page1.pdf")));
        assertTrue(cache.isInCache(WEEKLY_PAGE));
        assertTrue(cache.isInCache(WEEKLY_IMAGE));
        // The catalogue response must stay cached as well.
        assertTrue(cache.isInCache(catalogue));
    }
}
