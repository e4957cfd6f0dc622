/*
 * Checks the saved-stories timeline, whose page reads saved stories through the stories command of
 * its JavaScript interface. Saving or removing a story elsewhere runs script in its web view again
 * and changes that list. One story is saved up front, another from a reader's toolbar, and both
 * are removed at the end.
 */
package com.altero.pugpigbolt.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.domain.StoryManager;
import com.altero.pugpigbolt.ui.ContentActivity;
import com.altero.pugpigbolt.ui.ContentActivityTest;
import com.altero.pugpigbolt.ui.SavedTimelineActivity;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class SavedTimelineFragmentTest {

    @Test
    public void savedTimelineListsSavedStoriesAndUpdatesWhenOneIsSavedOrRemoved() throws Exception {
        List<Story> latest = ContentActivityTest.stories("latest");
        // Saves the fourth latest story before the screen opens, so the list starts with one
        // entry.
        StoryManager.addToSaved(latest.get(3), 3);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SavedTimelineActivity.class)
                .putExtra(SettingsFragment.TAB_NAME, "settings").putExtra(SettingsFragment.SETTINGS_KEY, "saved");
        SavedTimelineActivity saved = Robolectric.buildActivity(SavedTimelineActivity.class, intent).setup().get();
        SavedTimelineFragment fragment = (SavedTimelineFragment) saved.getSupportFragmentManager().findFragmentById(R.id.container);
        WebView web = fragment.getView().findViewById(R.id.timeline_webview);
        Object bridge = shadowOf(web).getJavascriptInterface("pugpigBridgeService");
        assertEquals(1, new JSONObject((String) ContentActivityTest.call(bridge, "stories")).getJSONArray("stories").length());

        // Runs a marker script so that a script evaluated later, on saving, can be told apart from
        // it.
        web.evaluateJavascript("before", null);
        ContentActivity reader = ContentActivityTest.open(latest.get(0), "latest", false);
        ContentActivityTest.waitPages(reader, 4);
        reader.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
        shadowOf(Looper.getMainLooper()).idle();
        // The reader's save has reached the web view once the last script is no longer the marker.
        assertNotEquals("before", shadowOf(web).getLastEvaluatedJavascript());
        JSONObject stories = new JSONObject((String) ContentActivityTest.call(bridge, "stories"));
        // The newly saved s1 comes first, flagged as saved.
        assertEquals("s1", stories.getJSONArray("stories").getJSONObject(0).getString("id"));
        assertTrue(stories.getJSONArray("stories").getJSONObject(0).getBoolean("saved"));

        StoryManager.removeFromSaved(latest.get(0), 0);
        StoryManager.removeFromSaved(latest.get(3), 3);
        // With both removed, the command returns exactly this empty-list JSON text.
        assertEquals("{\"stories\": []}", ContentActivityTest.call(bridge, "stories"));
    }
}
