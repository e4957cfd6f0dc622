/*
 * Decides when to show the Google Play in-app review prompt and shows it at most once per app
 * version code. trackLaunch records the first launch time of each version and clears the
 * interaction total. addTimeInteracted adds to that total in memory and in settings, then calls
 * requestReview once both time thresholds are met and this version has not been marked.
 * requestReview fetches ReviewInfo and launches the flow on the foreground activity, marking the
 * version only after the flow completes.
 */
package com.altero.pugpigbolt.android;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigbolt.App;

import java.util.Date;

public class ReviewManager
{
    /**
     * Total interaction in ms, loaded lazily from settings; 0 means it has not been loaded yet.
     */
    private static long reviewInteractionTime;
    private static com.google.android.play.core.review.ReviewManager reviewManager;
    private static final String hasRequestedReviewOnVersionKey  = "com.altero.bolt.reviewrequestedonversion.";
    private static final String reviewInteractionTimeKey  = "com.altero.bolt.reviewinteractiontime";
    private static final String versionInstallDateKey = "com.altero.bolt.versioninstalldate.";

    public static void addTimeInteracted(long milliSeconds)
    {
        if(reviewInteractionTime == 0)
        {
            // If the stored total is also 0, this read repeats on later calls, which does no harm.
            reviewInteractionTime = UserDefaults.settings.getLong(reviewInteractionTimeKey, 0);
        }

        reviewInteractionTime += milliSeconds;
        UserDefaults.settings.edit().putLong(reviewInteractionTimeKey, reviewInteractionTime).apply();

        boolean thresholdMet = false;

        // -- Debug Only -- 
        // For expediency, our timings are 30s & 1 minute

        if(AppUtils.isDebugMode())
        {
            // Debug builds use thresholds of 30 s of interaction and 60 s since this version's
            // first launch.
            thresholdMet = reviewInteractionTime > 30000 && timeSinceLastInstall() > 60000;
        }
        else 
        {
            // Release builds need 600000 ms (10 minutes) of interaction and 259200000 ms (3 days)
            // since first launch. If trackLaunch never ran for this version, timeSinceLastInstall
            // returns -1 and the threshold is never met.
            thresholdMet = reviewInteractionTime > 600000 && timeSinceLastInstall() > 259200000;
        }

        if(thresholdMet && canPromptForReview())
        {
            requestReview();
        }
    }

    private static boolean canPromptForReview()
    {
        String key = hasRequestedReviewOnVersionKey + App.getVersionCode();
        return !UserDefaults.settings.getBoolean(key, false);
    }

    private static void requestReview()
    {
        App.getLog().d("Review requested");
        if(reviewManager == null)
        {
            reviewManager = ReviewManagerFactory.create(App.getContext());
        }

        Task<ReviewInfo> request = reviewManager.requestReviewFlow();

        request.addOnCompleteListener(task ->
        {
            if(task.isSuccessful())
            {
                ReviewInfo reviewInfo = task.getResult();

                // With no foreground activity nothing is shown and the version stays unmarked, so
                // a later addTimeInteracted can request again.
                if(App.foregroundActivity()!=null)
                {
                    App.getLog().d("Launching review flow");

                    Task<Void> flow = reviewManager.launchReviewFlow(App.foregroundActivity(), reviewInfo);

                    flow.addOnCompleteListener(flowTask -> 
                    {
                        App.getLog().d("Review flow completed");
                        // The user has seen the flow, by definition we don't need to ask again
                        String key = hasRequestedReviewOnVersionKey + App.getVersionCode();
                        UserDefaults.settings.edit().putBoolean(key, true).apply();
                    });
                }
            }
        });
    }

    public static void resetTimeInteracted()
    {
        UserDefaults.settings.edit().remove(reviewInteractionTimeKey).apply();
        reviewInteractionTime = 0;
    }

    private static long timeSinceLastInstall()
    {
        String key = versionInstallDateKey + App.getVersionCode();
        long installDate = UserDefaults.settings.getLong(key, -1);

        // -1 means no launch has been recorded for this version code.
        return installDate >= 0 ? new Date().getTime() - installDate : -1;
    }

    public static void trackLaunch()
    {
        String key = versionInstallDateKey + App.getVersionCode();
        // Keyed by version code, so each new version starts a fresh wait and, through
        // resetTimeInteracted, a fresh interaction total.
        long installDate = UserDefaults.settings.getLong(key, 0);

        if(installDate == 0)
        {
            installDate = new Date().getTime();
            UserDefaults.settings.edit().putLong(key, installDate).apply();

            // Here we unset any previous time we've measured, as it's essentially invalid
            resetTimeInteracted();
        }
    }
}
