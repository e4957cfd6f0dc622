package com.altero.pugpigbolt.android;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.CalendarContract;
import android.text.TextUtils;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.util.FileUtils;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.UriUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.Set;

public class Share
{
    /**
     * Starts the choosers and registers the share-result receiver.
     */
    private final Context context;
    private final String authority;
    private final String basePath;
    /**
     * Internal file URLs handed out by externalUriForURL; openFile refuses any other. It only
     * grows and lives as long as this instance.
     */
    private final Set<URL> whiteList = new HashSet<>();
    private final String ACTION_SHARED_STORY = "com.altero.pugpigbolt.android.Share.ACTION_SHARED_STORY";
    private final String SHARED_STORY = "com.altero.pugpigbolt.android.Share.SHARE_STORY";

    public Share(Context context, String authority)
    {
        this.context = context;
        this.authority = authority;
        this.basePath = context.getFilesDir().getAbsolutePath();


        // Receives the broadcast fired by the share chooser's PendingIntent when a target is
        // picked, and records the share. Only this app's own broadcast reaches it.
        AppUtils.registerNotExportedReceiver(context, new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String storyStr = intent != null ? intent.getStringExtra(SHARED_STORY) : null;
                if(!TextUtils.isEmpty(storyStr))
                {
                    Story story = new Story(storyStr);
                    App.getAnalytics().trackShare(null, story, story.indexInTimeline);
                }
            }
        }, new IntentFilter(ACTION_SHARED_STORY));
    }

    private String authority()
    {
        return authority;
    }

    private boolean canShareURL(URL url)
    {
        return whiteList.contains(url);
    }

    private URL internalURLForUri(Uri uri)
    {
        // Only a content URI with this provider's authority is mapped: its path is appended to
        // basePath. Any other URI gives null.
        if (basePath != null && "content".equals(uri.getScheme()) && authority().equals(uri.getHost()))
        {
            return FileUtils.fileURLWithPath(basePath + uri.getPath());
        }
        return null;
    }

    public Uri externalUriForURL(URL url)
    {
        if (basePath != null)
        {
            String path = url.getPath();
            // Files outside the files directory are never exposed.
            if (!path.startsWith(basePath))
            {
                return null;
            }
            String uriPath = path.substring(basePath.length());

            final Uri uri = Uri.parse("content://" + authority() + uriPath);
            // The URL is whitelisted only when UriUtils.canLaunchUri accepts the built URI;
            // otherwise the result is null and openFile will refuse it.
            if (UriUtils.canLaunchUri(uri))
            {
                whiteList.add(url);
                return uri;
            }
        }
        return null;
    }

    public String getType(Uri uri)
    {
        // The MIME type is guessed from the file-name extension; the result is null when the
        // extension is unknown.
        return URLConnection.guessContentTypeFromName(uri.toString());
    }

    public ParcelFileDescriptor openFile(Uri uri)
    {
        URL internalUrl = internalURLForUri(uri);
        if(internalUrl != null && canShareURL(internalUrl))
        {
            String filePath = internalUrl.getPath();
            File file = new File(filePath);

            try
            {
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            }
            catch(FileNotFoundException e)
            {
                App.getLog().w("openFile error: %s", e.getLocalizedMessage());
            }
        }

        // Null for a foreign URI, a URL never whitelisted, or a file that cannot be opened.
        return null;
    }

    public void sendCalendarIntent(String title, String location, String description, String url, boolean allDay, long startTime, long endTime)
    {
        // ACTION_EDIT with the calendar event item type opens an event editor. Begin and end times
        // are CalendarContract extras in ms since the epoch.
        Intent intent = new Intent(Intent.ACTION_EDIT)
                .setType("vnd.android.cursor.item/event")
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startTime)
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime);

        if(title != null)
            intent.putExtra(CalendarContract.Events.TITLE, title);

        if(location != null)
            intent.putExtra(CalendarContract.Events.EVENT_LOCATION, location);

        if(description != null)
            intent.putExtra(CalendarContract.Events.DESCRIPTION, description);

        // "url" is a plain extra key, not a CalendarContract constant.
        if(url != null)
            intent.putExtra("url", url);

        if(allDay)
            intent.putExtra(CalendarContract.Events.ALL_DAY, true);

        Intent chooserIntent = Intent.createChooser(intent, StringUtils.getLocalisableString(R.string.add_to_calendar));
        // NEW_TASK is needed when context is not an Activity, e.g. an application context.
        chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(chooserIntent);
    }

    public void sendShareIntent(Story story)
    {

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);

        intent.putExtra(Intent.EXTRA_SUBJECT, story.getTitle());
        intent.putExtra(Intent.EXTRA_TITLE, story.getTitle());
        intent.putExtra(Intent.EXTRA_TEXT, story.getShareUrl());

        intent.setType("text/plain");

        // The callback intent names no component, so it reaches this app only through the
        // non-exported receiver registered in the constructor.
        Intent broadcastShare = new Intent(ACTION_SHARED_STORY);
        broadcastShare.putExtra(SHARED_STORY, story.toString());

        // The story goes out as a string and is rebuilt in the receiver registered by the
        // constructor. UPDATE_CURRENT puts this story in a pending intent left unsent by an
        // earlier chooser.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, broadcastShare, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // The chooser fires the IntentSender once the user picks a target, so a share is tracked
        // only when a target is chosen, not when the chooser is dismissed.
        Intent chooser = Intent.createChooser(intent, StringUtils.getLocalisableString(R.string.sharing_send_to), pendingIntent.getIntentSender());

        chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(chooser);
    }
}
