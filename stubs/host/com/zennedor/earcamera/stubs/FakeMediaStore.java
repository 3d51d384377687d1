package com.zennedor.earcamera.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for Android's media store provider (authority "media"), which Robolectric does not
 * have. It keeps the images and video collections (content://media/external/images/media and
 * .../video/media) in one SQLite table, and each row's file under the external storage folder at
 * RELATIVE_PATH/DISPLAY_NAME, as MediaStore does. It serves what ImageSaveUtil and VideoSaveUtil
 * call: insert, openFile, query (by collection with the app's selection and order, or by row) and
 * delete by row. Register it with Robolectric.setupContentProvider(FakeMediaStore.class, "media").
 */
public class FakeMediaStore extends ContentProvider {
    private static final String COLLECTION = "collection";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = getContext().openOrCreateDatabase("fake_media_store.db", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS files (" + MediaStore.MediaColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLLECTION + " TEXT, " + MediaStore.MediaColumns.DISPLAY_NAME + " TEXT, "
                + MediaStore.MediaColumns.MIME_TYPE + " TEXT, " + MediaStore.MediaColumns.RELATIVE_PATH + " TEXT, "
                + MediaStore.MediaColumns.DATA + " TEXT, " + MediaStore.MediaColumns.DATE_ADDED + " INTEGER)");
        return true;
    }

    /** "images" or "video" for content://media/external/{images,video}/media[/id], else null. */
    private static String collection(Uri uri) {
        List<String> path = uri.getPathSegments();
        if ((path.size() == 3 || path.size() == 4) && "media".equals(path.get(2))
                && ("images".equals(path.get(1)) || "video".equals(path.get(1)))) {
            return path.get(1);
        }
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String collection = collection(uri);
        if (collection == null || uri.getPathSegments().size() != 3) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        ContentValues row = new ContentValues(values);
        String relativePath = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        if (!relativePath.endsWith("/")) {
            relativePath += "/";
        }
        File file = new File(new File(Environment.getExternalStorageDirectory(), relativePath),
                values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        row.put(COLLECTION, collection);
        row.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        row.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        row.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        return ContentUris.withAppendedId(uri, db.insert("files", null, row));
    }

    /** Rows of the Uri's collection (only its row for a row Uri) that also match the selection. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String collection = collection(uri);
        if (collection == null) {
            return null;
        }
        StringBuilder where = new StringBuilder(COLLECTION + " = ?");
        List<String> args = new ArrayList<>();
        args.add(collection);
        if (uri.getPathSegments().size() == 4) {
            where.append(" AND " + MediaStore.MediaColumns._ID + " = ?");
            args.add(uri.getLastPathSegment());
        }
        if (selection != null) {
            where.append(" AND (").append(selection).append(")");
            if (selectionArgs != null) {
                args.addAll(Arrays.asList(selectionArgs));
            }
        }
        return db.query("files", projection, where.toString(), args.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor cursor = query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (uri.getPathSegments().size() != 4 || cursor == null || !cursor.moveToFirst()) {
                throw new FileNotFoundException("No media row " + uri);
            }
            File file = new File(cursor.getString(0));
            file.getParentFile().mkdirs();
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }
    }

    /** Deletes the matching rows and their files. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        try (Cursor cursor = query(uri, new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA},
                selection, selectionArgs, null)) {
            while (cursor != null && cursor.moveToNext()) {
                count += db.delete("files", MediaStore.MediaColumns._ID + " = ?", new String[]{cursor.getString(0)});
                new File(cursor.getString(1)).delete();
            }
        }
        return count;
    }

    /** The app never asks for a media type. */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** The app never updates media rows. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update is not used by the app");
    }
}
