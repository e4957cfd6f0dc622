/*
 * Checks the log screen: its web view loads the log's export URI, and the menu's email action
 * builds a chooser around a multi-attachment send to the configured support addresses.
 */
package com.altero.pugpigbolt.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogActivityTest {
    @Test
    public void showsTheLogAndEmailsItWithTheReceipts() {
        // Logs a line first so the exported log has content.
        App.getLog().i("line for the log screen");
        LogActivity screen = Robolectric.buildActivity(LogActivity.class).setup().get();
        Uri log = App.getLog().getExportUri();
        assertEquals(log.toString(), shadowOf((WebView) screen.findViewById(R.id.log_text)).getLastLoadedUrl());

        // Menu item 1 is the email action.
        shadowOf(screen).clickMenuItem(1);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertArrayEquals(App.getConfig().supportEmails.toArray(), mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The selector is a mailto URI for the first support address, which limits the chooser to
        // mail apps.
        assertEquals(Uri.parse("mailto:" + App.getConfig().supportEmails.get(0)), mail.getSelector().getData());
        List<Uri> attachments = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Attachments come in a fixed order: the log, then the receipts export.
        assertEquals(List.of(log, App.getAuth().getReceiptsExportUri()), attachments);
    }
}
