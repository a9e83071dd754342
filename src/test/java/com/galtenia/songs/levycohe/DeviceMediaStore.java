/*
 * Keeps media rows in an in-memory list and serves them the way a content provider does. insert
 * copies the values, numbers the row from one and returns the row's URI. query keeps the rows
 * matching a single "column=?" selection and projects the asked-for columns. getType and openFile
 * turn a URI's trailing id back into its row. A row's id is its list position plus one, and delete
 * and update change nothing, so every id handed out stays valid.
 */
package com.galtenia.songs.levycohe;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * The phone's MediaStore as AppHost gives it: rows name their files by path (_data), as the app's
 * gallery and ringtone code expect, and a row's file is opened from that path. Selections are of the
 * form "column=?".
 */
public final class DeviceMediaStore extends ContentProvider {
    final List<ContentValues> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final ContentValues row = new ContentValues(values);
        // The id is set before the add, so it is the new size: the first insert gets _id 1, the
        // second 2.
        row.put("_id", rows.size() + 1);
        rows.add(row);
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues row : rows) {
            // The column name is the selection with "=?" stripped, so "_data=?" matches rows whose
            // _data equals selectionArgs[0]. Only the first argument is read, a null selection
            // keeps every row, and a row lacking the column never matches.
            if (selection == null || selectionArgs[0].equals(row.getAsString(selection.replace("=?", "").trim()))) {
                final Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // A projected column that the row lacks comes back as null rather than
                    // failing.
                    values[i] = row.get(projection[i]);
                }
                cursor.addRow(values);
            }
        }
        return cursor;
    }

    private ContentValues row(Uri uri) throws FileNotFoundException {
        // parseId reads the last path segment. A non-numeric segment throws NumberFormatException,
        // which getType catches and openFile lets through.
        final int id = (int) ContentUris.parseId(uri);
        // Ids outside 1..size are reported as a missing file, so a caller sees the same error as
        // for an absent path.
        if (id < 1 || id > rows.size()) {
            throw new FileNotFoundException(uri.toString());
        }
        return rows.get(id - 1);
    }

    @Override
    public String getType(Uri uri) {
        try {
            return row(uri).getAsString("mime_type");
        } catch (FileNotFoundException | NumberFormatException e) {
            return null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The file is the path stored in the row's _data column, opened in the mode parsed from
        // strings such as "r" or "rw".
        return ParcelFileDescriptor.open(new File(row(uri).getAsString("_data")), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
