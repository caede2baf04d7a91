// Stand-in for Android's MediaStore downloads collection (the system's part): rows in memory, each
// row's bytes in a file of one folder, the phone's public Downloads.
package com.fendeto.console;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class DownloadsProvider extends ContentProvider {
    static File folder;
    private final Map<Long, File> rows = new ConcurrentHashMap<>();
    private final AtomicLong nextId = new AtomicLong(1);

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only the display name is used: RELATIVE_PATH and other values are ignored and every file
        // goes into the one folder, whereas Android's MediaStore places the file by RELATIVE_PATH.
        String name = values.getAsString(MediaStore.Downloads.DISPLAY_NAME);
        folder.mkdirs();
        File file = new File(folder, name);
        for (int i = 1; file.exists(); i++) {
            file = new File(folder, name.replaceFirst("(\\.[^.]*)?$", " (" + i + ")$1"));
        }
        try {
            file.createNewFile();
        } catch (IOException e) {
            return null;
        }
        long id = nextId.getAndIncrement();
        rows.put(id, file);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = rows.get(ContentUris.parseId(uri));
        if (file == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The values are never written and only the row's presence is counted, whereas MediaStore
        // applies them to the row.
        return rows.containsKey(ContentUris.parseId(uri)) ? 1 : 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        File file = rows.remove(ContentUris.parseId(uri));
        return file != null && file.delete() ? 1 : 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A row's name, as the collection gave it (with a suffix when the name was taken).
        File file = rows.get(ContentUris.parseId(uri));
        if (file == null) return null;
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Downloads.DISPLAY_NAME});
        cursor.addRow(new Object[]{file.getName()});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
