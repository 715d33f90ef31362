/*
 * Serves one read-only MP4 through the content-provider interface. query answers any URI with a
 * single display-name row, and openFile returns a descriptor to a cache copy of a raw resource,
 * writing that copy only when it is absent. Insert, update and delete always throw.
 */
package info.syvolix.player;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// Minimal QA source. It refuses every URI other than its one fixed path and copies the bundled
// clip to the app cache on first use.
public final class Sample extends ContentProvider {
  @Override public boolean onCreate() { return true; }

  @Override public Cursor query(Uri uri, String[] projection, String selection,
                                String[] selectionArgs, String order) {
    // With no projection the cursor has only the display-name column; any other requested column
    // is left null in the single row.
    String[] columns = projection == null ? new String[]{ OpenableColumns.DISPLAY_NAME } : projection;
    MatrixCursor cursor = new MatrixCursor(columns);
    Object[] row = new Object[columns.length];
    for (int i = 0; i < columns.length; i++)
      if (columns[i].equals(OpenableColumns.DISPLAY_NAME)) row[i] = "Sample Player QA.mp4";
    cursor.addRow(row);
    return cursor;
  }

  @Override public String getType(Uri uri) { return "video/mp4"; }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // Mode must be exactly "r", so "rw" and "w" are rejected; the URI authority is not checked.
    if (!"/test.mp4".equals(uri.getPath()) || !"r".equals(mode)) throw new FileNotFoundException();
    File file = new File(getContext().getCacheDir(), "tz-player-check.mp4");
    // Locking makes a concurrent first open wait instead of writing the same file while it is
    // being copied; a failed copy deletes the partial file so the next open starts over.
    synchronized (this) {
      if (!file.exists()) try (InputStream in = getContext().getResources().openRawResource(R.raw.testclip);
                               OutputStream out = new FileOutputStream(file)) {
        byte[] buffer = new byte[32 * 1024];
        for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read);
      } catch (IOException e) { file.delete(); throw new FileNotFoundException(); }
    }
    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override public int delete(Uri uri, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
  @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
  @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
}
