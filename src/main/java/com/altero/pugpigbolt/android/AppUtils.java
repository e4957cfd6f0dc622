/*
 * Static helpers for app-wide Android tasks: reading build-time resource flags, switching the
 * launcher icon, building and raising notifications, and resolving dark mode. The launcher icon is
 * chosen by enabling one activity-alias: icon names come from getAllIconNames, getAppComponentName
 * maps a name to its alias, setApplicationIcon enables the chosen alias and disables the rest, and
 * getIconFromAppActivity reads an alias's drawable. showNotification uses the cached application
 * icon as the large image.
 */
package com.altero.pugpigbolt.android;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.app.NotificationCompat;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.ui.LauncherActivity;
import com.altero.pugpigbolt.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class AppUtils
{
    public static final String DEFAULT_ICON_NAME = "appicon";
    /**
     * Cached icon resource id from the manifest's application entry; stays null until a lookup
     * runs with a non-null context.
     */
    private static Integer applicationIcon;

    public static boolean allowConfigUpdates()
    {
        return App.getContext().getResources().getBoolean(R.bool.allow_config_updates);
    }

    @DrawableRes
    private static int applicationIcon(Context context)
    {
        if(applicationIcon == null)
        {
            // A null context returns the default without caching, so a later call with a context
            // still does the real lookup.
            if(context==null){
                return R.mipmap.appicon;
            }else {
                try {
                    ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
                    applicationIcon = appInfo.icon;
                } catch (PackageManager.NameNotFoundException e) {
                    // Fall back to the default icon
                    applicationIcon = R.mipmap.appicon;
                }
            }
        }
        return applicationIcon;
    }

    public static ArrayList<String> getAllIconNames()
    {
        // App must always have one icon, 'appicon'
        ArrayList<String> iconNames = new ArrayList<>(Collections.singleton("appicon"));
        // Additional icon names are set in config
        iconNames.addAll(getCustomIconNames());
        return iconNames;
    }

    /**
     * For example, "appicon" -> com.altero.pugpigbolt.app.appicon under the app id.
     */
    public static ComponentName getAppComponentName(String iconName)
    {
        // Icon name is used to set the activity-alias to be used on startup of the app.
        return new ComponentName(App.getAppId(), String.format("com.altero.pugpigbolt.app.%s", iconName));
    }

    /**
     * Semicolon-separated names, e.g. "red;blue" gives ["red", "blue"]; an empty or missing
     * resource string gives an empty list.
     */
    private static List<String> getCustomIconNames()
    {
        String customIcons = App.getContext().getString(R.string.custom_icons);
        return !TextUtils.isEmpty(customIcons) ? Arrays.asList(customIcons.split(";")) : new ArrayList<>();
    }

    public static Drawable getIconFromAppActivity(String iconName)
    {
        // To load the image, we get it from the applicable activity-alias in the manifest, using the icon name
        Context context = App.getContext();
        Drawable image = null;
        try
        {
            // MATCH_DISABLED_COMPONENTS is required because setApplicationIcon disables every
            // alias except the current one; without it, looking up an inactive icon would throw
            // NameNotFoundException.
            int iconId = context.getPackageManager().getActivityInfo(
                    AppUtils.getAppComponentName(iconName), PackageManager.MATCH_DISABLED_COMPONENTS).icon;

            image = AppCompatResources.getDrawable(context, iconId);
        }
        catch(PackageManager.NameNotFoundException e)
        {
            App.getLog().w("Failed to get icon, %s not found.", e.getLocalizedMessage());
        }
        // Null when the alias is not in the manifest.
        return image;
    }

    /** Registers a receiver of this app's own broadcasts, not exported where Android allows it. */
    public static void registerNotExportedReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter)
    {
        // Android 13 (TIRAMISU) and later take an export flag for runtime receivers; older
        // versions use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    public static PendingIntent getNotificationPendingIntent(Uri uri, String campaignTag)
    {
        Intent intent = new Intent(App.getContext(), LauncherActivity.class);
        intent.putExtra(LauncherActivity.FROM_NOTIFICATION, true);
        intent.putExtra(LauncherActivity.NOTIFICATION_CAMPAIGN, campaignTag);
        // The URI becomes the intent data only when one is given; the flags and extras are always
        // set.
        if(uri != null)
        {
            intent.setData(uri);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // ONE_SHOT lets the intent fire once. IMMUTABLE stops the notification system from
        // altering it. The request code keeps notifications with other links or campaigns apart.
        int notificationFlags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE;

        // The request code is Objects.hash(uri, campaignTag). The same link and campaign give the
        // same code, so their pending intents match, while other pairs usually get separate ones.
        // With both null the code is 31 * (31 * 1 + 0) + 0 = 961.
        return PendingIntent.getActivity(App.getContext(), Objects.hash(uri, campaignTag), intent, notificationFlags);
    }

    public static List<String> getTagsForIcon(String iconName)
    {
        // Looks up the named string resource for the icon, e.g. "red" reads custom_icon_red_tags,
        // split on ";" like the icon list.
        String tags = StringUtils.getNamedString(String.format("custom_icon_%s_tags", iconName));
        return !TextUtils.isEmpty(tags) ? Arrays.asList(tags.split(";")) : new ArrayList<>();
    }

    public static boolean isAppInDarkmode()
    {
        int darkmodeSetting = App.userDarkmodeSetting();
        // Darkmode setting not set so we query the os
        if(darkmodeSetting == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        {
            // Masks uiMode to its night bits and compares them with UI_MODE_NIGHT_YES.
            return (App.getContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        }

        // Any other explicit setting, such as MODE_NIGHT_NO, counts as light mode.
        return(darkmodeSetting == AppCompatDelegate.MODE_NIGHT_YES);
    }

    public static boolean isDebugMode()
    {
        return "debug".equals(App.getContext().getString(R.string.app_build_type));
    }

    /**
     * iconName picks the alias to enable, while newIconName is used only for analytics and the
     * toast. A name missing from getAllIconNames changes nothing.
     */
    public static void setApplicationIcon(String iconName, String newIconName, Context context)
    {
        ArrayList<String> iconNames = getAllIconNames();
        if(iconNames.contains(iconName))
        {
            for(String name : iconNames)
            {
                // Enable the activity-alias for the given icon
                App.getContext().getPackageManager().setComponentEnabledSetting(getAppComponentName(name),
                    name.equals(iconName) ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
            }

            // An empty newIconName switches the icon silently, with no tracking and no toast.
            if(!TextUtils.isEmpty(newIconName))
            {
                App.getAnalytics().trackIconChanged(newIconName);

                if(context != null)
                {
                    Toast.makeText(context, StringUtils.getLocalisableString(R.string.custom_icon_changed_message, newIconName), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public static void showNotification(Context context, int id, String title, String message, String longMessage, PendingIntent resultIntent)
    {
        if(context != null)
        {
            NotificationCompat.BigTextStyle bigTextStyle;
            NotificationCompat.Builder mBuilder;
            // Stays empty if there is no NotificationManager; that case ends in the warning below
            // without notifying.
            String channelId = "";

            NotificationManager notificationManager =(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if(notificationManager!=null)
            {
                // Creating the channel on every call is harmless: Android treats re-creating an
                // existing channel with the same id as an update, not a duplicate.
                channelId = context.getString(R.string.notification_channel_id);
                NotificationChannel notificationChannel = new NotificationChannel(channelId,
                        StringUtils.getLocalisableString(R.string.notification_channel_name),
                        NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            mBuilder = new NotificationCompat.Builder(context, channelId);

            Bitmap largeIconBitmap = BitmapFactory.decodeResource(context.getResources(), applicationIcon(context));

            mBuilder
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.notification_icon)
                .setLargeIcon(largeIconBitmap)
                .setColor(App.getTheme().getNotification_icon_colour())
                .setCategory(NotificationCompat.CATEGORY_MESSAGE);

            // The expanded big-text style is used only for a non-empty long message; otherwise
            // only the short text shows.
            if(longMessage != null && !longMessage.isEmpty())
            {
                bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.bigText(longMessage);
                mBuilder.setStyle(bigTextStyle);
            }

            // Without a result intent, tapping does nothing and the notification is not
            // auto-cancelled.
            if(resultIntent != null)
            {
                mBuilder.setAutoCancel(true);
                mBuilder.setContentIntent(resultIntent);
            }

            if(notificationManager != null)
            {
                notificationManager.notify(id, mBuilder.build());
            }
            else
            {
                App.getLog().w("Could not raise notification: %s", title);
            }
        }
    }
}
