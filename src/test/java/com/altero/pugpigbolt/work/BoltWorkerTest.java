/*
 * Checks that app start has scheduled exactly one unfinished unique "BoltBackgroundUpdate" work.
 * It then downloads an edition through the library, removes one of its images from the cache, and
 * runs a BoltWorker by hand. The worker must succeed and put the image back in the cache.
 */
package com.altero.pugpigbolt.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.TestSupport;
import com.altero.pugpigbolt.net.Cache;
import com.altero.pugpigbolt.net.DownloadMethod;

import java.util.List;
import java.util.UUID;

import okhttp3.HttpUrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BoltWorkerTest {
    /**
     * True only when the unique work has exactly one entry and it has SUCCEEDED. Checked
     * exceptions are rethrown unchecked so the method can be used in lambdas.
     */
    private static boolean finished(com.google.common.util.concurrent.ListenableFuture<List<WorkInfo>> infos) {
        try {
            return infos.get().size() == 1 && infos.get().get(0).getState() == WorkInfo.State.SUCCEEDED;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void backgroundUpdateIsScheduledAtStartAndRefreshesDownloadedEditions() throws Exception {
        WorkManager workManager = WorkManager.getInstance(App.getContext());
        List<WorkInfo> scheduled = workManager.getWorkInfosForUniqueWork("BoltBackgroundUpdate").get();
        assertEquals(1, scheduled.size());
        assertFalse(scheduled.get(0).getState().isFinished());

        String edition = "weekly-2026-12-14";
        HttpUrl image = HttpUrl.get("https://localhost:8443/img/red.png");
        Cache cache = App.getDownloader().getCache();
        // The edition must be in the catalogue before the library can download it.
        TestSupport.waitFor("catalogue", () -> App.getCatalogFeed().getFeedByFeedIdSynchronously(edition) != null);
        App.getEditionLibrary().download(edition, DownloadMethod.User);
        TestSupport.waitFor("downloaded", () -> finished(workManager.getWorkInfosForUniqueWork("BoltDownload-" + edition)));
        // Removing the image once the download has succeeded gives the worker something it must
        // fetch again.
        cache.remove(image);

        // Built by hand with no input data, no tags, run attempt 0 and the app's background
        // executor, because doWork is called directly on the test thread rather than through
        // WorkManager.
        WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, List.of(), new WorkerParameters.RuntimeExtras(),
                0, App.INSTANCE.backgroundExecutor, null, null, null, null);
        assertEquals(ListenableWorker.Result.success(), new BoltWorker(App.getContext(), parameters).doWork());
        TestSupport.waitFor("edition refreshed", () -> cache.isInCache(image));
    }
}
