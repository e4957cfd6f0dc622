package com.altero.pugpigbolt.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.altero.pugpigaudio.domain.AudioItem;
import com.altero.pugpigaudio.service.AudioPlayerService;
import com.altero.pugpigaudio.ui.fragment.AudioActionsFragment;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.domain.Story;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Audio requests from web pages.
 */
public class AudioUtil {

    /**
     * Builds one track from a playAudio payload ("url", optional "title", "subtitle", "duration"
     * in seconds and "image"; the story supplies the missing title and image and the link to its
     * article) and offers the audio actions sheet for it. Called on the JavaBridge thread.
     */
    public static void handleAudioPayload(Activity activity, Story story, JSONObject payload) {
        String url = payload.optString("url");
        String storyTitle = story != null ? story.getTitle() : null;
        String title = payload.optString("title", storyTitle != null ? storyTitle : "");
        String subtitle = payload.has("subtitle") ? payload.optString("subtitle") : null;
        long duration = payload.optLong("duration", 0);
        String image = payload.optString("image", story != null ? story.getThumbnailUrl() : "");
        String link = story != null ? story.getAbsoluteUrl() : "";

        ArrayList<AudioItem> items = new ArrayList<>();
        items.add(new AudioItem(url, title, subtitle, duration, link, image));
        App.getLog().d("Audio requested: %s", url);

        new Handler(Looper.getMainLooper()).post(() -> {
            if (activity.isFinishing()) {
                return;
            }
            if (activity instanceof FragmentActivity) {
                FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
                if (!fragmentManager.isStateSaved()) {
                    AudioActionsFragment.create(items).show(fragmentManager, "AudioActionsFragment");
                }
            } else {
                AudioPlayerService.addTracks(activity, items, true, true);
            }
        });
    }
}
