/*
 * Maps content URIs onto tables of the SQLite helper that a subclass supplies. The first path
 * segment names the table, and an optional second segment is a row _id, merged into the selection
 * as a leading "_id=?". query goes straight to the database. update and delete first collect the
 * _id values they will touch, so those rows can be notified even after they change or disappear.
 * All notifications use URIs rebuilt from the authority and the table name.
 */
package com.dortevex.ccds.util;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 以 URI 路径的第一段为表名的 ContentProvider；路径末尾的 id（ContentUris.withAppendedId）只操作该行。
 * 每次写入后通知表 URI 以及每个被写入行的 URI。
 */
public abstract class BaseContentProvider extends ContentProvider {

    private SQLiteOpenHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        mOpenHelper = onCreateSQLiteOpenHelper();
        // Only the helper is created here; the database opens on the first getReadableDatabase or
        // getWritableDatabase call.
        return true;
    }

    protected abstract SQLiteOpenHelper onCreateSQLiteOpenHelper();

    protected ContentResolver getContentResolver() {
        return getContext().getContentResolver();
    }

    @Override
    public String getType(Uri uri) {
        return (isRow(uri) ? "vnd.android.cursor.item/" : "vnd.android.cursor.dir/") + table(uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mOpenHelper.getReadableDatabase().query(table(uri), projection, where(uri, selection),
                args(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mOpenHelper.getWritableDatabase().insert(table(uri), null, values);
        // SQLiteDatabase.insert returns -1 on failure. The provider then returns null and notifies
        // no one.
        if (id < 0) {
            return null;
        }
        List<Long> ids = new ArrayList<>();
        ids.add(id);
        notifyChange(uri, ids);
        return ContentUris.withAppendedId(tableUri(uri), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The ids are taken before writing. If an update changed a column used in the selection,
        // the same query afterwards would miss those rows, and after a delete they are gone.
        List<Long> ids = ids(uri, selection, selectionArgs);
        int count = mOpenHelper.getWritableDatabase().update(table(uri), values, where(uri, selection),
                args(uri, selectionArgs));
        // Observers of the table URI are notified even when no row matched.
        notifyChange(uri, ids);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<Long> ids = ids(uri, selection, selectionArgs);
        int count = mOpenHelper.getWritableDatabase().delete(table(uri), where(uri, selection), args(uri, selectionArgs));
        notifyChange(uri, ids);
        return count;
    }

    private List<Long> ids(Uri uri, String selection, String[] selectionArgs) {
        List<Long> ids = new ArrayList<>();
        // Going through query applies the same row restriction and selection as the write that
        // follows. The table must have an _id column.
        Cursor c = query(uri, new String[]{"_id"}, selection, selectionArgs, null);
        while (c.moveToNext()) {
            ids.add(c.getLong(0));
        }
        c.close();
        return ids;
    }

    private void notifyChange(Uri uri, List<Long> ids) {
        getContentResolver().notifyChange(tableUri(uri), null);
        for (long id : ids) {
            getContentResolver().notifyChange(ContentUris.withAppendedId(tableUri(uri), id), null);
        }
    }

    private static boolean isRow(Uri uri) {
        // Any URI with two or more segments counts as a row URI; segments after the second are
        // ignored.
        return uri.getPathSegments().size() > 1;
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    private static Uri tableUri(Uri uri) {
        return Uri.withAppendedPath(Uri.parse("content://" + uri.getAuthority()), table(uri));
    }

    private static String where(Uri uri, String selection) {
        if (!isRow(uri)) {
            return selection;
        }
        // The caller's selection is wrapped in parentheses so an OR inside it cannot escape the id
        // match. For example, "a=1 OR b=2" becomes "_id=? AND (a=1 OR b=2)".
        return TextUtils.isEmpty(selection) ? "_id=?" : "_id=? AND (" + selection + ")";
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        if (!isRow(uri)) {
            return selectionArgs;
        }
        List<String> args = new ArrayList<>();
        // The row id goes first to fill the leading "_id=?". For row 5 with arguments ["x"], the
        // result is ["5", "x"].
        args.add(uri.getPathSegments().get(1));
        if (selectionArgs != null) {
            for (String arg : selectionArgs) {
                args.add(arg);
            }
        }
        return args.toArray(new String[0]);
    }
}
