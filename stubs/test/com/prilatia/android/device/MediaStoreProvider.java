/*
 * Stand-in for the phone's media store (the provider behind MediaStore's content Uris) under
 * Robolectric, which has none: the Images and Video collections of external storage as two
 * tables of an in-memory database. Device.install registers it; DeviceMediaScanner fills it.
 */
package com.prilatia.android.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Uris: content://media/external/images/media[/id] and content://media/external/video/media[/id];
 * the query parameter limit is honoured.
 */
public class MediaStoreProvider extends ContentProvider {

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        for (String table : new String[]{"images", "video"}) {
            mDb.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                    + " _display_name TEXT, mime_type TEXT, _size INTEGER, date_added INTEGER,"
                    + " datetaken INTEGER, orientation INTEGER DEFAULT 0)");
        }
        return true;
    }

    /** images or video, from external/images/media. */
    private static String table(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    private static String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 4) {
            return selection;
        }
        String id = "_id=" + ContentUris.parseId(uri);
        return TextUtils.isEmpty(selection) ? id : id + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mDb.query(table(uri), projection, where(uri, selection), selectionArgs, null, null, sortOrder,
                uri.getQueryParameter("limit"));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, mDb.insert(table(uri), null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mDb.delete(table(uri), where(uri, selection), selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mDb.update(table(uri), values, where(uri, selection), selectionArgs);
    }

    /** The file of the row, as the media store opens it. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor cursor = query(uri, new String[]{"_data"}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }
}
