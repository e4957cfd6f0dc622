/*
 * Values set through the bridge's JSON storeSet end up in webstore.json in the internal files
 * folder. A new PersistentKVStore opened on that file, as after a restart, gets the string value
 * back but not the numeric one.
 */
package com.altero.pugpigbolt.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.TestSupport;
import com.altero.pugpigbolt.ui.webview.PugpigBridgeService;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PersistentKVStoreTest {
    @Test
    public void valuesPagesStoreSurviveARestart() {
        PugpigBridgeService bridge = new PugpigBridgeService();
        bridge.storeSet("{\"key\":\"lastTab\",\"value\":\"sport\"}");
        bridge.storeSet("{\"key\":\"count\",\"value\":3}");
        assertEquals("\"sport\"", bridge.storeGet("\"lastTab\""));

        File file = App.getInternalFilesDir("webstore.json");
        // The main looper is advanced 3 s before waiting for the file to fill, so a save posted
        // with a delay has time to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        TestSupport.waitFor("webstore.json", () -> file.length() > 0);
        PersistentKVStore restarted = new PersistentKVStore(file);
        assertEquals("sport", restarted.get("lastTab"));
        assertNull(restarted.get("count"));
    }
}
