/*
 * STAND-IN for the MediaStore provider (authority "media"), which Robolectric lacks. insert makes a
 * row and its file under external storage at relative_path/_display_name; openFile opens that file;
 * query lists the rows with their file paths (_data).
 */
package com.veldano.standin.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MediaStoreStandIn extends ContentProvider {

    private final Map<Long, File> files = new ConcurrentHashMap<>();
    private final Map<Long, String> names = new ConcurrentHashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String name = values.getAsString("_display_name");
        if ("video/mp4".equals(values.getAsString("mime_type")) && !name.contains(".")) {
            name += ".mp4";
        }
        File file = new File(new File(Environment.getExternalStorageDirectory(), values.getAsString("relative_path")), name);
        file.getParentFile().mkdirs();
        long id = files.size() + 1;
        files.put(id, file);
        names.put(id, name);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = files.get(ContentUris.parseId(uri));
        if (file == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "_display_name", "_data" });
        for (Map.Entry<Long, File> row : files.entrySet()) {
            cursor.addRow(new Object[] { row.getKey(), names.get(row.getKey()), row.getValue().getAbsolutePath() });
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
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
