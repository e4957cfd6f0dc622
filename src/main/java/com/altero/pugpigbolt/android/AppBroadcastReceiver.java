/*
 * Sends and receives in-process broadcasts through LocalBroadcastManager, with each broadcast
 * named by an Action value and carrying an optional Bundle. register builds one IntentFilter from
 * the keys of an action-to-callback map and registers a receiver that keeps that map.
 * sendBroadcast puts the prefixed action name on an intent and stores the bundle under DATA_MSG.
 * onReceive strips the prefix, maps the name back to an Action and runs its callback. unregister
 * removes the receiver through the context saved at registration.
 */
package com.altero.pugpigbolt.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.altero.pugpigbolt.util.IRunnableWith;

import java.util.HashMap;
import java.util.Map;

public class AppBroadcastReceiver extends BroadcastReceiver
{
    /**
     * Convenience form for one action, wrapped in a single-entry map.
     */
    public static AppBroadcastReceiver register(Context context, Action action, IRunnableWith<Bundle> run)
    {
        Map<AppBroadcastReceiver.Action, IRunnableWith<Bundle>> actions = new HashMap<>();
        actions.put(action, run);
        return AppBroadcastReceiver.register(context, actions);
    }

    public static AppBroadcastReceiver register(Context context, Map<Action, IRunnableWith<Bundle>> actions)
    {
        AppBroadcastReceiver receiver = new AppBroadcastReceiver();
        receiver.context = context;
        receiver.actions = actions;

        IntentFilter filter = null;

        // The first action creates the filter and the others are added to it. Each name gets
        // ACTION_PREFIX, e.g. EditionUpdate -> com.altero.pugpigbolt.broadcast.EditionUpdate.
        for(Action action : actions.keySet())
        {
            if(filter == null)
            {
                filter = new IntentFilter(ACTION_PREFIX + action.toString());
            }else{
                filter.addAction(ACTION_PREFIX + action.toString());
            }
        }

        // An empty map leaves the filter null, so the call fails here before anything is
        // registered.
        if(filter == null)
        {
            throw new RuntimeException("Must provide at least one action");
        }

        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        return receiver;
    }

    public static void sendBroadcast(LocalBroadcastManager broadcaster, Action action, Bundle message)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + action.toString());
        if(message != null)
            intent.putExtra(DATA_MSG, message);
        broadcaster.sendBroadcast(intent);
    }

    private static final String ACTION_PREFIX = "com.altero.pugpigbolt.broadcast.";

    public enum Action
    {
        AppIsReady,
        EditionUpdate,
        StoryMarkedRead,
        SavedTimelineUpdated,
        SessionExpired,
        AuthorisationUpdated,
        ApplicationForegrounded,
        TextSizeChanged,
    }

    private static final String DATA_MSG = "message";
    private Map<Action, IRunnableWith<Bundle>> actions = new HashMap<>();
    private Context context = null;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if(intent != null && intent.getAction() != null)
        {
            // Removes the prefix to get the enum name. valueOf throws for a name that is not an
            // Action, but the filter lets through only prefixed Action names.
            String action = intent.getAction().replace(ACTION_PREFIX, "");
            IRunnableWith<Bundle> run = actions.get(AppBroadcastReceiver.Action.valueOf(action));
            if(run != null)
            {
                // getBundleExtra gives null when the broadcast was sent without a message.
                run.run(intent.getBundleExtra(DATA_MSG));
            }
        }
    }

    /**
     * Uses the context saved by register; a receiver built any other way has a null context here.
     */
    public void unregister()
    {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }
}
