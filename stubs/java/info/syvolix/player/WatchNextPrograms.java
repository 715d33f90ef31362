/*
 * Keeps Watch Next rows in memory, keyed by ids counted from 1; install registers it only where no
 * provider answers for the TV authority.
 */
package info.syvolix.player;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.tv.TvContract;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Stand-in for Android TV's Watch Next programs in the TV provider
 * (content://android.media.tv/watch_next_program), not production code: keeps in memory the rows
 * apps insert, update and delete, each with its _id. A query answers all rows, or the one its URI
 * names, with the projection's columns or else every column a row has. HostDevices installs it.
 */
public final class WatchNextPrograms extends ContentProvider {
    private final Map<Long, ContentValues> rows = new TreeMap<>();
    private long next = 1;

    /** Installs the provider unless one answers already. */
    static void install() {
        ContentProviderClient present = RuntimeEnvironment.getApplication().getContentResolver().acquireContentProviderClient(TvContract.AUTHORITY);
        if (present != null) present.close();
        else Robolectric.setupContentProvider(WatchNextPrograms.class, TvContract.AUTHORITY);
    }

    @Override public boolean onCreate() { return true; }

    @Override public synchronized Uri insert(Uri uri, ContentValues values) {
        if (!TvContract.WatchNextPrograms.CONTENT_URI.equals(uri)) throw new IllegalArgumentException("Unknown URI " + uri);
        ContentValues row = new ContentValues(values);
        row.put(TvContract.WatchNextPrograms._ID, next);
        rows.put(next, row);
        return ContentUris.withAppendedId(uri, next++);
    }

    @Override public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Long id = id(uri);
        ContentValues row = id == null ? null : rows.get(id);
        if (row == null) return 0;
        row.putAll(values);
        return 1;
    }

    @Override public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        Long id = id(uri);
        return id != null && rows.remove(id) != null ? 1 : 0;
    }

    /**
     * Like update and delete, query ignores selection and its arguments, and it also ignores
     * sortOrder, unlike Android's TV provider, which applies them.
     */
    @Override public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Long id = id(uri);
        Set<String> columns = new LinkedHashSet<>();
        if (projection != null) columns.addAll(List.of(projection));
        else for (ContentValues row : rows.values()) columns.addAll(row.keySet());
        MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]));
        for (ContentValues row : rows.values()) {
            if (id != null && !id.equals(row.getAsLong(TvContract.WatchNextPrograms._ID))) continue;
            MatrixCursor.RowBuilder builder = cursor.newRow();
            for (String column : columns) builder.add(column, row.get(column));
        }
        return cursor;
    }

    @Override public String getType(Uri uri) {
        return id(uri) == null ? TvContract.WatchNextPrograms.CONTENT_TYPE : TvContract.WatchNextPrograms.CONTENT_ITEM_TYPE;
    }

    /** The row id a watch_next_program/ID URI names, else null. */
    private static Long id(Uri uri) {
        List<String> path = uri.getPathSegments();
        return path.size() == 2 && path.get(1).matches("\\d{1,18}") ? Long.valueOf(path.get(1)) : null;
    }
}
