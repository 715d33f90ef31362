/*
 * Turns a content URI into a file under the app's files directory only through the token check. It
 * then either opens that file read-only or reports its name and size in a one-row cursor, and
 * every write operation throws. The static helpers build the file path and the URI from a token in
 * the same form the provider resolves.
 */
package info.syvolix.player;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Serves the Watch Next posters that WatchArtwork writes, read-only, to the TV launcher at
 * content://<package>.artwork/<token>. A token is a random lowercase UUID naming one JPEG in
 * files/watch-art; anything else is refused, so no URI reaches another file.
 */
public final class WatchArtworkProvider extends ContentProvider {
    /**
     * Lowercase hex only, in 8-4-4-4-12 groups. matches() needs the whole string, so an uppercase
     * UUID or any extra character is refused.
     */
    private static final Pattern TOKEN =
            Pattern.compile("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");

    /** Whether the value has the form of UUID.randomUUID().toString(). */
    static boolean token(String value) { return value != null && TOKEN.matcher(value).matches(); }

    /**
     * Builds the path without checking the token; the provider calls it only after token(Uri) has
     * accepted one.
     */
    static File file(Context context, String token) {
        return new File(new File(context.getFilesDir(), "watch-art"), token + ".jpg");
    }

    static Uri uri(Context context, String token) {
        return new Uri.Builder().scheme("content").authority(context.getPackageName() + ".artwork")
                .appendPath(token).build();
    }

    /** The token of a URI with exactly one well-formed path segment, otherwise null. */
    private static String token(Uri uri) {
        List<String> segments = uri.getPathSegments();
        // An empty path, or a token followed by any further segment, gives null.
        return segments.size() == 1 && token(segments.get(0)) ? segments.get(0) : null;
    }

    @Override public boolean onCreate() { return true; }

    /**
     * The same type is given for every URI, even one that names no file.
     */
    @Override public String getType(Uri uri) { return "image/jpeg"; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact mode "r" passes; "w", "rw" or "rwt" throw SecurityException before the
        // URI is looked at.
        if (!"r".equals(mode)) throw new SecurityException("Watch Next artwork is read-only");
        String token = token(uri);
        if (token == null) throw new FileNotFoundException(uri.toString());
        // A missing file throws FileNotFoundException here too.
        return ParcelFileDescriptor.open(file(getContext(), token), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /** One row with the display name and size; null for a malformed token or a missing file. */
    @Override public Cursor query(Uri uri, String[] projection, String selection,
                                  String[] selectionArgs, String order) {
        String token = token(uri);
        File file = token == null ? null : file(getContext(), token);
        if (file == null || !file.isFile()) return null;
        // Without a projection both columns are returned; any requested column other than these
        // two gets null.
        String[] columns = projection != null ? projection
                : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++)
            row[i] = OpenableColumns.DISPLAY_NAME.equals(columns[i]) ? file.getName()
                    : OpenableColumns.SIZE.equals(columns[i]) ? (Object) file.length() : null;
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        cursor.addRow(row);
        return cursor;
    }

    /**
     * Writes are refused for every URI.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
}
