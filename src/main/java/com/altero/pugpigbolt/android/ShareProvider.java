/*
 * Serves shared files to other apps by passing MIME type lookups and file opens to the object
 * returned by App.getShare(). Query, insert, delete and update do nothing and return null or 0.
 */
package com.altero.pugpigbolt.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.altero.pugpigbolt.App;

import java.io.FileNotFoundException;

/**
 * The content provider that Share serves its files through (authority: the one App.init is given).
 */
public class ShareProvider extends ContentProvider
{
    @Override
    public boolean onCreate()
    {
        // Returning true marks the provider as loaded. No state is built here, since each request
        // is handed to App.getShare() as it arrives.
        return true;
    }

    @Override
    public String getType(Uri uri)
    {
        return App.getShare().getType(uri);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        // The mode argument is not passed on, so the share object alone decides how the file is
        // opened.
        return App.getShare().openFile(uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        // No rows are offered, so queries return no cursor.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0;
    }
}
