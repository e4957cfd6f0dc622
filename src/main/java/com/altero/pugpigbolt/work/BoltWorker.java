/*
 * Schedules and runs a periodic background job. startBackgroundUpdate enqueues one uniquely named
 * request that repeats every 6 hours while connected. WorkManager then calls doWork on its own
 * thread, which waits for the app, updates the catalogue and prefetches each downloaded edition in
 * turn.
 */
package com.altero.pugpigbolt.work;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.net.DownloadMethod;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Background update: every few hours, while online, refreshes the catalogue feed and prefetches
 * the downloaded editions.
 */
public class BoltWorker extends Worker {
    private static final String WORK_NAME = "BoltBackgroundUpdate";

    public BoltWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static void startBackgroundUpdate() {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(BoltWorker.class, 6, TimeUnit.HOURS)
                .setConstraints(constraints)
                .build();
        // KEEP leaves an already scheduled request in place, so calling this at every start does
        // not reset the 6-hour period.
        WorkManager.getInstance(App.getContext()).enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Waits until the App singletons are ready, since every later step uses them.
        App.awaitReady();
        App.getLog().i("BoltWorker: background update");
        App.getCatalogFeed().update();
        List<String> identifiers;
        // The copy is taken under the collection's own lock so the prefetch loop never iterates
        // the live collection while other code changes it.
        synchronized (App.getEditionLibrary().getDownloadedIdentifiers()) {
            identifiers = new ArrayList<>(App.getEditionLibrary().getDownloadedIdentifiers());
        }
        for (String identifier : identifiers) {
            App.getEditionLibrary().prefetch(identifier, DownloadMethod.Heuristic);
        }
        // Success is returned whatever the prefetches did, so this code never asks WorkManager for
        // a retry.
        return Result.success();
    }
}
